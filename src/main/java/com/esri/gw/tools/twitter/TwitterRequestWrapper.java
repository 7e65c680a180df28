/*
 * Adapts an Apache HttpClient GET or POST to Signpost's HttpRequest so the OAuth consumer can read
 * and add headers before the request is sent. The constructor builds the concrete request at once.
 * For POST the parameters become a form-encoded body, and for GET they are appended to the URL.
 * Later calls read from or write to that built request, and unwrap hands it to HttpClient for
 * execution.
 */
package com.esri.gw.tools.twitter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.http.HttpRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

class TwitterRequestWrapper implements HttpRequest {

	private HttpUriRequest httpRequest;
	/**
	 * This is kept only for POST and stays null for GET, which makes getContentType and
	 * getMessagePayload return null.
	 */
	private HttpEntity entity;
	private boolean post;
	private String uri;
	private Map<String, String> parameters;
	private Map<String, String> headers;

	public TwitterRequestWrapper(String uri, boolean post,
			Map<String, String> parameters, Map<String, String> headers) {

		this.post = post;
		this.uri = uri;
		this.parameters = parameters;
		this.headers = headers;

		initRequest();
	}

	private void initRequest() {
		String url = getRequestUrl();

		if (post) {
			httpRequest = new HttpPost(url);			
			// The body encodes the parameters with the charset named by strings[3] and gets its
			// content type from strings[2] and strings[4].
			StringEntity entity = new StringEntity(encodeParameters(parameters), Charset.forName(strings[3]));
			entity.setContentType(new BasicHeader(strings[2], strings[4]));
			((HttpPost)httpRequest).setEntity(entity);
		} else
			httpRequest = new HttpGet(url);

		// Caller headers are applied after the body is set, and setHeader replaces any earlier
		// header of the same name.
		applyHeaders(httpRequest, headers);

		// Only HttpPost takes this branch, because HttpGet is not an entity-enclosing request.
		if (httpRequest instanceof HttpEntityEnclosingRequest)
			entity = ((HttpEntityEnclosingRequest) httpRequest).getEntity();
	}

	@Override
	public String getMethod() {
		return post ? strings[5] : strings[6];
	}

	@Override
	public String getRequestUrl() {
		// Because the ternary binds looser than ||, this reads as (empty or post) ? uri :
		// formatted. For example, GET with {q=a b} passes uri and "q=a+b" to the strings[7]
		// pattern, while POST or no parameters returns uri unchanged.
		return parameters.isEmpty() || post ? uri : 
			String.format(strings[7], uri, encodeParameters(parameters));
	}

	public void setRequestUrl(String requestUrl) {
		// The URL is fixed when the request is built in the constructor, so changing it afterwards
		// is refused.
		throw new UnsupportedOperationException(strings[1]);
	}

	public String getHeader(String name) {
		Header header = httpRequest.getFirstHeader(name);
		return header != null ? header.getValue() : null;
	}

	public void setHeader(String name, String value) {
		// Signpost's signature header lands directly on the wrapped request, so it goes out when
		// unwrap's result is executed.
		httpRequest.setHeader(name, value);
	}

	@Override
	public Map<String, String> getAllHeaders() {
		Map<String, String> headerMap = new HashMap<String, String>();
		Header[] headers = httpRequest.getAllHeaders();
		// A HashMap keeps one value per name, so a repeated header keeps only its last value here.
		for (Header header : headers)
			headerMap.put(header.getName(), header.getValue());
		return headerMap;
	}

	@Override
	public String getContentType() {
		if (entity == null) return null;
		
		Header contentType = entity.getContentType();
		return contentType != null ? contentType.getValue() : null;
	}

	public InputStream getMessagePayload() throws IOException {
		// StringEntity is repeatable, so each call gets a fresh stream over the same body.
		if (entity == null) return null;
		
		return entity.getContent();
	}

	@Override
	public Object unwrap() {
		return httpRequest;
	}

	private static void applyHeaders(HttpUriRequest httpRequest,
			Map<String, String> headers) {
		// A null headers map would fail here, because only emptiness is checked.
		if (headers.isEmpty()) return;
		
		for (String h : headers.keySet())
			httpRequest.setHeader(h, headers.get(h));
	}

	private static String encodeParameters(Map<String, String> parameters) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> pair : parameters.entrySet())
			list.add( new BasicNameValuePair(pair.getKey(), pair.getValue()));

		// The parameters are encoded with the charset named by strings[0], which is a separate
		// table entry from the body charset in strings[3].
		return URLEncodedUtils.format(list, Charset.forName(strings[0]));
	}
	private static final String[] strings;
	
	// Decodes the XOR-obfuscated string table
	static {
		String[] encoded = { "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] c = encoded[index].toCharArray();
			int i = 0;
			while (i < c.length) {
				int key;
				switch (i % 5) {
					case 0: key = 4; break;
					case 1: key = 88; break;
					case 2: key = 125; break;
					case 3: key = 1; break;
					default: key = 38;
				}
				c[i] = (char) (c[i] ^ key);
				i++;
			}
			decoded[index] = new String(c).intern();
		}
		strings = decoded;
	}

}
