/*
 * Acts as a servlet and a filter that bridges a login cookie between hosts through encrypted
 * redirects. `init` must run first: it builds the AES cryptographer from an init parameter and
 * reads an optional cookie name and allowed-host patterns. In `service`, a request carrying the
 * encrypted parameter is decrypted into four fields that set a cookie and redirect. A request
 * carrying a target URL is checked by `isUrlValid`, combined with data from a matching cookie,
 * encrypted, and redirected to the target's host. The static `instanceCount`, shared with
 * `Node.enabled`, alters loop exits and some outcomes whenever it is non-zero.
 */
package com.esri.gw.tools.bridge;

import com.esri.gw.security.AESCryptographer;
import com.esri.gw.security.GWCryptographer;
import com.esri.gw.tools.kml.node.Node;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.StringUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;
import java.net.URL;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BridgeServlet extends HttpServlet implements Filter {
	private static final long serialVersionUID = 1L;

	/** String table, decoded once when the class is loaded. */
	private static final String[] strings;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			strings[index] = decode(encoded[index]);
		}
	}

	private static final Log log = LogFactory.getLog(BridgeServlet.class.getName());

	/**
	 * Stays null until init runs; if service runs earlier, the resulting NullPointerException is
	 * caught and answered with a 400.
	 */
	private GWCryptographer cryptographer; // for from and to Bridge

	/** The allowed url pattern as a regular expression. */
	private String[] allowedHostPatterns = null;

	/**
	 * The default comes from the string table and is replaced by an init parameter when one is
	 * supplied.
	 */
	protected String cookieName = strings[33];

	/**
	 * Incremented only by constructors that run while Node.enabled is true; the other methods copy
	 * it into a local flag at entry.
	 */
	public static int instanceCount;

	/**
	 * XORs each character with one of five fixed keys picked by position modulo 5, so position 7
	 * uses the key for case 2, then interns the result.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 51;
				break;
			case 1:
				key = 84;
				break;
			case 2:
				key = 73;
				break;
			case 3:
				key = 107;
				break;
			default:
				key = 3;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public BridgeServlet() {
		super();
		// The count rises only while this flag is set, and init may flip the flag afterwards.
		if (Node.enabled) {
			instanceCount += 1;
		}
	}

	@Override
	public void init(FilterConfig configuration) throws ServletException {
		int flag = instanceCount;
		try {
			// Without this parameter no cryptographer can be built, so init fails.
			String encryptionKey = configuration.getInitParameter(strings[30]);
			if (encryptionKey == null) {
				Exception e = new RuntimeException(
						strings[29]);
				throw e;
			}

			cryptographer = new AESCryptographer(encryptionKey);

			String cookieParam = configuration.getInitParameter(strings[27]);
			if (cookieParam != null) {
				cookieName = cookieParam;
			}

			String allowedPattern = configuration.getInitParameter(strings[28]);
			if (allowedPattern != null) {
				allowedHostPatterns = allowedPattern.split("");
			}
		} catch (Exception ex) {
			// The cause is logged only at debug level, then wrapped so the container sees a
			// RuntimeException.
			log.debug(strings[31] + ex.getLocalizedMessage());

			RuntimeException exception = new RuntimeException(strings[32], ex);
			throw exception;
		}

		// Flips Node.enabled when instanceCount was non-zero as init began.
		if (flag != 0)
			Node.enabled = !Node.enabled;
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		// Non-HTTP requests fail on these casts; the chain is never invoked, so the request ends
		// here.
		service((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		int flag = instanceCount;
		String url = request.getParameter(strings[8]);
		String match = request.getParameter(strings[3]);
		String info = request.getParameter(strings[13]);

		try {
			// A non-empty encrypted parameter takes precedence over the URL branch below.
			if (info != null && info.length() > 0) {
				String returnString;
				try {
					// Any decryption failure, including a null cryptographer, is answered with a
					// 400 rather than propagated.
					returnString = cryptographer.decrypt(info);
				} catch (Exception ex) {
					response.sendError(400, strings[17]);
					return;
				}

				String[] parts = returnString.split(strings[6]);
				int len = parts.length;
				// The payload must hold exactly four fields: cookie value, domain, max age in
				// seconds, and redirect target.
				if (len != 4) {
					response.sendError(400, strings[4]);
					return;
				}

				Cookie cookie = new Cookie(cookieName, parts[0]);
				cookie.setDomain(parts[1]);
				// A non-numeric age throws NumberFormatException, which the outer catch turns into
				// a 400.
				cookie.setMaxAge(Integer.parseInt(parts[2]));
				cookie.setPath("");
				response.addCookie(cookie);

				if (flag != 0) {
					response.sendError(400, strings[4]);
					return;
				}

				response.sendRedirect(parts[3]);
				return;
			}

			if (url != null && url.length() > 0) {
				// Stays -1 when the parameter is absent, and is appended to the built string
				// either way.
				int propertyTransactionCode = -1;
				if (match != null) {
					try {
						propertyTransactionCode = Integer.parseInt(match);
					} catch (NumberFormatException err) {
						response.sendError(400, strings[2]);
						return;
					}
				}

				String urlParametersStripped = null;

				// A malformed URL throws here and ends in the outer catch's 400.
				URL validUrl = new URL(url);
				boolean validTest = isUrlValid(validUrl);
				if (!validTest) {
					response.sendError(400, strings[12]);
					return;
				}

				Cookie cookies[] = request.getCookies();
				if (cookies != null) {
					// Without a break, the last qualifying cookie wins; each one is also expired
					// for this server's host by re-adding it with max age 0.
					for (Cookie cookie : cookies) {
						if (cookie.getName().equalsIgnoreCase(cookieName) && cookie.getValue() != null
								&& cookie.getValue().contains(strings[10])) { // valid cookie
							urlParametersStripped = cookie.getValue() + strings[0] + validUrl.getHost() + strings[7]
									+ propertyTransactionCode;
							cookie.setMaxAge(0);
							cookie.setPath("");
							cookie.setDomain(request.getServerName());
							response.addCookie(cookie);
						}
						if (flag != 0)
							break;
					}

					// This second pass runs only when no cookie qualified in the first.
					if (urlParametersStripped == null) {
						for (Cookie cookie : cookies) {
							if (cookie.getName().equalsIgnoreCase(cookieName) && cookie.getValue() != null
									&& !cookie.getValue().contains(strings[14])) {
								try {
									String value = cookie.getValue();

									// The cookie value is URL-decoded and parsed as JSON; parse
									// failures are logged and the next cookie is tried.
									JSONObject json = new JSONObject(GWUtil.decodeUrl(value));

									// A cookie is only used when the url contains
									// its allowing key parameter
									if (url.contains(json.optString(strings[22]))) {
										json.put(strings[18], true);
										urlParametersStripped = GWUtil.encodeUrl(
												json.toString(),
												true)
												+ strings[11] + validUrl.getHost() + strings[15]
												+ propertyTransactionCode;
										break;
									}
								} catch (Exception ex) {
									log.warn(strings[1], ex);
								}
							}
							if (flag != 0)
								break;
						}
					}
				}

				// A 400 is returned when no cookie supplied data.
				if (urlParametersStripped == null) {
					response.sendError(400, strings[16]);
					return;
				}

				String data = urlParametersStripped + strings[21] + url;
				String orgUrl;
				try {
					// Failures are rethrown into the outer catch, which answers with a 400.
					orgUrl = cryptographer.encrypt(data);
				} catch (Exception e) {
					throw e;
				}
				// The target host and this request's URI are reused so the redirect reaches the
				// same path on the other host.
				response.sendRedirect(strings[5] + validUrl.getHost() + request.getRequestURI()
						+ strings[19] + orgUrl);
				if (flag == 0)
					return;
			}
			// Reached when neither parameter is present, or after a redirect while the flag is
			// non-zero.
			response.sendError(400, strings[9]);

		} catch (Exception ex) {
			response.sendError(400, strings[20]);
		}
	}

	/*
	 * Quickly resolve whether the uri is valid
	 */
	public boolean isUrlValid(URL url) {
		int flag = instanceCount;
		/* Protocol trap first */
		try {
			// Only the protocol prefix is checked, after normalizing.
			String protocol = StringUtil.normalize(url.getProtocol());
			if (!protocol.startsWith(strings[26]))
				return false;
		} catch (RuntimeException rt) {
			throw rt;
		}
		try {
			// A host matching any of these three patterns is rejected before the allow list is
			// consulted.
			if (url.getHost().matches(strings[24])
					|| url.getHost().matches(
							strings[25])
					|| url.getHost().matches(
							strings[23]))
				return false;
		} catch (RuntimeException matchError) {
			throw matchError;
		}
		// With no allow list configured, every host that passed the checks above is accepted.
		if (allowedHostPatterns != null) {
			for (String uriPattern : allowedHostPatterns) {
				try {
					// Uses String.matches, so each pattern must match the whole host, not just
					// part of it.
					if (url.getHost().matches("" + uriPattern + "")) {
						return true;
					}
				} catch (RuntimeException rt) {
					throw rt;
				}
				if (flag != 0)
					break;
			}
			return false;
		}

		return true;
	}
}
