package com.esri.gw.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.WebAppServer;
import com.esri.gw.data.hive.AzureHiveInfo;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

class AzureServicePublisherTest
{
    @Test
    void theStartedPublisherSignsItsCallsWhichFailBeforeReachingTheHost() throws Exception
    {
        // the hosting's servers: one on 127.0.0.1 that answers every request with an empty JSON object
        final AtomicInteger requests = new AtomicInteger();
        final HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        host.start();
        try(WebAppServer app = WebAppServer.start(Map.of("azureCreateServerURL", "/csm/servers/create",
            "azurePublishURL", "/pub/publish")))
        {
            final AzureServicePublisher publisher = app.part(AzureServicePublisher.class);
            final String hostUrl = "http://127.0.0.1:" + host.getAddress().getPort();
            final AzureHiveInfo hive = new AzureHiveInfo().setCsmUrl(hostUrl);
            hive.setPubUrl(hostUrl);

            // the request is signed with the signer the start made (no key: no signature, so the parameter whose
            // name is hidden holds null); the HTTP helper then reads its proxy settings from a system property whose
            // name is hidden (empty), which throws before any connection: the call ends false, the host sees nothing
            final Map<String, String> props = new HashMap<String, String>();
            assertFalse(publisher.createServer(props, hive));
            assertTrue(props.containsKey(""));
            assertNull(props.get(""));

            // a publication ends in the error answer: the hidden text and the exception's message
            assertEquals("{\"error\":\"key can't be empty\"}", publisher.publishService("", new HashMap<String, String>(), hive));
            assertEquals(0, requests.get());
        }
        finally
        {
            host.stop(0);
        }
    }
}
