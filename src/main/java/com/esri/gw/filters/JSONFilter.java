/*
 * Decides whether a response is rendered as JSON, and picks a content type plus an optional
 * callback prefix and suffix from the request. doFilter first passes through requests that are not
 * JSON-bound, service-proxy URIs, and JSON requests with excluded extensions. Later steps override
 * the content type in sequence, so the last matching rule wins. For URIs matching neither pattern,
 * a JSON object that JSONUtil obtains from the request is written directly after the chain
 * returns; otherwise the wrapper is closed.
 */
package com.esri.gw.filters;

import com.esri.gw.GWEnvironment;
import com.esri.gw.GWFormat;
import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestFactory;
import com.esri.gw.content.ContentUtil;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONResponseWrapper;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class JSONFilter implements Filter
{
	private static final Pattern jsonUriPattern;
	private static final Pattern passThroughPattern;
	protected List<String> notJsonExts =
			Arrays.asList(lookupStrings[1], lookupStrings[4], 
					lookupStrings[3], lookupStrings[0], lookupStrings[2]);
	private GWRequestFactory requestFactory;
	private GWEnvironment environment;

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest servletReq = (HttpServletRequest)request;
		HttpServletResponse servletResp = (HttpServletResponse)response;

		GWRequest gwRequest = this.requestFactory.getGWRequestWithNoUser(
				(HttpServletRequest)request, servletResp);

		// A request is skipped only when both hold: its format is not JSON and its URI lacks the
		// lookupStrings[12] marker, so a marker URI continues in any format.
		if ((gwRequest.getFormat() != GWFormat.json)
				&& (!servletReq.getRequestURI().contains(lookupStrings[12])))
		{
			chain.doFilter(servletReq, servletResp);
			return;
		}

		if (ContentUtil.isServiceProxyUri(servletReq.getRequestURI()))
		{
			chain.doFilter(servletReq, servletResp);
			return;
		}

		// The extension check applies only to JSON-format requests, so a marker URI in another
		// format is never excluded by its extension.
		if ((gwRequest.getFormat() == GWFormat.json) && hasNonJsonExtension(servletReq))
		{
			chain.doFilter(servletReq, servletResp);
			return;
		}

		String contentType = lookupStrings[8];
		boolean pretty = JSONUtil.isPJSON(servletReq);

		if (GWUtil.isPortal() && (!pretty)
				&& (!GWUtil.isDesktopClient(servletReq))
				&& ((this.environment == null) || (!this.environment.allowLegacyContentType())))
		{
			contentType = lookupStrings[19];
		}

		if (pretty)
		{
			servletResp.setHeader(lookupStrings[20],
					lookupStrings[13]);
		}
		
		// This runs after the portal rule, so for a matching URI it replaces whichever type was
		// picked above.
		if ( servletReq.getRequestURI().contains(lookupStrings[21]) ) {
			contentType = lookupStrings[17];
		}

		String cbFunction = GWUtil.encodeHtml(GWUtil.getParamIgnoreCase(lookupStrings[11], servletReq));
		String cbJsonContentType = GWUtil.encodeHtml(GWUtil.getParamIgnoreCase(lookupStrings[9], servletReq));
		String prefix = "";
		String suffix = "";
		// Both parameters pass through encodeHtml before being spliced in. With both set, prefix
		// is lookupStrings[7], the encoded type, then the callback name, and suffix is
		// lookupStrings[15], lookupStrings[10], the type, then lookupStrings[18], so the callback
		// wrapping nests inside the other.
		if ( ! GWUtil.isEmpty(cbJsonContentType)) {
			contentType = lookupStrings[16];
			prefix = lookupStrings[7] + cbJsonContentType + "";
			suffix = lookupStrings[10]+cbJsonContentType+lookupStrings[18];
		}

		if (!GWUtil.isEmpty(cbFunction)) {
			if ( GWUtil.isPortal() && ((this.environment == null) || (!this.environment.allowLegacyContentType())) ) {
				contentType = lookupStrings[14];
			}
			prefix += cbFunction + "";
			suffix = lookupStrings[15] + suffix;
		}

		// A matching URI always gets the wrapper with its fifth flag true and its last flag false,
		// and returns before the pass-through check.
		if (  jsonUriPattern
				.matcher(servletReq.getRequestURI()).matches() )
		{
			JSONResponseWrapper wrappedResp = new JSONResponseWrapper(
					servletResp, prefix, suffix, contentType, true,
					false);
			chain.doFilter(servletReq, wrappedResp);
			wrappedResp.close();
			return;
		}

		if (passThroughPattern.matcher(servletReq.getRequestURI()).matches()) {
			chain.doFilter(servletReq, servletResp);
			return;
		}

		JSONResponseWrapper wrappedResp = new JSONResponseWrapper(servletResp, prefix, suffix,
				contentType,false, 
				JSONUtil.isPJSON(servletReq));
		
		chain.doFilter(servletReq, wrappedResp);
		JSONObject json = JSONUtil.getJSONObject(servletReq);

		// With an object available, the content type, prefix, the JSON (indented by 2 when pretty)
		// and the suffix go straight to the underlying writer.
		if (json != null) {
			servletResp.setContentType(contentType);

			PrintWriter writer = servletResp.getWriter();

			if ( ! GWUtil.isEmpty(prefix))
				writer.write(prefix);
			if (JSONUtil.isPJSON(servletReq))
				json.write(writer, 2);
			else {
				json.write(writer);
			}

			if ( ! GWUtil.isEmpty(suffix))
				writer.write(suffix);
			writer.flush();
		}
		else {
			wrappedResp.close();
		}
	}

	private boolean hasNonJsonExtension(HttpServletRequest servletReq)
	{
		String uri = servletReq.getRequestURI();
		if (uri != null) {
			for (Iterator iterator = this.notJsonExts.iterator(); iterator.hasNext(); )
			{
				String ext = (String)iterator.next();
				if (StringUtils.endsWithIgnoreCase(uri,
						"" + ext))
				{
					return true;
				}
			}
		}

		return false;
	}

	public void init(FilterConfig cfg) throws ServletException
	{
		ServletContext servletContext = cfg.getServletContext();
		// doFilter uses the factory without a null check, while a missing environment is
		// tolerated.
		this.requestFactory = ((GWRequestFactory)servletContext.getAttribute(lookupStrings[6]));
		this.environment =  (GWEnvironment)servletContext.getAttribute(lookupStrings[5]);
	}


	public void destroy() {}
	
	
	// Obfuscated Strings
	private static final String[] lookupStrings = new String[22];
	
	/**
	 * This runs at class load, before any constructor, so notJsonExts can read the table. A
	 * pattern that fails to compile here would abort class initialization.
	 */
	static
	{
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "" };
		for (int index = 0; index < encoded.length; index++)
		{
			lookupStrings[index] = decode(encoded[index]);
		}
		jsonUriPattern = Pattern.compile(decode(""));
		passThroughPattern = Pattern.compile(decode(""));
	}

	// Undoes the XOR applied to each character with a key repeating every five characters
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int position = 0; position < chars.length; position++)
		{
			int key;
			switch (position % 5)
			{
			case 0:
				key = 107;
				break;
			case 1:
				key = 44;
				break;
			case 2:
				key = 83;
				break;
			case 3:
				key = 50;
				break;
			default:
				key = 71;
				break;
			}
			chars[position] = (char)(chars[position] ^ key);
		}
		return new String(chars).intern();
	}

	
}
