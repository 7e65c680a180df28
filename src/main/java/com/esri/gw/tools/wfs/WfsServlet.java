/*
 * Answers HTTP requests for a tool that connects to an OGC Web Feature Service. Depending on the
 * path, it either builds request attributes and forwards to a view page, or writes JSON straight
 * to the response, optionally wrapped in a callback. service picks one of four handlers from the
 * end of the path info. Each handler reads its own request parameters case-insensitively with
 * defaults and creates its own WfsConnect, so no per-request data is kept in fields. The state
 * shared across requests is defaultFeatureCount, the WfsUtils helper, and the static strings table
 * with serviceName, which the static block fills once at class load. The JSON handlers send every
 * body, including error bodies built by writeErrorJson with code 400, through writeResponseBody.
 */
package com.esri.gw.tools.wfs;

import com.esri.gw.tools.wfs.geom.Extent;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet that serves request for user interface for connecting to an OGC Web Feature Service
 * or for generating JSON from OGC WFS service.
 * 
 * @see Filter
 * @see HttpServlet
 */
public class WfsServlet extends HttpServlet implements Filter {
	/**
	 * Fixed serialization id for the servlet class.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so all instances share it; it is assigned only in the static block and is afterwards
	 * only read, both as a page attribute in forwardLayerView and as a value in the layer JSON.
	 */
	private static String serviceName;
	/**
	 * Fallback feature limit. It is used when maxFeatures is missing in forwardFormView and
	 * writeFeatureJson, and when it fails to parse in writeFeatureJson. It is also written as a
	 * fixed number into the layer JSON, so changing it changes all of these at once.
	 */
	private int defaultFeatureCount = 10;
	/**
	 * One helper instance is reused by every request handled by this servlet instance; here it is
	 * only called for geometry type conversion, namespace removal, UTF-8 encoding, line layout and
	 * axis-order checks.
	 */
	private WfsUtils wfsUtils = new WfsUtils();
	
