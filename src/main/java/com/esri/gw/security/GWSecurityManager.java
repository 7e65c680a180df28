package com.esri.gw.security;

/**
 * The security of the gateway: what finds the user of a request.
 */
public class GWSecurityManager {

    private final GWSecurityRequestHandler securityRequestHandler;

    public GWSecurityManager(GWSecurityRequestHandler securityRequestHandler) {
        this.securityRequestHandler = securityRequestHandler;
    }

    public GWSecurityRequestHandler getSecurityRequestHandler() {
        return securityRequestHandler;
    }
}
