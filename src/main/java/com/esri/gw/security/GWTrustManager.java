package com.esri.gw.security;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Decides which servers the gateway trusts over TLS: those whose certificates the trust store
 * holds, or the JVM's default ones when no trust store is set.
 */
public class GWTrustManager
{
    private String trustStore;
    private String trustStorePassword;
    private SSLContext sslContext;
    private String[] trustedMachines = new String[0];
    private String[] allowedReferers = new String[0];

    public void setTrustStore(String trustStore)
    {
        this.trustStore = trustStore;
    }

    public void setTrustStorePassword(String trustStorePassword)
    {
        this.trustStorePassword = trustStorePassword;
    }

    /**
     * The machines (host names) the gateway trusts, separated by commas or spaces; null: none.
     */
    public void setTrustedMachines(String machines)
    {
        trustedMachines = (machines == null || machines.trim().isEmpty()) ? new String[0] : machines.trim().split("[,\\s]+");
    }

    public String[] getTrustedMachines()
    {
        return trustedMachines.clone();
    }

    /**
     * The referer patterns (regular expressions) that the proxy allows; null: none.
     */
    public void updateAllowedReferersList(String[] referers)
    {
        allowedReferers = (referers == null) ? new String[0] : referers.clone();
    }

    /**
     * True when the URL's host is a trusted machine or the URL matches an allowed referer pattern.
     */
    public boolean isTrustedUrl(URL url)
    {
        for(final String machine : trustedMachines)
            if(machine.equalsIgnoreCase(url.getHost()))
                return true;
        for(final String referer : allowedReferers)
            if(url.toString().matches(referer))
                return true;
        return false;
    }

    /**
     * The host name check that goes with the TLS context: the JVM's default one.
     */
    public HostnameVerifier getHostnameVerifier()
    {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * Loads the trust store and builds the TLS context from it.
     */
    public void init() throws Exception
    {
        if(trustStore == null)
        {
            sslContext = SSLContext.getDefault();
            return;
        }
        final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try(InputStream in = new FileInputStream(trustStore))
        {
            store.load(in, (trustStorePassword == null) ? null : trustStorePassword.toCharArray());
        }
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, factory.getTrustManagers(), null);
    }

    public SSLContext getSSLContext()
    {
        try
        {
            if(sslContext == null)
                sslContext = SSLContext.getDefault();
            return sslContext;
        }
        catch(final GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
