/*
 * Answers HTTP requests, as a servlet or as a filter, by returning an image, a cached byte payload
 * or a syndication feed converted to JSON, or else a usage page. Settings and resources are read
 * once in init(ServletConfig) into fields that every later request reads. For a feed, service()
 * looks in the Cache unless refresh is asked for, downloads with a timeout and byte cap, stores
 * the result, and passes it to convertFeed. convertFeed parses it with SAX into a RootNode and has
 * RssWriter emit JSON, optionally wrapped in a callback. Failures along this path become JSON
 * error objects built by errorResponse.
 */
package com.esri.gw.tools.rss;

import com.esri.gw.content.objectstore.IObjectStore;
import com.esri.gw.tools.kml.Cache;
import com.esri.gw.tools.kml.Downloader;
import com.esri.gw.tools.kml.SRTransformations;
import com.esri.gw.util.BytesExceededException;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance handles every request, so the fields below, including the cache that service()
 * reconfigures, are shared by concurrent requests.
 */
public class RssServlet extends HttpServlet  implements Filter {
	private static final long serialVersionUID = 1L;
	
	private final Cache cache = new Cache();
	/**
	 * Default used when the init parameter is missing or not an integer; it is handed to the cache
	 * on each request.
	 */
	private int expirationTime = 1;
	/**
	 * Byte cap passed to the downloader; an overflow is signalled later as maxBytes + 1 fetched
	 * bytes.
	 */
	private int maxBytes = 2000000;
	private long timeout = 30000;
	
	private final Log log = LogFactory.getLog(getClass());
	
	/**
	 * Written when neither the default image nor the cached contents exist; it stays null if its
	 * resource could not be read, and then nothing is written.
	 */
	private byte[] fallbackBytes = null;
	private byte[] defaultRssImage = null;
	private String defaultRssImageBase64 = null;
	
	private final Downloader downloader = new Downloader();

/**
 * Does nothing, so if the class is only used as a filter, the fields keep their defaults and
 * objectStore stays null.
 */
public void init(FilterConfig filterConfig)
			throws ServletException {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain fc)
			throws IOException, ServletException {
		// fc.doFilter is never called, so the chain ends here and this class writes the whole
		// response.
		service((HttpServletRequest)req, (HttpServletResponse)resp);

	}

	
	private IObjectStore objectStore;

		
	/**
	 * Each numeric parameter is parsed on its own; any exception, including a missing parameter,
	 * restores that field's default, e.g. no timeout parameter leaves 30000.
	 */
	public void init(ServletConfig sc) throws ServletException 
	{
		this.objectStore = (IObjectStore)sc.getServletContext().getAttribute(strings[66]);
		this.cache.setObjectStore(this.objectStore);
		this.cache.setUseCache(false);
		try {
			this.expirationTime = Integer.parseInt(sc.getInitParameter(strings[61]));
		}catch(Exception e){
			this.expirationTime = 1;
		}
		try{
			this.maxBytes = Integer.parseInt(sc.getInitParameter(strings[62]));
		}catch(Exception e){
			this.maxBytes = 2000000;
		}
		try{
			this.timeout = Long.parseLong(sc.getInitParameter(strings[64]));
		}catch(Exception e){
			this.timeout = 30000;
		}
		try{
			// Any failure while reading a resource is only logged as a warning, leaving the field
			// null.
			InputStream is = null;
			try {
				is = sc.getServletContext().getResourceAsStream(strings[60]);
				this.fallbackBytes = IOUtils.toByteArray(is);
			} finally {
				if(is!=null)
					is.close();
			}
		}catch(Exception e){
			log.warn(strings[67],e);
		}
		try{
			InputStream is = null;
			try {
				is = sc.getServletContext().getResourceAsStream(strings[65]);
				this.defaultRssImage = IOUtils.toByteArray(is);
				// The Base64 form is computed once here so each feed conversion can reuse it.
				if(this.defaultRssImage!=null){
					Base64 b64 = new Base64();
					this.defaultRssImageBase64 = new String(b64.encode(this.defaultRssImage));
				}
			} finally {
				if(is!=null)
					is.close();
			}
		}catch(Exception e){
			log.warn(strings[63],e);
		}
		
	}
	
