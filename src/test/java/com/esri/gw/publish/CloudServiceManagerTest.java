package com.esri.gw.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.GWException;
import com.esri.gw.WebAppServer;
import com.esri.gw.cache.MemoryCacheHashImpl;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.hive.AmazonHiveInfo;
import com.esri.gw.data.hive.AzureHiveInfo;
import com.esri.gw.data.hive.ServiceTypeToProviderHive;

import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The cloud service manager that the start joins to its Azure publisher and the database. */
class CloudServiceManagerTest
{
    private static final AtomicInteger requests = new AtomicInteger();
    private static HttpServer host;
    private static WebAppServer app;
    private static CloudServiceManager cloud;
    private static MemoryCacheHashImpl cache;

    @BeforeAll
    static void start() throws Exception
    {
        // the hosting's servers: one on 127.0.0.1 that answers every request with an empty JSON object
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        host.start();
        // the publisher's paths; the host comes with the account's hive
        app = WebAppServer.start(Map.of("azureDeleteServerURL", "/servers/delete", "azureDbInfoURL", "/servers/db",
            "azureReportsURL", "/reports"));
        cloud = app.part(CloudServiceManager.class);
        cache = app.part(MemoryCacheHashImpl.class);
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
        host.stop(0);
    }

    @Test
    void theAccountsAzureHostingIsAskedThroughThePublisherWhoseCallsFailBeforeReachingTheHost()
    {
        // the account's hives in the database's cache (account id to hive id, hive id to hives: the key prefixes
        // are hidden, empty)
        final AzureHiveInfo hive = new AzureHiveInfo().setCsmUrl("http://127.0.0.1:" + host.getAddress().getPort());
        cache.set("acct1", "hive1");
        cache.set("hive1", new ServiceTypeToProviderHive().setFeatures(hive));
        // the tenant's place in each path is hidden (empty), so the account id goes before every character of the
        // path, the host's port among them: the URL can't be signed (deleting, database information) or its query
        // can't be encoded (reports, whose encoding name is hidden); each call ends in the error answer, whose
        // message is hidden text too
        assertFalse(cloud.deleteServer(new GWUser().setUsername("admin"), new GWAccount().setId("acct1")));
        // the answer holds no usage under its hidden key
        assertEquals(-1, cloud.getDatabaseInfo("acct1", null).getDatabaseUsage());
        assertEquals("{\"error\":\"\"}", cloud.getReports("acct1", null));
        // nothing reached the host; the failed deletion kept the hive (freeing it would have been refused by the
        // database, which gets only hidden statements)
        assertEquals(0, requests.get());
    }

    @Test
    void withoutAnAzureHiveNothingIsAskedOfThePublisher()
    {
        // an account in no cache: the database refuses the hidden statement that would read its hives
        final GWException refused = assertThrows(GWException.class, () -> cloud.getReports("acct2", null));
        assertTrue(assertInstanceOf(SQLException.class, refused.getCause()).getMessage().contains("Query was empty"));
        // an account whose features are hosted elsewhere: no server to delete, no information, no reports
        cache.set("acct3", "hive3");
        cache.set("hive3", new ServiceTypeToProviderHive().setFeatures(new AmazonHiveInfo()));
        assertFalse(cloud.deleteServer(new GWUser().setUsername("admin"), new GWAccount().setId("acct3")));
        assertNull(cloud.getDatabaseInfo("acct3", null));
        assertNull(cloud.getReports("acct3", null));
        assertEquals(0, requests.get());
    }
}
