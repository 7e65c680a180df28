/*
 * Talks to a WFS service over HTTP: getCapabilities loads the service's capabilities document into
 * fields, and getFeature sends a query and turns the XML answer into EsriFeature objects. Both
 * calls go through sendRequest, which fills the shared connection and inputStream fields and
 * returns the whole body as bytes, or null. getCapabilities parses the bytes into a DOM, runs
 * detectVendor, then reads one of two element layouts, chosen by the version the server reports,
 * into parallel layer lists and service metadata. getFeature builds the request body and hands the
 * response to parseFeatures, which calls readFeatureId and parseFeature for each matching member
 * node. errorMessages is replaced at the start of each of these two calls, geometryFieldName can
 * carry over between queries, and getFeature reads rootElement when no namespace is passed, so
 * getCapabilities normally runs first.
 */
package com.esri.gw.tools.wfs;

import com.esri.gw.tools.wfs.geom.AbstractGeometry;
import com.esri.gw.tools.wfs.geom.Extent;
import com.esri.gw.tools.wfs.geom.WfsGeometryParser;
import com.esri.gw.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance keeps the state of one service: the last connection and stream, the parsed
 * capabilities and the features of the last query. The layer lists are appended to by
 * getCapabilities and never cleared here, so each capabilities call on the same instance adds to
 * them.
 */
public class WfsConnect {

