package com.esri.gw.tools.twitter;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

/**
 * The OAuth consumer (the application's key and secret) and the provider (its token and
 * authorization addresses) that the proxy signs and asks with.
 */
public class TwitterProxyContext {
	private final OAuthConsumer consumer;
	private final OAuthProvider provider;

	public TwitterProxyContext(String consumerKey, String consumerSecret, String requestTokenUrl,
			String accessTokenUrl, String authorizationUrl) {
		this.consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
		this.provider = new DefaultOAuthProvider(requestTokenUrl, accessTokenUrl, authorizationUrl);
	}

	public OAuthConsumer getConsumer() {
		return consumer;
	}

	public OAuthProvider getProvider() {
		return provider;
	}
}
