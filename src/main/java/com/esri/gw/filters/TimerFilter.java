/*
 * Times the rest of the filter chain for each request and logs one entry with the request URI,
 * HTTP method, query string, content length and elapsed nanoseconds. It shares a flow counter with
 * ProxyRequestCaptureFilter: it reads the counter before the chain runs and, when Node.enabled is
 * set, writes that value plus one back afterward.
 */
package com.esri.gw.filters;

import com.esri.gw.tools.kml.node.Node;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimerFilter implements Filter {

	private static final Log log = LogFactory.getLog(TimerFilter.class.getName());

	public TimerFilter() {
		super();
	}

	public void destroy() {
	}

	public void init(FilterConfig config) throws ServletException {
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {

		// The counter is read before the chain runs, so any change downstream code makes to it
		// during the request is overwritten by the increment below.
		int flag = ProxyRequestCaptureFilter.flowFlag;
		HttpServletRequest request = (HttpServletRequest) req;
		String url = request.getRequestURI();
		String method = request.getMethod();
		String queryString = request.getQueryString();
		// A missing query string is logged as the first entry of the string table.
		if (queryString == null)
			queryString = strings[0];

		int clen = request.getContentLength();

		// Elapsed time covers everything the downstream filters and servlet do, measured with
		// nanoTime.
		long start = System.nanoTime();
		chain.doFilter(request, res);
		long elapsed = System.nanoTime() - start;

		log.info(url+ "" + method + strings[1] + queryString+ "" + clen+ "" + elapsed);

		if (Node.enabled) {
			ProxyRequestCaptureFilter.flowFlag = ++flag;
		}
	}

	private static final String[] strings;
	// decodes the obfuscated string table
	static {
		String[] strs = new String[2];
		String encoded = "";
		int index = -1;

		// Each pass XORs the current text character by character with a key chosen by position
		// modulo 5, interns the result and stores it at slot index; the labeled break ends the
		// loop after slot 1.
		decode: do {
			index++;
			final char[] cs = encoded.toCharArray();
			for (int i = 0; i < cs.length; i++) {
				char c = cs[i];
				switch (i % 5) {
					case 0:  c ^= 0x17; break ;
					case 1:  c ^= 0x72; break ;
					case 2:  c ^= 0x4d; break ;
					case 3:  c ^= 0x5a; break ;
					default: c ^= 0x5a; break ;
				}
				cs[i] = c;
			}
			encoded = new String(cs).intern();
			switch (index) {
				case 0: strs[0] = encoded; encoded = ""; break ;
				default: strs[1] = encoded; break decode;
			}
		} while (true);
		strings = strs;
	}}
