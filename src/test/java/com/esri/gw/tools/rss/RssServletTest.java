/*
 * Tests the RSS servlet, the feed's line and polygon nodes, and the KML package's downloader
 * against a local feed server. feedHost answers every connection with the same small RSS body and
 * counts connections, so a test can tell whether a fetch happened. The servlet test goes through a
 * started WebAppServer; the node and downloader tests call their classes directly.
 */
package com.esri.gw.tools.rss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.Fakes;
import com.esri.gw.WebAppServer;
import com.esri.gw.tools.kml.Downloader;
import com.esri.gw.util.BytesExceededException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RssServletTest
{
    /**
     * FEED is 37 bytes, and the downloader test uses that length as its exact limit.
     */
    private static final byte[] FEED = "<rss><channel><item/></channel></rss>".getBytes(StandardCharsets.UTF_8);

    /**
     * A feed host on 127.0.0.1 that answers every request with FEED and counts the requests. It reads the request
     * leniently: the downloader sends a header whose name is a hidden string (empty), which stricter servers refuse.
     */
    private static ServerSocket feedHost(AtomicInteger requests) throws IOException
    {
        final ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        final Thread thread = new Thread(() -> {
            while(true)
                try(Socket socket = server.accept())
                {
                    final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    // The request line and headers are all discarded, so every path gets FEED.
                    for(String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
                        ;
                    requests.incrementAndGet();
                    final OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + FEED.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(FEED);
                }
                catch(IOException e)
                {
                    return;
                }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    void aFeedRequestIsAnsweredFromTheCacheIdBranchWithoutAFetch() throws Exception
    {
        // GET /rss through the container as web.xml joins the servlet. All the servlet's parameter names decode to
        // the same empty name, so the parameter that names the feed also names a cache id, and the cache-id branch
        // (cache off, no fallback resource) answers, empty, before any fetch.
        final AtomicInteger requests = new AtomicInteger();
        // Closing host at the end of the block makes accept throw, which ends the server thread.
        try(ServerSocket host = feedHost(requests); WebAppServer app = WebAppServer.start(Map.of()))
        {
            final String feedUrl = "http://127.0.0.1:" + host.getLocalPort() + "/feed";
            final WebAppServer.Response response = app.get("/rss?=" + URLEncoder.encode(feedUrl, "UTF-8"));
            assertEquals(200, response.status);
            assertEquals("", response.body);
            // Zero requests proves the answer came without any fetch from the host.
            assertEquals(0, requests.get());
        }
    }

    @Test
    void aLineOrPolygonWithoutCoordinatesClosesWithAnEmptyExtent() throws Exception
    {
        final LineNode line = new LineNode();
        line.endElement("line");
        // Closing a line with no coordinates does not throw and leaves its maximum x at
        // -Double.MAX_VALUE.
        assertEquals(-Double.MAX_VALUE, line.getExtent().getXMax());
        final PolygonNode polygon = new PolygonNode();
        polygon.endElement("polygon");
        assertEquals(-Double.MAX_VALUE, polygon.getExtent().getXMax());
    }

    @Test
    void theDownloaderFetchesWithinTheLimitAndRefusesMoreUnreachableOrNonHttp() throws Exception
    {
        final AtomicInteger requests = new AtomicInteger();
        final int closedPort;
        try(ServerSocket socket = new ServerSocket(0))
        {
            // The socket is closed at once, so nothing listens on this port and a connection to it
            // is refused.
            closedPort = socket.getLocalPort();
        }
        Fakes.allowDownloadsFrom("127.0.0.1");
        try(ServerSocket host = feedHost(requests))
        {
            final String url = "http://127.0.0.1:" + host.getLocalPort() + "/feed";
            final Downloader downloader = new Downloader();
            // A limit equal to the size, 37, returns the whole feed; at 36 the same fetch throws,
            // so a body exactly at the limit is accepted.
            assertArrayEquals(FEED, downloader.urlToByteArray(url, 5000, FEED.length));
            assertThrows(BytesExceededException.class, () -> downloader.urlToByteArray(url, 5000, FEED.length - 1));
            // An unreachable host yields null rather than an exception; the limit of 0 is never
            // tested, because no bytes arrive.
            assertNull(downloader.urlToByteArray("http://127.0.0.1:" + closedPort + "/feed", 5000, 0));
            // A file: URL also yields null and never reaches the host.
            assertNull(downloader.urlToByteArray("file:///etc/hostname", 5000, 0));
            // Two requests are the full fetch and the over-limit fetch; the closed port and the
            // file URL add none.
            assertEquals(2, requests.get());
        }
    }
}
