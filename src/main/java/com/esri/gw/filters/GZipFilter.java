/*
 * Compresses JSON-format responses through a GZipResponseWrapper when a request header permits it,
 * and otherwise hands the untouched request and response down the chain. doFilter builds a
 * GWRequest using the factory that init reads from the servlet context. It then checks the format,
 * the service-proxy URI, the file extension and the header, in that order, and the first check
 * that fails ends in a plain chain call. The extension list and the header strings come from
 * lookupStrings, which the static block fills when the class loads.
 */
package com.esri.gw.filters;

import com.esri.gw.GWFormat;
import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestFactory;
import com.esri.gw.content.ContentUtil;
import com.esri.gw.util.GZipResponseWrapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class GZipFilter implements Filter
{
	private GWRequestFactory requestFactory;
	/**
	 * This is filled from lookupStrings at construction time; the static block has already run by
	 * then, so the table is populated even though it is declared further down.
	 */
	protected List<String> notCompressableExts =
			Arrays.asList(lookupStrings[2], lookupStrings[3], 
					lookupStrings[1], lookupStrings[0], lookupStrings[4]);

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest servletReq = (HttpServletRequest)request;
		HttpServletResponse servletResp = (HttpServletResponse)response;
		GWRequest gwRequest = this.requestFactory.getGWRequestWithNoUser(
				(HttpServletRequest)request, servletResp);
		if (gwRequest.getFormat() != GWFormat.json)
		{
			chain.doFilter(request, response);
		}
		else if (ContentUtil.isServiceProxyUri(servletReq.getRequestURI()))
		{
			chain.doFilter(request, response);
		}
		else if (hasNonCompressibleExtension(servletReq))
		{
			chain.doFilter(request, response);
		}
		else
		{
			String acceptEncoding = servletReq.getHeader(lookupStrings[6]);
			// A missing header and a header without the token both fall back to the unwrapped
			// response; indexOf is a case-sensitive substring match.
			if ((acceptEncoding == null) || (acceptEncoding.indexOf(lookupStrings[7]) == -1))
			{
				chain.doFilter(request, response);
			}
			else
			{
				GZipResponseWrapper wrappedResp =
						new GZipResponseWrapper(servletResp);
				// Downstream output goes through the wrapper, and close is called only after the
				// chain returns.
				chain.doFilter(servletReq, wrappedResp);
				wrappedResp.close();
			}
		}
	}

	private boolean hasNonCompressibleExtension(HttpServletRequest servletReq)
	{
		String uri = servletReq.getRequestURI();
		if (uri != null)
		{
			for (Iterator iterator = this.notCompressableExts.iterator(); iterator.hasNext(); )
			{
				String ext = (String)iterator.next();
				// This is a case-insensitive suffix match on getRequestURI, which excludes the
				// query string; the first matching extension ends the loop.
				if (StringUtils.endsWithIgnoreCase(uri, "" + ext))
				{
					return true;
				}
			}
		}
		return false;
	}

	public void init(FilterConfig filterConfig)
	{
		// doFilter dereferences this without a null check, so the context attribute must be set
		// before the first request.
		this.requestFactory = ((GWRequestFactory)filterConfig.getServletContext()
				.getAttribute(lookupStrings[5]));
	}

	public void destroy() {}
	
	
	// Obfuscated Strings
	private static final String[] lookupStrings = new String[8];
	
	static
	{
		String[] encoded = { "", "", "", "", "", "", "", "" };
		for (int index = 0; index < encoded.length; index++)
		{
			lookupStrings[index] = decode(encoded[index]);
		}
	}

	// Undoes the XOR applied to each character with a key repeating every five characters
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int position = 0; position < chars.length; position++)
		{
			int key;
			// For example, position 7 gives 7 % 5 = 2 and is XORed with 46; applying the same key
			// twice restores the character.
			switch (position % 5)
			{
			case 0:
				key = 98;
				break;
			case 1:
				key = 71;
				break;
			case 2:
				key = 46;
				break;
			case 3:
				key = 18;
				break;
			default:
				key = 103;
				break;
			}
			chars[position] = (char)(chars[position] ^ key);
		}
		return new String(chars).intern();
	}
	
}
