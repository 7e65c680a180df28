package com.esri.gw.security;

import com.esri.gw.oauth2.OAuth2Provider;

/**
 * The security of the gateway: what finds the user of a request, the store that validates users'
 * passwords, and the OAuth2 provider.
 */
public class GWSecurityManager {

    private final GWSecurityRequestHandler securityRequestHandler;

    private GWSecurityStore securityStore;

    private OAuth2Provider oauth2Provider;

    public GWSecurityManager(GWSecurityRequestHandler securityRequestHandler) {
        this.securityRequestHandler = securityRequestHandler;
    }

    public GWSecurityRequestHandler getSecurityRequestHandler() {
        return securityRequestHandler;
    }

    public GWSecurityStore getSecurityStore() {
        return securityStore;
    }

    public void setSecurityStore(GWSecurityStore securityStore) {
        this.securityStore = securityStore;
    }

    public OAuth2Provider getOauth2Provider() {
        return oauth2Provider;
    }

    public void setOauth2Provider(OAuth2Provider oauth2Provider) {
        this.oauth2Provider = oauth2Provider;
    }
}
