/*
 * Converts a KML document named by the request into JSON. service reads the url and outSR
 * parameters and calls convert. convert downloads the document under a size and time limit, checks
 * it with Utils, sets up the output spatial reference, parses it with KmlNode as the SAX handler
 * and lets the resulting KmlService write its JSON. Failures become error objects from
 * errorResponse, either returned by convert or built in service from a thrown exception. The cache
 * field is shared by all requests to this servlet instance.
 */
package com.esri.gw.tools.kml;

import com.esri.gw.tools.kml.node.KmlNode;
import com.esri.gw.tools.kml.object.KmlService;
import com.esri.gw.util.BytesExceededException;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParserFactory;

/**
 * Converts the KML document that the request names (parameter url, output spatial reference outSR)
 * to JSON: downloads it, parses it with KmlNode and writes KmlService.makeSimpleJson.
 */
public class KmlServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * convert overwrites its servlet URL on each request before passing it to the KmlService.
	 */
	private final Cache cache = new Cache();
	private final Downloader downloader = new Downloader();
	private final int maxBytes = 2000000;
	/**
	 * Passed as the download timeout and as both the connection and the execution limits of the
	 * KmlService.
	 */
	private final long timeout = 30000;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String url = GWUtil.getParamIgnoreCase("url", request);
		String outSr = GWUtil.getParamIgnoreCase("outSR", request);
		StringWriter output;
		try {
			output = convert(url, outSr, request.getRequestURL().toString());
		} catch (Exception e) {
			// Any exception from convert, SAX parse errors included, becomes an error object with
			// code 400, and String.valueOf turns a null message into the text null; the HTTP
			// status of the response is left unchanged.
			output = errorResponse(HttpServletResponse.SC_BAD_REQUEST, String.valueOf(e.getMessage()));
		}
		response.setContentType("application/json");
		OutputStream os = response.getOutputStream();
		os.write(output.toString().getBytes(StandardCharsets.UTF_8));
		os.close();
	}

	private StringWriter convert(String url, String outSr, String servletUrl) throws Exception {
		byte[] kml;
		try {
			// Without a url there is no download, and kml stays null for the validity check below.
			kml = (url == null) ? null : this.downloader.urlToByteArray(url, this.timeout, this.maxBytes);
		} catch (BytesExceededException e) {
			return errorResponse(HttpServletResponse.SC_BAD_REQUEST, "the document is larger than " + this.maxBytes + " bytes");
		}
		Utils utils = new Utils();
		if (!utils.isValidKmlFile(kml)) {
			return errorResponse(HttpServletResponse.SC_BAD_REQUEST, "no KML document at " + url);
		}
		SRTransformations srTransformations = new SRTransformations();
		if (!srTransformations.setOutSR(outSr)) {
			return errorResponse(HttpServletResponse.SC_BAD_REQUEST, "unknown outSR " + outSr);
		}
		KmlNode kmlNode = new KmlNode(utils);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		// External general and parameter entities are switched off so the parser does not load
		// content declared outside the downloaded bytes.
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.newSAXParser().parse(new ByteArrayInputStream(kml), kmlNode);

		this.cache.setServletUrl(servletUrl);
		KmlService kmlService = kmlNode.getKml();
		kmlService.setCache(this.cache);
		kmlService.setDocUrl(url);
		kmlService.setTransformation(srTransformations);
		kmlService.setConnectionTimeOut(this.timeout);
		kmlService.setExecutionTimeLimit(this.timeout);
		// The start time is taken after the download and the parse, just before makeSimpleJson
		// runs.
		kmlService.setBeginExecutionTime(System.currentTimeMillis());
		StringWriter writer = new StringWriter();
		kmlService.makeSimpleJson(new JSONWriter(writer), "");
		return writer;
	}

	/**
	 * For example, errorResponse(400, "unknown outSR x") yields
	 * {"error":{"code":400,"message":"unknown outSR x"}}.
	 */
	private StringWriter errorResponse(int errorCode, String errorMsg) {
		StringWriter writer = new StringWriter();
		JSONWriter w = new JSONWriter(writer);
		w.object();
			w.key("error");
			w.object();
				w.key("code");
				w.value(errorCode);
				w.key("message");
				w.value(errorMsg);
			w.endObject();
		w.endObject();
		return writer;
	}
}
