package com.esri.gw.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the credential requests of outbound connections that a proxy server makes (no other server's) with the
 * JVM's standard proxy user and password properties of the request's protocol.
 */
public class HttpAuthenticator extends Authenticator {

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() != RequestorType.PROXY) {
			return null;
		}
		String protocol = getRequestingProtocol() == null ? "http" : getRequestingProtocol().toLowerCase();
		String user = System.getProperty(protocol + ".proxyUser");
		if (user == null) {
			return null;
		}
		String password = System.getProperty(protocol + ".proxyPassword", "");
		return new PasswordAuthentication(user, password.toCharArray());
	}
}
