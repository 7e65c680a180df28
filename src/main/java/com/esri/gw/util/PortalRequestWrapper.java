/*
 * Wraps a servlet request so that its URL getters report an address built from a configured
 * gateway URL or from forwarding headers, instead of the container's own. The constructor does all
 * the work once. It settles a base URL, then parses the host, port and first path segment from it.
 * From these it builds the context path, request URI and request URL. The overridden getters only
 * hand back those stored values, so nothing changes after construction.
 */
package com.esri.gw.util;

import com.esri.gw.GWEnvironment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class PortalRequestWrapper extends HttpServletRequestWrapper {
	String baseURL = null;
	String requestURL = null;
	String requestURI = null;
	String portalPath = null;
	String absoluteContextURL = null;
	String contextPath = null;
	String requestPath = null;
	/**
	 * Keeps 80, and serverName stays null, when parsePortalPath returns early without finding a
	 * host.
	 */
	int serverPort = 80;
	String serverName = null;
	String gatewayURL = null;
	private static final String unusedConstant;
	private static final String[] STRINGS;

	static {
		unusedConstant = decode("");
		STRINGS = new String[] {
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode("")
		};
	}

	// XOR-decodes an obfuscated string literal with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key cycles with period five, so position 7 gets the same key as position 2.
			switch (index % 5) {
			case 0:
				key = 114;
				break;
			case 1:
				key = 127;
				break;
			case 2:
				key = 106;
				break;
			case 3:
				key = 16;
				break;
			default:
				key = 106;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning makes every equal decoded value share one instance.
		return new String(chars).intern();
	}
	
	/**
	 * The base URL must be fixed before parsePortalPath runs, because that call also fills
	 * serverName and serverPort as a side effect.
	 */
	public PortalRequestWrapper(final HttpServletRequest req, final String gatewayURL, final GWEnvironment env) {
		super(req);

		this.gatewayURL = gatewayURL;
		if (this.gatewayURL != null && !this.gatewayURL.isEmpty()) {
			// The match must lie past position 0. An absent match, or one at the very start, falls
			// through to using the gateway URL verbatim.
			int inx = this.gatewayURL.indexOf(STRINGS[2]);
			if (inx > 0) {
				this.baseURL = req.getScheme() + STRINGS[3] + this.gatewayURL.substring(inx + 3);
			} else {
				this.baseURL = this.gatewayURL;
			}
		} else {
			this.baseURL = this.resolveBaseURL(req, env);
		}

		this.portalPath = this.parsePortalPath(this.baseURL);
		// An unparseable base URL leaves an empty portal path, which later yields an empty context
		// path.
		this.portalPath = this.portalPath == null ? "" : this.portalPath;
		this.absoluteContextURL = this.baseURL + "" + STRINGS[4];

		try {
			// URL-decodes the raw URI, then strips the container's context path, leaving the path
			// relative to the application. An unsupported charset is rethrown unchecked.
			this.requestPath = URLDecoder.decode(req.getRequestURI(), STRINGS[5]).replace(req.getContextPath(), "");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		this.requestURL = this.absoluteContextURL + this.requestPath;
		if (this.requestURL.lastIndexOf("") == this.requestURL.length() - 1) {
			this.requestURL = this.requestURL.substring(0, this.requestURL.lastIndexOf(""));
		}

		if (this.portalPath != null && !this.portalPath.isEmpty()) {
			this.contextPath = "" + this.portalPath + "" + STRINGS[6];
		} else {
			this.contextPath = "";
		}

		// Building the URI from the stored context path keeps getContextPath a prefix of
		// getRequestURI.
		this.requestURI = this.contextPath + this.requestPath;
	}

	public String getContextPath() {
		return this.contextPath;
	}

	/**
	 * A fresh buffer per call, so appending to the result cannot alter the stored URL.
	 */
	public StringBuffer getRequestURL() {
		return new StringBuffer(this.requestURL);
	}

	public int getServerPort() {
		return this.serverPort;
	}

	public String getRemoteHost() {
		return this.serverName;
	}

	public String getRequestURI() {
		return this.requestURI;
	}

	public String getServerName() {
		return this.serverName;
	}

	/**
	 * Returns the first path segment after the host, or null when the marker or the slash after
	 * the host is missing.
	 */
	private String parsePortalPath(String url) {
		int inx = url.indexOf(STRINGS[1]);
		if (inx == -1) {
			return null;
		} else {
			int slashInx = url.indexOf(47, inx + 2);
			if (slashInx == -1) {
				return null;
			} else {
				String hp = url.substring(inx + 2, slashInx);
				if (hp.contains("")) {
					String[] tokens = hp.split("");
					this.serverName = tokens[0];
					// A non-numeric port throws NumberFormatException, and a missing second token
					// throws ArrayIndexOutOfBoundsException.
					this.serverPort = Integer.parseInt(tokens[1]);
				} else {
					this.serverName = hp;
					if (url.startsWith(STRINGS[0])) {
						this.serverPort = 443;
					} else {
						this.serverPort = 80;
					}
				}

				// Example: with the host-ending slash at 20 and the next slash at 27, the segment
				// is substring(21, 27), six characters. With no further slash, it runs to the end.
				int nextFwdSlash = url.indexOf(47, slashInx + 1);
				if (nextFwdSlash == -1) {
					nextFwdSlash = url.length();
				}

				String portalPath = url.substring(slashInx + 1, nextFwdSlash);
				return portalPath;
			}
		}
	}

	/**
	 * Builds the base URL in stages. It first derives the URL from forwarding headers. When
	 * nothing was derived, it falls back to a header or to the request URL itself. It then
	 * optionally overrides the scheme and port, and finally trims a trailing segment.
	 */
	private String resolveBaseURL(HttpServletRequest req, GWEnvironment env) {
		boolean hasStdForwardedHeaders = req.getHeader(STRINGS[29]) != null;
		boolean hasApacheForwardedHeaders = req.getHeader(STRINGS[21]) != null;
		String toReturn = "";
		String forwardedValue;
		if (hasStdForwardedHeaders) {
			forwardedValue = req.getHeader(STRINGS[24]);
			if (forwardedValue != null && forwardedValue.length() > 0) {
				if (forwardedValue.indexOf("") > 0) {
					forwardedValue = forwardedValue.split("")[0].trim();
				}

				String localhost = req.getServerName();
				String localhostSearchString = STRINGS[22] + localhost + STRINGS[30] + localhost + "" + req.getServerPort() + STRINGS[13];
				String replacement = STRINGS[10] + forwardedValue + "";
				// replaceFirst treats the search string as a regular expression, so characters in
				// the host name act as pattern syntax.
				toReturn = req.getRequestURL().toString().replaceFirst(localhostSearchString, replacement);
				int baseURLpos = toReturn.indexOf(47, toReturn.indexOf(STRINGS[34]) + 2);
				String baseURL = StringUtil.normalize(toReturn);
				int inxContextPath = baseURL.indexOf(STRINGS[31], baseURLpos + 1);
				if (inxContextPath > 0) {
					toReturn = toReturn.substring(0, inxContextPath);
					// When the configured portal hostname has the separator past position 0, its
					// tail replaces the host in the rebuilt URL.
					String portalHostName = env.getPortalHostname();
					int inxFwdSlashLastHostName = portalHostName.indexOf("");
					if (inxFwdSlashLastHostName > 0) {
						String portalHostNameShort = portalHostName.substring(inxFwdSlashLastHostName + 1);
						int inxColonShort = toReturn.indexOf("", toReturn.indexOf(STRINGS[9]) + STRINGS[25].length());
						String schemeAndPrefix = toReturn.substring(0, inxColonShort);
						toReturn = schemeAndPrefix + "" + portalHostNameShort;
					}
				}
			} else if (hasApacheForwardedHeaders) {
				// Reached only when the standard header is present but its value is null or empty.
				String forwardedHeader = req.getHeader(STRINGS[26]);
				String forwardedSuffix = forwardedHeader.substring(forwardedHeader.indexOf("", forwardedHeader.indexOf(STRINGS[11]) + STRINGS[32].length()));
				// the scheme and host of the request URL
				toReturn = req.getRequestURL().toString();
				String prefix = toReturn.substring(0, toReturn.indexOf("", toReturn.indexOf(STRINGS[14]) + STRINGS[12].length()));
				toReturn = prefix + forwardedSuffix;
			}
		} else if (hasApacheForwardedHeaders) {
			toReturn = req.getHeader(STRINGS[20]);
		}

		// An empty result means no header branch produced a URL.
		if (toReturn.equals("")) {
			toReturn = req.getHeader(STRINGS[18]);
			if (toReturn != null && (StringUtil.normalize(toReturn).startsWith(STRINGS[19]) || StringUtil.normalize(toReturn).startsWith(STRINGS[23]))) {
				int hostEnd = toReturn.indexOf(47, toReturn.indexOf(STRINGS[15]) + 2);
				int inxContextPath = StringUtil.normalize(toReturn).indexOf(STRINGS[7], hostEnd + 1);
				if (inxContextPath > 0) {
					toReturn = toReturn.substring(0, inxContextPath);
				}
			} else {
				String localhostSearchString = StringUtil.normalize(req.getContextPath()).replace(STRINGS[27], "");
				String requestURL = req.getRequestURL().toString();
				// the request URL before its path, which begins with the context path
				toReturn = requestURL.substring(0, requestURL.length() - req.getRequestURI().length()) + localhostSearchString;
			}
		}

		// Scheme override: everything before the first colon (58) is replaced. With the colon at
		// 4, the result is the header value plus substring(4).
		forwardedValue = req.getHeader(STRINGS[28]);
		if (forwardedValue != null && !StringUtil.normalize(toReturn).startsWith(StringUtil.normalize(forwardedValue))) {
			int inxColonAfterScheme = toReturn.indexOf(58);
			if (inxColonAfterScheme != -1) {
				toReturn = forwardedValue + toReturn.substring(inxColonAfterScheme);
			}
		}

		// Port override: any existing port after a colon in the host segment is dropped before the
		// header value is attached.
		forwardedValue = req.getHeader(STRINGS[33]);
		if (forwardedValue != null) {
			String schemeAndHost = null;
			int inxScheme = toReturn.indexOf(STRINGS[8]);
			schemeAndHost = toReturn.substring(inxScheme + 2, toReturn.indexOf("", inxScheme + 2));
			int inxColon = schemeAndHost.indexOf(58);
			String hostWithForwardedPort;
			if (inxColon > -1) {
				hostWithForwardedPort = schemeAndHost.substring(0, inxColon);
				hostWithForwardedPort = hostWithForwardedPort + "" + forwardedValue;
			} else {
				hostWithForwardedPort = schemeAndHost + "" + forwardedValue;
			}

			toReturn = toReturn.replace(schemeAndHost, hostWithForwardedPort).replace(STRINGS[16], "").replace(STRINGS[17], "");
		}

		if (toReturn.endsWith("")) {
			// Cuts the URL back to its last slash, so the base URL ends without that trailing
			// part.
			toReturn = toReturn.substring(0, toReturn.lastIndexOf(47));
		}

		return toReturn;
	}

	public String getAbsoluteContextURL() {
		return this.absoluteContextURL;
	}
}
