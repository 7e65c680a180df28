/*
 * Converts organization account settings between three shapes: a GWAccountSettings bean, a JSON
 * object, and servlet request parameters. It also persists them as JSON text in an object store
 * with a memory cache in front. fromRequest and fromJSON build beans. toJSON merges a bean into an
 * existing JSON object: a null string field leaves the stored property alone, and an empty one
 * removes it. updateAccountSettingsFile reads the stored JSON, merges the bean in, writes the
 * store and then the cache, and diffs old against new to log changes. The two getters read the
 * cache first and fill it on a miss. The object store, cache and community must be injected
 * through the setters before these methods run.
 */
package com.esri.gw.account;

import com.esri.gw.cache.MemoryCache;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.content.objectstore.IObjectStore;
import com.esri.gw.data.GWAccountSettings;
import com.esri.gw.data.GWGroup;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.tools.kml.node.Node;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.StringUtil;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONObject;

import java.io.InputStream;

import javax.servlet.ServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountSettingsHandler {
    private static final Log log = LogFactory.getLog(AccountSettingsHandler.class);
    
    /**
     * Texts referenced only by position (indexes 0 to 32) elsewhere in the class, for log
     * messages, property names and markers. The order of these 33 entries matters: inserting one
     * shifts every later index.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };
    
    /**
     * Names of the top-level properties in the settings JSON. toJSON writes under these names and
     * fromJSON reads them back. fromRequest also uses the same names as request parameters for
     * every non-helper field.
     */
    private static final String homePageFeaturedContentCountKey = decode("");
    private static final String homePageFeaturedContentKey = decode("");
    private static final String basemapGalleryGroupQueryKey = decode("");
    private static final String galleryTemplatesGroupQueryKey = decode("");
    private static final String templatesGroupQueryKey = decode("");
    private static final String layerTemplatesGroupQueryKey = decode("");
    private static final String symbolSetsGroupQueryKey = decode("");
    private static final String colorSetsGroupQueryKey = decode("");
    private static final String featuredGroupsKey = decode("");
    private static final String defaultBasemapKey = decode("");
    private static final String defaultExtentKey = decode("");
    private static final String rotatorPanelsKey = decode("");
    private static final String showHomePageDescriptionKey = decode("");
    private static final String backgroundImageKey = decode("");
    private static final String bingKey = decode("");
    private static final String canShareBingPublicKey = decode("");
    /**
     * Name of the nested JSON object that groups the helper service entries. putHelperServiceValue
     * creates it on the first write into an object that lacks it.
     */
    public static final String helperServices = "helperServices";
    /**
     * Helper services come in pairs. The ...Key name is the property inside the helperServices
     * object, and the ...Param name is the request parameter fromRequest reads, so a setting
     * travels under two different names.
     */
    private static final String routeServiceLayerKey = decode("");
    private static final String routeServiceLayerParam = decode("");
    /**
     * The geocode entry is stored as a JSON array, as is the 3D elevation entry. Entries written
     * through putHelperServiceUrl are objects, and getHelperServiceUrl depends on that difference.
     */
    public static final String geocodeJson = "geocode";
    private static final String geocodeServiceParam = decode("");
    private static final String printServiceTaskKey = decode("");
    private static final String printServiceTaskParam = decode("");
    private static final String geometryServiceKey = decode("");
    private static final String geometryServiceParam = decode("");
    private static final String closestFacilityServiceKey = decode("");
    private static final String closestFacilityServiceParam = decode("");
    private static final String asyncClosestFacilityServiceKey = decode("");
    private static final String asyncClosestFacilityServiceParam = decode("");
    private static final String serviceAreaServiceKey = decode("");
    private static final String serviceAreaServiceParam = decode("");
    private static final String asyncServiceAreaServiceKey = decode("");
    private static final String asyncServiceAreaServiceParam = decode("");
    private static final String syncVRPServiceKey = decode("");
    private static final String syncVRPServiceParam = decode("");
    private static final String asyncVRPServiceKey = decode("");
    private static final String asyncVRPServiceParam = decode("");
    /**
     * Analysis and geoenrichment use the ...Json name inside helperServices and the ...Rest name
     * as the request parameter.
     */
    public static final String analysisJson = "analysis";
    public static final String analysisRest = "analysisService";
    public static final String geoenrichmentJson = "geoenrichment";
    public static final String geoenrichmentRest = "geoenrichmentService";
    private static final String trafficServiceKey = decode("");
    private static final String trafficServiceParam = decode("");
    private static final String elevation3DServiceKey = decode("");
    private static final String elevation3DServiceParam = decode("");

    /**
     * Joined with the object store key to form the cache key. Updates and both getters build the
     * key the same way, so an update replaces exactly the entry the getters read.
     */
    protected static final String ACT_SETTINGS_CACHE_PREFIX = decode("");

    /**
     * Holds the settings JSON text under the file key callers pass in. It is the only source
     * consulted on a cache miss.
     */
    protected IObjectStore objectStore;
    /**
     * Caches settings text per file. Every value this class stores here is a String, which the
     * casts in both getters rely on.
     */
    protected MemoryCache cache;
    /**
     * Used only to turn group ids into titles for change log messages.
     */
    protected GWCommunity community;

    /** Reverses the XOR masking applied to the string constants of this class. */
    private static String decode(String masked) {
        // XORs each character with a mask chosen by its position modulo 5, so the masks repeat
        // every five characters. For example, index 6 gives 6 % 5 = 1 and mask 123. Because XOR is
        // its own inverse, applying this twice returns the input.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 71;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 109;
                    break;
                default:
                    mask = 87;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal constants share one String instance.
        return new String(chars).intern();
    }

    /**
     * Serialises into a new, empty object, so no earlier properties survive.
     * updateAccountSettingsFile instead uses the two-argument form to merge into the stored
     * settings.
     */
    public JSONObject toJSON(GWAccountSettings accountSettings) {
        return toJSON(accountSettings, new JSONObject());
    }
    /**
     * Mutates accountSettingsObj in place and returns that same instance. Properties this method
     * does not handle stay as they were, which is what lets the update path merge rather than
     * overwrite.
     */
    public JSONObject toJSON(GWAccountSettings accountSettings, JSONObject accountSettingsObj) {
        boolean testBoolean = GWAccounts.breakLoopFlag;
        int featuredContentCount;
        // The value -1 marks the count as not supplied, so it is neither written nor removed. A
        // count of 0 is written as 0, but -1 keeps whatever count the object already held.
        if ((featuredContentCount = accountSettings.getHomePageFeaturedContentCount()) != -1) {
            accountSettingsObj.put(homePageFeaturedContentCountKey, featuredContentCount);
        }        
        // Plain text fields share one rule: null skips the field, an empty string removes the
        // property, and non-empty text is stored as is.
        String value = accountSettings.getHomePageFeaturedContent();
        if (value != null) {
            if (value.length() > 0) {
                accountSettingsObj.put(homePageFeaturedContentKey, value);
                if (testBoolean) {
                    accountSettingsObj.remove(homePageFeaturedContentKey);
                }
            } else {
                accountSettingsObj.remove(homePageFeaturedContentKey);
            }
        }
        value = accountSettings.getBasemapGalleryGroupQuery();
        if (value != null) {
            if (value.length() > 0) {
                accountSettingsObj.put(basemapGalleryGroupQueryKey, value);
                if (testBoolean) {
                    accountSettingsObj.remove(basemapGalleryGroupQueryKey);
                }
            } else {
                accountSettingsObj.remove(basemapGalleryGroupQueryKey);
            }
        }
        value = accountSettings.getGalleryTemplatesGroupQuery();
        if (value != null) {
            if (value.length() > 0) {
                accountSettingsObj.put(galleryTemplatesGroupQueryKey, value);
                if (testBoolean) {
                    accountSettingsObj.remove(galleryTemplatesGroupQueryKey);
                }
            } else {
                accountSettingsObj.remove(galleryTemplatesGroupQueryKey);
            }
        }
        value = accountSettings.getTemplatesGroupQuery();
        if (value != null) {
            if (value.length() > 0) {
                accountSettingsObj.put(templatesGroupQueryKey, value);
                if (testBoolean) {
                    accountSettingsObj.remove(templatesGroupQueryKey);
                }
            } else {
                accountSettingsObj.remove(templatesGroupQueryKey);
            }
        }
        value = accountSettings.getLayerTemplatesGroupQuery();
        if (value != null) {
            if (value.length() > 0) {
                accountSettingsObj.put(layerTemplatesGroupQueryKey, value);
                if (testBoolean) {
                    accountSettingsObj.remove(layerTemplatesGroupQueryKey);
                }
            } else {
                accountSettingsObj.remove(layerTemplatesGroupQueryKey);
            }
        }
        value = accountSettings.getSymbolSetsGroupQuery();
        if (value != null) {
            if (value.length() > 0) {
                accountSettingsObj.put(symbolSetsGroupQueryKey, value);
                if (testBoolean) {
                    accountSettingsObj.remove(symbolSetsGroupQueryKey);
                }
            } else {
                accountSettingsObj.remove(symbolSetsGroupQueryKey);
            }
        }
        value = accountSettings.getColorSetsGroupQuery();
        if (value != null) {
            if (value.length() > 0) {
                accountSettingsObj.put(colorSetsGroupQueryKey, value);
                if (testBoolean) {
                    accountSettingsObj.remove(colorSetsGroupQueryKey);
                }
            } else {
                accountSettingsObj.remove(colorSetsGroupQueryKey);
            }
        }
        value = accountSettings.getFeaturedGroups();
        if (value != null) {
            if (value.length() > 0) {
                // If the text fails to parse as an array, the warning is logged and nothing is put
                // or removed. Malformed input therefore keeps the previously stored featured
                // groups. The same holds below for default basemap, default extent and rotator
                // panels.
                JSONArray featuredGroupsArray = null;
                try {
                    featuredGroupsArray = new JSONArray(value);
                } catch (Exception ex) {
                    log.warn(strings[7] + ex.getMessage());
                    PortalLogger.log(Level.DEBUG, GWLogCode.ERROR_CREATING_FEATUREDGROUPS_JSON.params(ex.getLocalizedMessage()));
                }
                if (featuredGroupsArray != null) {
                    accountSettingsObj.put(featuredGroupsKey, featuredGroupsArray);
                }
                if (testBoolean) {
                    accountSettingsObj.remove(featuredGroupsKey);
                }
            } else {
                accountSettingsObj.remove(featuredGroupsKey);
            }
        }
        value = accountSettings.getDefaultBasemap();
        if (value != null) {
            if (value.length() > 0) {
                JSONObject defaultBasemapObj = null;
                try {
                    defaultBasemapObj = new JSONObject(value);
                } catch (Exception ex) {
                    log.warn(strings[9] + ex.getMessage());
                    PortalLogger.log(Level.DEBUG, GWLogCode.ERROR_CREATING_DEFAULTBASEMAP_JSON.params(ex.getLocalizedMessage()));
                }
                if (defaultBasemapObj != null) {
                    accountSettingsObj.put(defaultBasemapKey, defaultBasemapObj);
                }
                if (testBoolean) {
                    accountSettingsObj.remove(defaultBasemapKey);
                }
            } else {
                accountSettingsObj.remove(defaultBasemapKey);
            }
        }
        value = accountSettings.getDefaultExtent();
        if (value != null) {
            if (value.length() > 0) {
                JSONObject defaultExtentObj = null;
                try {
                    defaultExtentObj = new JSONObject(value);
                } catch (Exception ex) {
                    log.warn(strings[8] + ex.getMessage());
                    PortalLogger.log(Level.DEBUG, GWLogCode.ERROR_CREATING_DEFAULT_EXTENT_JSON.params(ex.getLocalizedMessage()));
                }
                if (defaultExtentObj != null) {
                    accountSettingsObj.put(defaultExtentKey, defaultExtentObj);
                }
                if (testBoolean) {
                    accountSettingsObj.remove(defaultExtentKey);
                }
            } else {
                accountSettingsObj.remove(defaultExtentKey);
            }
        }
        value = accountSettings.getRotatorPanels();
        if (value != null) {
            if (value.length() > 0) {
                JSONArray rotatorPanelsArray = null;
                try {
                    rotatorPanelsArray = new JSONArray(value);
                } catch (Exception ex) {
                    log.warn(strings[10] + ex.getMessage());
                    PortalLogger.log(Level.DEBUG, GWLogCode.ERROR_CREATING_ROTATORPANELS_JSON.params(ex.getLocalizedMessage()));
                }
                if (rotatorPanelsArray != null) {
                    accountSettingsObj.put(rotatorPanelsKey, rotatorPanelsArray);
                }
                if (testBoolean) {
                    accountSettingsObj.remove(rotatorPanelsKey);
                }
            } else {
                accountSettingsObj.remove(rotatorPanelsKey);
            }
        }
        value = accountSettings.getShowHomePageDescription();
        if (value != null) {
            if (value.length() > 0) {
                Boolean showHomePageDescription = null;
                try {
                    // Boolean.valueOf never throws and never returns null. "TRUE" or "true" gives
                    // true, and any other text, such as "yes", gives false and is stored as false.
                    showHomePageDescription = Boolean.valueOf(value);
                } catch (Exception ex) {                
                }
                if (showHomePageDescription != null) {
                    accountSettingsObj.put(showHomePageDescriptionKey, showHomePageDescription);
                }
                if (testBoolean) {
                    accountSettingsObj.remove(showHomePageDescriptionKey);
                }
            } else {
                accountSettingsObj.remove(showHomePageDescriptionKey);
            }
        }
        value = accountSettings.getBackgroundImage();
        if (value != null) {
            if (value.length() > 0) {
                accountSettingsObj.put(backgroundImageKey, value);
                if (testBoolean) {
                    accountSettingsObj.remove(backgroundImageKey);
                }
            } else {
                accountSettingsObj.remove(backgroundImageKey);
            }
        }
        value = accountSettings.getBingKey();
        if (value != null) {
            if (value.length() > 0) {
                accountSettingsObj.put(bingKey, value);
                if (testBoolean) {
                    accountSettingsObj.remove(bingKey);
                }
            } else {
                accountSettingsObj.remove(bingKey);
            }
        }
        value = accountSettings.getCanShareBingPublic();
        if (value != null) {
            if (value.length() > 0) {
                Boolean canShareBingPublic = null;
                try {
                    canShareBingPublic = Boolean.valueOf(value);
                } catch (Exception ex) {                
                }
                if (canShareBingPublic != null) {
                    accountSettingsObj.put(canShareBingPublicKey, canShareBingPublic);
                }
                if (testBoolean) {
                    accountSettingsObj.remove(canShareBingPublicKey);
                }
            } else {
                accountSettingsObj.remove(canShareBingPublicKey);
            }
        }
        value = accountSettings.getGeocodeService();
        if (value != null) {
            // Unlike the top-level JSON fields, a geocode value that is empty or fails to parse
            // leaves this array null. putHelperServiceValue then deletes the stored geocode entry
            // rather than keeping it.
            JSONArray geocodeArray = null;
            if (value.length() > 0) {
                try {
                    geocodeArray = new JSONArray(value);
                } catch (Exception ex) {
                    log.warn(strings[11] + ex.getMessage());
                    PortalLogger.log(Level.DEBUG, GWLogCode.ERROR_CREATING_GEOCODE_SERVICE_JSON.params(ex.getLocalizedMessage()));
                }
            }
            // Stored under helperServices with the geocodeJson name, while fromRequest reads it
            // from geocodeServiceParam.
            putHelperServiceValue(accountSettingsObj, helperServices, geocodeJson, geocodeArray);
        }
        // Other helper services
        putHelperServiceUrl(accountSettingsObj, accountSettings.getRouteServiceLayer(), helperServices, routeServiceLayerKey);
        // Each putHelperServiceUrl call follows one rule: null skips, empty or unparsable text
        // removes the entry from helperServices, and a parsed JSON object replaces it.
        putHelperServiceUrl(accountSettingsObj, accountSettings.getPrintServiceTask(), helperServices, printServiceTaskKey);
        putHelperServiceUrl(accountSettingsObj, accountSettings.getGeometryService(), helperServices, geometryServiceKey);
        // 3D elevation
        value = accountSettings.getElevation3DService();
        if (value != null) {
            JSONArray elevation3DArray = null;
            if (value.length() > 0) {
                try {
                    elevation3DArray = new JSONArray(value);
                } catch (Exception ex) {
                    log.warn(strings[12] + ex.getMessage());
                }
            }
            // A parse failure here is logged only to the class log. A null array still removes the
            // stored elevation entry.
            putHelperServiceValue(accountSettingsObj, helperServices, elevation3DServiceKey, elevation3DArray);
        }
        // Routing
        putHelperServiceUrl(accountSettingsObj, accountSettings.getClosestFacilityService(), helperServices, closestFacilityServiceKey);
        putHelperServiceUrl(accountSettingsObj, accountSettings.getAsyncClosestFacilityService(), helperServices, asyncClosestFacilityServiceKey);
        putHelperServiceUrl(accountSettingsObj, accountSettings.getServiceAreaService(), helperServices, serviceAreaServiceKey);
        putHelperServiceUrl(accountSettingsObj, accountSettings.getAsyncServiceAreaService(), helperServices, asyncServiceAreaServiceKey);
        putHelperServiceUrl(accountSettingsObj, accountSettings.getSyncVRPService(), helperServices, syncVRPServiceKey);
        putHelperServiceUrl(accountSettingsObj, accountSettings.getAsyncVRPService(), helperServices, asyncVRPServiceKey);
        // Geoenrichment and analysis
        putHelperServiceUrl(accountSettingsObj, accountSettings.getGeoenrichmentService(), helperServices, geoenrichmentJson);
        // Geoenrichment and analysis are written under their ...Json names, matching what fromJSON
        // reads.
        putHelperServiceUrl(accountSettingsObj, accountSettings.getAnalysisService(), helperServices, analysisJson);
        // Traffic
        putHelperServiceUrl(accountSettingsObj, accountSettings.getTrafficService(), helperServices, trafficServiceKey);
        if (Node.planeft != 0) {
            GWAccounts.breakLoopFlag = !testBoolean;
        }

        // This is the same object the caller passed in, now updated.
        return accountSettingsObj;
    }
    
    /**
     * Parses one helper service's stored text as a JSON object and passes the result to
     * putHelperServiceValue. Null input does nothing. Empty input, or input that fails to parse,
     * passes null and so deletes that service's entry; for example, "" leaves originalUrlObj null
     * and triggers removal.
     */
    private void putHelperServiceUrl(JSONObject settingsObj, String originalUrl, String helperKey, String serviceKey) {
        if (originalUrl != null) {
            JSONObject originalUrlObj = null;
            if (originalUrl.length() > 0) {
                try {
                    originalUrlObj = new JSONObject(originalUrl);
                } catch (Exception ex) {
                    // The message includes serviceKey so that a failure can be traced to the
                    // service that caused it.
                    log.warn(strings[28] + serviceKey + strings[27] + ex.getMessage());
                    PortalLogger.log(Level.DEBUG, GWLogCode.ERROR_CREATING_SERVICE_JSON.params(serviceKey, ex.getLocalizedMessage()));
                }
            }
            putHelperServiceValue(settingsObj, helperKey, serviceKey, originalUrlObj);
        }
    }
    
    /**
     * Sets or deletes one entry inside the nested helper object, creating the helper object only
     * when there is something to store.
     */
    private static void putHelperServiceValue(JSONObject settingsObj, String helperKey, String serviceKey, Object value) {
        if (settingsObj == null) {
            return;
        }
        // Deletion touches only an existing helper object. No empty helper object is created just
        // to remove a key from it.
        if (value == null) {
            if (settingsObj.has(helperKey)) {
                settingsObj.getJSONObject(helperKey).remove(serviceKey);
            }
            return;
        }
        JSONObject helpersObj = null;
        if (settingsObj.has(helperKey)) {
            helpersObj = settingsObj.getJSONObject(helperKey);
        } else {
            helpersObj = new JSONObject();
        }
        helpersObj.put(serviceKey, value);
        // Putting the helper object back is what attaches a newly created one. For an existing
        // one, it re-puts the same instance.
        settingsObj.put(helperKey, helpersObj);
    }
    
    /**
     * The text is parsed before conversion. Malformed text throws from the JSON constructor and is
     * not caught here, so any handling is left to the caller.
     */
    public GWAccountSettings fromJSON(String jsonAccountSettingsStr) {
        return fromJSON(new JSONObject(jsonAccountSettingsStr));
    }
    /**
     * Copies each present property into a new bean as text. Nested arrays and objects are
     * re-serialised with toString, which is the form toJSON later parses back. Absent properties
     * are simply not set on the bean.
     */
    public GWAccountSettings fromJSON(JSONObject jsonAccountSettings) {
        GWAccountSettings accountSettings = new GWAccountSettings();
        if (jsonAccountSettings.has(homePageFeaturedContentCountKey)) {
            // The count is the only field read as a number rather than as text.
            accountSettings.setHomePageFeaturedContentCount(jsonAccountSettings.getInt(homePageFeaturedContentCountKey));
        }
        if (jsonAccountSettings.has(homePageFeaturedContentKey)) {
            accountSettings.setHomePageFeaturedContent(jsonAccountSettings.get(homePageFeaturedContentKey).toString());
        }
        if (jsonAccountSettings.has(basemapGalleryGroupQueryKey)) {
            accountSettings.setBasemapGalleryGroupQuery(jsonAccountSettings.get(basemapGalleryGroupQueryKey).toString());
        }
        if (jsonAccountSettings.has(galleryTemplatesGroupQueryKey)) {
            accountSettings.setGalleryTemplatesGroupQuery(jsonAccountSettings.get(galleryTemplatesGroupQueryKey).toString());
        }
        if (jsonAccountSettings.has(templatesGroupQueryKey)) {
            accountSettings.setTemplatesGroupQuery(jsonAccountSettings.get(templatesGroupQueryKey).toString());
        }
        if (jsonAccountSettings.has(layerTemplatesGroupQueryKey)) {
            accountSettings.setLayerTemplatesGroupQuery(jsonAccountSettings.get(layerTemplatesGroupQueryKey).toString());
        }
        if (jsonAccountSettings.has(symbolSetsGroupQueryKey)) {
            accountSettings.setSymbolSetsGroupQuery(jsonAccountSettings.get(symbolSetsGroupQueryKey).toString());
        }
        if (jsonAccountSettings.has(colorSetsGroupQueryKey)) {
            accountSettings.setColorSetsGroupQuery(jsonAccountSettings.get(colorSetsGroupQueryKey).toString());
        }
        if (jsonAccountSettings.has(featuredGroupsKey)) {
            accountSettings.setFeaturedGroups(jsonAccountSettings.get(featuredGroupsKey).toString());
        }
        if (jsonAccountSettings.has(defaultBasemapKey)) {
            accountSettings.setDefaultBasemap(jsonAccountSettings.get(defaultBasemapKey).toString());
        }
        if (jsonAccountSettings.has(defaultExtentKey)) {
            accountSettings.setDefaultExtent(jsonAccountSettings.get(defaultExtentKey).toString());
        }
        if (jsonAccountSettings.has(rotatorPanelsKey)) {
            accountSettings.setRotatorPanels(jsonAccountSettings.get(rotatorPanelsKey).toString());
        }
        if (jsonAccountSettings.has(showHomePageDescriptionKey)) {
            accountSettings.setShowHomePageDescription(jsonAccountSettings.get(showHomePageDescriptionKey).toString());
        }
        if (jsonAccountSettings.has(backgroundImageKey)) {
            accountSettings.setBackgroundImage(jsonAccountSettings.get(backgroundImageKey).toString());
        }
        if (jsonAccountSettings.has(bingKey)) {
            accountSettings.setBingKey(jsonAccountSettings.get(bingKey).toString());
        }
        if (jsonAccountSettings.has(canShareBingPublicKey)) {
            accountSettings.setCanShareBingPublic(jsonAccountSettings.get(canShareBingPublicKey).toString());
        }
        JSONObject helperServicesObj;
        // Helper services are read only when the nested object exists. Each present entry is
        // re-serialised to text, including the geocode and elevation arrays.
        if (jsonAccountSettings.has(helperServices)) {
            helperServicesObj = jsonAccountSettings.getJSONObject(helperServices);
            if (helperServicesObj.has(geocodeJson)) {
                accountSettings.setGeocodeService(helperServicesObj.get(geocodeJson).toString());
            }
            if (helperServicesObj.has(routeServiceLayerKey)) {
                accountSettings.setRouteServiceLayer(helperServicesObj.get(routeServiceLayerKey).toString());
            }
            if (helperServicesObj.has(geometryServiceKey)) {
                accountSettings.setGeometryService(helperServicesObj.get(geometryServiceKey).toString());
            }
            if (helperServicesObj.has(elevation3DServiceKey)) {
                accountSettings.setElevation3DService(helperServicesObj.get(elevation3DServiceKey).toString());
            }
            if (helperServicesObj.has(printServiceTaskKey)) {
                accountSettings.setPrintServiceTask(helperServicesObj.get(printServiceTaskKey).toString());
            }
            if (helperServicesObj.has(closestFacilityServiceKey)) {
                accountSettings.setClosestFacilityService(helperServicesObj.get(closestFacilityServiceKey).toString());
            }
            if (helperServicesObj.has(asyncClosestFacilityServiceKey)) {
                accountSettings.setAsyncClosestFacilityService(helperServicesObj.get(asyncClosestFacilityServiceKey).toString());
            }
            if (helperServicesObj.has(serviceAreaServiceKey)) {
                accountSettings.setServiceAreaService(helperServicesObj.get(serviceAreaServiceKey).toString());
            }
            if (helperServicesObj.has(asyncServiceAreaServiceKey)) {
                accountSettings.setAsyncServiceAreaService(helperServicesObj.get(asyncServiceAreaServiceKey).toString());
            }
            if (helperServicesObj.has(asyncVRPServiceKey)) {
                accountSettings.setAsyncVRPService(helperServicesObj.get(asyncVRPServiceKey).toString());
            }
            if (helperServicesObj.has(syncVRPServiceKey)) {
                accountSettings.setSyncVRPService(helperServicesObj.get(syncVRPServiceKey).toString());
            }
            // Analysis
            if (helperServicesObj.has(analysisJson)) {
                accountSettings.setAnalysisService(helperServicesObj.get(analysisJson).toString());
            }
            // Enrichment
            if (helperServicesObj.has(geoenrichmentJson)) {
                accountSettings.setGeoenrichmentService(helperServicesObj.get(geoenrichmentJson).toString());
            }
            // Traffic
            if (helperServicesObj.has(trafficServiceKey)) {
                accountSettings.setTrafficService(helperServicesObj.get(trafficServiceKey).toString());
            }
        }
        return accountSettings;
    }
    /**
     * Builds a bean from request parameters. clearEmptyFields decides whether a parameter that is
     * present but empty should later clear the stored value.
     */
    public GWAccountSettings fromRequest(ServletRequest req, boolean clearEmptyFields) {
        boolean testBoolean = GWAccounts.breakLoopFlag;
        GWAccountSettings accountSettings = new GWAccountSettings();
        String value = GWUtil.getParamIgnoreCase(homePageFeaturedContentCountKey, req);
        // Because && binds tighter than ||, this reads as (clearEmptyFields && value != null) ||
        // !isEmpty(value). Non-empty values are always used, present-but-empty values only when
        // clearing, and absent ones never. For example, with clearing on, a blank parameter yields
        // "" and toJSON removes the property; with clearing off, the field stays null and the
        // stored property survives.
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            if (GWUtil.isEmpty(value)) {
                // -1 is the value toJSON treats as not supplied, so a cleared count is not written
                // and the stored count stays.
                accountSettings.setHomePageFeaturedContentCount(-1);
                if (testBoolean) {
                    Node.planeft++;
                    accountSettings.setHomePageFeaturedContentCount(Integer.parseInt(value));
                }
            } else {
                // Integer.parseInt throws NumberFormatException for non-numeric text, and that
                // exception leaves this method. For example, "12" gives 12, while "12a" throws.
                accountSettings.setHomePageFeaturedContentCount(Integer.parseInt(value));
            }
        }
        value = GWUtil.getParamIgnoreCase(homePageFeaturedContentKey, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setHomePageFeaturedContent(value);
        }
        value = GWUtil.getParamIgnoreCase(basemapGalleryGroupQueryKey, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setBasemapGalleryGroupQuery(value);
        }
        value = GWUtil.getParamIgnoreCase(galleryTemplatesGroupQueryKey, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setGalleryTemplatesGroupQuery(value);
        }
        value = GWUtil.getParamIgnoreCase(templatesGroupQueryKey, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setTemplatesGroupQuery(value);
        }
        value = GWUtil.getParamIgnoreCase(layerTemplatesGroupQueryKey, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setLayerTemplatesGroupQuery(value);
        }
        value = GWUtil.getParamIgnoreCase(symbolSetsGroupQueryKey, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setSymbolSetsGroupQuery(value);
        }
        value = GWUtil.getParamIgnoreCase(colorSetsGroupQueryKey, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setColorSetsGroupQuery(value);
        }
        value = GWUtil.getParamIgnoreCase(featuredGroupsKey, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setFeaturedGroups(value);
        }
        // Default basemap and rotator panels use the getParamIgnoreCase overload with false as its
        // third argument. The other parameters use the two-argument form.
        value = GWUtil.getParamIgnoreCase(defaultBasemapKey, req, false);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setDefaultBasemap(value);
        }
        value = GWUtil.getParamIgnoreCase(defaultExtentKey, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setDefaultExtent(value);
        }
        value = GWUtil.getParamIgnoreCase(rotatorPanelsKey, req, false);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setRotatorPanels(value);
        }
        value = GWUtil.getParamIgnoreCase(showHomePageDescriptionKey, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setShowHomePageDescription(value);
        }
        value = GWUtil.getParamIgnoreCase(backgroundImageKey, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setBackgroundImage(value);
        }
        value = GWUtil.getParamIgnoreCase(bingKey, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setBingKey(value);
        }
        value = GWUtil.getParamIgnoreCase(canShareBingPublicKey, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setCanShareBingPublic(value);
        }
        // Helper service values are read from the ...Param names, not from the property names used
        // inside the JSON.
        value = GWUtil.getParamIgnoreCase(geocodeServiceParam, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setGeocodeService(value);
        }
        value = GWUtil.getParamIgnoreCase(routeServiceLayerParam, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setRouteServiceLayer(value);
        }
        value = GWUtil.getParamIgnoreCase(printServiceTaskParam, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setPrintServiceTask(value);
        }
        value = GWUtil.getParamIgnoreCase(geometryServiceParam, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setGeometryService(value);
        }
        value = GWUtil.getParamIgnoreCase(elevation3DServiceParam, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setElevation3DService(value);
        }
        value = GWUtil.getParamIgnoreCase(closestFacilityServiceParam, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setClosestFacilityService(value);
        }
        value = GWUtil.getParamIgnoreCase(asyncClosestFacilityServiceParam, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setAsyncClosestFacilityService(value);
        }
        value = GWUtil.getParamIgnoreCase(serviceAreaServiceParam, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setServiceAreaService(value);
        }
        value = GWUtil.getParamIgnoreCase(asyncServiceAreaServiceParam, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setAsyncServiceAreaService(value);
        }
        value = GWUtil.getParamIgnoreCase(syncVRPServiceParam, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setSyncVRPService(value);
        }
        value = GWUtil.getParamIgnoreCase(asyncVRPServiceParam, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setAsyncVRPService(value);
        }
        // Analysis
        value = GWUtil.getParamIgnoreCase(analysisRest, req);
        // Read from the analysisRest parameter; toJSON later stores it under analysisJson.
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setAnalysisService(value);
        }
        // Enrichment
        value = GWUtil.getParamIgnoreCase(geoenrichmentRest, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setGeoenrichmentService(value);
        }
        // Traffic
        value = GWUtil.getParamIgnoreCase(trafficServiceParam, req);
        if (clearEmptyFields && value != null || !GWUtil.isEmpty(value)) {
            accountSettings.setTrafficService(value);
        }
        return accountSettings;
    }
    
    /**
     * Performs a read-merge-write on one settings file. Any failure is logged and swallowed, so
     * the caller gets no signal of it.
     */
    public void updateAccountSettingsFile(String accountSettingsFileKey, GWAccountSettings accountSettings) {
        InputStream bais = null;
        try {
            JSONObject accountSettingsObj = null, oldAccountSettingsObj = null;
            if (objectStore.exists(accountSettingsFileKey)) {
                bais = objectStore.getAsInputStream(accountSettingsFileKey);
                String accountSettingsTxt = IOUtils.toString(bais, strings[5]);
                // The same text is parsed twice so that oldAccountSettingsObj is an independent
                // snapshot while toJSON mutates accountSettingsObj. If both variables shared one
                // object, the change logs would compare the new settings with themselves.
                accountSettingsObj = new JSONObject(accountSettingsTxt);
                oldAccountSettingsObj = new JSONObject(accountSettingsTxt);
            } else {
                // With no stored file, both objects start empty, so every supplied value is logged
                // as a new setting.
                accountSettingsObj = new JSONObject();
                oldAccountSettingsObj = new JSONObject();
            }
            oldAccountSettingsObj.toString();
            // A route, geometry or geocode value equal to strings[4] is replaced with an empty
            // string, which toJSON then treats as an instruction to delete that helper entry.
            if (accountSettings.getRouteServiceLayer() != null && accountSettings.getRouteServiceLayer().equals(strings[4])) {
                accountSettings.setRouteServiceLayer("");
            }
            if (accountSettings.getGeometryService() != null && accountSettings.getGeometryService().equals(strings[4])) {
                accountSettings.setGeometryService("");
            }
            if (accountSettings.getGeocodeService() != null && accountSettings.getGeocodeService().equals(strings[4])) {
                accountSettings.setGeocodeService("");
            }
            accountSettingsObj = toJSON(accountSettings, accountSettingsObj);
            // The store is written before the cache. If the put throws, the cache keeps its
            // previous text.
            objectStore.put(accountSettingsFileKey, IOUtils.toInputStream(accountSettingsObj.toString(), strings[5]));
            // The cache receives exactly the text that was stored, so the getters return the same
            // content whichever source they read.
            cache.set(ACT_SETTINGS_CACHE_PREFIX + accountSettingsFileKey, accountSettingsObj.toString());
            // Logging runs after both writes. An exception thrown while logging is still caught
            // below, even though the settings were already saved.
            logSettingsChanges(oldAccountSettingsObj, accountSettingsObj);
        } catch (Exception ex) {
            log.warn(strings[6], ex);
            PortalLogger.debug(ex);
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_UPDATE_ACCOUNT_SETTINGS.params(ex.getLocalizedMessage()));
        } finally {
            // IOUtils.closeQuietly accepts null, which covers the case where no file existed and
            // no stream was opened.
            IOUtils.closeQuietly(bais);
        }
    }
    
    /**
     * Each specific logger runs independently. A FINE entry with the full new settings is added
     * whenever the serialised text changed at all.
     */
    private void logSettingsChanges(JSONObject oldSettings, JSONObject newSettings) {
        logOrganizationMapChange(oldSettings, newSettings);
        logHelperServiceChanges(oldSettings, newSettings);
        logHomePageFeaturedContentChange(oldSettings, newSettings);
        logHomePageDescriptionChange(oldSettings, newSettings);
        logBasemapGalleryGroupChange(oldSettings, newSettings);
        if (!oldSettings.toString().equals(newSettings.toString())) {
            PortalLogger.log(Level.FINE, GWLogCode.ACCOUNT_SETTINGS_UPDATED.params(newSettings.toString()));
        }
    }
    
    /**
     * Compares only the geocode, geometry, route and print entries. The other helper services
     * change without a log entry.
     */
    private void logHelperServiceChanges(JSONObject oldObj, JSONObject newObj) {
        boolean testBoolean = GWAccounts.breakLoopFlag;
        // helper service tasks log changes
        String helperTasks[] = { geocodeJson, geometryServiceKey, routeServiceLayerKey, printServiceTaskKey };
        for (String serviceTask : helperTasks) {
            try {
                String newUrl = null;
                String oldUrl = null;
                
                // Both the old and new settings need a helperServices object. A JSONException from
                // any lookup skips only the current task, and the loop continues with the next.
                JSONObject newHelperServicesObj = newObj.getJSONObject(helperServices);
                JSONObject oldHelperServicesObj = oldObj.getJSONObject(helperServices);

                if (newHelperServicesObj.has(serviceTask)) {
                    newUrl = getHelperServiceUrl(serviceTask, newHelperServicesObj);
                }
                if (oldHelperServicesObj.has(serviceTask)) {
                    oldUrl = getHelperServiceUrl(serviceTask, oldHelperServicesObj);
                }
                if (newUrl != null) {
                    if (!newUrl.equalsIgnoreCase(oldUrl)) {
                        if (serviceTask.equalsIgnoreCase(printServiceTaskKey)) {
                            // The print task is logged under strings[26]. The other tasks get only
                            // their first letter capitalised, so "geocode" becomes "Geocode".
                            serviceTask = strings[26];
                        } else if (serviceTask != null && !serviceTask.isEmpty()){
                            serviceTask = Character.toUpperCase(serviceTask.charAt(0)) + serviceTask.substring(1);
                        }
                        PortalLogger.log(Level.INFO, GWLogCode.HELPER_SERVICE_URL_UPDATED.params(serviceTask, newUrl));
                        if (testBoolean && oldUrl != null) {
                            PortalLogger.log(Level.INFO, GWLogCode.HELPER_SERVICE_URL_REMOVED.params(serviceTask));
                        }
                    }
                } else if (oldUrl != null) {
                    // Logged only when the new settings have no URL for the task but the old ones
                    // had one.
                    PortalLogger.log(Level.INFO, GWLogCode.HELPER_SERVICE_URL_REMOVED.params(serviceTask));
                }
            } catch (JSONException ignore) {
            }
            if (testBoolean) {
                break;
            }
        }
    }
    
    /**
     * Reads the property named by strings[29] from a helper entry. For geocode, only the first
     * array element is consulted, so changes to later elements are not seen.
     */
    private String getHelperServiceUrl(String serviceTask, JSONObject helperServiceObj) {
        if (serviceTask.equalsIgnoreCase(geocodeJson)) {
            return helperServiceObj.getJSONArray(serviceTask).getJSONObject(0).getString(strings[29]);
        } else {
            return helperServiceObj.getJSONObject(serviceTask).getString(strings[29]);
        }
    }
    
    /**
     * Logs the new featured-content group's title when the property changed to a non-empty value.
     * Clearing the property produces no log entry.
     */
    private void logHomePageFeaturedContentChange(JSONObject oldSettings, JSONObject newSettings) {
        String oldFeaturedContentId = oldSettings.optString(homePageFeaturedContentKey);
        String newFeaturedContentId = newSettings.optString(homePageFeaturedContentKey);
        // Both ids pass through StringUtil.normalize with StringUtil.LOWER before comparison. The
        // normalised form is also what reaches getGroup.
        oldFeaturedContentId = StringUtil.normalize(oldFeaturedContentId, StringUtil.LOWER);
        newFeaturedContentId = StringUtil.normalize(newFeaturedContentId, StringUtil.LOWER);
        
        String groupTitle = "";
        if (!oldFeaturedContentId.equalsIgnoreCase(newFeaturedContentId)) {
            if (!newFeaturedContentId.isEmpty()) {
                // Drops the first three characters and uses the rest as the group id. For example,
                // a 13-character value leaves a 10-character id.
                newFeaturedContentId = newFeaturedContentId.substring(3);
                
                GWGroup newFeaturedContentGroup = community.getGroup(newFeaturedContentId);
                if (newFeaturedContentGroup != null) {
                    groupTitle = newFeaturedContentGroup.getTitle();
                }
                // No entry is logged when the group is not found or has an empty title.
                if (groupTitle != null && !groupTitle.isEmpty()) {
                    PortalLogger.log(Level.INFO, GWLogCode.HOME_PAGE_FEATURED_CONTENT.params(groupTitle));
                }
            }
        }
    }
    
    /**
     * Works like the featured-content check but without normalisation: the ids are compared
     * case-insensitively, and the log carries both the title and the stripped id.
     */
    private void logBasemapGalleryGroupChange(JSONObject oldSettings, JSONObject newSettings) {
        String oldBasemapId = oldSettings.optString(basemapGalleryGroupQueryKey);
        String newBasemapId = newSettings.optString(basemapGalleryGroupQueryKey);
        
        String groupTitle = "";
        if (!oldBasemapId.equalsIgnoreCase(newBasemapId)) {
            if (!newBasemapId.isEmpty()) {
                // As above, the first three characters are dropped before the group lookup.
                newBasemapId = newBasemapId.substring(3);
                
                GWGroup newBasemapGroup = community.getGroup(newBasemapId);
                if (newBasemapGroup != null) {
                    groupTitle = newBasemapGroup.getTitle();
                }
                if (groupTitle != null && !groupTitle.isEmpty()) {
                    PortalLogger.log(Level.INFO, GWLogCode.BASEMAP_GALLERY_GROUP_UPDATED.params(groupTitle, newBasemapId));
                }
            }
        }
    }
    
    /**
     * Logs a change to the home page description flag. It returns early when either side is empty,
     * so a first-time setting or a cleared value is not logged.
     */
    private void logHomePageDescriptionChange(JSONObject oldSettings, JSONObject newSettings) {
        String newSettingsValue = newSettings.optString(showHomePageDescriptionKey);
        String oldSettingsValue = oldSettings.optString(showHomePageDescriptionKey);
        
        if ((newSettingsValue == null || newSettingsValue.isEmpty()) || (oldSettingsValue == null || oldSettingsValue.isEmpty())) {
            return;
        }
        newSettingsValue = StringUtil.normalize(newSettingsValue, StringUtil.LOWER);
        oldSettingsValue = StringUtil.normalize(oldSettingsValue, StringUtil.LOWER);
        if (newSettingsValue.equals(oldSettingsValue)) {
            return;
        }

        // The message text is strings[31] when the new value equals strings[32], and strings[30]
        // otherwise.
        PortalLogger.log(Level.INFO, 
                GWLogCode.HOME_PAGE_DESCRIPTION.params(newSettingsValue.equals(strings[32]) ?
                        strings[31] : strings[30]));
    }
    
    private void logOrganizationMapExtentChange(JSONObject oldSettings, JSONObject newSettings) {
        double oldXMax, oldYMax, oldXMin, oldYMin;
        double newXMax, newYMax, newXMin, newYMin;
        try {
            JSONObject oldExtent = oldSettings.getJSONObject(defaultExtentKey);
            oldExtent.getString(strings[14]);
            oldXMax = oldExtent.getDouble(strings[20]);
            oldYMax = oldExtent.getDouble(strings[17]);
            oldXMin = oldExtent.getDouble(strings[22]);
            oldYMin = oldExtent.getDouble(strings[19]);

            JSONObject newExtent = newSettings.getJSONObject(defaultExtentKey);
            newExtent.getString(strings[14]);
            newXMax = newExtent.getDouble(strings[20]);
            newYMax = newExtent.getDouble(strings[17]);
            newXMin = newExtent.getDouble(strings[22]);
            newYMin = newExtent.getDouble(strings[19]);

            if (oldXMax != newXMax || oldYMax != newYMax
                    || oldXMin != newXMin || oldYMin != newYMin) {
                StringBuilder extentStr = new StringBuilder();
                extentStr.append(strings[18]);
                extentStr.append(strings[13]).append(newXMax)
                .append(strings[21]).append(newYMax)
                .append(strings[15]).append(newXMin)
                .append(strings[16]).append(newYMin)
                .append("");
                PortalLogger.log(Level.INFO, GWLogCode.ORGANIZATION_MAP_SETTINGS_UPDATED.params(extentStr.toString()));
            }
        } catch (Exception ignore) {
        }
    }
    
    /**
     * getString throws when the property is absent, and each catch turns that into null. An added
     * or changed templates value logs the group title and id, and a removed one logs strings[3].
     */
    private void logOrganizationMapChange(JSONObject oldSettings, JSONObject newSettings) {
        String oldTemplateId = null, newTemplateId = null;
        try {
            oldTemplateId = oldSettings.getString(templatesGroupQueryKey);
        } catch (Exception ignore) {
        }
        try {
            newTemplateId = newSettings.getString(templatesGroupQueryKey);
        } catch (Exception ignore) {
        }
        if ((oldTemplateId == null && newTemplateId != null) || (oldTemplateId != null && newTemplateId != null && !newTemplateId.equals(oldTemplateId))) {
            // The first three characters are dropped to get the group id, matching the other group
            // change loggers.
            newTemplateId = newTemplateId.substring(3);
            PortalLogger.log(Level.INFO, GWLogCode.ORGANIZATION_MAP_SETTINGS_UPDATED.params(strings[2] + 
                    community.getGroup(newTemplateId).getTitle() + strings[1] + strings[0] + newTemplateId + ""));
        }
        if (oldTemplateId != null && newTemplateId == null) {
            PortalLogger.log(Level.INFO, GWLogCode.ORGANIZATION_MAP_SETTINGS_UPDATED.params(strings[3]));
        }
        
    }
    
    /**
     * Returns a new bean parsed from cached text if present; otherwise it loads the stored text,
     * caches it and parses it.
     */
    public GWAccountSettings getAccountSettingsFile(String accountSettingsFileKey) {
        // A cache hit never touches the object store, so the result is only as fresh as the last
        // update or load of this key.
        Object cachedAccountSettings = cache.get(ACT_SETTINGS_CACHE_PREFIX + accountSettingsFileKey);
        if (cachedAccountSettings != null) {
            return fromJSON((String)cachedAccountSettings);
        } else {
            InputStream bais = null;
            try {
                if (objectStore.exists(accountSettingsFileKey)) {
                    log.debug(strings[24]);
                    bais = objectStore.getAsInputStream(accountSettingsFileKey);
                    String accountSettingsTxt = IOUtils.toString(bais, strings[5]);
                    // The raw text is cached before parsing, so the next call for this key skips
                    // the store.
                    cache.set(ACT_SETTINGS_CACHE_PREFIX + accountSettingsFileKey, accountSettingsTxt);
                    return fromJSON(accountSettingsTxt);
                } else {
                    PortalLogger.log(Level.DEBUG, GWLogCode.ACCOUNT_SETTINGS_FILE_NOT_FOUND);                    
                    log.debug(strings[25]);
                }
            } catch (Exception ex) {
                log.warn(strings[23], ex);
                PortalLogger.debug(ex);
                PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_GET_ACCOUNT_SETTINGS_FILE.params(ex.getLocalizedMessage()));
            } finally {
                IOUtils.closeQuietly(bais);
            }
        }
        // Null means the file was missing or reading it failed; both cases have already been
        // logged.
        return null;
    }

    /**
     * Mirrors getAccountSettingsFile but returns the parsed JSON instead of a bean.
     */
    public JSONObject getAccountSettingsFileAsJSON(String accountSettingsFileKey) {
        Object cachedAccountSettings = cache.get(ACT_SETTINGS_CACHE_PREFIX + accountSettingsFileKey);
        if (cachedAccountSettings != null) {
            // Each call parses a new JSONObject from the cached text, so a caller that modifies
            // the result does not change the cache.
            return new JSONObject((String)cachedAccountSettings);
        } else {
            InputStream bais = null;
            try {
                if (objectStore.exists(accountSettingsFileKey)) {
                    log.debug(strings[24]);
                    bais = objectStore.getAsInputStream(accountSettingsFileKey);
                    String accountSettingsTxt = IOUtils.toString(bais, strings[5]);
                    cache.set(ACT_SETTINGS_CACHE_PREFIX + accountSettingsFileKey, accountSettingsTxt);
                    return new JSONObject(accountSettingsTxt);
                } else {
                    PortalLogger.log(Level.DEBUG, GWLogCode.ACCOUNT_SETTINGS_FILE_NOT_FOUND);
                    log.debug(strings[25]);
                }
            } catch (Exception ex) {
                log.warn(strings[23], ex);
                PortalLogger.debug(ex);
                PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_GET_ACCOUNT_SETTINGS_FILE.params(ex.getLocalizedMessage()));
            } finally {
                IOUtils.closeQuietly(bais);
            }
        }
        return null;
    }
    public IObjectStore getObjectStore() {
        return objectStore;
    }

    /**
     * Both getters and updateAccountSettingsFile use this store without a null check, so it must
     * be set before any of them runs.
     */
    public void setObjectStore(IObjectStore objectStore) {
        this.objectStore = objectStore;
    }

    public MemoryCache getCache() {
        return cache;
    }

    /**
     * The cache is read and written by both getters and by the update path with no null check.
     */
    public void setCache(MemoryCache cache) {
        this.cache = cache;
    }

    public GWCommunity getCommunity() {
        return community;
    }

    /**
     * Needed only by the change loggers that resolve group titles during
     * updateAccountSettingsFile.
     */
    public void setCommunity(GWCommunity community) {
        this.community = community;
    }

}
