package com.esri.gw.collaboration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.WebAppServer;
import com.esri.gw.data.GWAccount;
import com.esri.gw.util.json.JSONObject;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

class CollaborationTest
{
    @Test
    void theStartedSchedulerHandsItsSyncJobsToTheCollaborationManager() throws Exception
    {
        try(WebAppServer app = WebAppServer.start(Map.of()))
        {
            final RealTimeScheduler scheduler = app.part(RealTimeScheduler.class);
            // the started manager takes both jobs
            scheduler.schedule(GWJobType.ConfigSync, "job", "group", Map.of("", "c1"), false, null, 0, 0);
            scheduler.schedule(GWJobType.ItemSync, "job", "group", Map.of("", "c1"), false, null, 0, 0);

            // what reaches a manager: the job data's keys are hidden (empty), so every id is the value under ""
            final List<String> calls = new ArrayList<String>();
            scheduler.setCollaborationManager(new CollaborationManager(null) {
                @Override
                public void configSync(String collaborationId, String collaborationWorkspaceId)
                {
                    calls.add("configSync " + collaborationId + " " + collaborationWorkspaceId);
                }

                @Override
                public void sync(String collaborationId, String syncId, String collaborationWorkspaceId, String participantId)
                {
                    calls.add("sync " + collaborationId + " " + syncId + " " + collaborationWorkspaceId + " " + participantId);
                }
            });
            scheduler.schedule(GWJobType.ConfigSync, "job", "group", Map.of(), false, null, 0, 0);
            scheduler.schedule(GWJobType.ConfigSync, "job", "group", Map.of("collaborationId", "c1"), false, null, 0, 0);
            scheduler.schedule(GWJobType.ConfigSync, "job", "group", Map.of("", "c1"), false, null, 0, 0);
            scheduler.schedule(GWJobType.ItemSync, "job", "group", Map.of("", "c1"), false, null, 0, 0);
            assertEquals(List.of("configSync null null", "configSync c1 c1", "sync c1 c1 c1 null"), calls);
        }
    }

    @Test
    void theOnlinePeerClientPingsByItsUrlsAndPassesEventsThroughTheStartedManager() throws Exception
    {
        final AtomicInteger requests = new AtomicInteger();
        final HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        peer.start();
        try(WebAppServer app = WebAppServer.start(Map.of()))
        {
            final CollaborationManager manager = app.part(CollaborationManager.class);
            final String peerUrl = "http://127.0.0.1:" + peer.getAddress().getPort() + "/portal/sharing";
            final long start = System.currentTimeMillis();

            // a peer on another org base is down: the events sent to it are dropped, none come back
            final PeerOnlineClient other = new PeerOnlineClient(manager, peerUrl, "/other");
            assertFalse(other.pingPortal(false));
            assertFalse(other.healthCheck());
            other.sendCollaborationEventsRequest("c1", "p1", new JSONObject("{\"a\":1}"), null);
            assertNull(other.receiveCollaborationEvents("c1", new GWAccount(), "p1", "p2", 0, false, false, null));

            // a peer on this org base is up; what is sent to it comes back under the time it came in
            final PeerOnlineClient client = new PeerOnlineClient(manager, peerUrl, "/sharing");
            assertTrue(client.pingPortal(false));
            assertTrue(client.healthCheck());
            client.sendCollaborationEventsRequest("c1", "p1", new JSONObject("{\"b\":2}"), null);
            final JSONObject events = client.receiveCollaborationEvents("c1", new GWAccount(), "p1", "p2", start, false, false, null);
            assertEquals(1, events.length());
            assertEquals(2, events.getJSONObject(events.keys().next()).getInt("b"));
            assertEquals(0, client.receiveCollaborationEvents("c2", new GWAccount(), "p1", "p2", start, false, false, null).length());

            // the online client answers from this server: the peer is never called; the sync HTTP client's protocol
            // name is hidden, so it takes every URL for TLS of a hidden (unknown) algorithm and finds the live peer dead
            assertFalse(FeatureServicesSyncHttpClient.isURLAlive(peerUrl));
            assertEquals(0, requests.get());
        }
        finally
        {
            peer.stop(0);
        }
    }

    @Test
    void keysMadeByTheCallerRoundTripWhileTheBuiltInDemoNamesAHiddenAlgorithm() throws Exception
    {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        final KeyPair keys = generator.generateKeyPair();
        final String xform = "RSA/ECB/PKCS1Padding";
        final byte[] message = "collaboration".getBytes();

        assertArrayEquals(message, PubPriKeEncryption.decrypt(PubPriKeEncryption.encrypt(message, keys.getPublic(), xform), keys.getPrivate(), xform));
        assertArrayEquals(message, PubPriKeEncryption.checkSignature(PubPriKeEncryption.sign(message, keys.getPrivate(), xform), keys.getPublic(), xform));
        assertThrows(NoSuchAlgorithmException.class, () -> PubPriKeEncryption.main(new String[0]));
    }

    @Test
    void aDeletePolicyNeedsItsReceivedFlagAndItsTwoFlagsShareOneHiddenKey()
    {
        // the shared flag is optional, the received flag is not
        assertThrows(RuntimeException.class, () -> CollaborationItemDeletePolicy.fromJsonObject(new JSONObject()));

        // both flags are written under the same (empty) key: the received flag, written last, stands for both
        final JSONObject json = new CollaborationItemDeletePolicy(true, false).toJson();
        assertEquals("{\"\":false}", json.toString());
        final CollaborationItemDeletePolicy read = CollaborationItemDeletePolicy.fromJsonObject(json);
        assertFalse(read.getDeleteItemsIHaveShared());
        assertFalse(read.getDeleteItemsIHaveReceived());
        assertTrue(CollaborationItemDeletePolicy.fromJsonObject(new CollaborationItemDeletePolicy(false, true).toJson()).getDeleteItemsIHaveShared());
    }
}