	/**
	 * Logger keyed by the runtime class, so a subclass logs under its own class name.
	 */
	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig fConfig) throws ServletException {
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// The cast to HTTP types makes a non-HTTP request fail with ClassCastException. The chain
		// is never continued, so for any request this filter matches, the servlet's own response
		// is the final one.
		service((HttpServletRequest) request, (HttpServletResponse) response);
	}
	
	/**
	 * @see HttpServlet#init()
	 */
	@Override
	public void init() throws ServletException {
	}

	/**
	 * @see HttpServlet#service(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		
		// Entry log; a matching closing log with strings[0] is written once on every return path
		// below.
		logger.info(strings[6]);
		
		// When a particular request header is present, a response header is set to an empty value
		// before any handler runs, so it is in place before a handler commits the body.
		if (request.getHeader(strings[5]) != null) {
			response.setHeader(strings[3], "");
		}
		
		// Routing depends only on the path info; query parameters are read later, separately by
		// each handler.
		String pathInfo = request.getPathInfo();
			
		// The checks run in this order and the first match wins, so a path ending in more than one
		// tested suffix goes to the earlier handler. These endsWith tests guard against null
		// themselves.
		if(pathInfo != null && pathInfo.endsWith(strings[2])) {
			forwardLayerView(request, response);
			logger.info(strings[0]);										
			return;
		}

		if(pathInfo != null && pathInfo.endsWith(strings[4])) {
			forwardFormView(request, response);
			logger.info(strings[0]);										
			return;
		}

		// A request with no path info at all gets the layer description JSON.
		if(pathInfo == null) {
			writeLayerJson(request, response);
			logger.info(strings[0]);										
			return;
		}

		// Any path that matched none of the suffixes falls to the layer view in the else branch,
		// so unknown paths never produce an error response.
		if(pathInfo != null && pathInfo.endsWith(strings[1])) {
			writeFeatureJson(request, response);
			logger.info(strings[0]);										
			return;
		} else {
			forwardLayerView(request, response);
		}
		
		// Only the else branch reaches this line; every other branch logs and returns on its own.
		logger.info(strings[0]);										

	}


	
	/**
	 * Loads capabilities and a sample of features from the WFS, then hands the service metadata,
	 * extents, layer list and fields to a view page as request attributes. Errors do not stop the
	 * forward. Capability failures, feature failures, extent problems and warnings are collected
	 * into strings that the page receives instead.
	 */
	private void forwardLayerView(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {

		// Missing parameters become empty strings, so the later isEmpty checks need no null test.
		String serviceURL = GWUtil.getParamIgnoreCase(strings[35], request);
		if (serviceURL == null) {
			serviceURL = "";
		}

		// Here both null and empty fall back to the default version; forwardFormView and the JSON
		// handlers replace only null.
		String version = GWUtil.getParamIgnoreCase(strings[23], request);
		if ((version == null) || version.isEmpty()) {
			version = strings[39];
		}

		String vendor = GWUtil.getParamIgnoreCase(strings[33], request);
		if (vendor == null) {
			vendor = "";
		}

		String typeName = GWUtil.getParamIgnoreCase(strings[32], request);
		if (typeName == null) {
			typeName = "";
		}

		// This request value is overwritten from the capabilities when they load, so the parameter
		// reaches the page unchanged only when capabilities fail.
		String sXmlnsPrefix = GWUtil.getParamIgnoreCase(strings[64], request);
		if (sXmlnsPrefix == null) {
			sXmlnsPrefix = "";
		}

		String outputFormat = GWUtil.getParamIgnoreCase(strings[13], request);
		if (outputFormat == null) {
			outputFormat = "";
		}

		String geometryFieldName = GWUtil.getParamIgnoreCase(strings[18], request);
		if (geometryFieldName == null) {
			geometryFieldName = "";
		}

		// Get the targetCrs srsName:
		String sCoordRefSys = GWUtil.getParamIgnoreCase(strings[70], request);
		if ((sCoordRefSys == null) || sCoordRefSys.isEmpty()) {
			sCoordRefSys = strings[62];
		}

		// Get the filter
		String filter = GWUtil.getParamIgnoreCase(strings[77], request);
		if (filter == null) {
			filter = "";
		}
																		
		// Get the gmlType
		String gmlType = GWUtil.getParamIgnoreCase(strings[16], request);
		if ((gmlType == null) || gmlType.isEmpty()) {
			gmlType = strings[80];
		}

		// Get the sRef
		String sRef = GWUtil.getParamIgnoreCase(strings[66], request);
		if ((sRef == null) || sRef.isEmpty()) {
			sRef = strings[61];
		}
		// Trimming before parsing lets a value with surrounding spaces, such as " 3857 ", still
		// parse as an integer.
		sRef = sRef.trim();
		
		// Get the extraAttributes:
		String extraAttributes = GWUtil.getParamIgnoreCase(strings[49], request);
		if (extraAttributes == null) {
			extraAttributes = "";
		}

		// Get the featureCount:
		String featureCount = GWUtil.getParamIgnoreCase(strings[69], request);
		if ((featureCount == null) || featureCount.isEmpty()) {
			featureCount = strings[58];
		}

		// Get the maxFeatures:
		String maxFeatures = GWUtil.getParamIgnoreCase(strings[67], request);
		if ((maxFeatures == null) || maxFeatures.isEmpty()) {
			maxFeatures = strings[93];
		}

		List<String> messages = new ArrayList<String>();

		// An sRef that is not an integer is logged and replaced by 4326. That same id is then used
		// for the filter, the preview extent and the map extent.
		int mapSRefId;
		try {
			mapSRefId = Integer.parseInt(sRef);
		} catch(NumberFormatException nfe) {
			logger.info(strings[82] + sRef);
			mapSRefId = 4326; // -- ignore
		}

		int maxFeatureCount;
		try {
			// A non-numeric maxFeatures falls back to 1 here, while writeFeatureJson falls back to
			// defaultFeatureCount. The text value is still passed to the page as it was read.
			maxFeatureCount = Integer.parseInt(maxFeatures);
		} catch(NumberFormatException nfe) {
			maxFeatureCount = 1; // -- ignore
		}

		// These accumulators start empty and are only appended to, so the page receives empty
		// strings when nothing went wrong.
		String errorMessages = "";
		String featureErrorMessages = "";
		String warnings = "";
		// Default extent text, replaced only when capabilities succeed.
		String fullExtent = strings[60];
		int featureCnt = 0;
		double executeTime = 0.0;
		// Stays null when capabilities fail; featureCnt then stays 0 and the no-features warning
		// is added below.
		List<EsriFeature> features = null;
		WfsAttributes wfsAttributes = new WfsAttributes();
		String geometryTypeName = "";
		
		// =================================================
		// Using the core library:
		// =================================================
		WfsConnect wfs = new WfsConnect();
		// Pre-define the vendor:
		if (!vendor.isEmpty()) {
			// Only a non-empty vendor is preset; otherwise the vendor passed on later is whatever
			// WfsConnect reports after reading the capabilities.
			wfs.setVendor(vendor);
		}
		// -------------------------------
		// Step 1: get capabilities:
		// -------------------------------
		boolean bCapabilities = wfs.getCapabilities(serviceURL, version);
		// A capability failure skips all feature work, but the method still falls through to
		// setting attributes and forwarding.
		if (bCapabilities == false) {
			errorMessages += wfs.getErrorMessagesAsString();
		} else {
			
			// -------------------------------
			// Get the featureType
			// -------------------------------
			if (typeName.isEmpty()) {
				// With no layer requested, the first advertised layer is used; if the list is null
				// or empty, typeName stays empty.
				List<String> lst = wfs.getLayerNames();
				if ((lst != null) && (lst.size() > 0)) {
					typeName = wfs.getLayerNames().get(0);
				}
			}

			// -------------------------------
			// Get the Namespace XMLNS prefix:
			// -------------------------------
			sXmlnsPrefix = wfs.getXmlnsByNs(typeName);

			// -------------------------------
			// Get the outputformat out of the prefered list:
			// -------------------------------
			if (outputFormat.isEmpty()) {
				List<String> outputFormats = wfs.getOutputFormats();
				Iterator<String> it = outputFormats.iterator();
				// The loop never breaks, so if several advertised formats match ignoring case, the
				// last one wins.
				while (it.hasNext()) {
					String fmt = it.next();
					if (fmt.equalsIgnoreCase(strings[12])) {
						outputFormat = fmt;
					}
				} // -- end of while
			}
			// No outputformat found in preferred list. Get the first:
			if (outputFormat.isEmpty()) {
				// No preferred format was found, so the first advertised format is taken.
				outputFormat = wfs.getOutputFormats().get(0);
			}
			// -------------------------------
			// Creating a filter:
			// -------------------------------
			OGCFilter ogcFilter = new OGCFilter(sCoordRefSys, mapSRefId, mapSRefId,
					filter, strings[80], geometryFieldName, wfs.getVersion(), wfs.getVendor());
			// The measured time covers only the getFeature call and the flag checks right after
			// it.
			long t1 = System.currentTimeMillis();
			// =======================================
			// >>> Step 3: get ESRI JSON Layer features:
			// =======================================
			boolean bFeature = wfs.getFeature(wfs.getPostUrl(), wfs.getVersion(),
					wfs.getVendor(), typeName, sXmlnsPrefix, outputFormat, 
					ogcFilter, maxFeatureCount, messages);
			if (bFeature == false) {
				featureErrorMessages += strings[85]
						+ wfs.getErrorMessagesAsString();
			}
			// A warning reported by WfsConnect during the feature request is passed to the page as
			// text.
			if (wfs.hasWarning) {
				warnings += strings[107];
			}
			// When the service cannot report feature counts, the featureCount sent to the page is
			// replaced by a fixed value and a warning is added.
			if (wfs.featureCountSupported == false) {
				featureCount = strings[86];
				warnings += strings[112];
			}

			long t2 = System.currentTimeMillis();
			// Converts milliseconds to seconds; for example, 2500 ms gives 2.5, which is over the
			// 2-second mark tested when the attribute is set.
			executeTime = 0.001 * (t2 - t1); // in sec.
			// -------------------------------
			// Get the layer type, fields and features:
			// -------------------------------
			EsriFeatureTypeEnum eGeomType = wfs.getEsriGeometryType();
			// >>Converts to ESRI geometry type:
			geometryTypeName = wfsUtils.convertEsriGeometryTypeToString(eGeomType);
			
			// Get the geometry field name:
			geometryFieldName = wfsUtils.removeNameSpace(wfs.getGeometryFieldName());
						
			// Get the layer fields:
			wfsAttributes = wfs.getWfsAttributes();

			// Get feature extent:
			Extent previewExtent = new Extent(mapSRefId);
			// previewExtent starts in the map spatial reference and grows by each non-null
			// feature's own extent; null entries are skipped. Problems met while measuring are
			// added to messages.
			features = wfs.getFeatures();
			if ((features != null) && (features.size() > 0)) {
				// Get the extent of the layer
				for (int i = 0; i < features.size(); i++) {
					EsriFeature feat = features.get(i);
					Extent featureExtent = null;
					if (feat != null) {
						featureExtent = feat.getFullExtent(messages);
						previewExtent.addExtent(featureExtent, messages);
					}
				} // -- end of for loop
				
			}
			// Every collected message, from getFeature and from the extent work, is appended on
			// its own line to errorMessages, so the page shows it among the errors.
			if (messages.size() > 0) {
				Iterator<String> it = messages.iterator();
				while (it.hasNext()) {
					String msg = it.next();
					errorMessages += "\n" + msg;
				} // -- end of while
			}
			// Check the extent first:
			Double xmin = previewExtent.getXMin();
			Double ymin = previewExtent.getYMin();
			Double xmax = previewExtent.getXMax();
			Double ymax = previewExtent.getYMax();
			// Any NaN bound records an error message, but the extent text is still built from
			// those bounds below.
			if ((previewExtent == null) || (xmin.isNaN()) || (ymin.isNaN()) || (xmax.isNaN())
					|| (ymax.isNaN())) {
				errorMessages += strings[106];
			}
			if (previewExtent != null) {
				// Enlarge the extent:
				if (previewExtent.isTrivial()) {
					// A trivial extent is enlarged by one percent before it is turned into text.
					previewExtent.enlargeByPercent(1);
				}
				// The four bounds are joined in xmin, ymin, xmax, ymax order into the text handed
				// to the page.
				fullExtent = previewExtent.getXMin() + ""
						+ previewExtent.getYMin() + ""
						+ previewExtent.getXMax() + ""
						+ previewExtent.getYMax();
			}

		}

		// The count includes every entry in the list, including null entries that the extent loop
		// skipped.
		if (features != null) {
			featureCnt = features.size();
		}
		// A zero count adds the warning whether capabilities failed or the service simply returned
		// nothing.
		if(featureCnt == 0) {
			warnings += strings[118];
		}
		
		// =================================================
		// Passing the variables to the forwarded page:
		// =================================================

		request.setAttribute(strings[35], serviceURL);
		// Version and vendor come from WfsConnect rather than from the request, so the page shows
		// the values actually used.
		request.setAttribute(strings[23], wfs.getVersion());
		request.setAttribute(strings[33], wfs.getVendor());
		request.setAttribute(strings[91], serviceName);
		// Map extent:
		Extent mapExtent = wfs.getMapExtent(mapSRefId, messages);
		request.setAttribute(strings[114], mapExtent.getXMin());
		request.setAttribute(strings[99], mapExtent.getYMin());
		request.setAttribute(strings[83], mapExtent.getXMax());
		request.setAttribute(strings[109], mapExtent.getYMax());
		request.setAttribute(strings[100], mapExtent.getWkid());

		// Get the service data:
		request.setAttribute(strings[105], wfs.getTitle());
		request.setAttribute(strings[126], wfs.getAbstract());
		
		request.setAttribute(strings[126], wfs.getAbstract());
		request.setAttribute(strings[104], wfs.getKeywords());
		request.setAttribute(strings[115], wfs.getProviderName());
		
		// Get the contacts:
		request.setAttribute(strings[121], wfs.getIndividualName());
		request.setAttribute(strings[124], wfs.getPositionName());
		request.setAttribute(strings[119], wfs.getVoice());
		request.setAttribute(strings[87], wfs.getFacsimile());
		request.setAttribute(strings[90], wfs.getDeliveryPoint());
		request.setAttribute(strings[94], wfs.getCity());
		request.setAttribute(strings[92], wfs.getAdministrativeArea());
		request.setAttribute(strings[95], wfs.getPostalCode());
		request.setAttribute(strings[111], wfs.getCountry());
		request.setAttribute(strings[98], wfs.getElectronicMailAddress());
		
		// Passes whether the service reports transaction support.
		request.setAttribute(strings[96], wfs.isTransaction());
		
		// Error messages and warnings:
		request.setAttribute(strings[102], errorMessages);
		request.setAttribute(strings[122], featureErrorMessages);
		request.setAttribute(strings[113], warnings);

		// Names that came from the user or the service go through encodeUTF8 before reaching the
		// page, while outputFormat, sRef and the filter are passed as read.
		request.setAttribute(strings[32], wfsUtils.encodeUTF8(typeName));
		request.setAttribute(strings[64], wfsUtils.encodeUTF8(sXmlnsPrefix));
		request.setAttribute(strings[13], outputFormat);
		request.setAttribute(strings[66], sRef);
		request.setAttribute(strings[59], geometryTypeName);
		request.setAttribute(strings[18], wfsUtils.encodeUTF8(geometryFieldName));
		request.setAttribute(strings[68], fullExtent);
		request.setAttribute(strings[70], sCoordRefSys);
		request.setAttribute(strings[77], filter);
		request.setAttribute(strings[49], extraAttributes);
		request.setAttribute(strings[69], featureCount);
		request.setAttribute(strings[67], maxFeatures);
		// Processing paramters:
		request.setAttribute(strings[88], featureCnt);
		// Elapsed seconds, with a suffix appended only above 2 seconds: 1.5 gets no suffix, 2.5
		// does.
		request.setAttribute(strings[97], executeTime
				+ ((executeTime > (double) 2) ? strings[117] : ""));
		request.setAttribute(strings[89], wfs.getResponseBodySize());

		// Get the layer Names:
		String sLayerSelection = strings[101];
		// Builds the layer selection text from a prefix, one entry per layer and a suffix. Names
		// and titles are paired by index, so layerTitles must be at least as long as layerNames.
		// The entry whose name equals typeName ignoring case carries the selected marker.
		List<String> layerNames = wfs.getLayerNames();
		List<String> layerTitles = wfs.getLayerTitles();
		for (int i = 0; i < layerNames.size(); i++) {
			String layerName = layerNames.get(i);
			String layerTitle = layerTitles.get(i);
			String selected = "";
			if (layerName.equalsIgnoreCase(typeName)) {
				selected = strings[103];
			}
			sLayerSelection += strings[120] + layerName + "" + selected + ""
					+ layerTitle + strings[123];
		} // -- end of for loop
		sLayerSelection += strings[110];
		request.setAttribute(strings[108], sLayerSelection);

		String sInitFields = "";
		// Each attribute contributes its name without namespace and its value as laid out by
		// lineupString, followed by a fixed separator.
		for (int i = 0; i < wfsAttributes.size(); i++) {
			String fieldName = wfsUtils.removeNameSpace(wfsAttributes.getName(i));
			String fieldValue = wfsAttributes.getValue(i);
			String sLine = wfsUtils.lineupString(fieldValue);
			sInitFields += fieldName + "" + sLine + strings[116];
		}
		request.setAttribute(strings[84], sInitFields);
		
		// forward
		try {
			// The forward target is fixed. An IOException from forward is swallowed, so
			// ServletException is the only failure that reaches the container.
			request.getRequestDispatcher(strings[125]).forward(request, response);
		} catch (IOException ignore) {
		}

	}
	
	
	/**
	 * Echoes the form parameters, with defaults, into request attributes and forwards to the form
	 * page without contacting any WFS.
	 */
	private void forwardFormView(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {

		String serviceURL = GWUtil.getParamIgnoreCase(strings[35], request);
		if (serviceURL == null) {
			serviceURL = "";
		}

		String version = GWUtil.getParamIgnoreCase(strings[23], request);
		// Only a null version gets the default here; an empty one is passed on empty.
		if (version == null) {
			version = strings[39];
		}

		String vendor = GWUtil.getParamIgnoreCase(strings[33], request);
		if (vendor == null) {
			vendor = "";
		}

		String typeName = GWUtil.getParamIgnoreCase(strings[32], request);
		if (typeName == null) {
			typeName = "";
		}

		String sXmlnsPrefix = GWUtil.getParamIgnoreCase(strings[64], request);
		if (sXmlnsPrefix == null) {
			sXmlnsPrefix = "";
		}

		String outputFormat = GWUtil.getParamIgnoreCase(strings[13], request);
		if (outputFormat == null) {
			outputFormat = "";
		}

		String geometryFieldName = GWUtil.getParamIgnoreCase(strings[18], request);
		if (geometryFieldName == null) {
			geometryFieldName = "";
		}

		String sGeometryTypeName = GWUtil.getParamIgnoreCase(strings[59], request);
		if (sGeometryTypeName == null) {
			sGeometryTypeName = "";
		}

		// Get the sRef
		String sRef = GWUtil.getParamIgnoreCase(strings[66], request);
		// Unlike the other handlers, sRef is not trimmed here, because it is never parsed.
		if ((sRef == null) || sRef.isEmpty()) {
			sRef = strings[61];
		}

		// Get the targetCrs srsName:
		String sCoordRefSys = GWUtil.getParamIgnoreCase(strings[70], request);
		if ((sCoordRefSys == null) || sCoordRefSys.isEmpty()) {
			sCoordRefSys = strings[62];
		}

		String sExtraAttributes = GWUtil.getParamIgnoreCase(strings[49], request);
		if ((sExtraAttributes == null) || sExtraAttributes.isEmpty()) {
			sExtraAttributes = "";
		}
						
		String sFullExtentStr = GWUtil.getParamIgnoreCase(strings[68], request);
		// Only a null extent text is replaced; an empty one is kept.
		if (sFullExtentStr == null) {
			sFullExtentStr = strings[60];
		}

		String featureCount = GWUtil.getParamIgnoreCase(strings[69], request);
		if ((featureCount == null) || featureCount.isEmpty()) {
			featureCount = strings[58];
		}

		// Get the maxFeatures:
		String maxFeatures = GWUtil.getParamIgnoreCase(strings[67], request);
		if ((maxFeatures == null) || maxFeatures.isEmpty()) {
			// A missing maxFeatures becomes the text form of defaultFeatureCount, for example
			// "10".
			maxFeatures = Integer.toString(this.defaultFeatureCount);
		}

		// =================================================
		// Passing the variables to the forwarded page:
		// =================================================

		request.setAttribute(strings[35], serviceURL);
		request.setAttribute(strings[23], version);
		request.setAttribute(strings[33], vendor);
		request.setAttribute(strings[32], wfsUtils.encodeUTF8(typeName));
		request.setAttribute(strings[64], wfsUtils.encodeUTF8(sXmlnsPrefix));
		request.setAttribute(strings[13], outputFormat);
		request.setAttribute(strings[18], wfsUtils.encodeUTF8(geometryFieldName));
		request.setAttribute(strings[59], sGeometryTypeName);
		request.setAttribute(strings[70], sCoordRefSys);
		// Fields:
		request.setAttribute(strings[49], sExtraAttributes);
		// With no extra attributes, the field list attribute gets a fixed value; otherwise each
		// piece split from sExtraAttributes is trimmed and appended to build it.
		if (sExtraAttributes.equalsIgnoreCase("")) {
			request.setAttribute(strings[63], strings[65]);
		} else {
			String sInitFields = "";
			String fldNames[] = sExtraAttributes.split("");
			for (int i = 0; i < fldNames.length; i++) {
				String fldName = fldNames[i].trim();
				if (i > 0) {
					sInitFields += "";
				}
				sInitFields += "" + fldName + "";
			}
			request.setAttribute(strings[63], sInitFields);
		}
		
		request.setAttribute(strings[68], sFullExtentStr);
		request.setAttribute(strings[66], sRef);
		request.setAttribute(strings[69], featureCount);
		request.setAttribute(strings[67], maxFeatures);

		// forward
		try {
			// Forwards to the form page; an IOException is ignored, as in forwardLayerView.
			request.getRequestDispatcher(strings[71]).forward(request, response);
		} catch (IOException ignore) {
		}

	}

	/**
	 * Writes a layer description JSON for one feature type. It loads capabilities, then fetches a
	 * single feature to learn the geometry type and fields. It then writes a fixed set of keys
	 * plus drawing info, the extent in 4326 and the field list. Each WFS failure writes the error
	 * JSON instead and returns.
	 */
	private void writeLayerJson(HttpServletRequest request,
			HttpServletResponse response) {

		String serviceURL = GWUtil.getParamIgnoreCase(strings[35], request);
		if (serviceURL == null) {
			serviceURL = "";
		}

		String version = GWUtil.getParamIgnoreCase(strings[23], request);
		if (version == null) {
			version = strings[39];
		}

		String vendor = GWUtil.getParamIgnoreCase(strings[33], request);
		if (vendor == null) {
			vendor = "";
		}

		String typeName = GWUtil.getParamIgnoreCase(strings[32], request);
		if (typeName == null) {
			typeName = "";
		}

		String outputFormat = GWUtil.getParamIgnoreCase(strings[13], request);
		if (outputFormat == null) {
			outputFormat = "";
		}

		String geometryFieldName = GWUtil.getParamIgnoreCase(strings[18],
				request);
		if (geometryFieldName == null) {
			geometryFieldName = "";
		}

		// Get the fields:
		String fieldNames = GWUtil.getParamIgnoreCase(strings[49], request);
		if ((fieldNames == null) || fieldNames.isEmpty()) {
			fieldNames = "";
		}
		// Get the callback:
		String callback = GWUtil.getParamIgnoreCase(strings[34], request);
		if (callback == null) {
			callback = "";
		}

		List<String> messages = new ArrayList<String>();

		WfsConnect wfs = new WfsConnect();
		// Pre-define the vendor:
		wfs.setVendor(vendor);
		if (!geometryFieldName.isEmpty()) {
			wfs.setGeometryFieldName(geometryFieldName);
		}

		// -------------------------------
		// Step 1: get capabilities:
		// -------------------------------
		boolean bCapabilities = wfs.getCapabilities(serviceURL, version);
		// A capability failure sends a 400 error with the WfsConnect messages, and nothing else is
		// written.
		if (bCapabilities == false) {
			this.writeErrorJson(request, response, 400, strings[56],
					wfs.getErrorMessages(), callback);
			return;
		}
		
		// Get the layer extent:
		Extent layerExtent = wfs.getLayerExtentByLayerName(typeName);
		
		// -------------------------------
		// Get the outputformat out of the prefered list or the first if none found:
		// -------------------------------
		if (outputFormat.isEmpty()) {
			// Same format choice as in forwardLayerView: the last case-insensitive match wins,
			// otherwise the first advertised format is used.
			List<String> outputFormats = wfs.getOutputFormats();
			Iterator<String> it = outputFormats.iterator();
			while (it.hasNext()) {
				String fmt = it.next();
				if (fmt.equalsIgnoreCase(strings[12])) {
					outputFormat = fmt;
				}
			} // -- end of while
		}
		// No outputformat found in preferred list. Get the first:
		if (outputFormat.isEmpty()) {
			outputFormat = wfs.getOutputFormats().get(0);
		}

		// Get one feature to get the geometry type:
		// =======================================
		// >>> Step 3: get ESRI JSON Layer features:
		// =======================================
		boolean bFeature = wfs.getFeature(wfs.getPostUrl(), wfs.getVersion(), 
				wfs.getVendor(), typeName, null/* sXmlnsPrefix */,
				outputFormat, null/* ogcFilter */, 1/* maxFeatures */, messages);
		// Only one feature is requested, with no prefix or filter, because it is needed just for
		// geometry type and field detection; a failure ends with the same 400 error.
		if (bFeature == false) {
			this.writeErrorJson(request, response, 400, strings[56],
					wfs.getErrorMessages(), callback);
			return;
		}
		// -------------------------------
		// Get the layer type, fields and features:
		// -------------------------------
		EsriFeatureTypeEnum eGeomType = wfs.getEsriGeometryType();
		// >>Converts to ESRI geometry type:
		String geometryTypeName = wfsUtils.convertEsriGeometryTypeToString(eGeomType);
		
		// Get the layer fields:
		WfsAttributes layerFields = wfs.getWfsAttributes();
		
		// =================================================
		// Passing the variables to the requestor:
		// =================================================		
		StringWriter stringWriter = new StringWriter();
		// The JSON is built in memory, so an error after this point can still replace the whole
		// response; nothing reaches the client until writeResponseBody.
		JSONWriter jsonWriter = new JSONWriter(stringWriter);
		
		// Keys are written in a fixed order, and several carry constants, empty strings, nulls,
		// empty arrays or zeros that do not depend on the service.
		jsonWriter.object();
		jsonWriter.key(strings[52]);
		jsonWriter.value(10.11);
		jsonWriter.key(strings[47]);
		// The layer id is looked up by typeName in the loaded capabilities.
		jsonWriter.value(wfs.getLayerIdByName(typeName));
		jsonWriter.key(strings[38]);
		jsonWriter.value(typeName);
		jsonWriter.key(strings[40]);
		jsonWriter.value(strings[54]);
		jsonWriter.key(strings[11]);
		jsonWriter.value("");
		jsonWriter.key(strings[28]);
		jsonWriter.value("");
		jsonWriter.key(strings[16]);
		jsonWriter.value(geometryTypeName);
		jsonWriter.key(strings[55]);
		// The static serviceName set at class load.
		jsonWriter.value(serviceName);
		jsonWriter.key(strings[43]);
		jsonWriter.value(null);
		jsonWriter.key(strings[22]);
		jsonWriter.array();
		jsonWriter.endArray();
		jsonWriter.key(strings[27]);
		jsonWriter.value(0L);
		jsonWriter.key(strings[45]);
		jsonWriter.value(0L);

		// Add the drawing information
		RestWriterUtil jsonUtils = new RestWriterUtil();
		// RestWriterUtil writes the drawing info at this position in the object, choosing it from
		// the geometry type and layer name.
		jsonUtils.printDrawingInfo(jsonWriter, geometryTypeName, 
				typeName);

		jsonWriter.key(strings[46]);
		jsonWriter.value(true);

		// Add extent attribute:
		if(layerExtent != null) {
			// Convert it to 4326:
			if( layerExtent.transform(layerExtent.getWkid(), 4326, messages) == false) {
				// If the extent cannot be transformed to 4326, the partly built JSON is dropped
				// and an error naming the bounds and source wkid is sent instead. A null list is
				// passed, so the details array is empty.
				this.writeErrorJson(request, response, 400, strings[17] + layerExtent.getXMin() + ""
					 + layerExtent.getYMin() + "" + layerExtent.getXMax() + "" + layerExtent.getYMax() + strings[20] + layerExtent.getWkid() + strings[50]
					 +4326, null, callback);
				return;
			}
			// The extent key is written only when a layer extent was found; a null extent leaves
			// the key out.
			layerExtent.print2JsonAA(jsonWriter, strings[29], false);
		}

		jsonWriter.key(strings[24]);
		jsonWriter.value(false);
		jsonWriter.key(strings[31]);
		jsonWriter.value(strings[53]);
		jsonWriter.key(strings[19]);
		jsonWriter.value("");
		jsonWriter.key(strings[14]);
		jsonWriter.value(null);
		// Add the fields:
		jsonWriter.key(strings[42]);
		// WfsAttributes writes the field list under this key, given the requested field names.
		layerFields.printWfsAttributes(jsonWriter, fieldNames);
		jsonWriter.key(strings[21]);
		jsonWriter.array();
		jsonWriter.endArray();
		jsonWriter.key(strings[25]);
		jsonWriter.value(false);
		jsonWriter.key(strings[51]);
		jsonWriter.value(false);
		jsonWriter.key(strings[15]);
		jsonWriter.value(false);
		
		jsonWriter.key(strings[41]);
		jsonWriter.value(strings[30]);
		jsonWriter.key(strings[26]);
		// The default count is written as a number, whatever the request asked for.
		jsonWriter.value(this.defaultFeatureCount);
		jsonWriter.key(strings[48]);
		jsonWriter.value(false);
		jsonWriter.key(strings[36]);
		jsonWriter.value(false);
		jsonWriter.key(strings[37]);
		jsonWriter.value(strings[44]);
		jsonWriter
				.endObject();

		// Pass the variables to the response:
		writeResponseBody(request, response, callback, stringWriter
				.toString());
	}
		
	/**
	 * Fetches features directly, with no capabilities request, using the URL, version and vendor
	 * from the request. It writes a features JSON with aliases, geometry type, spatial reference,
	 * fields and one entry per feature.
	 */
	private void writeFeatureJson(HttpServletRequest request,
			HttpServletResponse response) {
		
		String serviceURL = GWUtil.getParamIgnoreCase(strings[35], request);
		if (serviceURL == null) {
			serviceURL = "";
		}

		String version = GWUtil.getParamIgnoreCase(strings[23], request);
		if (version == null) {
			version = strings[39];
		}

		String vendor = GWUtil.getParamIgnoreCase(strings[33], request);
		if (vendor == null) {
			vendor = "";
		}

		String typeName = GWUtil.getParamIgnoreCase(strings[32], request);
		if (typeName == null) {
			typeName = "";
		}

		String sXmlnsPrefix = GWUtil.getParamIgnoreCase(strings[64], request);
		if (sXmlnsPrefix == null) {
			sXmlnsPrefix = "";
		}

		String outputFormat = GWUtil.getParamIgnoreCase(strings[13], request);
		if (outputFormat == null) {
			outputFormat = "";
		}

		String geometryFieldName = GWUtil.getParamIgnoreCase(strings[18],
				request);
		if (geometryFieldName == null) {
			geometryFieldName = "";
		}

		String callback = GWUtil.getParamIgnoreCase(strings[34], request);
		if (callback == null) {
			callback = "";
		}

		// Get the targetCrs srsName:
		String sCoordRefSys = GWUtil.getParamIgnoreCase(strings[70], request);
		if ((sCoordRefSys == null) || sCoordRefSys.isEmpty()) {
			sCoordRefSys = strings[62];
		}

		String sGeometryTypeName = GWUtil.getParamIgnoreCase(strings[59],
				request);
		if (sGeometryTypeName == null) {
			sGeometryTypeName = "";
		}

		String filter = GWUtil.getParamIgnoreCase(strings[77], request);
		if (filter == null) {
			filter = "";
		}

		String sRef = GWUtil.getParamIgnoreCase(strings[66], request);
		if ((sRef == null) || sRef.isEmpty()) {
			sRef = strings[61];
		}
		// Trimmed so the later integer parse accepts surrounding spaces.
		sRef = sRef.trim();

		String extraAttributes = GWUtil.getParamIgnoreCase(strings[49], request);
		if ((extraAttributes == null) || extraAttributes.isEmpty()) {
			extraAttributes = "";
		}

		// Get the maxFeatures:
		String maxFeatures = GWUtil.getParamIgnoreCase(strings[67], request);
		if ((maxFeatures == null) || maxFeatures.isEmpty()) {
			maxFeatures = Integer.toString(this.defaultFeatureCount);
		}
		
		List<String> messages = new ArrayList<String>();

		// Both the initial value and the catch give defaultFeatureCount, so "abc" becomes 10.
		int maxFeatureCount = this.defaultFeatureCount;
		try {
			maxFeatureCount = Integer.parseInt(maxFeatures);
		} catch(NumberFormatException nfe) {
			maxFeatureCount = this.defaultFeatureCount; // -- ignore
		}

		// A non-integer sRef is logged and replaced by 4326, which is then used for the filter,
		// the spatial reference keys and every feature.
		int mapSRefId = 4326;
		try {
			mapSRefId = Integer.parseInt(sRef);
		} catch(NumberFormatException nfe) {
			logger.info(strings[82] + sRef);
			mapSRefId = 4326; // -- ignore
		}

		// The filter is built from the request's own version and vendor, because no capabilities
		// are loaded in this handler.
		OGCFilter ogcFilter = new OGCFilter(sCoordRefSys, mapSRefId, mapSRefId,
				filter, strings[80], geometryFieldName, version, vendor);

		// Using the core library:
		WfsConnect wfs = new WfsConnect();
		if (!geometryFieldName.isEmpty()) {
			wfs.setGeometryFieldName(geometryFieldName);
		}
				
		// -------------------------------
		// Step 1: get features:
		// -------------------------------
		boolean bFeature = wfs.getFeature(serviceURL, version, vendor,
				typeName, sXmlnsPrefix, outputFormat, ogcFilter, maxFeatureCount, messages);
		// A feature request failure sends a 400 error with the WfsConnect messages.
		if (bFeature == false) {
			this.writeErrorJson(request, response, 400, strings[56],
					wfs.getErrorMessages(), callback);
			return;
		}

		// -------------------------------
		// Get the fields:
		// -------------------------------
		WfsAttributes wfsAttributes = wfs.getWfsAttributes();

		// =================================================
		// Passing the variables to the requestor:
		// =================================================
		StringWriter stringWriter = new StringWriter();
		JSONWriter jsonWriter = new JSONWriter(stringWriter);
		
		jsonWriter.object();
		jsonWriter.key(strings[73]);
		jsonWriter.value("");
		jsonWriter.key(strings[72]);
		wfsAttributes.printFieldAliases(jsonWriter, extraAttributes);
		jsonWriter.key(strings[16]);
		// The geometry type is taken from the request parameter as sent, not from the service; the
		// same string is converted for each feature below.
		jsonWriter.value(sGeometryTypeName);
		jsonWriter.key(strings[79]);
		jsonWriter.object();
		jsonWriter.key(strings[76]);
		// The spatial reference object repeats mapSRefId under both of its keys.
		jsonWriter.value(mapSRefId);
		jsonWriter.key(strings[78]);
		jsonWriter.value(mapSRefId);
		jsonWriter.endObject();
		jsonWriter.key(strings[42]);
		wfsAttributes.printWfsAttributes(jsonWriter, extraAttributes);
		jsonWriter.key(strings[75]);
		jsonWriter.array();
		// Check if the axis order is reverse:
		boolean bReverseAxisOrd = wfsUtils.isReverse(4326, version, vendor);
		List<EsriFeature> features = wfs.getFeatures();
		if (features != null) {
			// Each feature writes itself into the open array with the same srid, geometry type,
			// axis flag and attribute list.
			for (EsriFeature feat : features) {
				// report it to the requestor:
				feat.printOutJson(jsonWriter,
						mapSRefId, // -- srid
						wfsUtils.convertStringToEsriGeometryType(sGeometryTypeName),
						bReverseAxisOrd, extraAttributes, strings[81], messages);

			} // -- end of for loop
			// Messages from feature output are only logged, joined with spaces after the srid; the
			// client gets no sign of them.
			if (messages.size() > 0) {
				String msgAll = "";
				Iterator<String> it = messages.iterator();
				while (it.hasNext()) {
					String msg = it.next();
					msgAll += " " + msg;
				} // -- end of while
				logger.info(strings[74] + mapSRefId + " " + msgAll);
			}
		}// -- end of if feature not null
		// The array and object are closed even when features is null, which gives an empty feature
		// array.
		jsonWriter.endArray();
		// End of JSON document:
		jsonWriter.endObject();

		// Pass the variables to the response:
		writeResponseBody(request, response, callback, stringWriter
				.toString());
	}

	/**
	 * Builds an error body made of one outer key holding an object with the code, the message and
	 * a details array; for example, code 400 with two messages gives a details array of two
	 * strings. A null list gives an empty details array.
	 */
	private void writeErrorJson(HttpServletRequest request,
			HttpServletResponse response, 
			int code, String message,
			List<String> errorMessages, String callback) {
		
		StringWriter stringWriter = new StringWriter();
		JSONWriter jsonWriter = new JSONWriter(stringWriter);
		jsonWriter.object();
		jsonWriter.key(strings[10]);
		jsonWriter
				.object();
		jsonWriter.key(strings[7]);
		jsonWriter.value(code);
		jsonWriter.key(strings[9]);
		jsonWriter.value(message);
		jsonWriter.key(strings[8]);
		jsonWriter.array();

		if (errorMessages != null) {
			// Write each error message in details:
			Iterator<String> it = errorMessages.iterator();
			while (it.hasNext()) {
				// Each entry is written as its toString value.
				Object msg = it.next();
				jsonWriter.value(msg.toString());
			}
		}
		jsonWriter.endArray();
		jsonWriter.endObject();
		jsonWriter.endObject();

		writeResponseBody(request, response, callback, stringWriter
				.toString());
	}

	/**
	 * Write response body.
	 * @param request
	 * @param response
	 * @param callback
	 * @param bodyString
	 */
	private void writeResponseBody(HttpServletRequest request,
			HttpServletResponse response, String callback, String bodyString) {
		try {
			// The content type is set before getWriter, so the writer's character encoding follows
			// any charset it names.
			response.setContentType(strings[57]);
			Writer writer = response.getWriter();
			// A non-empty callback wraps the body after HTML-encoding the callback name: callback
			// cb and body {} give cb({});. An empty callback writes the body as it is.
			if (!callback.isEmpty()) {
				bodyString = GWUtil.encodeHtml(callback) + "(" + bodyString + ");";
			}
			writer.write(bodyString);
			// Closing the writer commits the response. Any exception in this block is discarded
			// without logging.
			writer.close();
		} catch (Exception ig) {
		}
	}
	
	// Decoded string constants
	static private final String[] strings = new String[127];
	
	/**
	 * Alters only a single-character input, XOR-ing it with 9; longer strings come back as their
	 * character array unchanged. toCharArray always returns a new array, so the caller's string is
	 * untouched.
	 */
	private static char[] xorToChars(String str) {
	    char[] chars = str.toCharArray();
	    if (chars.length == 1) {
	        chars[0] ^= 9;
	    }
	    return chars;
	}

	/**
	 * Alters the array in place, XOR-ing each character with a key chosen by its position modulo
	 * 5. Positions 0 to 4 use 31, 16, 79, 51 and 9, then the cycle repeats, so position 7 uses 79.
	 * The result is interned, so equal results share one instance.
	 */
	private static String xorToString(char[] str) {
	    for (int i = 0, len = str.length; i < len; i++) {
	        switch (i % 5) {
	            case 0: str[i] ^= 31;
	            break;
	            case 1: str[i] ^= 16;
	            break;
	            case 2: str[i] ^= 79;
	            break;
	            case 3: str[i] ^= 51;
	            break;
	            default: str[i] ^= 9;
	        }
	    }
	    return new String(str).intern();
	}
	
	static {
	    // Runs once at class load. Because strings is declared above this block, the array already
	    // exists here; the block fills every index from 0 to 126 and sets serviceName last.
	    strings[0] = xorToString(xorToChars(""));
	    strings[1] = xorToString(xorToChars(""));
	    strings[2] = xorToString(xorToChars(""));
	    strings[3] = xorToString(xorToChars(""));
	    strings[4] = xorToString(xorToChars(""));
	    strings[5] = xorToString(xorToChars(""));
	    strings[6] = xorToString(xorToChars(""));
	    strings[7] = xorToString(xorToChars(""));
	    strings[8] = xorToString(xorToChars(""));
	    strings[9] = xorToString(xorToChars(""));
	    strings[10] = xorToString(xorToChars(""));
	    strings[11] = xorToString(xorToChars(""));
	    strings[12] = xorToString(xorToChars(""));
	    strings[13] = xorToString(xorToChars(""));
	    strings[14] = xorToString(xorToChars(""));
	    strings[15] = xorToString(xorToChars(""));
	    strings[16] = xorToString(xorToChars(""));
	    strings[17] = xorToString(xorToChars(""));
	    strings[18] = xorToString(xorToChars(""));
	    strings[19] = xorToString(xorToChars(""));
	    strings[20] = xorToString(xorToChars(""));
	    strings[21] = xorToString(xorToChars(""));
	    strings[22] = xorToString(xorToChars(""));
	    strings[23] = xorToString(xorToChars(""));
	    strings[24] = xorToString(xorToChars(""));
	    strings[25] = xorToString(xorToChars(""));
	    strings[26] = xorToString(xorToChars(""));
	    strings[27] = xorToString(xorToChars(""));
	    strings[28] = xorToString(xorToChars(""));
	    strings[29] = xorToString(xorToChars(""));
	    strings[30] = xorToString(xorToChars(""));
	    strings[31] = xorToString(xorToChars(""));
	    strings[32] = xorToString(xorToChars(""));
	    strings[33] = xorToString(xorToChars(""));
	    strings[34] = xorToString(xorToChars(""));
	    strings[35] = xorToString(xorToChars(""));
	    strings[36] = xorToString(xorToChars(""));
	    strings[37] = xorToString(xorToChars(""));
	    strings[38] = xorToString(xorToChars(""));
	    strings[39] = xorToString(xorToChars(""));
	    strings[40] = xorToString(xorToChars(""));
	    strings[41] = xorToString(xorToChars(""));
	    strings[42] = xorToString(xorToChars(""));
	    strings[43] = xorToString(xorToChars(""));
	    strings[44] = xorToString(xorToChars(""));
	    strings[45] = xorToString(xorToChars(""));
	    strings[46] = xorToString(xorToChars(""));
	    strings[47] = xorToString(xorToChars(""));
	    strings[48] = xorToString(xorToChars(""));
	    strings[49] = xorToString(xorToChars(""));
	    strings[50] = xorToString(xorToChars(""));
	    strings[51] = xorToString(xorToChars(""));
	    strings[52] = xorToString(xorToChars(""));
	    strings[53] = xorToString(xorToChars(""));
	    strings[54] = xorToString(xorToChars(""));
	    strings[55] = xorToString(xorToChars(""));
	    strings[56] = xorToString(xorToChars(""));
	    strings[57] = xorToString(xorToChars(""));
	    strings[58] = xorToString(xorToChars(""));
	    strings[59] = xorToString(xorToChars(""));
	    strings[60] = xorToString(xorToChars(""));
	    strings[61] = xorToString(xorToChars(""));
	    strings[62] = xorToString(xorToChars(""));
	    strings[63] = xorToString(xorToChars(""));
	    strings[64] = xorToString(xorToChars(""));
	    strings[65] = xorToString(xorToChars(""));
	    strings[66] = xorToString(xorToChars(""));
	    strings[67] = xorToString(xorToChars(""));
	    strings[68] = xorToString(xorToChars(""));
	    strings[69] = xorToString(xorToChars(""));
	    strings[70] = xorToString(xorToChars(""));
	    strings[71] = xorToString(xorToChars(""));
	    strings[72] = xorToString(xorToChars(""));
	    strings[73] = xorToString(xorToChars(""));
	    strings[74] = xorToString(xorToChars(""));
	    strings[75] = xorToString(xorToChars(""));
	    strings[76] = xorToString(xorToChars(""));
	    strings[77] = xorToString(xorToChars(""));
	    strings[78] = xorToString(xorToChars(""));
	    strings[79] = xorToString(xorToChars(""));
	    strings[80] = xorToString(xorToChars(""));
	    strings[81] = xorToString(xorToChars(""));
	    strings[82] = xorToString(xorToChars(""));
	    strings[83] = xorToString(xorToChars(""));
	    strings[84] = xorToString(xorToChars(""));
	    strings[85] = xorToString(xorToChars(""));
	    strings[86] = xorToString(xorToChars(""));
	    strings[87] = xorToString(xorToChars(""));
	    strings[88] = xorToString(xorToChars(""));
	    strings[89] = xorToString(xorToChars(""));
	    strings[90] = xorToString(xorToChars(""));
	    strings[91] = xorToString(xorToChars(""));
	    strings[92] = xorToString(xorToChars(""));
	    strings[93] = xorToString(xorToChars(""));
	    strings[94] = xorToString(xorToChars(""));
	    strings[95] = xorToString(xorToChars(""));
	    strings[96] = xorToString(xorToChars(""));
	    strings[97] = xorToString(xorToChars(""));
	    strings[98] = xorToString(xorToChars(""));
	    strings[99] = xorToString(xorToChars(""));
	    strings[100] = xorToString(xorToChars(""));
	    strings[101] = xorToString(xorToChars(""));
	    strings[102] = xorToString(xorToChars(""));
	    strings[103] = xorToString(xorToChars(""));
	    strings[104] = xorToString(xorToChars(""));
	    strings[105] = xorToString(xorToChars(""));
	    strings[106] = xorToString(xorToChars(""));
	    strings[107] = xorToString(xorToChars(""));
	    strings[108] = xorToString(xorToChars(""));
	    strings[109] = xorToString(xorToChars(""));
	    strings[110] = xorToString(xorToChars(""));
	    strings[111] = xorToString(xorToChars(""));
	    strings[112] = xorToString(xorToChars(""));
	    strings[113] = xorToString(xorToChars(""));
	    strings[114] = xorToString(xorToChars(""));
	    strings[115] = xorToString(xorToChars(""));
	    strings[116] = xorToString(xorToChars(""));
	    strings[117] = xorToString(xorToChars(""));
	    strings[118] = xorToString(xorToChars(""));
	    strings[119] = xorToString(xorToChars(""));
	    strings[120] = xorToString(xorToChars(""));
	    strings[121] = xorToString(xorToChars(""));
	    strings[122] = xorToString(xorToChars(""));
	    strings[123] = xorToString(xorToChars(""));
	    strings[124] = xorToString(xorToChars(""));
	    strings[125] = xorToString(xorToChars(""));
	    strings[126] = xorToString(xorToChars(""));
	    serviceName = xorToString(xorToChars(""));
	}

}
