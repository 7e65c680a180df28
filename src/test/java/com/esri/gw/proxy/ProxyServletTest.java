package com.esri.gw.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.Fakes;
import com.esri.gw.WebAppServer;
import com.esri.gw.security.GWTrustManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponseWrapper;

import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

class ProxyServletTest
{
    /** A peer server on 127.0.0.1 that answers "peer" and counts the requests. */
    private static HttpServer peer(AtomicInteger requests) throws Exception
    {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("peer".getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void theProxyAnswersBadGatewayWithoutCallingThePeer() throws Exception
    {
        // the proxy decodes the address with a character set whose name is a hidden string (empty): that throws, so
        // every request ends in 502 before any connection is made
        final AtomicInteger requests = new AtomicInteger();
        final HttpServer host = peer(requests);
        try(WebAppServer app = WebAppServer.start(Map.of()))
        {
            assertEquals(502, app.get("/proxy?http://127.0.0.1:" + host.getAddress().getPort() + "/x").status);
            assertEquals(0, requests.get());
        }
        finally
        {
            host.stop(0);
        }
    }

    @Test
    void withProxyParamsTheAuthProxyRefusesHostlessUrlsAndFailsBeforeConnecting() throws Exception
    {
        // GWProxyParams is read from the request attribute whose name is hidden (empty). The authenticating proxy
        // refuses an address without a host (400); for others it reads a system property whose name is hidden, which
        // throws, so it answers 502 without a connection. The trust manager trusts the machines of its setting.
        final AtomicInteger requests = new AtomicInteger();
        final HttpServer host = peer(requests);
        try(WebAppServer app = WebAppServer.start(Map.of("trustedMachines", "127.0.0.1")))
        {
            final ProxyServlet proxy = (ProxyServlet)((ServletHolder.Wrapper)((ServletContextHandler)((ContextHandler.Context)app.context())
                .getContextHandler()).getServletHandler().getServlet("ProxyServlet").getServlet()).getWrapped();
            final String peerUrl = "http://127.0.0.1:" + host.getAddress().getPort() + "/x";
            assertEquals(400, proxied(proxy, new GWProxyParams("file:///etc/hostname", null, "user", "secret")));
            assertEquals(502, proxied(proxy, new GWProxyParams(peerUrl, null, "user", "secret")));
            assertEquals(0, requests.get());

            assertTrue(proxy.isUrlValid(new URL(peerUrl)));
            assertFalse(proxy.isUrlValid(new URL("file:///etc/hostname")));
            final GWTrustManager trust = app.part(GWTrustManager.class);
            assertTrue(trust.isTrustedUrl(new URL(peerUrl)));
            assertFalse(trust.isTrustedUrl(new URL("http://127.0.0.2/x")));
        }
        finally
        {
            host.stop(0);
        }
    }

    /** The status the proxy sets for a GET carrying these parameters. */
    private static int proxied(ProxyServlet proxy, GWProxyParams params) throws Exception
    {
        final HttpServletRequest request = new HttpServletRequestWrapper(Fakes.request(Map.of()))
        {
            @Override
            public String getMethod()
            {
                return "GET";
            }

            @Override
            public Enumeration<String> getHeaderNames()
            {
                return Collections.emptyEnumeration();
            }
        };
        request.setAttribute("", params);
        final int[] status = {200};
        proxy.service(request, new HttpServletResponseWrapper(Fakes.response(new ByteArrayOutputStream()))
        {
            @Override
            public void setStatus(int sc)
            {
                status[0] = sc;
            }

            @Override
            public PrintWriter getWriter()
            {
                return new PrintWriter(new StringWriter());
            }
        });
        return status[0];
    }
}
