/*
 * Proxies an incoming HTTP request to a target URL and streams the target's status, headers and
 * body back to the caller. The target comes from the query string or from a GWProxyParams request
 * attribute. Either init method reads referer, whitelist and blacklist settings, passes the
 * referers to the shared GWTrustManager and builds an AuthProxy, which service hands any request
 * whose parameters carry both a username and a password. For every other request, service checks
 * the referer, validates the target with isUrlValid, forwards filtered headers and any body, then
 * copies the response. Names and messages come from the z table, which a static XOR pass builds
 * once; readTimeout, trustEnabled and authenticator are static, so every instance shares them.
 */
package com.esri.gw.proxy;

import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet and filter that proxies GET / POST requests to another host and
 * sends the response back to the calling client.
 */
public class ProxyServlet extends HttpServlet implements Filter {
	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(ProxyServlet.class.getName());

	public static final String SERVLET_NAME = "";

	/**
	 * Request attribute key under which service looks for an already captured request body as a
	 * byte array.
	 */
	public static final String CAPTURED_REQUEST_ATTR_NAME = "";

	// ---- Variables ---
	protected String[] referers = null;
	/**
	 * Each entry plus z[14] forms a regular expression that must match the whole target host; when
	 * set, only matching hosts pass and the blacklist is never consulted.
	 */
	protected String[] targetHostWhitelist = null;
	/**
	 * Filled only when no whitelist parameter is given, so a configured whitelist always wins over
	 * a blacklist.
	 */
	protected String[] targetHostBlacklist = null;
	/**
	 * Lets a request with no referer header through, but only while a referer list is configured.
	 */
	protected boolean allowNullReferer = false;
	// AuthProxy Class
	AuthProxy authProxy = null;
	/**
	 * Either injected through setTrustManager or fetched from context attribute z[7]; the init
	 * methods look it up only when it is still null.
	 */
	protected GWTrustManager trustManager;
	// defaults to 30sec
	private static int readTimeout = 30000;
	/**
	 * Shared by all instances; only the servlet init() can set it, and nothing resets it to false.
	 */
	private static boolean trustEnabled = false;
	/**
	 * Created only when system property z[9] exists.
	 */
	private static HttpAuthenticator authenticator = null;

	// Strings used by this class, stored XOR-encoded
	private static final String[] z;

