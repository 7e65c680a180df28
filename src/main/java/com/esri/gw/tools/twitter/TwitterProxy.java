/*
 * Runs a three-legged OAuth flow through a Signpost consumer and provider taken from a
 * TwitterProxyContext, then signs and sends API calls with Apache HttpClient. getRequestToken gets
 * a request token and authorization URL, and getAccessToken trades that token plus the verifier
 * for an access token. proxyRequest wraps each call in a TwitterRequestWrapper, loads the access
 * token into the shared consumer, signs the request and executes the underlying HttpUriRequest.
 * The consumer holds one token pair at a time, so each method loads the token it needs before it
 * signs or exchanges anything.
 */
package com.esri.gw.tools.twitter;

import java.io.IOException;
import java.util.Map;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import oauth.signpost.http.HttpRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClientBuilder;

public class TwitterProxy {

	private static final Log log = LogFactory.getLog(TwitterProxy.class.getName());

	private OAuthConsumer consumer;
	private OAuthProvider provider;
	/**
	 * One client is built per proxy and reused for every proxied request.
	 */
	private final HttpClient client = HttpClientBuilder.create().build();

	public TwitterProxy(TwitterProxyContext context) {
		this.consumer = context.getConsumer();
		this.provider = context.getProvider();
	}

	protected RequestToken getRequestToken(String callbackUrl)
			throws OAuthMessageSignerException,
			OAuthNotAuthorizedException, OAuthExpectationFailedException,
			OAuthCommunicationException {
		// Signpost stores the new request token and secret on the consumer, which is why they are
		// read back from it below.
		String authorizationUrl = provider.retrieveRequestToken(consumer, callbackUrl);

		StringBuilder sb = new StringBuilder(strings[10]);
		sb.append(strings[9] + consumer.getToken());
		// the token secret is masked so it never reaches the log
		sb.append(strings[8] + "****");							
		sb.append(strings[11] + authorizationUrl + strings[12]);
		log.info(sb);

		// The real secret goes into the returned token even though the log shows it masked;
		// getAccessToken needs it later.
		return new RequestToken(consumer.getToken(), consumer.getTokenSecret(), authorizationUrl);
	}

	protected AccessToken getAccessToken(AccessToken tokenInfo,
			String oauthVerifier)
					throws OAuthMessageSignerException,
					OAuthNotAuthorizedException, OAuthExpectationFailedException,
					OAuthCommunicationException {

		// The consumer must hold the request token pair before the exchange, or the provider call
		// would be signed with whatever token it held last.
		consumer.setTokenWithSecret(tokenInfo.getToken(), tokenInfo.getTokenSecret());
		provider.retrieveAccessToken(consumer, oauthVerifier);

		StringBuilder sb = new StringBuilder(strings[14]);
		sb.append(strings[16] + consumer.getToken());
		// the token secret is masked so it never reaches the log
		sb.append(strings[15] + "****");							
		sb.append(strings[13]);
		log.info(sb);

		// After retrieveAccessToken the consumer holds the access token pair, not the request
		// token.
		return new AccessToken(consumer.getToken(), consumer.getTokenSecret());
	}

	public HttpResponse proxyRequest(AccessToken at, String uri, boolean post,
			Map<String, String> parameters, Map<String, String> headers)
					throws ClientProtocolException, IOException {

		HttpRequest request = new TwitterRequestWrapper(uri, post, parameters, headers);
		try {
			// Setting the token just before signing matters because the same consumer may have
			// been left holding another token by an earlier call.
			consumer.setTokenWithSecret(at.getToken(), at.getTokenSecret());
			consumer.sign(request);
		} catch (OAuthMessageSignerException
				| OAuthExpectationFailedException
				| OAuthCommunicationException e) {
			// The cause is logged, but the RuntimeException carries only the fixed message in
			// strings[1] and drops the original exception.
			log.warn(strings[0] + e);
			throw new RuntimeException(strings[1]);
		}

		// The check avoids building the header dump when debug logging is off.
		if (log.isDebugEnabled())
			logRequest(request);

		return client.execute((HttpUriRequest) request.unwrap());
	}

	private void logRequest(HttpRequest request) {
		// The map comes from TwitterRequestWrapper.getAllHeaders, so repeated header names show
		// only their last value.
		Map<String, String> headers = request.getAllHeaders();

		StringBuilder sb = new StringBuilder(strings[7]);
		for (String header : headers.keySet())
			sb.append(strings[5] + header
					+ strings[4]
							+ headers.get(header));

		sb.append(strings[2] + request.getContentType());
		sb.append(strings[6] + request.getRequestUrl());
		sb.append(strings[3] + request.getMethod());

		log.debug(sb);
	}
	private static final String[] strings;
	
	// Decodes the XOR-obfuscated string table
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] c = encoded[index].toCharArray();
			int i = 0;
			while (i < c.length) {
				int key;
				switch (i % 5) {
					case 0: key = 27; break;
					case 1: key = 39; break;
					case 2: key = 37; break;
					case 3: key = 53; break;
					default: key = 100;
				}
				c[i] = (char) (c[i] ^ key);
				i++;
			}
			decoded[index] = new String(c).intern();
		}
		strings = decoded;
	}

}
