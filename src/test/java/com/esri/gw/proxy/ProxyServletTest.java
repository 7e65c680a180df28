package com.esri.gw.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.WebAppServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProxyServletTest
{
    private static WebAppServer app;

    @BeforeAll
    static void start() throws Exception
    {
        app = WebAppServer.start(Map.of("trustedMachines", "127.0.0.1"));
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void theProxyAnswersBadGatewayWithoutCallingThePeer() throws Exception
    {
        // the proxy decodes the address with a character set whose name is a hidden string (empty): that throws, so
        // every request ends in 502 before any connection is made
        final AtomicInteger requests = new AtomicInteger();
        final HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        peer.start();
        try
        {
            assertEquals(502, app.get("/proxy?http://127.0.0.1:" + peer.getAddress().getPort() + "/x").status);
            assertEquals(0, requests.get());
        }
        finally
        {
            peer.stop(0);
        }
    }

    @Test
    void theProxyTakesAnyHostWithoutAskingTheTrustManager() throws Exception
    {
        // the servlet the start listener made and added for /proxy
        final ProxyServlet proxy = (ProxyServlet)((ServletHolder.Wrapper)((ServletContextHandler)((ContextHandler.Context)app.context())
            .getContextHandler()).getServletHandler().getServlet("ProxyServlet").getServlet()).getWrapped();
        // the trust check is switched on by a context attribute under a hidden (empty) name that the start does not
        // set: 127.0.0.2, which the trust manager does not trust (trustedMachines is 127.0.0.1), passes
        assertTrue(proxy.isUrlValid(new URL("http://127.0.0.2/x")));
        // the refused host pattern is hidden (empty): only an address without a host matches it
        assertFalse(proxy.isUrlValid(new URL("file:///etc/hostname")));
    }
}
