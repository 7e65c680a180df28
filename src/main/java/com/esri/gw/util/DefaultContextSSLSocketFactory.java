package com.esri.gw.util;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * TLS sockets of the given (environment's default) SSLContext, with the usual server name check.
 */
@SuppressWarnings("deprecation")
public class DefaultContextSSLSocketFactory extends SSLSocketFactory
{
    public DefaultContextSSLSocketFactory(final SSLContext sslContext)
    {
        super(sslContext);
    }
}
