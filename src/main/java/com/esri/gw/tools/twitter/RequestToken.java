package com.esri.gw.tools.twitter;

/**
 * An OAuth request token with its secret, and the address where the user authorizes it.
 */
public class RequestToken {
	private final String token;
	private final String tokenSecret;
	private final String authorizationUrl;

	public RequestToken(String token, String tokenSecret, String authorizationUrl) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.authorizationUrl = authorizationUrl;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public String getAuthorizationUrl() {
		return authorizationUrl;
	}
}
