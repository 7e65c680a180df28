package com.esri.gw.tools.twitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

class TwitterProxyTest
{
    @Test
    void getsARequestTokenAndSignsTheProxiedRequest() throws Exception
    {
        // a local OAuth provider and API host on 127.0.0.1: the request token endpoint answers a token and secret,
        // the API records the Authorization header that the proxy signed the request with
        final AtomicReference<String> authorization = new AtomicReference<String>();
        final HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/request_token", exchange -> {
            final byte[] body = "oauth_token=rt&oauth_token_secret=rs&oauth_callback_confirmed=true".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.createContext("/api", exchange -> {
            authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        host.start();
        try
        {
            final String base = "http://127.0.0.1:" + host.getAddress().getPort();
            final TwitterProxy proxy = new TwitterProxy(new TwitterProxyContext("ck", "cs", base + "/request_token",
                base + "/access_token", base + "/authorize"));

            final RequestToken token = proxy.getRequestToken("oob");
            assertEquals("rt", token.getToken());
            assertEquals("rs", token.getTokenSecret());
            assertEquals(base + "/authorize?oauth_token=rt", token.getAuthorizationUrl());

            final HttpResponse response = proxy.proxyRequest(new AccessToken("at", "as"), base + "/api", false, Map.of(), Map.of());
            assertEquals("ok", EntityUtils.toString(response.getEntity()));
            assertTrue(authorization.get().startsWith("OAuth "), authorization.get());
            assertTrue(authorization.get().contains("oauth_consumer_key=\"ck\""), authorization.get());
            assertTrue(authorization.get().contains("oauth_token=\"at\""), authorization.get());
            assertTrue(authorization.get().contains("oauth_signature=\""), authorization.get());
        }
        finally
        {
            host.stop(0);
        }
    }
}