	/**
	 * Branches are tried in a fixed order: image flag, then cacheId, then feedUrl, then usage; if
	 * a request carries several, only the first that matches is used.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
		log.info(strings[8]+request.getQueryString()+strings[21]);
		if(request.getHeader(strings[11])!=null)
			response.setHeader(strings[15], "");
		// Missing parameters become empty strings so the later isEmpty checks need no null tests.
		String out_sr = GWUtil.getParamIgnoreCase(strings[16], request);
		if(out_sr==null)
			out_sr = "";
		String callback = GWUtil.getParamIgnoreCase(strings[9], request);
		if(callback==null)
			callback = "";

		String url = GWUtil.getParamIgnoreCase("", request);
		if(url==null)
			url="";
		String cacheId = GWUtil.getParamIgnoreCase(strings[17], request);
		if(cacheId==null)
			cacheId="";
		String feedUrl = GWUtil.getParamIgnoreCase(strings[20], request);
		if(feedUrl==null)
			feedUrl="";
		boolean refresh = false;
		String refreshStr = GWUtil.getParamIgnoreCase(strings[10], request);
		// Refresh is on only when the value matches the fixed token, ignoring case; any other
		// value leaves it off.
		if(refreshStr!=null && refreshStr.equalsIgnoreCase(strings[24]))
			refresh = true;
		boolean rssImage = false;
		String rssImageStr = GWUtil.getParamIgnoreCase(strings[18], request);
		if(rssImageStr!=null && rssImageStr.equalsIgnoreCase(strings[22]))
			rssImage = true;
		
		String requestUrl = request.getRequestURL().toString();

			this.cache.setServletUrl(requestUrl);
			this.cache.setExpirationTime(this.expirationTime);
	
			// The shared cache gets this request's URL, expiration and refresh flag, and is
			// cleared before any lookup.
			this.cache.clearCache();
			this.cache.setRefresh(refresh);
			
			// When the url parameter contains this token the callback is dropped, so the JSON is
			// not wrapped.
			if(url.indexOf(strings[14])!=-1)
			{
				callback="";
			}
			
			if(rssImage){
				try {
					OutputStream os = null;
					try {
						response.setContentType(strings[7]);
						os = response.getOutputStream();
						if(this.defaultRssImage!=null){
							os.write(this.defaultRssImage, 0, this.defaultRssImage.length);
						}else{
							if(this.fallbackBytes!=null){
								os.write(this.fallbackBytes, 0, this.fallbackBytes.length);
							}
						}
					} finally {
						os.close();
					}
				} catch(IOException e){
				}
			}else if(!cacheId.isEmpty()){
				// Whatever is stored under the given id is cast to byte[]; a miss writes the
				// fallback bytes instead.
				byte[] contents = (byte[])this.cache.getObject(cacheId);
				try {
					OutputStream os = null;
					try {
						response.setContentType(strings[19]);
						os = response.getOutputStream();
						if(contents!=null){
							os.write(contents, 0, contents.length);
						}else{
							if(this.fallbackBytes!=null){
								os.write(this.fallbackBytes, 0, this.fallbackBytes.length);
							}
						}
					} finally {
						os.close();
					}
				} catch(IOException e){
				}
			
			}else if(!feedUrl.isEmpty()){
					String feedCacheKey = this.cache.createKey(feedUrl);
					byte[] feed = null;
					// -1 means no size is known yet; it is replaced by the feed length or by
					// maxBytes + 1.
					int bytesFetched = -1;
					// With refresh the cached copy is skipped, but the new download is still
					// stored below.
					if(!refresh){
						feed = (byte[])this.cache.getObject(feedCacheKey);
					}
					if(feed==null){
						try {
							feed = this.downloader.urlToByteArray(feedUrl, this.timeout, this.maxBytes);
						} catch (BytesExceededException e) {
							// too many bytes
							feed = null;
							// With the default cap this becomes 2000001, which convertFeed reports
							// as over the limit even though feed is null.
							bytesFetched = this.maxBytes+1;
						}
						if(feed!=null){
							this.cache.putObject(feedCacheKey, feed);
						}
					}
					StringWriter output = null;
					try {
						// Null feed with no overflow means the download yielded nothing, so a
						// generic error is returned with a one-slot details array.
						if(feed==null && bytesFetched==-1){
							String[] details = new String[1];
							output = errorResponse(HttpServletResponse.SC_BAD_REQUEST, strings[6], details);
						}else{
							if(bytesFetched==-1 && feed!=null)
								bytesFetched = feed.length;
							output = convertFeedSafely(feed, bytesFetched, requestUrl, feedUrl, out_sr, callback, refresh);
						}
						response.setContentType(strings[13]);
						Writer out = response.getWriter();
						// The encoded callback is written before the JSON and the closing text
						// after it, giving a callback-wrapped body.
						if(!callback.isEmpty()){
							out.write(GWUtil.encodeHtml(callback)+"");
						}
						out.write(output.toString());
						if(!callback.isEmpty()){
							out.write(strings[12]);
						}
						out.close();
						output.close();
					} catch (Exception e) {
					}

			}else{
				writeUsage(request, response);
			}
			
			log.info(strings[23]); 
	}
	
	/**
	 * Turns any conversion exception into a JSON error whose single detail is the exception
	 * message, or fixed text when the message is null.
	 */
	private StringWriter convertFeedSafely(byte[] feed, int bytesFetched, String url, String feedUrl, String outSr, String callback, boolean refresh) throws Exception
	{
		try {
			return convertFeed(feed, bytesFetched, url, feedUrl, outSr);
		} catch (Exception e) {
			String msg = null;
			if(e.getMessage()!=null){
				msg = e.getMessage();
			}
			else {
				msg = strings[5];
			}
			String[] details = new String[1];
			details[0] = msg;
			StringWriter output = errorResponse(HttpServletResponse.SC_BAD_REQUEST, strings[4], details);
			return output; 
		}
	}
	
