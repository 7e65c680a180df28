/*
 * Static helpers that send HTTP GET and POST requests through Apache HttpClient and return the
 * reply as a string, a JSONObject, a buffered response or an open download stream. A request
 * method builds its client in one of two ways. Without a WebAuthConfiguration it uses
 * createHttpClient. With one it uses createAuthClient and createAuthContext. It then adds headers,
 * proxy credentials and, on some paths, timeouts before executing. Every request method except
 * httpPostAndDownloadFile releases its client in a finally block. Header names, charsets, property
 * keys and message prefixes come from STRINGS, REFERER_CONST and two regex patterns, all filled
 * once by the static initializer. The static trustManager, set through setTrustManager, supplies
 * the SSL context when trustAll is requested.
 */
package com.esri.gw.util;

import com.esri.gw.GWException;
import com.esri.gw.collaboration.RequestEntityTooLargeException;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.http.BasicAuthInitializerImpl;
import com.esri.gw.util.http.PKIAuthInitializerImpl;
import com.esri.gw.util.http.WebAuthConfiguration;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	/**
	 * Header name that addHeaders adds with a default value unless the caller's map already holds
	 * that key. It is assigned once in the static initializer, but it is public and non-final, so
	 * any code can reassign it for all later calls.
	 */
	public static String REFERER_CONST;

	/**
	 * When non-null, createHttpClient takes its SSL context from here instead of building an
	 * accept-all one. It stays null until setTrustManager is called, and it is shared by every
	 * caller through the static field.
	 */
	private static GWTrustManager trustManager = null;

	/**
	 * Default read timeout in milliseconds: 60000 ms is 60 seconds. setTimeouts uses it whenever
	 * the caller passes a timeout of zero or less.
	 */
	public static final int SOCKET_TIMEOUT = 60000;

	/**
	 * Connect timeout in milliseconds (5 seconds). setTimeouts applies it to every request it
	 * touches, whatever timeout the caller asks for.
	 */
	public static final int CONNECTION_TIMEOUT = 5000;
	
	/**
	 * Applied first in sanitize; each match is replaced by STRINGS[59] before sanitizePattern runs
	 * on the result.
	 */
	private static final Pattern replacePattern;

	/**
	 * Applied second in sanitize, on the output of replacePattern; each match is replaced by
	 * STRINGS[58].
	 */
	private static final Pattern sanitizePattern;

	/**
	 * Decoded text constants, looked up by fixed position throughout the class. Inserting or
	 * reordering entries in the initializer's table would change the meaning of every index used
	 * below.
	 */
	private static final String[] STRINGS;

	/**
	 * 
	 * @param urlStr URL string where a file will be posted
	 * @param fileItem file to post under its form field name, if null then
	 *        only the name/value pairs in nameValuePairs are posted
	 * @param nameValuePairs post parameter name/value pairs, where name=form
	 *        field name
	 * @param httpHeaders headers to add to the request
	 * @return server response
	 * @throws Exception
	 */
	public static String postFilesToURL(final String urlStr, final FileItem fileItem, Map<String, String> nameValuePairs, final Map<String,String> httpHeaders) throws Exception {
		// Delegates with trustAll false, so createHttpClient registers the default-context scheme
		// rather than the accept-all one.
		return postFilesToURL(urlStr, fileItem, nameValuePairs, httpHeaders, false);
	}

	/**
	 * Sends a multipart POST and returns the body text. The optional file goes as raw bytes under
	 * its field name, and each map pair becomes a text part. BasicResponseHandler throws
	 * HttpResponseException, an IOException, for status codes of 300 and above. That path is
	 * rewrapped with a sanitized message, like any other IOException.
	 */
	public static String postFilesToURL(final String urlStr, final FileItem fileItem, Map<String, String> nameValuePairs, final Map<String,String> httpHeaders, boolean trustAll) throws Exception {

		DefaultHttpClient httpClient = null;
		try {
			// A null map is replaced so the fixed entry can be added. A non-null caller map is
			// changed in place and keeps the added entry after the call; an unmodifiable map makes
			// put throw before any request is sent.
			if (nameValuePairs == null) {
				nameValuePairs = new HashMap<String, String>();
			}
			if(!nameValuePairs.containsKey("")) {
				nameValuePairs.put("", STRINGS[0]);
			}
			// need the following for self-signed certs
			httpClient = createHttpClient(urlStr, trustAll);
			// The client is created per call and shut down in finally, so no connections outlive
			// this method.
			HttpPost httpPost = new HttpPost(urlStr);
			// Passing -1 selects the defaults: 5 s to connect and 60 s to read.
			setTimeouts(httpPost, -1);
			MultipartEntity mpEntity = new MultipartEntity();

			if (fileItem != null) {
				// FileItem.get() yields the whole upload as one byte array, so the file is held in
				// memory while the entity is written.
				ContentBody contentBody = new ByteArrayBody(fileItem.get(), fileItem.getName());
				mpEntity.addPart(fileItem.getFieldName(), contentBody);
			}

			if (nameValuePairs != null) {
				for (Iterator i = nameValuePairs.keySet().iterator(); i.hasNext();) {
					Object key = i.next();
					Object value = nameValuePairs.get(key);
					// Every value is sent as a text part in the charset named by STRINGS[1].
					// Charset.forName throws for an unknown name, and that exception is not an
					// IOException, so it escapes unwrapped.
					mpEntity.addPart((String) key, new StringBody((String) value, Charset.forName(STRINGS[1])));
				}
			}

			// Headers are added before the proxy step because applyProxyCredentials uses
			// setHeader. A caller header with the same name as the proxy header is therefore
			// replaced, not duplicated.
			addHeaders(httpPost, httpHeaders);
			applyProxyCredentials(httpClient, httpPost);

			httpPost.setEntity(mpEntity);
			// BasicResponseHandler returns null when the response has no entity, which the next
			// check turns into an exception naming the URL.
			String responseStr = httpClient.execute(httpPost, new BasicResponseHandler());
			if (responseStr == null) {
				throw new Exception(STRINGS[3] + urlStr);
			} else {
				return responseStr;
			}

		} catch (IOException ioe) {
			// Only the sanitized message is kept. The new Exception does not carry the IOException
			// as its cause.
			String msg = sanitize(ioe.getMessage());
			throw new Exception(STRINGS[2] + msg);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	public static String postPropsToURL(final String urlStr, final Map<String, String> nameValuePairs) throws Exception {
		// No headers or credentials, socket timeout -1 (the 60 s default) and trustAll false.
		return postPropsToURL(urlStr, nameValuePairs, null, null, null, -1, false);
	}

	/**
	 * Same form post, but with client credentials and trustAll true, so certificate checks follow
	 * createHttpClient's accept-all or trustManager path.
	 */
	public static String sslpostPropsToURL(final String urlStr, final Map<String, String> nameValuePairs, final String credUser, final String credPass) throws Exception {
		return postPropsToURL(urlStr, nameValuePairs, null, credUser, credPass, -1, true);
	}

	public static String postPropsToURL(final String urlStr, final Map<String, String> nameValuePairs, final Map<String,String> httpHeaders) throws Exception {
		return postPropsToURL(urlStr, nameValuePairs, httpHeaders, null, null, -1, false);
	}

	/**
	 * Converts the map into name/value pairs and hands them to postFormToURL. As in
	 * postFilesToURL, a non-null caller map gains the fixed entry permanently.
	 */
	public static String postPropsToURL(final String urlStr, Map<String, String> nameValuePairs, final Map<String, String> httpHeaders, final String credUser, final String pass, final int socketTimeout, final boolean trustAll) throws Exception {

		if (nameValuePairs == null) {
			nameValuePairs = new HashMap<String, String>();
		}
		if(!nameValuePairs.containsKey("")) {
			nameValuePairs.put("", STRINGS[4]);
		}

		// Pair order follows the map's iteration order, which for a HashMap is unspecified, so
		// field order on the wire can vary.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		if (nameValuePairs != null) {
			for (Iterator i = nameValuePairs.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				String value = nameValuePairs.get(key);
				nvps.add(new BasicNameValuePair(key, value));
			}
		}
		return postFormToURL(urlStr, nvps, httpHeaders, credUser, pass, socketTimeout, trustAll);
	}

	/**
	 * Sends a URL-encoded form POST and returns the body text. It shares its client setup, header
	 * and proxy steps, response handling and cleanup with postFilesToURL.
	 */
	private static String postFormToURL(final String urlStr, final List<NameValuePair> nameValuePairs, final Map<String,String> httpHeaders, final String credUser, final String credPass, final int socketTimeout, final boolean trustAll) throws Exception {

		DefaultHttpClient httpClient = null;
		try {

			httpClient = createHttpClient(urlStr, trustAll);
			// Credentials are registered for AuthScope.ANY only when both user and password are
			// non-null; otherwise the request goes out unauthenticated.
			setCredentials(httpClient, credUser, credPass);

			HttpPost httpPost = new HttpPost(urlStr);
			setTimeouts(httpPost, socketTimeout);
			// An unsupported charset name makes this constructor throw
			// UnsupportedEncodingException, an IOException, so it ends up in the sanitized rewrap
			// below.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, STRINGS[50]);
			httpPost.setEntity(entity);

			addHeaders(httpPost, httpHeaders);
			applyProxyCredentials(httpClient, httpPost);

			String responseStr = httpClient.execute(httpPost, new BasicResponseHandler());
			if (responseStr == null) {
				throw new Exception(STRINGS[52] + urlStr);
			} else {
				return responseStr;
			}
		} catch (IOException ioe) {
			String msg = sanitize(ioe.getMessage());
			throw new Exception(STRINGS[51] + msg);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	public static String getFromURL(String urlStr, Map<String, String> nameValuePairs, final Map<String,String> httpHeaders) throws Exception {
		return getFromURL(urlStr, nameValuePairs, httpHeaders, -1, false);
	}

	/**
	 * Sends a GET with the map appended to the URL as a query string and returns the whole body
	 * decoded with the charset in STRINGS[48]. The status code is never checked, so an error page
	 * comes back as ordinary text.
	 */
	public static String getFromURL(String urlStr, Map<String, String> nameValuePairs, final Map<String,String> httpHeaders, final int socketTimeout, final boolean trustAll) throws Exception {

		DefaultHttpClient httpClient = null;
		CloseableHttpResponse response = null;
		InputStream is = null;
		try {

			// As in the POST helpers, a non-null caller map is modified by adding the fixed entry.
			if (nameValuePairs == null) {
				nameValuePairs = new HashMap<String, String>();
			}
			if(!nameValuePairs.containsKey("")) {
				nameValuePairs.put("", STRINGS[46]);
			}

			String queryStr = "";

			if (nameValuePairs != null) {
				for (Iterator i = nameValuePairs.keySet().iterator(); i.hasNext();) {
					String key = (String) i.next();
					String value = nameValuePairs.get(key);
					// Key and value are each URL-encoded; a null value makes URLEncoder.encode
					// throw NullPointerException, which is not caught here.
					queryStr += URLEncoder.encode(key, STRINGS[45]) + "" + URLEncoder.encode(value, STRINGS[49]) + "";
				}
			}

			// The query is appended before the client is built, so createHttpClient parses the
			// complete URL, including its port.
			urlStr += "" + queryStr;

			httpClient = createHttpClient(urlStr, trustAll);

			HttpGet httpget = new HttpGet(urlStr);
			setTimeouts(httpget, socketTimeout);
			addHeaders(httpget, httpHeaders);
			applyProxyCredentials(httpClient, httpget);

			// the response is closed quietly in the finally block
			response = httpClient.execute(httpget);

			is = response.getEntity().getContent();
			// Reads the entire body into memory with no size cap, unlike executeHttpGETRequest's
			// optional maxBytesFromStream.
			byte[] respData = ReadWriteUtil.readFromStream(is);
			String returnData = new String(respData, STRINGS[48]);

			return returnData;

		} catch (IOException ioe) {
			String msg = sanitize(ioe.getMessage());
			throw new Exception(STRINGS[47] + msg);
		} finally {
			// All three release calls tolerate nulls, so an early failure (for example before
			// execute) still runs this block cleanly.
			IOUtils.closeQuietly(is);
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
			HttpClientUtils.closeQuietly(response);
		}
	}

	/**
	 * Return the CloseableHttpResponse.
	 * Caller does NOT need to provide authentication headers through the httpHeaders parameter
	 * - the authUser and authPass are set as credentials on the client.
	 * 
	 * @param urlStr
	 * @param props properties/params to attach to request
	 * @param httpHeaders
	 * @param authUser
	 * @param authPass
	 * @param socketTimeout in seconds
	 * @param trustAll whether to accept all certs for SSL connections (warning: this is dangerous..)
	 * @param maxBytesFromStream max bytes to read from the stream content once response is obtained - not needed for all uses but helpful to guard against memory issues
	 * (caller will need to double-check the size of the buffer and flag this buffer read to the caller to warn that full data not returned)
	 * @return response with a byte array entity (is a ByteArrayEntity)
	 * @throws Exception
	 */
	public static CloseableHttpResponse executeHttpGETRequest(String urlStr, Map<String, String> props, final Map<String,String> httpHeaders, final String authUser, final String authPass, final int socketTimeout, final boolean trustAll, final int maxBytesFromStream) throws Exception {

		// The finally block shuts down the connection manager before the caller sees the response.
		// The body is therefore copied into memory and installed as a ByteArrayEntity, and the
		// returned response stays readable with no live connection.
		DefaultHttpClient httpClient = null;
		InputStream is = null;
		try {
			// Unlike getFromURL, no fixed entry is added, and the URL is left untouched when props
			// is null or empty.
			String queryStr = "";
			if (props != null) {
				for (Iterator i = props.keySet().iterator(); i.hasNext();) {
					String key = (String) i.next();
					String value = props.get(key);
					queryStr += URLEncoder.encode(key, STRINGS[13]) + "" + URLEncoder.encode(value, STRINGS[12]) + "";
				}
			}
			if (queryStr != null && queryStr.length() > 0) {
				urlStr += "" + queryStr;
			}

			httpClient = createHttpClient(urlStr, trustAll);
			// Credentials are set on the client, so callers need not build an authorization header
			// themselves.
			setCredentials(httpClient, authUser, authPass);

			HttpGet httpget = new HttpGet(urlStr);
			addHeaders(httpget, httpHeaders);
			applyProxyCredentials(httpClient, httpget);
			setTimeouts(httpget, socketTimeout);

			CloseableHttpResponse response = httpClient.execute(httpget);

			// create a response with a byte array
			is = response.getEntity().getContent();
			byte[] fileContent;
			// A positive maxBytesFromStream caps the read at that many bytes. Zero or a negative
			// value reads the whole stream.
			if (maxBytesFromStream > 0) {
				fileContent = ReadWriteUtil.readMaxBytesFromStream(is, maxBytesFromStream);

			} else {
				fileContent = ReadWriteUtil.readFromStream(is);
			}
			response.setEntity(new ByteArrayEntity(fileContent));

			return response;
		} catch (IOException ioe) {
			// Here the IOException message is used as is, without passing through sanitize.
			throw new Exception(STRINGS[14] + ioe.getMessage());
		} finally {
			IOUtils.closeQuietly(is);
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Builds a per-call client and picks one of two socket factories. With trustAll set and a
	 * protocol other than STRINGS[56] (compared ignoring case), it uses the shared trustManager's
	 * context when one is set, otherwise a fresh accept-all context. That context is wrapped in a
	 * browser-compatible hostname verifier. In every other case it registers the JVM default SSL
	 * context through createDefaultScheme.
	 */
	private static DefaultHttpClient createHttpClient(String urlString, boolean trustAll) throws Exception {
		DefaultHttpClient httpClient;
		// An unparseable URL throws MalformedURLException, an IOException, which the
		// string-returning callers rewrap with a sanitized message.
		URL url = new URL(urlString);
		if (!url.getProtocol().equalsIgnoreCase(STRINGS[56]) && trustAll) {
			SSLContext sslContext = null;
			if (trustManager == null) {
				sslContext = SSLContext.getInstance(STRINGS[53]);
				sslContext.init(null, new TrustManager[] { new AcceptAllTrustManager() }, new SecureRandom());
			} else {
				sslContext = trustManager.getSSLContext();
			}
			SSLSocketFactory socketFactory = new CustomHostnameSSLSocketFactory(sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			// An explicit port wins; otherwise the protocol's default applies. An https URL with
			// no port gets 443, while one with :8443 gets 8443.
			int port = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();
			Scheme scheme = new Scheme(STRINGS[55], port, socketFactory);
			// SystemDefaultHttpClient reads its connection settings from JVM system properties,
			// unlike the plain DefaultHttpClient in the other branch.
			httpClient = new SystemDefaultHttpClient();
			httpClient.getConnectionManager().getSchemeRegistry().register(scheme);
		} else {
			httpClient = new DefaultHttpClient();
			httpClient.getConnectionManager().getSchemeRegistry().register(createDefaultScheme(url));
		}

		// When the property named by STRINGS[54] is set, routing switches to
		// SystemDefaultRoutePlanner. Given null, it falls back to the JVM's default ProxySelector.
		String systemProxySettings = System.getProperty(STRINGS[54]);
		if (null != systemProxySettings) {
			httpClient.setRoutePlanner(new SystemDefaultRoutePlanner(null));
		}

		return httpClient;
	}

	/**
	 * Does nothing unless both the host property STRINGS[71] and the user property STRINGS[69] are
	 * set. Then it registers the user and password for AuthScope.ANY, so they can answer any
	 * host's challenge. It also sets a Basic-style header with the Base64 of the joined user and
	 * password.
	 */
	private static void applyProxyCredentials(DefaultHttpClient httpClient, HttpRequest httprequest) {
		String http_host = System.getProperty(STRINGS[71]);
		String http_port = System.getProperty(STRINGS[72]);

		if (http_host != null) {
			String proxy_user = System.getProperty(STRINGS[69]);
			String proxy_pass = System.getProperty(STRINGS[70]);

			if (proxy_user != null) {
				httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxy_user, proxy_pass));

				String userCreds = proxy_user + "" + proxy_pass;
				// getBytes() uses the JVM's default charset, so non-ASCII credentials encode
				// differently depending on platform settings.
				String basicAuth = Base64.encodeBase64String(userCreds.getBytes());
				httprequest.setHeader(STRINGS[67], STRINGS[68] + basicAuth);
			}
		}
	}

	/**
	 * Header-only variant keyed on the property STRINGS[60]. It touches no client, which suits the
	 * auth-config path, where the client is not guaranteed to be a DefaultHttpClient.
	 */
	private static void applyProxyAuthHeader(HttpRequest httprequest) {
		String sslProxy = System.getProperty(STRINGS[60]);
		if (sslProxy != null) {
			String proxy_user = System.getProperty(STRINGS[62]);
			String proxy_pass = System.getProperty(STRINGS[64]);
			if (proxy_user != null) {
				String userCreds = proxy_user + "" + proxy_pass;
				String basicAuth = Base64.encodeBase64String(userCreds.getBytes());
				httprequest.setHeader(STRINGS[61], STRINGS[63] + basicAuth);
			}
		}
	}

	/**
	 * Both values must be non-null; a user without a password leaves the client with no
	 * credentials at all.
	 */
	private static void setCredentials(DefaultHttpClient httpClient, String authUser, String authPass) {
		if (authUser != null && authPass != null) {
			final Credentials creds = new UsernamePasswordCredentials(authUser, authPass);
			httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, creds);
		}
	}

	/**
	 * Use with various HttpGet, HttpPost, HttpPut requests.
	 * 
	 * @param timeout in seconds
	 */
	
	private static void setTimeouts(HttpMessage msg, int timeout) {
		// The timeout argument is in seconds and multiplied by 1000. For example, 30 becomes a
		// 30000 ms read timeout, while 0 or -1 falls back to SOCKET_TIMEOUT. The connect timeout
		// is always CONNECTION_TIMEOUT.
		HttpParams httpParams = msg.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		if (timeout > 0) {
			// caller supplied timeout
			HttpConnectionParams.setSoTimeout(httpParams, timeout * 1000);
		} else {
			// default timeout
			HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		}
	}

	private static void addHeaders(HttpMessage msg, Map<String,String> headers) {
		// The default header under REFERER_CONST is added only when the caller's map lacks that
		// exact key. The key match is on the map key, not on the header name's case.
		if (headers == null || !headers.containsKey(REFERER_CONST)) {
			String referer = STRINGS[57];
			msg.addHeader(REFERER_CONST, referer);
		}

		if (headers != null) {
			for (Iterator<String> keys = headers.keySet().iterator(); keys.hasNext();) {
				String key = keys.next();
				// addHeader appends rather than replaces, so these sit alongside any header
				// already on the message.
				msg.addHeader(key, headers.get(key));
			}
		}
	}

	// Rewrites an exception message through the replace and sanitize patterns
	private static String sanitize(String msg) {

		if (msg == null) {
			return null;
		}

		try {
			// replacePattern runs first and sanitizePattern runs on its output, so the second
			// pattern sees already-replaced text.
			Matcher m = sanitizePattern.matcher(replacePattern.matcher(msg).replaceAll(STRINGS[59]));
			String safeText = m.replaceAll(STRINGS[58]);
			return safeText;
		} catch (Exception e) {
			// do not risk propagating further issues to the caller, just return the
			// original message
			return msg;
		}
	}

	/**
	 * Assign a custom GWTrustManager whose SSLContext is used instead of the
	 * accept-all context when all SSL certificates are to be accepted.
	 * 
	 */
	public static void setTrustManager(GWTrustManager trustManager) {
		// Static and unsynchronized. The value applies to every later trustAll client built by
		// createHttpClient, from any thread.
		HttpUtil.trustManager = trustManager;
	}

	
	/**
	 * Returned by httpPostAndDownloadFile with its client still open. The caller owns both in and
	 * httpClient and must close the stream and shut down the client when done.
	 */
	public static class FileDownload {

		public HttpClient httpClient;

		public InputStream in;

		/**
		 * -1 means the response carried no length header.
		 */
		public long length = -1;

		/**
		 * Taken from the response's disposition header parameter.
		 */
		public String filename;

		public FileDownload(final HttpClient httpClient, final InputStream in, final long length, final String filename) {
			this.httpClient = httpClient;
			this.in = in;
			this.length = length;
			this.filename = filename;
		}
	}


	/**
	 * Create scheme for the default context using environmental SSLContext and the URL passed in
	 */
	private static Scheme createDefaultScheme(final URL url) throws NoSuchAlgorithmException {
		// SSLContext.getDefault() reflects the JVM's standard trust and key store configuration,
		// so certificate checks here follow the platform defaults.
		SSLContext context = SSLContext.getDefault();
		DefaultContextSSLSocketFactory sf = new DefaultContextSSLSocketFactory(context);
		int port = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();
		// The scheme is registered at the URL's own port, so a non-default port still uses this
		// socket factory.
		Scheme scheme = new Scheme(STRINGS[28], port, sf);
		return scheme;
	}

	
	/**
     * Initialize http client depending on web auth configuration.
     * 
     */
	private static HttpClient createAuthClient(WebAuthConfiguration authConfig, String targetHost, HttpRequestBase httpRequestBase) throws Exception {
		// NTLM and BASIC_AUTH both use BasicAuthInitializerImpl with the target host. PKI uses
		// PKIAuthInitializerImpl with no host, and any other scheme throws GWException. The caller
		// must pass the request it will send, because PKI inspects its method.
		HttpClient httpClient = null;

		// Choose the correct web authorization method
		switch (authConfig.getWebAuthScheme()) {
		case NTLM:
		case BASIC_AUTH:
			BasicAuthInitializerImpl basicAuthInitializer = new BasicAuthInitializerImpl();
			httpClient = basicAuthInitializer.createInitializedHttpClient(authConfig, targetHost);
			break;
		case PKI:
			PKIAuthInitializerImpl pkiAuthInitializer = new PKIAuthInitializerImpl();
			httpClient = pkiAuthInitializer.createInitializedHttpClient(authConfig, null);

			// run a preliminary GET against the same URI for PKI
			if (httpRequestBase.getMethod().equalsIgnoreCase(STRINGS[16])) {
				// The preliminary GET is a new request: it carries none of the caller's headers,
				// only the proxy header added next.
				HttpGet authGet = new HttpGet(httpRequestBase.getURI());

				applyProxyAuthHeader(authGet);

				HttpResponse authResponse = httpClient.execute(authGet);
				// Consuming the entity releases the connection, so the real request that follows
				// can reuse it.
				EntityUtils.consume(authResponse.getEntity());
			}
			break;
		default:
			throw new GWException(STRINGS[15]);
		}

		return httpClient;
	}

	private static HttpContext createAuthContext(WebAuthConfiguration authConfig, URL url) {
		// A fresh context per call, so the auth cache is never shared between requests.
		HttpClientContext localContext = HttpClientContext.create();
		BasicAuthCache authCache = new BasicAuthCache();
		HttpHost httpHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());

		// Choose the correct web authorization method
		switch (authConfig.getWebAuthScheme()) {
		case BASIC_AUTH:
			// Caching a BasicScheme for the host makes the client send Basic credentials on the
			// first request instead of waiting for a 401 challenge. NTLM and PKI get an empty
			// context.
			authCache.put(httpHost, new BasicScheme());
			localContext.setAuthCache(authCache);
			break;
		case NTLM:
		case PKI:
			break;
		default:
			break;
		}

		return localContext;
	}

	/**
	 * Perform an HTTP GET and return a JSONObject.
	 * 
	 * @param url String
	 * @param params Map<String, String>
	 * @param headers Map<String, String>
	 * @param webAuthConfiguration WebAuthConfiguration
	 * @param trustAll boolean
	 * @return JSONObject
	 */
	public static JSONObject httpGet(String url, final Map<String, String> params, final Map<String, String> headers, final WebAuthConfiguration webAuthConfiguration, final boolean trustAll) {
		// Sends a GET and parses a 200 response body as JSON. Any other status becomes an
		// exception that the catch turns into a RuntimeException with the URL. No setTimeouts call
		// is made here, so the client's own defaults govern timeouts.
		JSONObject jsonObject = null;
		HttpClient httpClient = null;
		HttpContext localContext = null;

		try {

			String queryStr = "";
			// A null value makes URLEncoder.encode throw NullPointerException, which the catch
			// wraps as a RuntimeException.
			if (params != null) {
				for (Iterator i = params.keySet().iterator(); i.hasNext();) {
					String key = (String) i.next();
					String value = params.get(key);
					queryStr += URLEncoder.encode(key, STRINGS[37]) + "" + URLEncoder.encode(value, STRINGS[42]) + "";
				}
			}
			// append the fixed parameter when the URL does not already carry it
			if (!url.contains(STRINGS[38])) {
				queryStr += STRINGS[41];
			}
			if (url.contains("")) {
				url = url + "" + queryStr;
			} else {
				url = url + "" + queryStr;
			}

			HttpGet httpGet = new HttpGet(url);

			// Headers:
			if (headers != null) {
				for (Iterator<String> keys = headers.keySet().iterator(); keys.hasNext();) {
					String key = keys.next();
					// setHeader replaces earlier values, and unlike addHeaders no default header
					// is added on this path.
					httpGet.setHeader(key, headers.get(key));
				}
			}

			// Parsed after the query is appended, so the host and port come from the final URL.
			URL u = new URL(url);

			if (webAuthConfiguration != null) {
				httpClient = createAuthClient(webAuthConfiguration, u.getHost(), httpGet);
				localContext = createAuthContext(webAuthConfiguration, u);
			} else {
				httpClient = createHttpClient(url, trustAll);
			}

			if (webAuthConfiguration != null) {
				applyProxyAuthHeader(httpGet);
			} else {
				// The cast holds on this branch because createHttpClient always returns a
				// DefaultHttpClient or its subclass SystemDefaultHttpClient.
				applyProxyCredentials((DefaultHttpClient) httpClient, httpGet);
			}

			HttpResponse response;

			// localContext is non-null only on the auth-config path, where it may hold the
			// preemptive Basic cache.
			if (localContext != null) {
				response = httpClient.execute(httpGet, localContext);
			} else {
				response = httpClient.execute(httpGet);
			}

			int resStatus = response.getStatusLine().getStatusCode();
			if (resStatus == HttpStatus.SC_OK) {
				jsonObject = parseJSONFromHttpResponse(response);
			} else {
				throw new Exception(STRINGS[36] + resStatus + STRINGS[43] + url);
			}
		} catch (Exception eh) {
			// A certificate-caused handshake failure is reported as SecurityException; every other
			// failure becomes RuntimeException with the original as cause. The finally block still
			// shuts the client down in both cases.
			if (eh instanceof SSLHandshakeException && eh.getCause() instanceof CertificateException) {
				throw new SecurityException(STRINGS[39] + url + STRINGS[40]);
			}
			throw new RuntimeException(STRINGS[35] + url + STRINGS[44], eh);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		// May be null when parseJSONFromHttpResponse met unparseable JSON.
		return jsonObject;
	}

	/**
	 * Perform an HTTP POST and return a JSONObject.
	 * 
	 * @param params Map<String,Object> parameters will be converted to
	 *        NameValuePair properties. strings will be passed through,
	 *        List<String> parameter values will be passed up one per entry for
	 *        the key
	 * @param headers Map<String,String>
	 * @param webAuthConfiguration WebAuthConfiguration
	 * @param trustAll boolean
	 * @return JSONObject
	 */
	public static JSONObject httpPost(final String url, final Map<String, Object> params, final Map<String, String> headers, final WebAuthConfiguration webAuthConfiguration, final boolean trustAll) {

		// Sends a form POST and parses a 200 response as JSON. The fixed pair goes first unless
		// the URL already contains STRINGS[8]. String values become one pair each, List values one
		// pair per element, and values of any other type are silently skipped.
		JSONObject jsonObject = null;
		HttpClient httpClient = null;
		HttpContext localContext = null;

		try {
			HttpPost httpPost = new HttpPost(url);

			URL u = new URL(url);

			// client init & context init
			if (webAuthConfiguration != null) {
				httpClient = createAuthClient(webAuthConfiguration, u.getHost(), httpPost);
				localContext = createAuthContext(webAuthConfiguration, u);
			} else {
				httpClient = createHttpClient(url, trustAll);
			}

			// Headers:
			if (headers != null) {
				for (Iterator<String> keys = headers.keySet().iterator(); keys.hasNext();) {
					String key = keys.next();
					httpPost.setHeader(key, headers.get(key));
				}
			}

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();

			// add the fixed parameter when the URL does not already carry it
			if (!url.contains(STRINGS[8])) {
				NameValuePair nvp = new BasicNameValuePair("", STRINGS[11]);
				postParams.add(nvp);
			}

			if (params != null) {
				for (Iterator i = params.keySet().iterator(); i.hasNext();) {
					String key = (String) i.next();
					if (params.get(key) instanceof String) {
						NameValuePair nvp = new BasicNameValuePair(key, String.valueOf(params.get(key)));
						postParams.add(nvp);
					} else if (params.get(key) instanceof List) {
						// The unchecked cast assumes String elements; a non-String element fails
						// with ClassCastException while the loop iterates.
						List<String> values = (List<String>) params.get(key);
						for (String value : values) {
							NameValuePair nvp = new BasicNameValuePair(key, value);
							postParams.add(nvp);
						}
					}
				}
			}
			httpPost.setEntity(new UrlEncodedFormEntity(postParams, STRINGS[7]));

			// proxy credentials or headers
			if (webAuthConfiguration != null) {
				applyProxyAuthHeader(httpPost);
			} else {
				applyProxyCredentials((DefaultHttpClient) httpClient, httpPost);
			}

			// localContext is null unless an auth configuration was given.
			HttpResponse response = httpClient.execute(httpPost, localContext);

			int resStatus = response.getStatusLine().getStatusCode();
			if (resStatus == HttpStatus.SC_OK) {
				jsonObject = parseJSONFromHttpResponse(response);
			} else {
				throw new Exception(STRINGS[9] + resStatus + STRINGS[10] + url);
			}
		} catch (Exception eh) {
			// Every failure, including a non-200 status, surfaces as RuntimeException with the
			// original as cause.
			throw new RuntimeException(eh);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return jsonObject;
	}

	/**
	 * Perform an HTTP POST and return the response content as a FileDownload.
	 * 
	 * @param params Map<String,Object> parameters will be converted to
	 *        NameValuePair properties. strings will be passed through,
	 *        List<String> parameter values will be passed up one per entry for
	 *        the key
	 * @param headers Map<String,String>
	 * @param webAuthConfiguration WebAuthConfiguration
	 * @param trustAll boolean
	 * @return FileDownload
	 */
	public static FileDownload httpPostAndDownloadFile(final String url, final Map<String, Object> params, final Map<String, String> headers, final WebAuthConfiguration webAuthConfiguration, final boolean trustAll) {

		// Same request building as httpPost but without the fixed pair, and with no finally block.
		// On a 200 the open client and response stream go to the caller inside FileDownload, which
		// is why nothing here shuts the client down.
		HttpClient httpClient = null;
		HttpContext localContext = null;

		try {
			HttpPost httpPost = new HttpPost(url);

			URL u = new URL(url);

			// client init & context init
			if (webAuthConfiguration != null) {
				httpClient = createAuthClient(webAuthConfiguration, u.getHost(), httpPost);
				localContext = createAuthContext(webAuthConfiguration, u);
			} else {
				httpClient = createHttpClient(url, trustAll);
			}

			// Headers:
			if (headers != null) {
				for (Iterator<String> keys = headers.keySet().iterator(); keys.hasNext();) {
					String key = keys.next();
					httpPost.setHeader(key, headers.get(key));
				}
			}

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			if (params != null) {
				for (Iterator i = params.keySet().iterator(); i.hasNext();) {
					String key = (String) i.next();
					if (params.get(key) instanceof String) {
						NameValuePair nvp = new BasicNameValuePair(key, String.valueOf(params.get(key)));
						postParams.add(nvp);
					} else if (params.get(key) instanceof List) {
						List<String> values = (List<String>) params.get(key);
						for (String value : values) {
							NameValuePair nvp = new BasicNameValuePair(key, value);
							postParams.add(nvp);
						}
					}
				}
			}
			httpPost.setEntity(new UrlEncodedFormEntity(postParams, STRINGS[30]));

			// proxy credentials or headers
			if (webAuthConfiguration != null) {
				applyProxyAuthHeader(httpPost);
			} else {
				applyProxyCredentials((DefaultHttpClient) httpClient, httpPost);
			}

			HttpResponse response = httpClient.execute(httpPost, localContext);

			int resStatus = response.getStatusLine().getStatusCode();
			if (resStatus == HttpStatus.SC_OK) {
				InputStream in = response.getEntity().getContent();
				Header lengthHeader = response.getFirstHeader(STRINGS[32]);
				long length = -1;
				if (lengthHeader != null && lengthHeader.getValue() != null) {
					// A non-numeric length header makes Long.valueOf throw NumberFormatException,
					// which the catch wraps as RuntimeException.
					length = Long.valueOf(lengthHeader.getValue());
				}

				Header contentDisposition = response.getFirstHeader(STRINGS[31]);
				// The response must carry the header named STRINGS[31] with a parameter named
				// STRINGS[33]. If either is absent, the dereference fails and surfaces as
				// RuntimeException.
				String filename = contentDisposition.getElements()[0].getParameterByName(STRINGS[33]).getValue();
				return new FileDownload(httpClient, in, length, filename);
			} else {
				throw new Exception(STRINGS[34] + resStatus + STRINGS[29] + url);
			}
		} catch (Exception eh) {
			throw new RuntimeException(eh);
		}
	}

	public static JSONObject postFilesToURLReturningJSON(String urlStr, final Map<String, String> filesToPost, Map<String, String> nameValuePairs, final Map<String, String> httpHeaders, final WebAuthConfiguration webAuthConfiguration, final boolean trustAll) throws Exception {
		// Multipart POST of local files plus text fields, with the reply parsed as JSON. A 413
		// becomes RequestEntityTooLargeException, other I/O failures a new IOException naming the
		// host, and unparseable JSON an HttpResponseException with status 503.
		JSONObject resJSON = null;
		HttpClient httpClient = null;
		HttpContext localContext = null;
		// Parsed before the try, so a malformed URL throws MalformedURLException directly and is
		// not turned into the host-specific IOException below.
		URL u = new URL(urlStr);

		try {
			if (nameValuePairs == null) {
				nameValuePairs = new HashMap<String, String>();
			}
			if(!nameValuePairs.containsKey("")) {
				nameValuePairs.put("", STRINGS[25]);
			}
			HttpPost httpPost = new HttpPost(urlStr);

			// client init & context init
			if (webAuthConfiguration != null) {
				httpClient = createAuthClient(webAuthConfiguration, u.getHost(), httpPost);
				localContext = createAuthContext(webAuthConfiguration, u);
			} else {
				httpClient = createHttpClient(urlStr, trustAll);
			}

			// Headers:
			if (httpHeaders != null) {
				for (Iterator<String> keys = httpHeaders.keySet().iterator(); keys.hasNext();) {
					String key = keys.next();
					httpPost.setHeader(key, httpHeaders.get(key));
				}
			}

			MultipartEntity mpEntity = new MultipartEntity();

			if (filesToPost != null) {
				for (Iterator i = filesToPost.keySet().iterator(); i.hasNext();) {
					Object key = i.next();
					Object value = filesToPost.get(key);
					// Each map value is a local file path. FileBody streams the file when the
					// entity is written, so a missing file fails during execute.
					ContentBody contentBody = new FileBody(new File((String) value));
					mpEntity.addPart((String) key, contentBody);
				}
			}

			if (nameValuePairs != null) {
				for (Iterator i = nameValuePairs.keySet().iterator(); i.hasNext();) {
					Object key = i.next();
					Object value = nameValuePairs.get(key);
					// Text fields are always UTF-8 here, unlike postFilesToURL, which takes the
					// charset from STRINGS[1].
					mpEntity.addPart((String) key, new StringBody((String) value, StandardCharsets.UTF_8));
				}
			}

			httpPost.setEntity(mpEntity);

			// proxy credentials or headers
			if (webAuthConfiguration != null) {
				applyProxyAuthHeader(httpPost);
			} else {
				applyProxyCredentials((DefaultHttpClient) httpClient, httpPost);
			}

			// BasicResponseHandler throws HttpResponseException for status 300 and above, which is
			// what makes the 413 check in the catch reachable.
			String responseStr = httpClient.execute(httpPost, new BasicResponseHandler(), localContext);
			if (responseStr == null) {
				throw new Exception(STRINGS[20]);
			} else {
				resJSON = new JSONObject(responseStr);
			}
		} catch (IOException ioe) {
			// A 413 Request Entity Too Large response is reported with its own exception
			if (ioe instanceof HttpResponseException && ((HttpResponseException) ioe).getStatusCode() == HttpStatus.SC_REQUEST_TOO_LONG) {
				throw new RequestEntityTooLargeException(STRINGS[22] + u.getHost() + STRINGS[24] + u.getHost() + STRINGS[23]);
			} else {
				// The replacement IOException keeps only the host and drops the original message
				// and cause.
				throw new IOException(STRINGS[27] + u.getHost() + STRINGS[21]);
			}
		} catch (JSONException jsone) {
			// JSON that fails to parse is reported as status 503, with the URL in the message.
			throw new HttpResponseException(503, STRINGS[26] + urlStr + STRINGS[19]);
		} finally {
			if (httpClient != null) {
				((CloseableHttpClient) httpClient).close();
			}
		}
		return resJSON;
	}

	/**
	 * Reads the entity line by line in the charset STRINGS[5] and rejoins the lines with newline,
	 * so CRLF endings become LF. An empty body throws; unparseable JSON prints a stack trace and
	 * returns null instead of throwing.
	 */
	public static JSONObject parseJSONFromHttpResponse(HttpResponse response) throws Exception {

		JSONObject jsonObject = null;
		BufferedReader reader = null;
		reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), STRINGS[5]));
		StringBuilder builder = new StringBuilder();
		for (String line = null; (line = reader.readLine()) != null;) {
			builder.append(line).append("\n");
		}

		String resultString = builder.toString();

		// Only a body with no characters at all is empty here. A body of a single blank line
		// becomes one newline, which passes this check and reaches the JSON parser.
		if(StringUtils.isEmpty(resultString)) {
			throw new Exception(STRINGS[6]);
		}
		
		try {
			jsonObject = new JSONObject(resultString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	public static String extractDomainFromUrl(final String url) {

		// Lowercases the URL and skips 8 or 7 leading characters when it starts with STRINGS[66]
		// or STRINGS[65]. A null url throws NullPointerException.
		String u = url.toLowerCase();
		int startIndex = 0;

		if (u.startsWith(STRINGS[66])) {
			startIndex = 8;
		} else if (u.startsWith(STRINGS[65])) {
			startIndex = 7;
		}

		u = u.substring(startIndex);

		if (u.contains("")) {
			return u.substring(0, u.indexOf(""));
		}

		if (u.contains("")) {
			u = u.substring(0, u.indexOf(""));
		}

		return u;

	}

	public static boolean isValidWebAdaptorUrl(String webAdaptorUrl) {
		
		// A null URL is rejected before any string work, since extractDomainFromUrl would throw on
		// null.
		if(webAdaptorUrl == null) {
			return false;
		}
		
		String url = webAdaptorUrl;
		
		// drop the last character when the URL ends with the marker
		if (webAdaptorUrl.endsWith("")) {
			url = webAdaptorUrl.substring(0, webAdaptorUrl.length() - 1);
		}

		String domain = extractDomainFromUrl(url).toLowerCase();
		int index;
		
		// The URL is checked in one of two ways, depending on whether the extracted domain
		// contains STRINGS[17].
		if(domain.contains(STRINGS[17])) {
			// In this branch url keeps its original case, and indexAfterProtocol compares prefixes
			// case-sensitively.
			index = indexAfterProtocol(url);
			if(index < 0) {
				return false;
			}
		
			// the part after the protocol must not split
			String remaining = url.substring(index);
			String[] split = remaining.split("");
			if(split.length > 1) {
				return false;
			}

			index = domain.indexOf(STRINGS[18]);
			// indexOf finds the first occurrence, and it must start exactly 11 characters before
			// the end. For a 30-character domain the match must begin at index 19; a later second
			// occurrence does not count.
			if(index >= 0 && index == domain.length() - 11) {
				return true;
			}
			
			return false;
		} else {

			// This branch lowercases first, so the prefix check in indexAfterProtocol matches
			// regardless of the original case.
			url = url.toLowerCase();

			index = indexAfterProtocol(url);
			if(index < 0) {
				return false;
			}

			// the part after the protocol must split into exactly two pieces
			String remaining = url.substring(index);
			String[] split = remaining.split("");
			if(split.length != 2) {
				return false;
			}

			return true;
		}
	}
	
	/**
	 * Returns how many leading characters to skip: 8 or 7 for the two prefixes STRINGS[73] and
	 * STRINGS[74], or -1 when neither matches. startsWith is case-sensitive.
	 */
	protected static int indexAfterProtocol(final String url) {
		if(url.startsWith(STRINGS[73])) {
			return 8;
		} else if (url.startsWith(STRINGS[74])) {
			return 7;
		}

		return -1;
	}

	// Reverses the character masking applied to the stored strings
	private static String decode(String encoded) {
		// XORs each character with a mask chosen by its index modulo 5, cycling through 24, 41,
		// 113, 84 and 126. For example, index 7 gives 7 % 5 = 2 and uses mask 113. XOR is its own
		// inverse, so the same masks restore the stored text, and the result is interned.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 24;
				break;
			case 1:
				mask = 41;
				break;
			case 2:
				mask = 113;
				break;
			case 3:
				mask = 84;
				break;
			default:
				mask = 126;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	static {
		// Each entry is decoded into STRINGS at the same position, so the index each method uses
		// must match its place in this table.
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		STRINGS = decoded;

		// These are decoded after STRINGS is set. If Pattern.compile rejects a decoded pattern,
		// the static initializer fails and the class cannot load (ExceptionInInitializerError).
		REFERER_CONST = decode("");
		replacePattern = Pattern.compile(decode(""));
		sanitizePattern = Pattern.compile(decode(""));
	}
}
