package com.esri.gw.security.oath;

/**
 * The secret key of a user's authenticator app, in Base32 as the app takes it.
 */
public class GWMfaAuthenticatorKey {

    private final String key;

    public GWMfaAuthenticatorKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