	/**
	 * The size check runs before the null check because an oversize download arrives with feed
	 * null; reversing them would report it as missing.
	 */
	private StringWriter convertFeed(byte[] feed, int bytesFetched, String url, String feedUrl, String outSr) throws Exception {

		if(bytesFetched > this.maxBytes)
		{ 
			String msg = strings[72]+bytesFetched+strings[78]+this.maxBytes+strings[79];
			return errorResponse(HttpServletResponse.SC_BAD_REQUEST, msg, null);
		}
		
		if(feed==null)
		{ 
			String msg = strings[73];
			return errorResponse(HttpServletResponse.SC_BAD_REQUEST, msg, null);
		}
		
		SRTransformations srTransformations = new SRTransformations();
		// setOutSR returning false means the requested spatial reference was not accepted, so an
		// error names it.
		if(!srTransformations.setOutSR(outSr))
		{
			String msg = strings[74]+outSr+strings[77];
			return errorResponse(HttpServletResponse.SC_BAD_REQUEST, msg, null);
		}
		InputStream is = null;
		RootNode root = null;
		try {
			try {
				root = new RootNode();
				is = new ByteArrayInputStream(feed);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// Both parsers disable the same external-entity features before parsing.
				spf.setFeature(strings[68], false);
				spf.setFeature(strings[69], false);
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				spf.newSAXParser().parse(is, root);
			} finally {
				if(is!=null)
					is.close();
			}
		} catch (Exception e){
			// If the first parse fails for any reason, the bytes are decoded with the platform
			// charset, the first regex match is replaced, and the text is re-encoded with a named
			// charset and parsed once more into a fresh RootNode; a second failure propagates to
			// convertFeedSafely.
			try {
				root = new RootNode();
				String feedStr = new String(feed);
				feedStr = feedStr.replaceFirst(strings[80], strings[76]);
				is = new ByteArrayInputStream(feedStr.getBytes(strings[70]));
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setFeature(strings[75], false);
				spf.setFeature(strings[71], false);
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser sp = spf.newSAXParser();
				sp.parse(is, root);
			} finally {
				if(is!=null)
					is.close();
			}
		}
		// RssWriter walks the parsed tree, applies the output transformation and writes JSON into
		// the returned StringWriter.
		StringWriter writer = new StringWriter();
		JSONWriter jsonWriter = new JSONWriter(writer);
		RssWriter rssWriter = new RssWriter();
		rssWriter.setUrl(feedUrl);
		rssWriter.setRequestUrl(url);
		rssWriter.setDefaultRssImageBASE64(this.defaultRssImageBase64);
		rssWriter.setTransformation(srTransformations);
		rssWriter.toJson(jsonWriter, root);
		return writer;
	}
	