    /**
     * Encoded string table, decoded once when the class is loaded.
     */
    private static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
    });

    /**
     * Debug messages: 0 - off; 1 - on; 2 - on, and save responses to file.
     */
    int debugLevel = 0;

    /**
     * WfsUtils
     */
    WfsUtils utils = new WfsUtils();
    
    /**
     * The HTTP connection timeout, in milliseconds. A timeout of zero is
     * interpreted as an infinite timeout. Default is 20,000 ms.
     */
    int timeout = 20000;

    /**
     * Connection
     */
    HttpURLConnection connection = null;

    /**
     * Input stream.
     */
    InputStream inputStream = null;

    /**
     * Name spaces.
     */
    static String urlAttributeNamespace = decode("");
    /**
     * Namespace URI used for the service metadata, contact, operation and bounding box elements of
     * the second capabilities layout.
     */
    static String metadataNamespace = decode("");
    /**
     * Namespace URI used for the whole first capabilities layout and for the feature type elements
     * of the second.
     */
    static String capabilitiesNamespace = decode("");
    static String reservedNamespace = decode("");
    /**
     * readFeatureId looks for the feature id attribute in this namespace before it falls back to
     * the unqualified name.
     */
    static String featureIdNamespace = decode("");

    
    //Layer name to WKID.
    Map<String, Integer> layerSrids = new HashMap<String, Integer>();
    
    //feature ID counter
    int featureIdCounter = 0;

    //==========================================================================
    //Data structures to hold WFS server capabilities.
    //==========================================================================
    /**
     * Collect WFS connection error messages here.
     */
    List<String> errorMessages = null;

    /**
     * WFS Version
     */
    String version = STRINGS[4];

    /**
     * Map name
     */
    String mapName = "";

    /**
     * capabilities contract
     */
    String title = "";
    /**
     * These description and contact fields start empty. Both layouts set mapName, title,
     * serviceAbstract and keywords, and only the second layout sets the provider and contact
     * fields. A missing element gives an empty string through getNodeText.
     */
    String serviceAbstract = "";
    String keywords = "";
    String providerName = "";
    String individualName = "";
    String positionName = "";
    String voice = "";
    String facsimile = "";
    String deliveryPoint = "";
    String city = "";
    String administrativeArea = "";
    String postalCode = "";
    String country = "";
    String electronicMailAddress = "";
    /**
     * No initializer, so this stays null until a capabilities document is read. getAttributeValue
     * returns null when the element is missing, and that value is still passed to cleanUpUrl.
     */
    String postUrl;

    /**
     * Transaction types
     */
    boolean transactionInsert = false;
    /**
     * These flags are set only by the second capabilities layout, from the operations listed under
     * any feature type. Once a flag is true, nothing in this class sets it back to false.
     */
    boolean transactionDelete = false;
    boolean transactionUpdate = false;
    boolean transactionLock = false;
    boolean transactionQuery = false;

    /**
     * WFS vendor, set explicitly or detected from the capabilities document.
     */
    String vendor = "";

    /**
     * Root element.
     */
    Element rootElement = null;

    /**
     * Layer names.
     */
    List<String> layerNames = new ArrayList<String>();

    /**
     * Layer extents.
     */
    List<Extent> layerExtents = new ArrayList<Extent>();

    /**
     * Layer titles.
     */
    List<String> layerTitles = new ArrayList<String>();

    /**
     * Output formats.
     */
    List<String> outputFormats = new ArrayList<String>();

    //==========================================================================
    //Query result data structure
    //==========================================================================
    /**
     * Geometry field.
     */
    String geometryFieldName = "";

    /**
     * Whether the geometry field name was detected while parsing features (and not set).
     */
    boolean geometryFieldNameDetected = false;
    
    /**
     * Geometry type of features in layer.
     */
    EsriFeatureTypeEnum geometryType = EsriFeatureTypeEnum.esriGeometryUnknown;

    /**
     * Collect data here.
     */
    List<EsriFeature> features = null;

    /**
     * Cleared when a feature has no id attribute.
     */
    boolean parseOk = true;

    /**
     * Socket timed out.
     */
    boolean timedOut = false;

    boolean hasWarning;
    boolean featureCountSupported;
    
    /**
     * Byte length of the last getFeature body after any gzip decoding, or 0 when sendRequest
     * returned null.
     */
    int responseBodySize = 0;

    /**
     * Nothing is set up here: each request opens its own connection in sendRequest.
     */
    public WfsConnect() {
    }

    /**
     *
     * @return
     */
    public String getVersion() {
        return version;
    }

    /**
     *
     * @return
     */
    public String getMapName() {
        return mapName;
    }

    /**
     * Get map title.
     *
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get map abstract.
     *
     * @return abstract
     */
    public String getAbstract() {
        return serviceAbstract;
    }

    /**
     * Get keywords.
     *
     * @return keywords
     */
    public String getKeywords() {
        return keywords;
    }

    /**
     * Get xmlns value given prefix as argument.
     *
     * @param pf - prefix from layer name
     * @return
     */
    public String getXmlnsByNs(String pf) {
        // Cuts the given layer name at the last occurrence of the separator literal to keep the
        // prefix, then reads the root attribute named by a table entry followed by that prefix.
        // Without loaded capabilities the method returns null. For a missing attribute,
        // getAttribute returns an empty string, not null.
        String ns = pf;
        if (ns != null) {
            int idx = ns.lastIndexOf("");
            if (idx != -1) {
                ns = pf.substring(0, idx);
            }
        }

        if (rootElement != null) {
            try {
                // A DOMException from the lookup is swallowed, so the method falls through to
                // return null.
                return rootElement.getAttribute(STRINGS[150] + ns);
            } catch (DOMException ex) {
                //let go.
            }
        }

        return null;
    }

    /**
     *
     * @return
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     *
     * @return
     */
    public String getIndividualName() {
        return individualName;
    }

    /**
     *
     * @return
     */
    public String getPositionName() {
        return positionName;
    }

    /**
     *
     * @return
     */
    public String getVoice() {
        return voice;
    }

    /**
     *
     * @return
     */
    public String getFacsimile() {
        return facsimile;
    }

    /**
     *
     * @return
     */
    public String getDeliveryPoint() {
        return deliveryPoint;
    }

    /**
     *
     * @return
     */
    public String getCity() {
        return city;
    }

    /**
     *
     * @return
     */
    public String getAdministrativeArea() {
        return administrativeArea;
    }

    /**
     *
     * @return
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     *
     * @return
     */
    public String getCountry() {
        return country;
    }

    /**
     *
     * @return
     */
    public String getElectronicMailAddress() {
        return electronicMailAddress;
    }

    /**
     * Get the POST url read from the capabilities document.
     *
     * @return
     */
    public String getPostUrl() {
        return postUrl;
    }

    /**
     *
     * @param vendor
     */
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * Get WFS vendor.
     *
     * @return String of recognized vendor.
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * Get map extent. Iterate over all layers.
     *
     * @param sr - spatial reference
     * @param errors - collect errors
     * @return map extent
     */
    public Extent getMapExtent(int sr, List<String> errors) {
        // Starts from a new Extent in the requested spatial reference and merges every layer
        // extent into it, in list order. With no layers loaded, the result is just the freshly
        // built Extent.
        Extent mapExtent = new Extent(sr);
        //iterate over layer extents, add each one to mapExtent.
        for (int i = 0; i < layerExtents.size(); i++) {
            mapExtent.addExtent(layerExtents.get(i), errors);
        }
        return mapExtent;
    }

    /**
     *
     * @return
     */
    public boolean isTransaction() {
        // Uses the non-short-circuit & on three flags, so the result is true only when insert,
        // delete and update were all reported. The lock and query flags play no part.
        return transactionInsert & transactionDelete & transactionUpdate;
    }
    
    /**
     *
     * @return
     */
    public boolean isTransactionInsert() {
        return transactionInsert;
    }

    /**
     *
     * @return
     */
    public boolean isTransactionDelete() {
        return transactionDelete;
    }

    /**
     *
     * @return
     */
    public boolean isTransactionUpdate() {
        return transactionUpdate;
    }

    /**
     *
     * @return
     */
    public boolean isTransactionLock() {
        return transactionLock;
    }

    /**
     *
     * @return
     */
    public boolean isTransactionQuery() {
        return transactionQuery;
    }

    /**
     * List<String> layer names (aka Type Names).
     *
     * @return list of layer names
     */
    public List<String> getLayerNames() {
        return layerNames;
    }

    /**
     * List<String> layer titles (Names).
     *
     * @return list of layer titles
     */
    public List<String> getLayerTitles() {
        return layerTitles;
    }

    /**
     *
     * @return
     */
    public List<Extent> getLayerExtents() {
        return layerExtents;
    }

    /**
     *
     * @return
     */
    public List<String> getOutputFormats() {
        return outputFormats;
    }

    /**
     * Set geometry field name.
     *
     * @param sGeomFieldName - geometry field name
     */
    public void setGeometryFieldName(String sGeomFieldName) {
        this.geometryFieldName = sGeomFieldName;
        this.geometryFieldNameDetected = false;
    }

    /**
     * Get geometry field name. Populated while parsing features when empty.
     *
     * @return geometry field name
     */
    public String getGeometryFieldName() {
        return geometryFieldName;
    }

    /**
     * Get geometry type of the first feature.
     *
     * @return geometry type
     */
    public EsriFeatureTypeEnum getEsriGeometryType() {
        // This local hides the geometryType field, which the method neither reads nor writes. The
        // type comes only from the first feature of the last query.
        EsriFeatureTypeEnum geometryType = EsriFeatureTypeEnum.esriGeometryUnknown;

        // The result stays unknown when no query has run, the query returned no features, or the
        // first feature has no geometry.
        if (this.features != null && this.features.size() > 0) {
            EsriFeature feature = this.features.get(0);
            if (feature != null) {
                AbstractGeometry geom = feature.getGeometry();
                if (geom != null) {
                    geometryType = geom.getEsriGeometryType();
                }
            }
        }

        return geometryType;
    }

    /**
     * Get features.
     *
     * @return features
     */
    public List<EsriFeature> getFeatures() {
        return features;
    }

    /**
     * Get error messages.
     *
     * @return error messages
     */
    public List<String> getErrorMessages() {
        return errorMessages;
    }

    /**
     * Presents errorMessages to user for each service call.
     *
     * @return
     */
    public String getErrorMessagesAsString() {
        // Needs errorMessages to be non-null, which holds once getCapabilities or getFeature has
        // run. Each message is preceded by the separator literal and a newline. An empty list
        // gives an empty string.
        String s = "";
        for (int i = 0; i < errorMessages.size(); i++) {
            s = s + "" + "\n" + errorMessages.get(i);
        }
        return s;
    }
    
    /**
     * Presents getResponseBodySize() to user for each service call.
     * Set by {@code getFeature} method.
     * 
     * @return int of last response body size (bytes).
     */
    public int getResponseBodySize() {
        return responseBodySize;
    }    
    
    /**
     *
     * @param sLayerId
     * @return
     */
    public String getLayerNameById(String sLayerId) {
        // A layer id that does not parse is left at 0, so a non-numeric id picks the first layer
        // when one exists.
        int i = 0;
        try {
            i = Integer.parseInt(sLayerId);
        } catch (NumberFormatException ex) {
        }

        try {
            // Out-of-range ids return an empty string. Example: with 3 layers, "2" returns the
            // third name, while "3" and "-1" both return "".
            if (i < 0 || i >= this.layerNames.size()) {
                return "";
            } else {
                return this.layerNames.get(i);
            }

        } catch (NumberFormatException ex) {
            throw ex;
        }
    }

    /**
     * Get layer ID by name (case-insensitive).
     *
     * @param sLayerName - layer name
     * @return layer id
     */
    public int getLayerIdByName(String sLayerName) {
        // Returns the index of the first name that matches, ignoring case. With duplicate names
        // the first one wins, and with no match the result is -1.
        for (int i = 0; i < this.layerNames.size(); i++) {
            try {
                String s = this.layerNames.get(i);

                if (s.equalsIgnoreCase(sLayerName)) {
                    return i;
                }

            } catch (DOMException ex) {
                throw ex;
            }
        }

        return -1;
    }

    /**
     * Get layer by layer id.
     *
     * @param sLayerId- layer id
     * @return layer extent
     */
    public Extent getLayerExtentByLayerId(String sLayerId) {
        // Parses the id in the same way as getLayerNameById, so an unparsable id means index 0.
        int i = 0;
        try {
            i = Integer.parseInt(sLayerId);
        } catch (NumberFormatException ex) {
        }

        try {
            // The bound checks layerNames, but the extent comes from layerExtents. Both layouts
            // add one extent for each added name, which keeps the two lists aligned by index.
            if (i < 0 || i >= this.layerNames.size()) {
                return null;
            } else {
                return this.layerExtents.get(i);
            }

        } catch (NumberFormatException ex) {
            throw ex;
        }
    }

    /**
     * Get layer extent by layer name.
     *
     * @param sLayerName - layer name
     * @return layer extent
     */
    public Extent getLayerExtentByLayerName(String sLayerName) {
        // Matches the name ignoring case and returns the extent at the same index, relying on the
        // parallel lists. The first matching name wins.
        for (int i = 0; i < this.layerNames.size(); i++) {
            try {
                String s = this.layerNames.get(i);

                if (s.equalsIgnoreCase(sLayerName)) {
                    return this.layerExtents.get(i);
                }

            } catch (DOMException ex) {
                throw ex;
            }
        }

        return null;
    }

    /**
     * Get WFS attributes used to build fields list.
     *
     * @return WFS attributes
     */
    public WfsAttributes getWfsAttributes() {
        // Field definitions come from the first feature's attributes. Without features, an empty
        // WfsAttributes is returned, so callers never get null.
        if (this.features != null && this.features.size() > 0) {
            EsriFeature feature = this.features.get(0);
            if (feature != null) {
                return feature.getWfsAttributes();
            }
        }

        return new WfsAttributes();
    }

    /**
     * Get server capabilities. Try preferableVersion, then read the version
     * reported by the server.
     *
     * @param url - service url
     * @param preferableVersion - WFS version
     * @return boolean indicating success or not (check errorMessages for
     * failure reason)
     */
    public boolean getCapabilities(String url, String preferableVersion) {
        // The message list is replaced before anything else, so it exists even when the URL check
        // below returns early.
        errorMessages = new ArrayList<String>();

        // A null or empty URL fails without adding any message.
        if (url == null || url.isEmpty()) {
            return false;
        }

        // Cleared here so that the flag reflects only this call; sendRequest sets it when the
        // socket times out.
        timedOut = false;

        try {
            //try to use preferableVersion
            if (preferableVersion == null) {
                // With no preferred version, a default version from the table is used.
                preferableVersion = STRINGS[107];
            }

            String rootName;
            String body = "";
            // version holds the requested value until the version the server reports replaces it
            // after parsing.
            version = preferableVersion;

            url = url.trim();
            // The request URL is the trimmed service URL, a separator picked by whether the URL
            // already contains a given literal, then fixed query fragments around the version.
            String request = url + ((url.indexOf("") == -1) ? "" : "") + STRINGS[56] + this.version + STRINGS[59];

            //send request, response structure is dependant on service vendor.
            byte[] arrResponse = this.sendRequest(STRINGS[94], request, body);

            // At debug level 2 the request and raw response go to a file whose name is a table
            // entry, resolved against the working directory.
            if (debugLevel == 2) {
                saveResponseToFile(STRINGS[96], request, body, arrResponse);
            }

            //treat response as XML
            InputStream fi = new ByteArrayInputStream(arrResponse);
            // Entity reference expansion, external general and parameter entities, and external
            // DTD loading are turned off, so the parser fetches and expands no outside content. A
            // parser that rejects one of these features throws, and the outer catch turns that
            // into a false result. Namespace awareness is needed because every lookup below uses
            // getElementsByTagNameNS. sendRequest may return null, and then the byte stream above
            // throws a NullPointerException, which also ends in the outer catch.
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setExpandEntityReferences(false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilderFactory.setNamespaceAware(true);
            DocumentBuilder dBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc;

            //build w3c Document from InputStream.
            doc = dBuilder.parse(fi);
            // normalize merges adjacent text nodes, so that getTextContent on the first matching
            // node returns the whole value.
            doc.getDocumentElement().normalize();
            rootElement = doc.getDocumentElement();
            rootName = rootElement.getNodeName();

            //==================================================================
            //Parse contract and attach layer names and extents if OK.
            //==================================================================
            if (rootName.endsWith(STRINGS[60])) {
                // The vendor has to be known before the POST URL is chosen, because two vendor
                // checks below can replace that URL. A root element whose name lacks the expected
                // suffix skips all this and fails at the else branch.
                detectVendor(doc);

                // The version the server reports, not the requested one, selects the layout. A
                // value that matches neither layout and is not the refused version loads no layers
                // but still returns true.
                version = rootElement.getAttribute(STRINGS[127]);

                //========================================================
                //first capabilities layout
                //========================================================
                if (version.equalsIgnoreCase(STRINGS[93])) {
                    // First layout: the first service element supplies the map name, title,
                    // abstract and keywords. Missing children give empty strings.
                    NodeList nl = doc.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[115]);
                    if (nl != null && nl.getLength() > 0) {
                        Element e = (Element) nl.item(0);
                        this.mapName = getNodeText(e.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[76]));
                        this.title = getNodeText(e.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[72]));
                        this.serviceAbstract = getNodeText(e.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[62]));
                        this.keywords = getNodeText(e.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[57]));
                    }

                    // The first capability element holds the POST URL and the output format list.
                    nl = doc.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[114]);
                    if (nl.getLength() > 0) {
                        Node n = nl.item(0);
                        Element e = (Element) n;
                        NodeList nListGet = e.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[83]);
                        // The URL is read from an unqualified attribute of the first matching
                        // element, and it is null when that element is absent.
                        this.postUrl = getAttributeValue(nListGet, null, STRINGS[73]);

                        // For one vendor, the service URL the caller passed replaces the
                        // advertised POST URL.
                        if (this.getVendor().equalsIgnoreCase(STRINGS[118])) {
                            this.postUrl = url;
                        }

                        this.postUrl = utils.cleanUpUrl(this.postUrl);

                        e = (Element) n;
                        // In this layout each output format is given by the name of a child
                        // element, not by its text. Whitespace and other non-element children are
                        // skipped.
                        nl = e.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[81]);
                        if (nl.getLength() > 0) {
                            NodeList nl2 = nl.item(0).getChildNodes();
                            if (nl2.getLength() > 0) {
                                for (int i = 0; i < nl2.getLength(); i++) {
                                    Node nn = nl2.item(i);
                                    if (nn.getNodeType() != Node.ELEMENT_NODE) {
                                        continue;
                                    }

                                    String outputFormatName = nn.getNodeName();
                                    this.outputFormats.add(outputFormatName);
                                }
                            }
                        }
                    }

                    //----------------------------------------------------------
                    //feature type list
                    //----------------------------------------------------------
                    nl = doc.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[104]);
                    // Each feature type adds a name, a title, an srid entry and an extent, all at
                    // the same index.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node n = nl.item(i);
                        if (n.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }
                        Element e = (Element) n;
                        // The title falls back to the name below, so a feature type without a
                        // title still has a usable title.
                        String sLayerName = getNodeText(e.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[77]));
                        String sLayerTitle = getNodeText(e.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[110]));
                        
                        //if title undefined or empty - use layer name
                        if (sLayerTitle.isEmpty()) {
                            sLayerTitle = sLayerName;
                        }

                        // Names and titles are appended here, and the extent is appended at the
                        // end of the same iteration. This keeps all three lists index-aligned.
                        this.layerNames.add(sLayerName);
                        this.layerTitles.add(sLayerTitle);

                        String srs = getNodeText(e.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[88]));

                        // The srid is read from the layer's spatial reference text and keyed by
                        // layer name, so a repeated name overwrites the earlier entry.
                        int sridIntValue = utils.readWkid(srs);
                        layerSrids.put(sLayerName, sridIntValue);

                        NodeList nlBox = e.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[113]);
                        // The four corners come from attributes of the first bounding box element.
                        // A missing box makes getAttributeValue return null, and
                        // Double.valueOf(null) throws, as does a non-numeric value.
                        double xMin = 0, yMin = 0, xMax = 0, yMax = 0;
                        try {
                            xMin = Double.valueOf(getAttributeValue(nlBox, null, STRINGS[102]));
                            yMin = Double.valueOf(getAttributeValue(nlBox, null, STRINGS[97]));
                            xMax = Double.valueOf(getAttributeValue(nlBox, null, STRINGS[116]));
                            yMax = Double.valueOf(getAttributeValue(nlBox, null, STRINGS[63]));
                        } catch (Exception ex1) {
                            // On any such failure the extent becomes the whole world in WKID 4326.
                            // The srid already stored in layerSrids keeps the value read above.
                            // Example: a missing bounding box gives the extent (4326, -180, -90,
                            // 180, 90).
                            sridIntValue = 4326;
                            //World extent
                            xMin = -180.0;
                            yMin = -90.0;
                            xMax = 180.0;
                            yMax = 90.0;
                        }

                        //sr, xMin, yMin, xMax, yMax
                        Extent layerExtent = new Extent(sridIntValue, xMin, yMin, xMax, yMax);
                        layerExtents.add(layerExtent);
                    }
                }

                //========================================================
                //second capabilities layout
                //========================================================
                if (version.equalsIgnoreCase(STRINGS[84])) {
                    // Second layout: the first service identification element supplies the map
                    // name, title and abstract, read in metadataNamespace.
                    NodeList nl = doc.getElementsByTagNameNS(metadataNamespace, STRINGS[69]);
                    if (nl != null && nl.getLength() > 0) {
                        Element e = (Element) nl.item(0);

                        this.mapName = getNodeText(e.getElementsByTagNameNS(metadataNamespace, STRINGS[99]));
                        this.title = getNodeText(e.getElementsByTagNameNS(metadataNamespace, STRINGS[82]));
                        this.serviceAbstract = getNodeText(e.getElementsByTagNameNS(metadataNamespace, STRINGS[85]));

                        //keywords
                        nl = doc.getElementsByTagNameNS(metadataNamespace, STRINGS[108]);
                        // Keywords are read from the first keywords element in the whole document.
                        if (nl != null && nl.getLength() > 0) {
                            e = (Element) nl.item(0);

                            // Each keyword element is cast to NodeList and handed to getNodeText,
                            // which then uses the text of its first child node.
                            NodeList nlKeywords = e.getElementsByTagNameNS(metadataNamespace, STRINGS[74]);
                            for (int i = 0; i < nlKeywords.getLength(); i++) {
                                // The separator literal goes only between keywords. keywords is
                                // appended to, not reset, so a second capabilities call extends
                                // the earlier value.
                                if (i > 0) {
                                    this.keywords = this.keywords + "";
                                }
                                this.keywords = this.keywords + getNodeText((NodeList) nlKeywords.item(i));
                            }
                        }
                    }

                    //service provider
                    nl = doc.getElementsByTagNameNS(metadataNamespace, STRINGS[111]);
                    // The provider name and contact details come from the first service provider
                    // element. Each nested lookup is skipped when its element is missing, which
                    // leaves those fields unchanged.
                    if (nl != null && nl.getLength() > 0) {
                        Element e = (Element) nl.item(0);
                        this.providerName = getNodeText(e.getElementsByTagNameNS(metadataNamespace, STRINGS[79]));

                        NodeList nlSPC = e.getElementsByTagNameNS(metadataNamespace, STRINGS[106]);
                        if (nlSPC != null && nlSPC.getLength() > 0) {
                            Element eSPC = (Element) nlSPC.item(0);

                            this.individualName = getNodeText(eSPC.getElementsByTagNameNS(metadataNamespace, STRINGS[55]));
                            this.positionName = getNodeText(eSPC.getElementsByTagNameNS(metadataNamespace, STRINGS[58]));

                            // The contact info element is searched within the whole provider
                            // element, not only inside the contact element found above.
                            NodeList nlContact = e.getElementsByTagNameNS(metadataNamespace, STRINGS[90]);
                            if (nlContact != null && nlContact.getLength() > 0) {
                                Element eContact = (Element) nlContact.item(0);

                                NodeList nlPhone = eContact.getElementsByTagNameNS(metadataNamespace, STRINGS[124]);
                                if (nlPhone != null && nlPhone.getLength() > 0) {
                                    Element ePhone = (Element) nlPhone.item(0);

                                    this.voice = getNodeText(ePhone.getElementsByTagNameNS(metadataNamespace, STRINGS[80]));
                                    this.facsimile = getNodeText(ePhone.getElementsByTagNameNS(metadataNamespace, STRINGS[66]));
                                }

                                NodeList nlAddress = eContact.getElementsByTagNameNS(metadataNamespace, STRINGS[103]);

                                if (nlAddress != null && nlAddress.getLength() > 0) {
                                    Element eAddress = (Element) nlAddress.item(0);

                                    this.deliveryPoint = getNodeText(eAddress.getElementsByTagNameNS(metadataNamespace, STRINGS[119]));
                                    this.city = getNodeText(eAddress.getElementsByTagNameNS(metadataNamespace, STRINGS[122]));
                                    this.administrativeArea = getNodeText(eAddress.getElementsByTagNameNS(metadataNamespace, STRINGS[61]));
                                    this.postalCode = getNodeText(eAddress.getElementsByTagNameNS(metadataNamespace, STRINGS[126]));
                                    this.country = getNodeText(eAddress.getElementsByTagNameNS(metadataNamespace, STRINGS[65]));
                                    this.electronicMailAddress = getNodeText(eAddress.getElementsByTagNameNS(metadataNamespace, STRINGS[86]));
                                }
                            }
                        }
                    }

                    //operations: read the POST url and output formats of the matching operation
                    NodeList nl2 = doc.getElementsByTagNameNS(metadataNamespace, STRINGS[109]);
                    // Every operation element is scanned, and only those whose name attribute
                    // matches a table entry supply the POST URL and output formats. When several
                    // match, the last one sets postUrl and all of them add formats.
                    for (int i = 0; i < nl2.getLength(); i++) {
                        Element e = (Element) nl2.item(i);
                        String operation_name = e.getAttribute(STRINGS[101]);

                        if (operation_name.equalsIgnoreCase(STRINGS[87])) {
                            try {
                                // Here the URL attribute is namespace-qualified with
                                // urlAttributeNamespace, unlike the unqualified attribute of the
                                // first layout.
                                NodeList nl3 = e.getElementsByTagNameNS(metadataNamespace, STRINGS[91]);
                                this.postUrl = getAttributeValue(nl3, urlAttributeNamespace, STRINGS[70]);

                                // For one vendor, the caller's service URL replaces the advertised
                                // POST URL, as in the first layout.
                                if (this.getVendor().equalsIgnoreCase(STRINGS[98])) {
                                    this.postUrl = url;
                                }
                            } catch (Exception exc) {
                                // Rethrowing passes the error to the outer catch, which records it
                                // and returns false.
                                throw exc;
                            }

                            this.postUrl = utils.cleanUpUrl(this.postUrl);

                            // Among the parameter elements of the operation, only the one whose
                            // name attribute matches a table entry is used, and the text of each
                            // of its value elements is added as an output format.
                            NodeList nl4 = e.getElementsByTagNameNS(metadataNamespace, STRINGS[123]);
                            for (int j = 0; j < nl4.getLength(); j++) {
                                Element e2 = (Element) nl4.item(j);
                                if (e2.getAttribute(STRINGS[78]).equalsIgnoreCase(STRINGS[68])) {
                                    NodeList nl5 = e2.getElementsByTagNameNS(metadataNamespace, STRINGS[128]);
                                    for (int k = 0; k < nl5.getLength(); k++) {
                                        String sVal = nl5.item(k).getTextContent();
                                        this.outputFormats.add(sVal);
                                    }
                                }
                            }
                        }
                    }

                    //----------------------------------------------------------
                    //feature type list
                    //----------------------------------------------------------
                    nl = doc.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[52]);
                    // Feature types are found in capabilitiesNamespace, while their bounding boxes
                    // are looked up in metadataNamespace below.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node n = nl.item(i);

                        if (n.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }

                        Element e = (Element) n;

                        String sLayerName = getNodeText(e.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[67]));
                        String sLayerTitle = getNodeText(e.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[117]));
                        
                        //if title undefined or empty - use layer name
                        if (sLayerTitle.isEmpty()) {
                            sLayerTitle = sLayerName;
                        }

                        this.layerNames.add(sLayerName);
                        this.layerTitles.add(sLayerTitle);

                        //extent is read in WGS84
                        int sridIntValue = 4326;

                        // Extents in this layout are always recorded as WKID 4326, whatever the
                        // server declares for the layer.
                        layerSrids.put(sLayerName, sridIntValue);

                        // Only the first bounding box element is read, and its corners are
                        // single-space-separated coordinate text.
                        NodeList nb = e.getElementsByTagNameNS(metadataNamespace, STRINGS[95]);
                        if (nb.getLength() >= 1) {
                            Node nb0 = nb.item(0);
                            NodeList nlLower = ((Element) nb0).getElementsByTagNameNS(metadataNamespace, STRINGS[89]);
                            NodeList nlUpper = ((Element) nb0).getElementsByTagNameNS(metadataNamespace, STRINGS[125]);

                            String sLowerCorner = getNodeText(nlLower);
                            String sUpperCorner = getNodeText(nlUpper);

                            // Example: a lower corner of "-10.5 40.2" splits into xMin -10.5 and
                            // yMin 40.2. A token that is not a number, including an empty token
                            // from doubled spaces, sends control to the world extent fallback.
                            String arrLowerCorner[] = sLowerCorner.split(" ");
                            String arrUpperCorner[] = sUpperCorner.split(" ");

                            double xMin = 0, yMin = 0, xMax = 0, yMax = 0;
                            try {
                                xMin = Double.valueOf(arrLowerCorner[0]);
                                yMin = Double.valueOf(arrLowerCorner[1]);
                                xMax = Double.valueOf(arrUpperCorner[0]);
                                yMax = Double.valueOf(arrUpperCorner[1]);
                            } catch (NumberFormatException ex1) {
                                //World extent
                                xMin = -180.0;
                                yMin = -90.0;
                                xMax = 180.0;
                                yMax = 90.0;
                            }

                            //new Extent(sr, xMin, yMin, xMax, yMax)
                            Extent layerExtent = new Extent(sridIntValue, xMin, yMin, xMax, yMax);
                            // This branch and the else branch each add exactly one extent per
                            // layer, which keeps layerExtents aligned with layerNames.
                            layerExtents.add(layerExtent);
                        } else {
                            //World extent, so that each layer keeps its extent at its own index
                            layerExtents.add(new Extent(sridIntValue, -180.0, -90.0, 180.0, 90.0));
                        }

                        //supported operations of the layer set the transaction flags
                        NodeList nlOperations = e.getElementsByTagNameNS(capabilitiesNamespace, STRINGS[105]);
                        // Only the first operations element of the feature type is read. Its
                        // operation entries are matched against table entries ignoring case, and
                        // any layer that lists an operation sets the service-wide flag.
                        if (nlOperations.getLength() >= 1) {
                            nlOperations = ((Element) nlOperations.item(0)).getElementsByTagNameNS(capabilitiesNamespace, STRINGS[53]);

                            for (int j = 0; j < nlOperations.getLength(); j++) {
                                String sOperation = nlOperations.item(j).getTextContent();

                                try {
                                    if (sOperation.equalsIgnoreCase(STRINGS[121])) {
                                        this.transactionInsert = true;
                                    } else if (sOperation.equalsIgnoreCase(STRINGS[64])) {
                                        this.transactionDelete = true;
                                    } else if (sOperation.equalsIgnoreCase(STRINGS[92])) {
                                        this.transactionUpdate = true;
                                    } else if (sOperation.equalsIgnoreCase(STRINGS[54])) {
                                        this.transactionLock = true;
                                    } else if (sOperation.equalsIgnoreCase(STRINGS[100])) {
                                        this.transactionQuery = true;
                                    }
                                } catch (Exception exc) {
                                    throw exc;
                                }
                            }
                        }
                    }
                }

                // A reported version equal to this table entry is refused with a message and a
                // false result.
                if (version.equalsIgnoreCase(STRINGS[112])) {
                    errorMessages.add(STRINGS[120]);
                    return false;
                }
            } else {
                // A root element with an unexpected name records a message and fails without
                // reading anything.
                errorMessages.add(STRINGS[75]);
                return false;
            }

        } catch (Exception ex) {
            // Any exception, from the network or from parsing, becomes one message made of a
            // prefix and its toString, and the call returns false.
            errorMessages.add(STRINGS[71] + ex.toString());
            return false;
        } finally {
            // The inputStream field still points at the last response stream, so it is closed
            // again here. The field is not nulled.
            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (IOException ex) {
                }
            }
        }

        // Reached only when the root name matched and the version was not refused.
        return true;
    }

    /**
     * Get the data as ESRI geometry features.
     *
     * @param url - service url
     * @param version - WFS version
     * @param vendor - WFS vendor
     * @param layerName - layer name
     * @param namespace - layer namespace, read from capabilities if empty
     * @param outputFormat - output format
     * @param filter - OGC filter
     * @param maxFeatures - number of features, negative for no limit
     * @param errorMessages - error messages
     * @return true if request and parsing succeeded
     */
    public boolean getFeature(
            String url,
            String version,
            String vendor,
            String layerName,
            String namespace,
            String outputFormat,
            OGCFilter filter,
            int maxFeatures,
            List<String> errorMessages) {

        // The timeout flag, the message list and the id counter are all reset, so they describe
        // only this query. The errorMessages parameter is a different list: only the filter writes
        // to it, while request and parse errors go to the field.
        timedOut = false;
        this.errorMessages = new ArrayList<String>();

        // Generated feature ids restart from 0 for each query. The final counter value also shows
        // up in the debug output as the number of features parsed.
        featureIdCounter = 0; //reset counter for each query

        String prefix = "";
        // Without a namespace from the caller, the URI is looked up on the capabilities root
        // element by the layer prefix. A null or empty result means no prefix part is added.
        if (namespace == null || namespace.isEmpty()) {
            namespace = getXmlnsByNs(layerName);
        }

        if (namespace != null && !namespace.isEmpty()) {
            // The prefix part puts the layer name's prefix and the namespace URI between fixed
            // fragments from the table.
            prefix = STRINGS[25] + this.utils.getPrefix(layerName) + STRINGS[29] + namespace + STRINGS[12];
        }

        // The request body is built by concatenation, and the order of the appends is the order in
        // the body: opening fragments with the optional prefix part, output format, version,
        // optional feature limit, layer name with WKID 4326, optional filter, then the closing
        // fragments.
        String rq = STRINGS[13] + prefix + STRINGS[35] + STRINGS[33];
        boolean bOk = true;

        rq = rq + STRINGS[36] + outputFormat + "";
        rq = rq + STRINGS[18] + version + "";

        // A negative maxFeatures leaves out the limit, while 0 is still sent as a limit.
        if (maxFeatures >= 0) {
            rq = rq + STRINGS[20] + maxFeatures + "";
        }

        rq = rq + STRINGS[27];
        // The requested spatial reference is always WKID 4326.
        rq = rq + STRINGS[16] + layerName + STRINGS[22] + 4326 + STRINGS[30];

        // A filter error marks the result false, but the request is still sent without the filter
        // text.
        if (filter != null) {
            try {
                rq = rq + filter.toOGCFilterString(errorMessages);
            } catch (WfsException ex) {
                this.errorMessages.add(ex.getMessage());
                bOk = false;
            }
        }

        rq = rq + STRINGS[17];
        rq = rq + STRINGS[24];

        // Debug output goes to standard output, tagged with the current thread id so that parallel
        // queries can be told apart.
        if (debugLevel != 0) {
            System.out.println(STRINGS[15]);
            System.out.println(STRINGS[14] + url);
            System.out.println("\n" + Thread.currentThread().getId() + STRINGS[26] + rq);
        }

        long tStart = System.currentTimeMillis();
        byte[] response;
        
        //send request, response is XML or exception message
        response = sendRequest(STRINGS[32], url, rq);

        // A failed request gives a null response, which is recorded as a size of 0.
        this.responseBodySize = (response == null) ? 0 : response.length;
        
        // At debug level 2 the request and response are written to a file, as in getCapabilities.
        if (debugLevel == 2) {
            saveResponseToFile(STRINGS[31], url, rq, response);
        }

        // tParseStart minus tStart covers connecting, sending and reading the whole body, and the
        // parse time is measured on its own. A null response makes parseFeatures return false
        // without adding a message, since sendRequest already recorded one.
        long tParseStart = System.currentTimeMillis();
        
        //parse XML response
        if (!parseFeatures(response, version, vendor, layerName)) {
            bOk = false;
        }

        long tParseEnd = System.currentTimeMillis();

        if (debugLevel != 0) {
            //response size in bytes, times in ms
            System.out.println("\n" + Thread.currentThread().getId() + STRINGS[23] + this.responseBodySize + STRINGS[34] + (tParseStart - tStart) + STRINGS[19] + this.featureIdCounter + STRINGS[21] + (tParseEnd - tParseStart) + STRINGS[28]);
        }
        
        // A true result means the filter built, the response parsed and no service exception was
        // reported. The features are then available through getFeatures.
        return bOk;
    }

    /**
     * Parse features of a response.
     *
     * @param response - server response
     * @param version - WFS version
     * @param vendor - WFS vendor
     * @param layerName - layer name
     * @return true if parsing successful
     */
    private boolean parseFeatures(byte[] response, String version, String vendor, String layerName) {
        // A null response leaves the features list of the previous query in place.
        if (response == null) {
            return false;
        }

        // A fresh list for each parsed response. Features are added one by one, so the list keeps
        // whatever was parsed before any exception.
        features = new ArrayList<EsriFeature>();

        // a name detected in the features of an earlier query is detected again for these
        if (geometryFieldNameDetected) {
            // A geometry field name found in an earlier response is cleared so that it is found
            // again. A name set through setGeometryFieldName is kept, because that setter clears
            // the detected flag.
            geometryFieldName = "";
        }

        // Reset for each response. readFeatureId clears the flag when a feature has no id
        // attribute.
        parseOk = true;

        boolean bOk = true;

        try {
            InputStream fi = new ByteArrayInputStream(response);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setExpandEntityReferences(false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilderFactory.setNamespaceAware(true);
            DocumentBuilder dBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fi);
            doc.getDocumentElement().normalize();
            // Only direct children of the root element are examined: feature containers and
            // exception reports. Anything nested deeper is reached only through those children.
            NodeList nl = doc.getDocumentElement().getChildNodes();

            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                String sNodeName = n.getNodeName();

                // The two container kinds are handled in the same way. The container's own spatial
                // reference is used, or WKID 4326 when it has none.
                if (sNodeName.endsWith(STRINGS[5])) {
                    int wkid = utils.readWkidFromNode(n);
                    if (wkid == -1) {
                        wkid = 4326;
                    }

                    NodeList nlFm = n.getChildNodes();

                    for (int j = 0; j < nlFm.getLength(); j++) {
                        Node nFm = nlFm.item(j);
                        sNodeName = nFm.getNodeName();

                        // Only children whose name matches the requested layer name, as compared
                        // by utils.equalWithNoPrefix, become features. parseFeature returns null
                        // for a node without geometry, and such nodes are dropped.
                        if (utils.equalWithNoPrefix(layerName, sNodeName)) {
                            String fid = readFeatureId(nFm);
                            EsriFeature esriFeature = parseFeature(nFm, fid, wkid, version, vendor);
                            if (esriFeature != null) {
                                features.add(esriFeature);
                            }
                        }
                    }
                } else if (sNodeName.endsWith(STRINGS[7])) {
                    int wkid = utils.readWkidFromNode(n);
                    if (wkid == -1) {
                        wkid = 4326;
                    }

                    NodeList nlFm = n.getChildNodes();

                    for (int j = 0; j < nlFm.getLength(); j++) {
                        Node nFm = nlFm.item(j);
                        sNodeName = nFm.getNodeName();

                        if (utils.equalWithNoPrefix(layerName, sNodeName)) {
                            String fid = readFeatureId(nFm);
                            EsriFeature esriFeature = parseFeature(nFm, fid, wkid, version, vendor);
                            if (esriFeature != null) {
                                features.add(esriFeature);
                            }
                        }
                    }
                } else if (sNodeName.endsWith(STRINGS[6])) {
                    //collect every matching fault message
                    NodeList nlServiceException = n.getChildNodes();
                    // The text of each child whose name ends with the table entry is added to
                    // errorMessages as it is. A result that contains both features and exceptions
                    // is still reported as a failure.
                    for (int j = 0; j < nlServiceException.getLength(); j++) {
                        Node nServiceException = nlServiceException.item(j);

                        if (nServiceException.getNodeName().endsWith(STRINGS[10])) {
                            String faultString = nServiceException.getTextContent();
                            errorMessages.add(faultString);
                        }
                    }
                    bOk = false;
                } else if (sNodeName.endsWith(STRINGS[11])) {
                    // Exception reports are handled in the same way, matching a different child
                    // name suffix.
                    NodeList nlExceptionReport = n.getChildNodes();
                    for (int j = 0; j < nlExceptionReport.getLength(); j++) {
                        Node nExceptionReport = nlExceptionReport.item(j);
                        if (nExceptionReport.getNodeName().endsWith(STRINGS[8])) {
                            String faultString = nExceptionReport.getTextContent();
                            errorMessages.add(faultString);
                        }
                    }
                    bOk = false;
                }
            }
        } catch (Exception exc) {
            // XML parse errors and other exceptions add one prefixed message and make the result
            // false.
            this.errorMessages.add(STRINGS[9] + exc.toString());
            bOk = false;
        } finally {
            // Closes the inputStream field left by sendRequest, which has already closed it in its
            // own finally block.
            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (IOException ex) {
                }
            }
        }

        return bOk;
    }

    /**
     * Read the feature id attribute of a feature node. Clears parseOk when
     * the node has none.
     *
     * @param n - feature node
     * @return feature id or null
     */
    private String readFeatureId(Node n) {
        // The namespace-qualified id attribute is preferred. The unqualified name is the fallback.
        NamedNodeMap nnm = n.getAttributes();

        Node a = nnm.getNamedItemNS(featureIdNamespace, STRINGS[0]);

        if (a == null) {
            a = nnm.getNamedItem(STRINGS[1]);
        }

        if (a != null) {
            return a.getNodeValue();
        }

        // A missing id only clears parseOk. parseFeature then uses a generated id.
        this.parseOk = false;
        return null;
    }

    /**
     * Parse feature object.
     *
     * @param nFm - feature node
     * @param featureId - feature id read from the node, or null
     * @param srsId - spatial reference WKID
     * @param version - WFS version
     * @param vendor - WFS vendor
     * @return ESRI feature, or null if no geometry was found
     */
    private EsriFeature parseFeature(Node nFm, String featureId, int srsId, String version, String vendor) {
        // A spatial reference declared on the feature node overrides the one from its container.
        int wkid = utils.readWkidFromNode(nFm);

        //if not defined in feature, use reference system from the parent level
        if (wkid == -1) {
            wkid = srsId;
        }

        NodeList nl = nFm.getChildNodes();
        WfsAttributes attributes = new WfsAttributes();
        // The generated id is the current thread id followed by the counter, joined by an empty
        // literal, and it increments the counter for every feature, even those that get a server
        // id. The identity attribute is added first, so it comes before all element fields, and it
        // uses the server id whenever one was read.
        String sTypeValue = Thread.currentThread().getId() + "" + Integer.toString(featureIdCounter++);

        //add Identity Column
        attributes.add(STRINGS[2], WfsTypeEnum.esriFieldTypeOID, (featureId == null) ? sTypeValue : featureId);

        // Stays null until one child parses as a geometry. After that, no further child is tried
        // as a geometry.
        AbstractGeometry fGeom = null;

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);

            //only element nodes
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            String sNodeName = n.getNodeName();
            String sNodeValue = n.getTextContent();

            // Children whose names end with this table entry are neither geometry nor attributes.
            if (sNodeName.endsWith(STRINGS[3])) {
                continue;
            }

            // A new parser is made for each child tried until a geometry is found. Once fGeom is
            // set, this block is skipped.
            if (fGeom == null) {
                //If geometryFieldName empty, parse first detected. Suitable for 1 geom field.
                //If not empty, parse field with the name geometryFieldName.
                WfsGeometryParser fGeomParser = new WfsGeometryParser(version, vendor);

                // With no geometry field name, every element child is tried until one parses.
                if (geometryFieldName.isEmpty()) {
                    fGeom = fGeomParser.readGeometry(n, wkid);
                } else if (sNodeName.endsWith(geometryFieldName)) {
                    // With a name set, only children whose names end with it are tried, so a name
                    // of "geom" also matches "ns:geom".
                    fGeom = fGeomParser.readGeometry(n, wkid);
                }

                // The first child that parses becomes the geometry field for the rest of this
                // response, and for later queries until parseFeatures clears it. continue keeps
                // that child out of the attributes.
                if (fGeom != null && geometryFieldName.isEmpty()) {
                    geometryFieldName = sNodeName;
                    geometryFieldNameDetected = true;
                    continue;
                }
            }

            //skip populated geometry fields
            if (geometryFieldName.equalsIgnoreCase(sNodeName)) {
                // Skips other children whose name equals the geometry field name exactly, ignoring
                // case.
                continue;
            }

            //process regular fields
            attributes.add(sNodeName, WfsTypeEnum.attrString, sNodeValue);
        }

        // A feature without any geometry is dropped by returning null, even though its attributes
        // and generated id were built.
        if (fGeom != null) {
            EsriFeature ef = new com.esri.gw.tools.wfs.EsriFeature();
            ef.setWfsVersion(version);
            ef.setWfsAttributes(attributes);
            ef.setGeometry(fGeom);
            return ef;
        } else {
            return null;
        }
    }

    /**
     * Identify WFS vendor from the root element attributes and text.
     * @param doc 
     */
    private void detectVendor(Document doc) {
        // A vendor set through setVendor, or detected by an earlier call, is never overwritten
        // here.
        if (!vendor.isEmpty()) {
            return; //already defined
        }

        // Default value, kept when nothing below matches.
        vendor = STRINGS[41];

        Element rootElement = doc.getDocumentElement();
        NamedNodeMap nnm = rootElement.getAttributes();
        // Each root attribute value is upper-cased through StringUtil.normalize and checked
        // against the markers in a fixed order. The first attribute that matches any marker
        // decides, and within one attribute the earlier test wins.
        for (int i = 0; i < nnm.getLength(); i++) {
            String sAttr = nnm.item(i).getTextContent();
            if (StringUtil.normalize(sAttr, StringUtil.UPPER).indexOf(STRINGS[48]) != -1
                    || StringUtil.normalize(sAttr, StringUtil.UPPER).indexOf(STRINGS[43]) != -1) {
                vendor = STRINGS[37];
                break;
            } else if (StringUtil.normalize(sAttr, StringUtil.UPPER).indexOf(STRINGS[39]) != -1) {
                vendor = STRINGS[50];
                break;
            } else if (StringUtil.normalize(sAttr, StringUtil.UPPER).indexOf(STRINGS[40]) != -1) {
                vendor = STRINGS[44];
                break;
            } else if (StringUtil.normalize(sAttr, StringUtil.UPPER).indexOf(STRINGS[45]) != -1) {
                vendor = STRINGS[38];
                break;
            } else if (StringUtil.normalize(sAttr, StringUtil.UPPER).indexOf(STRINGS[42]) != -1) {
                vendor = STRINGS[46];
                break;
            }
        }

        //still undetected: look at the document text
        if (vendor.compareTo(STRINGS[47]) == 0) {
            // The fallback scans the text of the whole root element, only while vendor still
            // equals this table entry.
            String sChild = rootElement.getTextContent();
            if (StringUtil.normalize(sChild, StringUtil.UPPER).indexOf(STRINGS[49]) != -1) {
                vendor = STRINGS[51];
            }
        }
    }

    /**
     * Text of the first node in the list, or empty string.
     *
     * @param nl
     * @return
     */
    private String getNodeText(NodeList nl) {
        // A null or empty list gives an empty string, never null, so callers can call isEmpty on
        // the result.
        if (nl == null || nl.getLength() <= 0) {
            return "";
        }
        // getTextContent joins the text of all descendants of the first node, not only its direct
        // text.
        return nl.item(0).getTextContent();
    }

    /**
     * Attribute value of the first element in the list, or null.
     *
     * @param nl
     * @param ns
     * @param attrName
     * @return
     */
    private String getAttributeValue(NodeList nl, String ns, String attrName) {
        // The list must not be null. An empty list gives null, while a present element that lacks
        // the attribute gives an empty string from getAttributeNS.
        if (nl.getLength() > 0) {
            Element e = (Element) nl.item(0);
            // A null namespace selects an attribute with no namespace.
            return e.getAttributeNS(ns, attrName);
        } else {
            return null;
        }
    }

    /**
     * Send request.
     *
     * @param requestMethod
     * @param serviceUrl
     * @param rq
     * @return response body, or null on failure
     */
    private byte[] sendRequest(String requestMethod, String serviceUrl, String rq) {
        // Stays null when any step fails, and the caller must handle that.
        byte[] arrResponse = null;
        try {
            // The connection is stored in the shared field, so that the finally block and later
            // calls see the most recent connection.
            URL firstUrl = new URL(serviceUrl);
            connection = (HttpURLConnection) firstUrl.openConnection();
            connection.setRequestMethod(requestMethod);
            connection.setDoOutput(true);
            connection.setDoInput(true);    //default
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            // The first connection sets two request properties from the table. The redirected
            // connection below sets only one.
            connection.setRequestProperty(STRINGS[137], STRINGS[149]);
            connection.setRequestProperty(STRINGS[136], STRINGS[133]);
            // Connect and read each get the same limit, 20000 ms by default, where 0 means wait
            // forever.
            connection.setConnectTimeout(this.timeout); //set timeout
            connection.setReadTimeout(this.timeout);    //set timeout

            // The body is written only when the method matches this table entry. Otherwise rq is
            // ignored.
            if (requestMethod.equalsIgnoreCase(STRINGS[134])) {
                OutputStream out = connection.getOutputStream();
                Writer wr = new OutputStreamWriter(out, STRINGS[140]);
                wr.write(rq);
                wr.flush();
                wr.close();
                out.close();
            }

            //read the result from the server
            int responseCode = connection.getResponseCode();

            // HttpURLConnection follows only some redirects by itself, for example not across
            // protocols. A 301 or 302 left over is followed once here, and a further redirect is
            // not.
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                // A missing Location header makes new URL throw, which the generic catch records.
                String newLocation = connection.getHeaderField(STRINGS[144]);
                URL secondUrl = new URL(newLocation);
                connection.disconnect();

                connection = (HttpURLConnection) secondUrl.openConnection();
                connection.setRequestMethod(requestMethod);
                connection.setDoOutput(true);
                connection.setDoInput(true);    //default
                connection.setUseCaches(false);
                connection.setAllowUserInteraction(false);
                // The redirected request is rebuilt with its own property and charset table
                // entries, and the body is sent again when the method matches.
                connection.setRequestProperty(STRINGS[146], STRINGS[147]);
                connection.setConnectTimeout(this.timeout); //set timeout
                connection.setReadTimeout(this.timeout);    //set timeout

                if (requestMethod.equalsIgnoreCase(STRINGS[135])) {
                    OutputStream out = connection.getOutputStream();
                    Writer wr = new OutputStreamWriter(out, STRINGS[148]);
                    wr.write(rq);
                    wr.flush();
                    wr.close();
                    out.close();
                }
            }

            // For error status codes, getInputStream throws IOException, so 4xx and 5xx answers
            // end in the generic catch and the method returns null.
            this.inputStream = connection.getInputStream();

            //this.inputStream may contain compressed response. Decompress if this is the case
            String encoding = connection.getContentEncoding();
            
            //response size or -1 if unknown
            long contentLength = connection.getContentLength();

            // The stream is wrapped for gzip only when the content encoding equals this table
            // entry. The content length reported is the compressed size, while
            // uncompressedContentLength is measured from the bytes read.
            if (STRINGS[141].equals(encoding)) {
                inputStream = new GZIPInputStream(inputStream);
            }

            // The whole body is read into memory, so the response size is limited only by the
            // heap.
            arrResponse = IOUtils.toByteArray(this.inputStream);
            long uncompressedContentLength = arrResponse.length;

            if (debugLevel != 0) {
                System.out.println(STRINGS[145] + encoding + STRINGS[139] + contentLength + STRINGS[142] + uncompressedContentLength);
            }
        } catch (SocketTimeoutException ex) {
            // A timeout sets timedOut on top of the message, so callers can tell it apart from
            // other failures.
            this.errorMessages.add(STRINGS[138] + ex.toString());
            this.timedOut = true;
        } catch (Exception ex) {
            this.errorMessages.add(STRINGS[143] + ex.toString());
        } finally {
            // The stream and connection are closed on every path. Both fields keep their
            // references afterwards.
            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (IOException ex) {
                }
            }

            if (this.connection != null) {
                this.connection.disconnect();
            }
        }

        // Null on any failure, in which case a message is already in errorMessages.
        return arrResponse;
    }

    /**
     * Save request and response to file.
     *
     * @param fileName
     * @param serviceUrl
     * @param rq
     * @param arrResponse
     */
    private void saveResponseToFile(String fileName, String serviceUrl, String rq, byte[] arrResponse) {
        // Debug only: every exception, including a failure to open the file, is swallowed.
        try {
            // FileOutputStream replaces any existing file of that name.
            OutputStream outputStream = new FileOutputStream(fileName);
            try {
                //--------------------------------------------------------------
                //make file content text
                //--------------------------------------------------------------
                outputStream.write(STRINGS[130].getBytes());
                // getBytes uses the platform default charset, so non-ASCII text in the URL or
                // request may be written differently on different hosts.
                outputStream.write(serviceUrl.getBytes());
                outputStream.write(STRINGS[129].getBytes());
                //--------------------------------------------------------------
                outputStream.write('\n');
                outputStream.write('\n');
                //--------------------------------------------------------------
                outputStream.write(STRINGS[132].getBytes());
                outputStream.write(rq.getBytes());
                outputStream.write(STRINGS[131].getBytes());
                //--------------------------------------------------------------
                outputStream.write('\n');
                outputStream.write('\n');
                //--------------------------------------------------------------
                if (arrResponse != null) {
                    // A null response is allowed, and then only the URL and request are written.
                    outputStream.write(arrResponse, 0, arrResponse.length);
                }
                //--------------------------------------------------------------
            } catch (IOException e) {
                //debug output only; write errors are ignored.
                return;
            } finally {
                // Closed on both the normal path and the early return.
                outputStream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each entry is decoded in place, and the same array is returned.
     */
    private static String[] decodeAll(String[] encoded) {
        for (int idx = 0; idx < encoded.length; idx++) {
            encoded[idx] = decode(encoded[idx]);
        }
        return encoded;
    }

    /**
     * XOR each character with a five-step repeating key.
     */
    private static String decode(String encoded) {
        // Works on a char array copy of the input. An empty input gives an empty result.
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            // The key for each position cycles through five values by position modulo 5.
            switch (pos % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 54;
                    break;
            }
            // XOR with the same key undoes itself, so applying decode twice gives back the input.
            chars[pos] = (char) (chars[pos] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
