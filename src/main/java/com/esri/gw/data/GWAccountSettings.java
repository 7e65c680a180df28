/*
 * Holds a flat set of account settings as plain values: one int count, one boolean flag and many
 * Strings, each with a getter and setter pair. Every setter stores its argument exactly as given,
 * with no parsing, trimming or null check, and every getter returns the stored value unchanged. No
 * setter touches the modified flag, so code that changes settings must call setModified itself. A
 * static initializer fills a 34-entry label table once, when the class is initialized, and
 * toString interleaves those labels with field values to build one text form of the object.
 */
package com.esri.gw.data;

/**
 * The class is mutable and its fields are protected, so subclasses and classes in the same package
 * can read or write any setting directly, skipping the setters.
 */
public class GWAccountSettings
{
    /**
     * Starts at -1 rather than the int default of 0, so a fresh object reports -1 until
     * setHomePageFeaturedContentCount is called.
     */
    protected int homePageFeaturedContentCount = -1;
    /**
     * Every String setting starts as null and stays null until its setter runs; its getter then
     * returns null, and toString prints it as the text null through ordinary string concatenation.
     */
    protected String homePageFeaturedContent = null;
    protected String basemapGalleryGroupQuery = null;
    protected String templatesGroupQuery = null;
    protected String layerTemplatesGroupQuery = null;
    protected String symbolSetsGroupQuery = null;
    protected String colorSetsGroupQuery = null;
    protected String featuredGroups = null;
    protected String defaultBasemap = null;
    protected String defaultExtent = null;
    protected String rotatorPanels = null;
    /**
     * Held as a String, not a boolean, so whatever text a caller passes is kept verbatim and
     * nothing in this class interprets it.
     */
    protected String showHomePageDescription = null;
    protected String galleryTemplatesGroupQuery = null;
    protected String backgroundImage = null;
    protected String bingKey = null;
    /**
     * Also a String, so any text is accepted and returned as is; no conversion to true or false
     * happens here.
     */
    protected String canShareBingPublic = null;
    protected String routeServiceLayer = null;
    protected String geometryService = null;
    protected String printServiceTask = null;
    protected String geocodeService = null;
    protected String rasterUtilitiesService = null;
    protected String closestFacilityService = null;
    protected String asyncClosestFacilityService = null;
    protected String serviceAreaService = null;
    protected String asyncServiceAreaService = null;
    protected String syncVRPService = null;
    protected String asyncVRPService = null;
    protected String analysisService = null;
    protected String geoenrichmentService = null;
    protected String trafficService = null;
    protected String elevation3DService = null;
    protected String asyncRouteService = null;
    protected String asyncODCostMatrixService = null;
    protected String asyncLocationAllocationService = null;
    protected String routingUtilitiesService = null;
    protected String elevationService = null;
    protected String elevationSyncService = null;
    protected String hydrologyService = null;
    protected String rasterAnalyticsService = null;
    protected String authorizedCrossOriginDomains = null;
    protected String geoanalyticsService = null;
    protected String analysisLayersGroupQuery = null;
    protected String asyncGeocodeService = null;
    protected String allowedRedirectUris = null;
    protected String livingAtlasGroupQuery = null;
    protected String stylesGroupQuery = null;
    /**
     * A boolean field defaults to false, so a new object reports unmodified; only setModified, or
     * direct field access, changes it.
     */
    protected boolean modified;
    /**
     * Label table with exactly 34 entries, built once by the static initializer; toString reads
     * each entry once, in a shuffled order, so the position of each entry is tied to the field it
     * precedes.
     */
    private static final String[] strings;

    /**
     * Leaves every field at its declared initial value: -1 for the count, null for each String,
     * false for modified.
     */
    public GWAccountSettings()
    {
    }

    public int getHomePageFeaturedContentCount()
    {
        return this.homePageFeaturedContentCount;
    }

    /**
     * Accepts any int, including negatives and zero, with no range check.
     */
    public void setHomePageFeaturedContentCount(int homePageFeaturedContentCount)
    {
        this.homePageFeaturedContentCount = homePageFeaturedContentCount;
    }

    public String getHomePageFeaturedContent()
    {
        return this.homePageFeaturedContent;
    }

    public void setHomePageFeaturedContent(String homePageFeaturedContent)
    {
        this.homePageFeaturedContent = homePageFeaturedContent;
    }

    public String getBasemapGalleryGroupQuery()
    {
        return this.basemapGalleryGroupQuery;
    }

    public void setBasemapGalleryGroupQuery(String basemapGalleryGroupQuery)
    {
        this.basemapGalleryGroupQuery = basemapGalleryGroupQuery;
    }

    public String getTemplatesGroupQuery()
    {
        return this.templatesGroupQuery;
    }

