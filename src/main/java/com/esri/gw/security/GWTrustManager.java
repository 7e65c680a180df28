package com.esri.gw.security;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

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

    public void setTrustStore(String trustStore)
    {
        this.trustStore = trustStore;
    }

    public void setTrustStorePassword(String trustStorePassword)
    {
        this.trustStorePassword = trustStorePassword;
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
