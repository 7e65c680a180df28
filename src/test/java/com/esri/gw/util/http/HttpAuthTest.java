package com.esri.gw.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.GWException;
import com.esri.gw.util.HttpUtil;

import org.junit.jupiter.api.Test;

class HttpAuthTest
{
    @Test
    void initializersRefuseWhatTheyCannotSetUp()
    {
        final WebAuthConfiguration config = new WebAuthConfiguration();
        config.setWebauthUsername("DOM\\user");
        config.setWebauthPassword("secret");
        // the TLS protocol and key store type they ask for are hidden (empty): they refuse
        assertThrows(GWException.class, () -> new BasicAuthInitializerImpl().createInitializedHttpClient(config, "127.0.0.1"));
        config.setWebauthCertificateFilename("client.p12");
        config.setWebauthCertificateData(new byte[0]);
        assertThrows(GWException.class, () -> new PKIAuthInitializerImpl().createInitializedHttpClient(config, null));
        // without a certificate PKI refuses
        assertThrows(GWException.class, () -> new PKIAuthInitializerImpl().createInitializedHttpClient(new WebAuthConfiguration(), null));

        // HttpUtil reads the proxy settings under hidden (empty) property names, which Java refuses before any connection
        final RuntimeException failure = assertThrows(RuntimeException.class,
            () -> HttpUtil.httpGet("http://127.0.0.1:1/data", null, null, null, false));
        assertEquals(IllegalArgumentException.class, failure.getCause().getClass());
    }
}