    public void setTemplatesGroupQuery(String templatesGroupQuery)
    {
        this.templatesGroupQuery = templatesGroupQuery;
    }

    public String getLayerTemplatesGroupQuery()
    {
        return this.layerTemplatesGroupQuery;
    }

    public void setLayerTemplatesGroupQuery(String layerTemplatesGroupQuery)
    {
        this.layerTemplatesGroupQuery = layerTemplatesGroupQuery;
    }

    public String getSymbolSetsGroupQuery()
    {
        return this.symbolSetsGroupQuery;
    }

    public void setSymbolSetsGroupQuery(String symbolSetsGroupQuery)
    {
        this.symbolSetsGroupQuery = symbolSetsGroupQuery;
    }

    public String getColorSetsGroupQuery()
    {
        return this.colorSetsGroupQuery;
    }

    public void setColorSetsGroupQuery(String colorSetsGroupQuery)
    {
        this.colorSetsGroupQuery = colorSetsGroupQuery;
    }

    public String getFeaturedGroups()
    {
        return this.featuredGroups;
    }

    public void setFeaturedGroups(String featuredGroups)
    {
        this.featuredGroups = featuredGroups;
    }

    public String getDefaultBasemap()
    {
        return this.defaultBasemap;
    }

    public void setDefaultBasemap(String defaultBasemap)
    {
        this.defaultBasemap = defaultBasemap;
    }

    public String getDefaultExtent()
    {
        return this.defaultExtent;
    }

    public void setDefaultExtent(String defaultExtent)
    {
        this.defaultExtent = defaultExtent;
    }

    public String getRotatorPanels()
    {
        return this.rotatorPanels;
    }

    public void setRotatorPanels(String rotatorPanels)
    {
        this.rotatorPanels = rotatorPanels;
    }

    public String getShowHomePageDescription()
    {
        return this.showHomePageDescription;
    }

    public void setShowHomePageDescription(String showHomePageDescription)
    {
        this.showHomePageDescription = showHomePageDescription;
    }

    public String getGalleryTemplatesGroupQuery()
    {
        return this.galleryTemplatesGroupQuery;
    }

    public void setGalleryTemplatesGroupQuery(String galleryTemplatesGroupQuery)
    {
        this.galleryTemplatesGroupQuery = galleryTemplatesGroupQuery;
    }

    public String getBackgroundImage()
    {
        return this.backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage)
    {
        this.backgroundImage = backgroundImage;
    }

    public String getRouteServiceLayer()
    {
        return this.routeServiceLayer;
    }

    public void setRouteServiceLayer(String routeServiceLayer)
    {
        this.routeServiceLayer = routeServiceLayer;
    }

    public String getGeometryService()
    {
        return this.geometryService;
    }

    public void setGeometryService(String geometryService)
    {
        this.geometryService = geometryService;
    }

    public String getElevation3DService()
    {
        return this.elevation3DService;
    }

    public void setElevation3DService(String elevation3DService)
    {
        this.elevation3DService = elevation3DService;
    }

    public String getPrintServiceTask()
    {
        return this.printServiceTask;
    }

    public void setPrintServiceTask(String printServiceTask)
    {
        this.printServiceTask = printServiceTask;
    }

    public String getGeocodeService()
    {
        return this.geocodeService;
    }

    public void setGeocodeService(String geocodeService)
    {
        this.geocodeService = geocodeService;
    }

    public String getRasterUtilitiesService()
    {
        return this.rasterUtilitiesService;
    }

    /**
     * The parameter is named rasterUtilityService, but it is stored in rasterUtilitiesService, the
     * same field the getter above returns.
     */
    public void setRasterUtilitiesService(String rasterUtilityService)
    {
        this.rasterUtilitiesService = rasterUtilityService;
    }

    public String getClosestFacilityService()
    {
        return this.closestFacilityService;
    }

    public void setClosestFacilityService(String closestFacilityService)
    {
        this.closestFacilityService = closestFacilityService;
    }

    public String getServiceAreaService()
    {
        return this.serviceAreaService;
    }

    public void setServiceAreaService(String serviceAreaService)
    {
        this.serviceAreaService = serviceAreaService;
    }

    public String getAsyncServiceAreaService()
    {
        return this.asyncServiceAreaService;
    }

    public void setAsyncServiceAreaService(String asyncServiceAreaService)
    {
        this.asyncServiceAreaService = asyncServiceAreaService;
    }

    public String getSyncVRPService()
    {
        return this.syncVRPService;
    }

    public void setSyncVRPService(String syncVRPService)
    {
        this.syncVRPService = syncVRPService;
    }

    public String getAsyncVRPService()
    {
        return this.asyncVRPService;
    }

