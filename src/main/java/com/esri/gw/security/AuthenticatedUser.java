package com.esri.gw.security;

/**
 * Who a request is made by, as its access token tells: the user, the OAuth2 client or the device.
 */
public class AuthenticatedUser {

    private final AccessToken token;

    public AuthenticatedUser(AccessToken token) {
        this.token = token;
    }

    public String getUsername() {
        return token.getUsername();
    }

    public boolean isImpersonated() {
        return token.isImpersonated();
    }

    public String getClientId() {
        return token.getOAuthClientId();
    }

    public String getDeviceId() {
        return token.getDeviceId();
    }

    public boolean isWeakToken() {
        return token.isWeakToken();
    }

    public String getServerId() {
        return token.getServerId();
    }

    /**
     * The tier that authenticated the user: none for a user known by an access token of the gateway
     * (a web tier, the container, would authenticate its users itself).
     */
    public String getAuthTier() {
        return null;
    }

    public AccessToken getToken() {
        return token;
    }
}
