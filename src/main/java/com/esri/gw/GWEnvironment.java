/*
 * Plain mutable holder of the gateway's host settings: each field is written by its own setter and
 * read back unchanged by its getter, with no checks or conversions. Until a setter runs, the
 * string fields and the trust manager read as null, both ports as 0 and both flags as false.
 * Nothing synchronizes access, so a value set on one thread is not guaranteed to be seen on
 * another without ordering from outside.
 */
package com.esri.gw;

import com.esri.gw.security.GWTrustManager;

/**
 * Holds what the gateway knows of the host it runs on: its public and local names and ports.
 * The start listener fills it from the web app's settings.
 */
public class GWEnvironment
{
    private String hostname;
    private String portalHostname;
    private String gatewayURL;
    private String localHostname;
    /**
     * Ports are kept as given with no range check, so a port read as 0 cannot be told apart from
     * one never set.
     */
    private int localHTTPPort;
    private int localHTTPSPort;
    private boolean legacyContentType;
    private boolean serviceDirectoryDisabled;
    private GWTrustManager trustManager;

    public String getHostname()
    {
        return hostname;
    }

    public void setHostname(String hostname)
    {
        this.hostname = hostname;
    }

    public String getPortalHostname()
    {
        return portalHostname;
    }

    public void setPortalHostname(String portalHostname)
    {
        this.portalHostname = portalHostname;
    }

    public String getGatewayURL()
    {
        return gatewayURL;
    }

    public void setGatewayURL(String gatewayURL)
    {
        this.gatewayURL = gatewayURL;
    }

    public String getLocalHostname()
    {
        return localHostname;
    }

    public void setLocalHostname(String localHostname)
    {
        this.localHostname = localHostname;
    }

    public int getLocalHTTPPort()
    {
        return localHTTPPort;
    }

    public void setLocalHTTPPort(int localHTTPPort)
    {
        this.localHTTPPort = localHTTPPort;
    }

    public int getLocalHTTPSPort()
    {
        return localHTTPSPort;
    }

    public void setLocalHTTPSPort(int localHTTPSPort)
    {
        this.localHTTPSPort = localHTTPSPort;
    }

    /**
     * Not named get or is, so JavaBeans introspection sees allowLegacyContentType only as a
     * write-only property through its setter.
     */
    public boolean allowLegacyContentType()
    {
        return legacyContentType;
    }

    public void setAllowLegacyContentType(boolean legacyContentType)
    {
        this.legacyContentType = legacyContentType;
    }

    public boolean isServiceDirectoryDisabled()
    {
        return serviceDirectoryDisabled;
    }

    public void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled)
    {
        this.serviceDirectoryDisabled = serviceDirectoryDisabled;
    }

    public GWTrustManager getTrustManager()
    {
        return trustManager;
    }

    /**
     * Keeps the instance passed, and getTrustManager hands back that same shared object.
     */
    public void setTrustManager(GWTrustManager trustManager)
    {
        this.trustManager = trustManager;
    }
}
