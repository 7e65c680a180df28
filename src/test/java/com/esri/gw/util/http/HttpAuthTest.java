package com.esri.gw.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.GWException;
import com.esri.gw.util.HttpUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

class HttpAuthTest
{
    @Test
    void initializersSetUpClientsForTheirSchemes() throws Exception
    {
        // a web server that asks for credentials and answers those of DOM\\user
        final String expected = "Basic " + Base64.getEncoder().encodeToString("DOM\\user:secret".getBytes(StandardCharsets.UTF_8));
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final boolean signedIn = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            final byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            if(!signedIn)
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
            exchange.sendResponseHeaders(signedIn ? 200 : 401, signedIn ? body.length : -1);
            if(signedIn)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
            final WebAuthConfiguration config = new WebAuthConfiguration();
            config.setWebAuthScheme(WebAuthSchemeType.NTLM);
            config.setWebauthUsername("DOM\\user");
            config.setWebauthPassword("secret");

            try(CloseableHttpClient client = new NTLMAuthInitializerImpl().createInitializedHttpClient(config, "127.0.0.1");
                CloseableHttpResponse response = client.execute(new HttpGet(url)))
            {
                assertEquals(200, response.getStatusLine().getStatusCode());
                assertEquals("{\"ok\":true}", EntityUtils.toString(response.getEntity()));
            }

            // the TLS protocol and key store type they ask for are hidden (empty): they refuse
            assertThrows(GWException.class, () -> new BasicAuthInitializerImpl().createInitializedHttpClient(config, "127.0.0.1"));
            config.setWebauthCertificateFilename("client.p12");
            config.setWebauthCertificateData(new byte[0]);
            assertThrows(GWException.class, () -> new PKIAuthInitializerImpl().createInitializedHttpClient(config, null));
            // without credentials each refuses
            final WebAuthConfiguration none = new WebAuthConfiguration();
            assertThrows(GWException.class, () -> new NTLMAuthInitializerImpl().createInitializedHttpClient(none, "127.0.0.1"));
            assertThrows(GWException.class, () -> new PKIAuthInitializerImpl().createInitializedHttpClient(none, null));

            // HttpUtil reads the proxy settings under hidden (empty) property names, which Java refuses
            final RuntimeException failure = assertThrows(RuntimeException.class, () -> HttpUtil.httpGet(url, null, null, null, false));
            assertEquals(IllegalArgumentException.class, failure.getCause().getClass());
        }
        finally
        {
            server.stop(0);
        }
    }
}