	/**
	 * Output order follows the order of these calls, not the array indexes; write errors are
	 * ignored.
	 */
	private void writeUsage(HttpServletRequest req, HttpServletResponse resp)
	{
		try {
			resp.setContentType(strings[28]);
			Writer writer = resp.getWriter();
			writer.write(strings[49]);
			writer.write(strings[48]);
			writer.write(strings[54]);
			writer.write(strings[32]);
			writer.write(strings[31]);
			writer.write(strings[40]);
			writer.write(strings[52]);
			writer.write(strings[35]);
			writer.write(strings[26]);
			writer.write(strings[36]);
			writer.write(strings[41]);
			writer.write(strings[55]);
			writer.write(strings[46]);
			writer.write(strings[57]);
			writer.write(strings[53]);
			writer.write(strings[33]);
			writer.write(strings[43]);
			writer.write(strings[44]);
			writer.write(strings[25]);
			writer.write(strings[50]);
			writer.write(strings[56]);
			writer.write(strings[37]);
			writer.write(strings[34]);
			writer.write(strings[42]);
			writer.write(strings[51]);
			writer.write(strings[47]);
			writer.write(strings[27]);
			writer.write(strings[38]);
			writer.write(strings[39]);
			writer.write(strings[29]);
			writer.write(strings[45]);
			writer.write(strings[59]);
			writer.write(strings[58]);
			writer.write(strings[30]);
			writer.close();
		}catch(IOException e)
		{	
		}
	}
	
	
	/**
	 * Builds one outer object holding an inner object with the code, the message and a details
	 * array; null details give an empty array, e.g. (400, msg, null) yields code 400, msg and [].
	 */
	private StringWriter errorResponse(int errorCode, String errorMsg,
			String[] details)
	{
		StringWriter writer = new StringWriter();
		JSONWriter w = new JSONWriter(writer);
		w.object();
			w.key(strings[1]);
			w.object();
				w.key(strings[0]); 
				w.value(errorCode);
				w.key(strings[3]); 
				w.value(errorMsg);
				w.key(strings[2]); 
				w.array();
				if (details != null)
					for (String detail : details) {
						w.value(detail);
					}
				w.endArray();
			w.endObject();
		w.endObject();
		return writer;
	}
	
	public IObjectStore getObjectStore() {
		return this.objectStore;
	}

	/**
	 * Only replaces this field; the cache keeps the store it was given in init.
	 */
	public void setObjectStore(IObjectStore objectStore) {
		this.objectStore = objectStore;
	}

	
	/**
	 * Filled by the static block when the class loads, so all 81 entries exist before any instance
	 * method reads them.
	 */
	private final static String[] strings = new String[81];

	// Every entry is stored encoded and decoded once, in order, into strings[0..80].
	static {
		String[] encodedStrings = {
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""
		};
		for (int stringsIndex = 0; stringsIndex < encodedStrings.length; stringsIndex++) {
			strings[stringsIndex] = decode(encodedStrings[stringsIndex]);
		}
	}

	// XORs each character with a repeating five-value key.
	private static String decode(String deobfuscatedString) {
		char[] charArray = deobfuscatedString.toCharArray();
		for (int currentIndex = 0; currentIndex < charArray.length; currentIndex++) {
			int offsetCharacterValue;
			switch (currentIndex % 5) {
			case 0:
				offsetCharacterValue = 49;
				break;
			case 1:
				offsetCharacterValue = 38;
				break;
			case 2:
				offsetCharacterValue = 28;
				break;
			case 3:
				offsetCharacterValue = 42;
				break;
			default:
				offsetCharacterValue = 68;
			}
			charArray[currentIndex] = (char) (charArray[currentIndex] ^ offsetCharacterValue);
		}
		// Interning makes equal results share one String instance.
		String staticString = new String(charArray).intern();
		return staticString;
	}
}