    public void setAsyncVRPService(String asyncVRPService)
    {
        this.asyncVRPService = asyncVRPService;
    }

    public String getBingKey()
    {
        return this.bingKey;
    }

    public void setBingKey(String bingKey)
    {
        this.bingKey = bingKey;
    }

    public String getCanShareBingPublic()
    {
        return this.canShareBingPublic;
    }

    public void setCanShareBingPublic(String canShareBingPublic)
    {
        this.canShareBingPublic = canShareBingPublic;
    }

    public String getAnalysisService()
    {
        return this.analysisService;
    }

    public void setAnalysisService(String analysisService)
    {
        this.analysisService = analysisService;
    }

    public String getGeoenrichmentService()
    {
        return this.geoenrichmentService;
    }

    public void setGeoenrichmentService(String geoenrichmentService)
    {
        this.geoenrichmentService = geoenrichmentService;
    }

    public String getAsyncClosestFacilityService()
    {
        return this.asyncClosestFacilityService;
    }

    public void setAsyncClosestFacilityService(String asyncClosestFacilityService)
    {
        this.asyncClosestFacilityService = asyncClosestFacilityService;
    }

    public String getTrafficService()
    {
        return this.trafficService;
    }

    public void setTrafficService(String trafficService)
    {
        this.trafficService = trafficService;
    }

    public String getAsyncRouteService()
    {
        return this.asyncRouteService;
    }

    public void setAsyncRouteService(String asyncRouteService)
    {
        this.asyncRouteService = asyncRouteService;
    }

    public String getAsyncLocationAllocationService()
    {
        return this.asyncLocationAllocationService;
    }

    public void setAsyncLocationAllocationService(String asyncLocationAllocationService)
    {
        this.asyncLocationAllocationService = asyncLocationAllocationService;
    }

    public String getRoutingUtilitiesService()
    {
        return this.routingUtilitiesService;
    }

    public void setRoutingUtilitiesService(String routingUtilitiesService)
    {
        this.routingUtilitiesService = routingUtilitiesService;
    }

    public String getAuthorizedCrossOriginDomains()
    {
        return this.authorizedCrossOriginDomains;
    }

    public void setAuthorizedCrossOriginDomains(String authorizedCrossOriginDomains)
    {
        this.authorizedCrossOriginDomains = authorizedCrossOriginDomains;
    }

    public String getElevationService()
    {
        return this.elevationService;
    }

    public void setElevationService(String elevationService)
    {
        this.elevationService = elevationService;
    }

    public String getElevationSyncService()
    {
        return this.elevationSyncService;
    }

    public void setElevationSyncService(String elevationSyncService)
    {
        this.elevationSyncService = elevationSyncService;
    }

    public String getHydrologyService()
    {
        return this.hydrologyService;
    }

    public void setHydrologyService(String hydrologyService)
    {
        this.hydrologyService = hydrologyService;
    }

    public String getRasterAnalyticsService()
    {
        return this.rasterAnalyticsService;
    }

    public void setRasterAnalyticsService(String rasterAnalyticsService)
    {
        this.rasterAnalyticsService = rasterAnalyticsService;
    }

    public String getGeoanalyticsService()
    {
        return this.geoanalyticsService;
    }

    public void setGeoanalyticsService(String geoanalyticsService)
    {
        this.geoanalyticsService = geoanalyticsService;
    }

    public String getAnalysisLayersGroupQuery()
    {
        return this.analysisLayersGroupQuery;
    }

    public void setAnalysisLayersGroupQuery(String analysisLayersGroupQuery)
    {
        this.analysisLayersGroupQuery = analysisLayersGroupQuery;
    }

    public String getLivingAtlasGroupQuery()
    {
        return this.livingAtlasGroupQuery;
    }

    public void setLivingAtlasGroupQuery(String livingAtlasGroupQuery)
    {
        this.livingAtlasGroupQuery = livingAtlasGroupQuery;
    }

    public String getStylesGroupQuery()
    {
        return this.stylesGroupQuery;
    }

    public void setStylesGroupQuery(String stylesGroupQuery)
    {
        this.stylesGroupQuery = stylesGroupQuery;
    }

    public String getAsyncODCostMatrixService()
    {
        return this.asyncODCostMatrixService;
    }

    public void setAsyncODCostMatrixService(String asyncODCostMatrixService)
    {
        this.asyncODCostMatrixService = asyncODCostMatrixService;
    }

    public String getAsyncGeocodeService()
    {
        return this.asyncGeocodeService;
    }

    public void setAsyncGeocodeService(String asyncGeocodeService)
    {
        this.asyncGeocodeService = asyncGeocodeService;
    }

    public String getAllowedRedirectUris()
    {
        return this.allowedRedirectUris;
    }