	static {
		// Each character is XORed with a mask chosen by its position j % 5, cycling 55, 66, 77,
		// 36, 41; for example the character at index 7 uses 77 because 7 % 5 is 2, and the decoded
		// strings are interned.
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "" };
		z = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 5) {
					case 0:
						mask = 55;
						break;
					case 1:
						mask = 66;
						break;
					case 2:
						mask = 77;
						break;
					case 3:
						mask = 36;
						break;
					default:
						mask = 41;
						break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			z[i] = new String(chars).intern();
		}
	}

	/**
	 * Filter-mode setup. Here referers is always a non-null array, possibly empty, because it
	 * comes from refererList, so service always runs the referer check in filter mode.
	 * trustEnabled is not read here. Any failure, such as a null trust manager at
	 * updateAllowedReferersList or a non-numeric timeout, is logged and rethrown as a
	 * RuntimeException.
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {

		// Raw init parameter values
		String tempReferer = null;
		String tempWhitelist = null;
		String tempBlacklist = null;
		// Get a reference to the trust manager from the servlet context
		try {
			if (trustManager == null)
				trustManager = (GWTrustManager) config.getServletContext().getAttribute(z[7]);
			List<String> refererList = new ArrayList<String>();
			tempReferer = config.getInitParameter(z[5]);
			if (tempReferer != null) {
				tempReferer = StringUtil.normalize(tempReferer);
				refererList.addAll(Arrays.asList(tempReferer.split("")));
			}
			referers = refererList.toArray(new String[0]);
			trustManager.updateAllowedReferersList(referers);
			tempReferer = config.getInitParameter(z[6]);
			if ((tempReferer != null) && tempReferer.equalsIgnoreCase(z[2])) {
				allowNullReferer = true;
			}
			tempWhitelist = config.getInitParameter(z[1]);
			if (tempWhitelist != null) {
				targetHostWhitelist = tempWhitelist.split("");
			}
			// use blacklist if and only if whitelist is not set.
			tempBlacklist = config.getInitParameter(z[4]);
			// The blacklist parameter is ignored whenever the whitelist parameter is present, even
			// if the whitelist is empty.
			if ((tempBlacklist != null) && (tempWhitelist == null)) {
				targetHostBlacklist = tempBlacklist.split("");
			}
			authProxy = new AuthProxy(referers, allowNullReferer, targetHostWhitelist, targetHostBlacklist);

			// The setting is parsed through toString, so an attribute of "60000" becomes 60000 ms,
			// replacing the 30000 ms default for every instance.
			Object readTimeoutSetting = config.getServletContext().getAttribute(z[3]);
			if (readTimeoutSetting != null) {
				readTimeout = Integer.valueOf(readTimeoutSetting.toString());
			}
		} catch (Exception e) {
			log.error(z[8]);
			throw new RuntimeException(z[8], e);
		}
		// Configure Authenticator to be used to authenticate outbound requests.
		if (System.getProperty(z[9]) != null) {
			authenticator = new HttpAuthenticator();
			java.net.Authenticator.setDefault(authenticator);
		}

	}

	/**
	 * Servlet-mode setup. Unlike the filter variant, referers stays null when the parameter is
	 * absent, which makes service accept any referer. This variant also reads trustEnabled from
	 * context attribute z[0] and does not install an authenticator.
	 */
	@Override
	public void init() throws ServletException {

		super.init();
		// Raw init parameter values
		String tempReferer = null;
		String tempWhitelist = null;
		String tempBlacklist = null;
		try {
			if (trustManager == null)
				trustManager = (GWTrustManager) getServletContext().getAttribute(z[7]);
			// Allowed referers
			tempReferer = getServletConfig().getInitParameter(z[5]);
			if (tempReferer != null) {
				tempReferer = StringUtil.normalize(tempReferer);
				referers = tempReferer.split("");
			}
			trustManager.updateAllowedReferersList(referers);
			tempReferer = getServletConfig().getInitParameter(z[6]);
			if ((tempReferer != null) && tempReferer.equalsIgnoreCase(z[2])) {
				allowNullReferer = true;
			}
			tempWhitelist = getServletConfig().getInitParameter(z[1]);
			if (tempWhitelist != null) {
				targetHostWhitelist = tempWhitelist.split("");
			}
			// use blacklist if and only if whitelist is not set.
			tempBlacklist = getServletConfig().getInitParameter(z[4]);
			if ((tempBlacklist != null) && (tempWhitelist == null)) {
				targetHostBlacklist = tempBlacklist.split("");
			}
			authProxy = new AuthProxy(referers, allowNullReferer, targetHostWhitelist, targetHostBlacklist);

			// Trust Enabled Start
			tempReferer = (String) getServletContext().getAttribute(z[0]);
			if ((tempReferer != null) && tempReferer.equalsIgnoreCase(z[2])) {
				trustEnabled = true;
			}
			Object readTimeoutSetting = getServletContext().getAttribute(z[3]);
			if (readTimeoutSetting != null) {
				readTimeout = Integer.valueOf(readTimeoutSetting.toString());
			}

		} catch (Exception e) {
			log.error(z[8]);
			throw new RuntimeException(z[8], e);
		}

	}

	public void setTrustManager(GWTrustManager trustManager) {
		this.trustManager = trustManager;
	}

	/**
	 * Checks run in a fixed order: protocol prefix z[12], then three host patterns that reject,
	 * then the whitelist, then the blacklist, and only then the trust manager when trustEnabled is
	 * set. A host accepted by the whitelist returns true before the trust check is reached.
	 */
	public boolean isUrlValid(URL url) {

		if (!StringUtil.normalize(url.getProtocol()).startsWith(z[12])) {
			return false;
		}
		if (url.getHost().matches(z[11]) || url.getHost().matches(z[13])
				|| url.getHost().matches(z[10])) {
			return false;
		}
		// Use whitelist if its set.
		if (targetHostWhitelist != null) {
			for (String element : targetHostWhitelist) {
				// String.matches needs the whole host to match element followed by z[14], not just
				// a substring.
				if (url.getHost().matches("" + element + z[14])) {
					return true;
				}
			}
			return false;
		}
		if (targetHostBlacklist != null) {
			for (String element : targetHostBlacklist) {
				if (url.getHost().matches("" + element + z[14])) {
					return false;
				}
			}
		}
		// With trust disabled, any host that survived the earlier checks is accepted.
		if (!trustEnabled) {
			return true;
		}
		return trustManager.isTrustedUrl(url);
	}

	/**
	 * Voiding Cleanup activity.
	 */
	@Override
	public void destroy() {
		// Do Nothing
	}

	/**
	 * Intervenes filterChain to proxy the request.
	 * 
	 * @param request
	 *        servletRequest
	 * @param response
	 *        servletResponse
	 * @param chain
	 *        doFilter
	 * @throws IOException
	 *         ,ServletException
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		// invokes service
		service((HttpServletRequest) request, (HttpServletResponse) response);
	}

	/**
	 * 
	 * This method will read the request url and validates for restricted
	 * hosts.After successful validation it will post/get the response to the
	 * caller.
	 * 
	 * @param httpRequest
	 *        HttpServletRequest
	 * @param httpResponse
	 *        HttpServletResponse
	 * @throws IOException
	 *         ,ServletException
	 */
	@Override
	public void service(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {

		// Declared outside the try so the finally block can close whichever streams were opened.
		InputStream inputStream = null;
		OutputStream outputStream = null;
		String urlRequested = null;
		GWProxyParams gwProxyParams = (GWProxyParams) httpRequest.getAttribute(z[36]);

		// Requests with both credentials bypass all the checks below and are handled entirely by
		// authProxy.
		if ((gwProxyParams != null) && (gwProxyParams.getUsername() != null) && (gwProxyParams.getPassword() != null)) {
			this.authProxy.handleRequest(httpRequest, httpResponse, gwProxyParams);
			return;
		}

		try {
			// The incoming z[33] header is echoed back as z[41] with CR and LF removed, so the
			// value cannot start a new response header line.
			if (httpRequest.getHeader(z[33]) != null) {
				httpResponse.setHeader(z[41],
						 GWUtil.removeCRLF(httpRequest.getHeader(z[33])));
				httpResponse.setHeader(z[48], z[2]);
			}
			// Perform Referrer checks.
			boolean allowHost = false;
			String referer = httpRequest.getHeader(z[30]);
			// Parameters from the request attribute skip the referer check entirely and supply the
			// referer themselves.
			if (gwProxyParams != null) {
				referer = gwProxyParams.getReferrer();
				allowHost = true;
			} else {
				// Use allowed referers if they were configured
				if (this.referers != null) {

					if (referer != null) {
						for (String element : this.referers) {
							// The referer must fully match the configured entry followed by z[43].
							if (referer.matches("" + element + z[43])) {
								// allow request
								allowHost = true;
								break;
							}
						}
						// Falls back to the trust manager's machines, each wrapped as z[56] + host
						// + z[43], when no configured referer matched.
						if (!allowHost && trustManager != null) {
							String[] trustedHosts = trustManager.getTrustedMachines();
							for (String element: trustedHosts) {
								if (referer.matches(z[56] + element + z[43])) {
									// allow request
									allowHost = true;
									break;
								}
							}
						}
					} else if (this.allowNullReferer) {
						allowHost = true;
					}
				} else {
					// With no referer list configured, every request is allowed.
					allowHost = true;
				}
			}
			// Disallow
			if (!allowHost) {
				log.info(z[39] + referer);
				// Rejected requests get 403 with no body.
				httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			// Process Queries
			if (gwProxyParams != null) {
				urlRequested = gwProxyParams.getRequestUrl();
			} else {
				urlRequested = httpRequest.getQueryString();
			}
			// The exception lands in the generic catch below, so a missing target yields 502.
			if (urlRequested == null) {
				throw new Exception(z[25]);
			}
			String requestURI = httpRequest.getRequestURI();
			// The target is URL-decoded with charset z[34] only when the request URI ends with
			// z[26]; otherwise the query string is used as is.
			if ((requestURI != null) && requestURI.endsWith(z[26])) {
				urlRequested = URLDecoder.decode(urlRequested, z[34]);
			}
			URL endpointURL = new URL(urlRequested);

			// Invalid targets get 400 with message z[21] in the body.
			if (!isUrlValid(endpointURL)) {
				log.info(z[31] + endpointURL.toString());
				httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				httpResponse.getWriter().write(z[21]);
				return;
			}

			HttpURLConnection urlConnection = (HttpURLConnection) endpointURL.openConnection();
			// The trust manager's SSL socket factory and hostname verifier are applied only when
			// trust is enabled and the protocol equals z[18]; any failure leaves the connection's
			// defaults in place.
			if (trustEnabled) {
				if (StringUtil.normalize(endpointURL.getProtocol()).equals(z[18])) {
					if (trustManager != null) {
						try {
							HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
							SSLContext sslContext = trustManager.getSSLContext();
							if (sslContext != null) {
								connection.setSSLSocketFactory(sslContext.getSocketFactory());
								connection.setHostnameVerifier(trustManager.getHostnameVerifier());
							}
						} catch (Exception e) {
							// Ignore and continue with the default HttpsURLConnection settings
							log.debug(z[51], e);

						}
					}
				}
			}
			urlConnection.setRequestMethod(httpRequest.getMethod());
			// a redirect goes back to the client: its target was never checked
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setReadTimeout(readTimeout);

			// The referer may come from the parameters rather than the incoming header.
			if (referer != null) {
				urlConnection.setRequestProperty(z[30], referer);
			}
			Enumeration<String> en = httpRequest.getHeaderNames();
			while (en.hasMoreElements()) {
				String header = en.nextElement();
				// Header z[49] is rewritten to the target host, and six headers are left out here:
				// z[30] was set just above, while z[40] and z[28] are rebuilt below.
				if (header.equalsIgnoreCase(z[49])) {
					urlConnection.setRequestProperty(header, endpointURL.getHost());
				}
				// Skip the below Headers
				else if (!(header.equalsIgnoreCase(z[40]) || header
						.equalsIgnoreCase(z[42]) || header
						.equalsIgnoreCase(z[15])
						|| header.equalsIgnoreCase(z[23]) || header.equalsIgnoreCase(z[28]) || header
							.equalsIgnoreCase(z[30]))) {
					urlConnection.setRequestProperty(header, httpRequest.getHeader(header));
				}
			}
			// Add an encoded credentials header to the outbound request if it is configured.
			if (System.getProperty(z[58]) != null) {
				String user = System.getProperty(z[9]);
				String password = System.getProperty(z[29]);

				if (user != null) {
					String encodedCredentials = Base64.encodeBase64String((user + "" + password).getBytes());
					urlConnection.addRequestProperty(z[46],
							z[24] + encodedCredentials);
				}
			}

			String xForwardedHeader = httpRequest.getHeader(z[40]);
			String clientIPAddress = httpRequest.getRemoteAddr();
			// When both are present, the incoming value and the client address are concatenated
			// with an empty separator.
			if ((xForwardedHeader != null) && (clientIPAddress != null)) {
				urlConnection.setRequestProperty(z[40], xForwardedHeader + ""
						+ clientIPAddress);
			} else if (xForwardedHeader != null) {
				urlConnection.setRequestProperty(z[40], xForwardedHeader);
			} else if (clientIPAddress != null) {
				urlConnection.setRequestProperty(z[40], clientIPAddress);
			}

			// An existing z[28] header gets z[35] appended; otherwise z[45] is sent alone.
			String via = httpRequest.getHeader(z[28]);
			if (via != null) {
				urlConnection.setRequestProperty(z[28], via + z[35]);
			}
			else {
				urlConnection.setRequestProperty(z[28], z[45]);
			}
			// A body is sent only for method z[20]. Captured bytes from the request attribute take
			// priority over the live input stream, and both streams are closed before
			// getResponseCode so the request is complete before the response is read.
			if (z[20].equals(httpRequest.getMethod())) {
				urlConnection.setUseCaches(false);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod(z[20]);
				urlConnection.setInstanceFollowRedirects(false);

				byte[] capturedRequest = (byte[]) httpRequest.getAttribute(CAPTURED_REQUEST_ATTR_NAME);
				if (capturedRequest != null) {
					inputStream = new ByteArrayInputStream(capturedRequest);
				} else {
					inputStream = httpRequest.getInputStream();
				}
				outputStream = urlConnection.getOutputStream();
				IOUtils.copy(inputStream, outputStream);
				IOUtils.closeQuietly(inputStream);
				IOUtils.closeQuietly(outputStream);
			}
			// Read the target's response; one with an error status has its body on the error stream
			inputStream = (urlConnection.getResponseCode() >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream());
			// Write to the client's response
			outputStream = httpResponse.getOutputStream();

			// Set headers for the new httpResponse
			if ((urlConnection.getContentType() != null) && urlConnection.getContentType().contains(
					z[57])) {
				// A target content type containing z[57] is replaced by z[54]; any other type,
				// including null, is passed through unchanged.
				httpResponse.setContentType(z[54]);
			} else {
				httpResponse.setContentType(urlConnection.getContentType());

			}
			// The target's status is mirrored; a 404 from the target reaches the caller as 404,
			// with its body taken from the error stream.
			httpResponse.setStatus(urlConnection.getResponseCode());

			// Copies the headers returned by the connection to the response,
			// except a few skipped ones.

			Map<String, List<String>> headers = urlConnection.getHeaderFields();
			Set<String> keys = headers.keySet();
			for (String headerName: keys) {
				// HttpURLConnection maps the status line under a null key, so that entry is
				// skipped along with the listed headers and the empty name.
				if (headerName != null) {
					if (!(headerName.equalsIgnoreCase(z[32]) || headerName
							.equalsIgnoreCase(z[55])
							|| headerName.equalsIgnoreCase(z[50])
							|| headerName.equals("") || headerName
								.equalsIgnoreCase(z[52]))) {
						List<String> headerValues = headers.get(headerName);
						if (headerValues != null) {
							for (String headerValue: headerValues) {
								httpResponse.addHeader(headerName, headerValue);
							}
						}

					}
				}
			}

			// Targets containing z[53] are also recorded in the portal log.
			if (urlRequested.contains(z[53])) {
				PortalLogger.log(Level.INFO, GWLogCode.UPDATING_AGS_CONFIG_FOR_FEDERATE_UNFEDERATE.params(urlRequested));
			}

			// getErrorStream can return null when the target sent no error body; in that case only
			// the status and headers are returned.
			if (inputStream != null) {
				IOUtils.copy(inputStream, outputStream);
			}

		} // End of Try

		catch (NoRouteToHostException e) {
			// An unreachable route and an unknown host both map to 400, a read timeout maps to
			// 504, and any other failure maps to 502, including a malformed URL or a missing
			// target.
			log.error(z[27] + urlRequested
					+ z[19]);
			PortalLogger.log(Level.SEVERE, GWLogCode.URL_NOT_ACCESSIBLE.params(urlRequested ,z[44], e.getLocalizedMessage()));
			httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		} catch (UnknownHostException e) {
			log.error(z[27] + urlRequested
					+ z[38]);
			PortalLogger.log(Level.SEVERE, GWLogCode.URL_NOT_ACCESSIBLE.params(urlRequested , z[47], e.getLocalizedMessage()));
			 httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		} catch (SocketTimeoutException e) {
			log.error(z[27] + urlRequested
					+ z[37]);
			PortalLogger.log(Level.SEVERE, GWLogCode.URL_NOT_ACCESSIBLE.params(urlRequested , z[16], e.getLocalizedMessage()));
			httpResponse.setStatus(HttpServletResponse.SC_GATEWAY_TIMEOUT);
			return;
		} catch (Exception e) {
			// handles generic Exception
			log.error(z[27] + urlRequested + z[22] + e.getMessage());
			PortalLogger.log(Level.SEVERE,  GWLogCode.URL_NOT_ACCESSIBLE.params(urlRequested , z[17], e.getLocalizedMessage()));
			PortalLogger.debug(e);
			log.info(e);
			httpResponse.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
			return;
		}finally {
			// closeQuietly tolerates null and already-closed streams, so this is safe after the
			// body streams were closed early above.
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outputStream);
		}

	}

}
