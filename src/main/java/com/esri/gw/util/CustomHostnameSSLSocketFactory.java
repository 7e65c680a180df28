package com.esri.gw.util;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * TLS sockets of the given SSLContext whose server names are checked by the given verifier.
 */
@SuppressWarnings("deprecation")
public class CustomHostnameSSLSocketFactory extends SSLSocketFactory
{
    public CustomHostnameSSLSocketFactory(final SSLContext sslContext, final X509HostnameVerifier hostnameVerifier)
    {
        super(sslContext, hostnameVerifier);
    }
}
