/*
 * Logs incoming requests at a verbosity that init parses from an init parameter into detailLevel.
 * Below zero, requests pass straight through. Other levels except 999 log a free-text message
 * before the chain runs, and that message grows with each level up to 4. Level 999 logs one
 * pipe-delimited record after the chain returns, with elapsed milliseconds, API version, a client
 * id and three request attributes. The flow counter shared through ProxyRequestCaptureFilter
 * limits the parameter and header loops and decides whether a non-999 request returns early.
 */
package com.esri.gw.filters;

import com.esri.gw.util.GWUtil;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TraceFilter implements Filter {

	/**
	 * -1 keeps tracing off; init replaces it only with a successfully parsed integer, and 999
	 * selects the pipe-delimited format.
	 */
	int detailLevel = -1;
	private static final Log log = LogFactory
			.getLog(TraceFilter.class.getName());

	public TraceFilter() {
		super();
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {

		int flag = ProxyRequestCaptureFilter.flowFlag;
		// The encoding is set before any parameter is read, even when tracing is off, because it
		// only affects body parsing that has not happened yet.
		req.setCharacterEncoding(strings[15]);

		if (detailLevel < 0) {
			chain.doFilter(req, res);
			return;
		}

		HttpServletRequest request = (HttpServletRequest) req;
		StringBuilder msg = new StringBuilder();
		String remoteAddr = req.getRemoteAddr();

		try {
			// A value in this header replaces the socket address; an exception while reading it is
			// swallowed and the socket address is kept.
			String ip = request.getHeader(strings[6]);
			if (ip != null)
				remoteAddr = ip.split("")[0];
		} catch (Exception ignored) {
		}

		String clientIdHeader = "";
		try {
			clientIdHeader = request
				.getHeader(strings[16]);
			// An empty value and the value in strings[21] both log as an empty client id column.
			if ((GWUtil.isEmpty(clientIdHeader)) || (clientIdHeader.equals(strings[21])))
				clientIdHeader = "";
		} catch (Exception ignored) {
		}

		if (detailLevel != 999) {
			// Levels are cumulative: 0 logs the address, 1 adds URI and query, 2 adds parameters,
			// 3 adds the session id, and 4 or more adds headers.
			msg.append(strings[2] + remoteAddr);
			if (detailLevel > 0) {
				msg.append(strings[10] + request.getRequestURI() + strings[4] +

					request.getQueryString());

				if (detailLevel > 1) {
					msg.append(strings[17]);

					Enumeration<String> e = request.getParameterNames();
					while (e.hasMoreElements()) {
						String pn = e.nextElement();
						String pv;
						// Parameter names matching the regex in strings[8] log strings[9] in place
						// of their real value.
						if (pn.matches(strings[8]))
							pv = strings[9];
						else {
							pv = request.getParameter(pn);
						}
						msg.append("" + pn + strings[12] + pv + strings[18]);

						// When the shared counter is nonzero, only the first parameter is logged.
						if (flag != 0) {
							break;
						}
					}
					if (detailLevel > 2) {
						msg.append(strings[13] + request.getRequestedSessionId());

						if (detailLevel > 3) {
							msg.append(strings[19]);

							e = request.getHeaderNames();
							// This walks every header only while the counter is zero; otherwise it
							// appends at most one.
							do {
								if (!e.hasMoreElements()) break;
								String pn = e.nextElement();
								msg.append("" + pn + strings[22] + request.getHeader(pn) + strings[23]);
							}

							while (flag == 0);
						}
					}
				}
			}
			log.info(msg.toString());
			chain.doFilter(req, res);

			// With a zero counter, the request ends here after one pass through the chain;
			// otherwise control continues into the pipe-delimited record below.
			if (flag == 0) return;
		}
		msg.append(remoteAddr);
		msg.append('|');
		msg.append(request.getRequestURI());
		msg.append('|');
		msg.append(request.getMethod());
		msg.append('|');
		String queryString = request.getQueryString();

		if (queryString == null)
			queryString = strings[7];

		msg.append(queryString);
		msg.append('|');
		msg.append(request.getContentLength());
		msg.append('|');

		long start = System.nanoTime();
		chain.doFilter(request, res);
		long elapsed = System.nanoTime() - start;

		// Nanoseconds are truncated to whole milliseconds, so 2,750,000 ns logs as 2.
		msg.append(elapsed / 1000000L);
		msg.append('|');
		msg.append(GWUtil.getApiVersion(request));
		msg.append('|');
		msg.append(clientIdHeader);
		msg.append('|');

		// Each of the three attribute columns logs '-' when its checked attribute is absent.
		if (request.getAttribute(strings[14]) == null)
			msg.append('-');
		else {
			msg.append(request.getAttribute(strings[5]));
			if (flag != 0)
				msg.append('-');
		}
		msg.append('|');

		if (request.getAttribute(strings[11]) == null)
			msg.append('-');
		else {
			msg.append(request.getAttribute(strings[1]));
			if (flag != 0)
				msg.append('-');
		}
		msg.append('|');

		if (request.getAttribute(strings[3]) == null)
			msg.append('-');
		else {
			msg.append(request.getAttribute(strings[20]));
			if (flag != 0)
				msg.append('-');
		}

		log.info(msg.toString());
	}

	public void init(FilterConfig config) throws ServletException {
		String detail = config.getInitParameter(strings[0]);
		// A missing or empty parameter leaves detailLevel at -1, and an unparsable value is
		// ignored the same way after trimming surrounding spaces.
		if ((detail == null) || (detail.length() <= 0))
			return;
		try
		{
			detailLevel = Integer.parseInt(detail.trim());
		}
		catch (Exception ignored)
		{
		}
	}

	private static final String[] strings;
	// decodes the obfuscated string table
	static {
		String[] strs = new String[24];
		String encoded = "";
		int index = -1;

		// Each pass XORs the current text with a key chosen by character position modulo 5,
		// interns it and stores it at slot index; the labeled break stops after slot 23.
		decode: do {
			index++;
			final char[] cs = encoded.toCharArray();
			for (int i = 0; i < cs.length; i++) {
				char c = cs[i];
				switch (i % 5) {
					case 0:  c ^= 0x6a; break ;
					case 1:  c ^= 0x20; break ;
					case 2:  c ^= 0x2c; break ;
					case 3:  c ^= 0x49; break ;
					default: c ^= 0x61; break ;
				}
				cs[i] = c;
			}
			encoded = new String(cs).intern();
			switch (index) {
				case 0: strs[0] = encoded; encoded = ""; break ;
				case 1: strs[1] = encoded; encoded = ""; break ;
				case 2: strs[2] = encoded; encoded = ""; break ;
				case 3: strs[3] = encoded; encoded = ""; break ;
				case 4: strs[4] = encoded; encoded = ""; break ;
				case 5: strs[5] = encoded; encoded = ""; break ;
				case 6: strs[6] = encoded; encoded = ""; break ;
				case 7: strs[7] = encoded; encoded = ""; break ;
				case 8: strs[8] = encoded; encoded = ""; break ;
				case 9: strs[9] = encoded; encoded = ""; break ;
				case 10: strs[10] = encoded; encoded = ""; break ;
				case 11: strs[11] = encoded; encoded = ""; break ;
				case 12: strs[12] = encoded; encoded = ""; break ;
				case 13: strs[13] = encoded; encoded = ""; break ;
				case 14: strs[14] = encoded; encoded = ""; break ;
				case 15: strs[15] = encoded; encoded = ""; break ;
				case 16: strs[16] = encoded; encoded = ""; break ;
				case 17: strs[17] = encoded; encoded = ""; break ;
				case 18: strs[18] = encoded; encoded = ""; break ;
				case 19: strs[19] = encoded; encoded = ""; break ;
				case 20: strs[20] = encoded; encoded = ""; break ;
				case 21: strs[21] = encoded; encoded = ""; break ;
				case 22: strs[22] = encoded; encoded = ""; break ;
				default: strs[23] = encoded; break decode;
			}
		} while (true);
		strings = strs;
	}}
