package com.esri.gw.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every server certificate: used only where the caller asked to accept all certificates.
 */
public class AcceptAllTrustManager implements X509TrustManager
{
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
    {
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
    {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }
}