    public void setAllowedRedirectUris(String allowedRedirectUris)
    {
        this.allowedRedirectUris = allowedRedirectUris;
    }

    /**
     * Reports only what setModified last stored; calling the other setters does not change this
     * result.
     */
    public boolean getModified() {
        return this.modified;
    }

    /**
     * Outside subclasses and the package, this is the one way to change the flag, so any code that
     * edits settings and wants the change noticed must call it explicitly.
     */
    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    @Override
    public String toString()
    {
        // Each step appends one label from strings, then a field value, then a single quote, and
        // the chain closes with a brace. Because the left operand is already a String, the char
        // literals are appended as characters, not added as numbers. The labels are picked by
        // index in the order 24, 30, 4, 5 and so on, covering all 34 entries once, so adding or
        // reordering a field means updating both the index here and the table built below.
        return strings[24] + this.homePageFeaturedContent + '\'' + strings[30] + this.basemapGalleryGroupQuery + '\'' + strings[4] + this.templatesGroupQuery + '\'' + strings[5] + this.layerTemplatesGroupQuery + '\'' + strings[18] + this.symbolSetsGroupQuery + '\'' + strings[7] + this.colorSetsGroupQuery + '\'' + strings[27] + this.featuredGroups + '\'' + strings[9] + this.defaultBasemap + '\'' + strings[17] + this.defaultExtent + '\'' + strings[26] + this.showHomePageDescription + '\'' + strings[32] + this.galleryTemplatesGroupQuery + '\'' + strings[1] + this.backgroundImage + '\'' + strings[20] + this.bingKey + '\'' + strings[31] + this.canShareBingPublic + '\'' + strings[19] + this.routeServiceLayer + '\'' + strings[13] + this.geometryService + '\'' + strings[12] + this.printServiceTask + '\'' + strings[14] + this.geocodeService + '\'' + strings[28] + this.elevation3DService + '\'' + strings[23] + this.asyncRouteService + '\'' + strings[25] + this.asyncODCostMatrixService + '\'' + strings[6] + this.asyncLocationAllocationService + '\'' + strings[10] + this.routingUtilitiesService + '\'' + strings[21] + this.hydrologyService + '\'' + strings[3] + this.elevationService + '\'' + strings[29] + this.elevationSyncService + '\'' + strings[11] + this.rasterAnalyticsService + '\'' + strings[0] + this.authorizedCrossOriginDomains + '\'' + strings[8] + this.geoanalyticsService + '\'' + strings[22] + this.analysisLayersGroupQuery + '\'' + strings[16] + this.livingAtlasGroupQuery + '\'' + strings[2] + this.asyncGeocodeService + '\'' + strings[15] + this.allowedRedirectUris + '\'' + strings[33] + this.stylesGroupQuery + '\'' + '}';
    }

    // Decodes a string obfuscated with a repeating five-value XOR key.
    private static String decode(String encoded)
    {
        // toCharArray returns a new array, so the loop can overwrite characters in place without
        // touching the argument.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            // The key depends only on the position modulo 5, so the five values repeat in a cycle:
            // positions 0 to 6 use 83, 27, 11, 92, 115, then 83 and 27 again.
            switch (index % 5)
            {
            case 0:
                key = 83;
                break;
            case 1:
                key = 27;
                break;
            case 2:
                key = 11;
                break;
            case 3:
                key = 92;
                break;
            default:
                key = 115;
                break;
            }
            // XOR of a char with an int yields an int, so the cast is needed to store it back;
            // applying the same key at the same position a second time restores the original
            // character.
            chars[index] = (char)(chars[index] ^ key);
        }
        // intern returns the pooled instance, so equal results from separate calls share one
        // String object.
        return new String(chars).intern();
    }

    /**
     * Runs once during class initialization, before any instance exists, so strings is fully
     * filled before toString can first read it.
     */
    static
    {
        // Holds 34 entries, one for each index that toString uses; the position of an entry here
        // is the index toString reads.
        String[] encodedStrings = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", ""
        };
        // The length is fixed at 34 and does not follow encodedStrings: a longer source array
        // would make the loop throw ArrayIndexOutOfBoundsException, while a shorter one would
        // leave trailing slots null, and toString would then print them as null.
        String[] decodedStrings = new String[34];
        // Bounded by the source array, so each encoded entry is decoded exactly once, in order.
        for (int index = 0; index < encodedStrings.length; index++)
        {
            // Each entry is decoded on its own, and the key cycle restarts at position 0 for every
            // string because decode's index is local to each call.
            decodedStrings[index] = decode(encodedStrings[index]);
        }
        // The final static field is assigned exactly once, here, after every slot is filled; the
        // compiler requires this single definite assignment.
        strings = decodedStrings;
    }
}
