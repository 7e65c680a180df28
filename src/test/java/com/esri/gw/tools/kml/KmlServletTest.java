/*
 * Tests the KML service end to end and its geometry writer on its own. A local socket server
 * answers the servlet's fetches and counts each connection, so a test can tell whether the
 * downloader reached it. call drives GET /kml through a started WebAppServer and returns the body,
 * which the error tests parse as JSON. The last test builds a MultiGeometry by hand and writes it
 * through a JSONWriter.
 */
package com.esri.gw.tools.kml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.gw.Fakes;
import com.esri.gw.WebAppServer;
import com.esri.gw.tools.kml.node.PointNode;
import com.esri.gw.tools.kml.node.PolygonNode;
import com.esri.gw.tools.kml.object.Line;
import com.esri.gw.tools.kml.object.MultiGeometry;
import com.esri.gw.util.json.JSONObject;
import com.esri.gw.util.json.JSONWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class KmlServletTest
{
    /**
     * Only a request line containing /doc.kml gets this one-placemark document; any other path
     * gets an HTML page.
     */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>d</name><Placemark><name>p</name>"
        + "<Point><coordinates>-122.0,37.0,0</coordinates></Point></Placemark></Document></kml>";

    /**
     * A document host on 127.0.0.1: /doc.kml answers KML, any other path an HTML page. It reads the request
     * leniently: the downloader sends a header whose name is a hidden string (empty), which stricter servers refuse.
     */
    private static ServerSocket host(AtomicInteger requests) throws Exception
    {
        Fakes.allowDownloadsFrom("127.0.0.1");
        // Port 0 takes any free port and the socket binds to loopback only; tests read the port
        // back with getLocalPort.
        final ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        final Thread thread = new Thread(() -> {
            // Connections are served one at a time until accept throws, which happens once the
            // test's try-with-resources closes the socket; the thread then returns.
            while(true)
                try(Socket socket = server.accept())
                {
                    final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    final String requestLine = in.readLine();
                    // Header lines are skipped up to the blank line, so only the request line
                    // chooses the body.
                    for(String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
                        ;
                    // Counted once for each connection whose headers were read, before the answer
                    // is written.
                    requests.incrementAndGet();
                    final byte[] body = (requestLine != null && requestLine.contains("/doc.kml") ? KML : "<html><body>no map here</body></html>")
                        .getBytes(StandardCharsets.UTF_8);
                    final OutputStream out = socket.getOutputStream();
                    // Content-Length with Connection: close lets the client read exactly the body,
                    // and the socket closes when the try block ends.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                }
                catch(IOException e)
                {
                    return;
                }
        });
        // A daemon thread does not keep the JVM alive if the loop never returns.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** The body that GET /kml answers for these parameters, through the container as web.xml joins the servlet. */
    private static String call(WebAppServer app, String url, String outSR) throws Exception
    {
        // The URL is encoded because it carries its own ':' and '/'; outSR goes in raw, as a
        // number such as 102100.
        return app.get("/kml?url=" + URLEncoder.encode(url, "UTF-8") + "&outSR=" + outSR).body;
    }

    @Test
    void aKmlDocumentIsFetchedParsedAndWrittenAsJson() throws Exception
    {
        // the element names that KmlNode looks for are hidden strings (empty), so no element of the document is
        // taken for a feature: the service has no features and makeSimpleJson writes an empty object
        final AtomicInteger requests = new AtomicInteger();
        try(ServerSocket host = host(requests); WebAppServer app = WebAppServer.start(Map.of()))
        {
            final String url = "http://127.0.0.1:" + host.getLocalPort() + "/doc.kml";
            assertEquals("{}", call(app, url, "102100"));
            assertEquals(1, requests.get());
            // the same host under a name that is not one of the allowed hosts is not asked
            final JSONObject unlisted = new JSONObject(call(app, url.replace("127.0.0.1", "localhost"), "102100"));
            assertEquals(400, unlisted.getJSONObject("error").getInt("code"));
            // The count stays at 1, so the unlisted host is refused before any connection is made.
            assertEquals(1, requests.get());
        }
    }

    @Test
    void aDocumentThatIsNotKmlOrAnUnknownOutputReferenceIsAnError() throws Exception
    {
        final AtomicInteger requests = new AtomicInteger();
        try(ServerSocket host = host(requests); WebAppServer app = WebAppServer.start(Map.of()))
        {
            final String base = "http://127.0.0.1:" + host.getLocalPort();
            final JSONObject notKml = new JSONObject(call(app, base + "/page.html", "102100"));
            assertEquals(400, notKml.getJSONObject("error").getInt("code"));
            final JSONObject badSr = new JSONObject(call(app, base + "/doc.kml", "2193"));
            assertEquals(400, badSr.getJSONObject("error").getInt("code"));
            // Two requests means both documents were fetched: the page is rejected after download
            // as not KML, and 2193 is rejected only after the KML arrived.
            assertEquals(2, requests.get());
        }
    }

    @Test
    void aMultiGeometryOfPolygonsIsWrittenWithTheRingsOfEach() throws Exception
    {
        final Utils utils = new Utils();
        final MultiGeometry multiGeometry = new MultiGeometry();
        // x takes 0 and 10, giving rings (0,0),(0,1),(1,1),(0,0) and (10,0),(10,1),(11,1),(10,0);
        // the first point repeats to close each ring.
        for(int x = 0; x < 20; x += 10)
        {
            final List<PointNode> points = new ArrayList<PointNode>();
            for(double[] xy : new double[][] {{x, 0}, {x, 1}, {x + 1, 1}, {x, 0}})
            {
                final PointNode point = new PointNode(utils);
                point.setX(xy[0]);
                point.setY(xy[1]);
                points.add(point);
            }
            final Line ring = new Line(utils);
            ring.setPoints(points);
            final PolygonNode polygon = new PolygonNode(utils);
            polygon.setOuterBoundary(ring);
            multiGeometry.addGeometry(polygon);
        }
        final SRTransformations geographic = new SRTransformations();
        geographic.setOutSR("4326");
        // a feature's geometry, whose rings' key is a hidden string (empty)
        final StringBuilder json = new StringBuilder();
        final JSONWriter feature = new JSONWriter(json);
        // toKmlJson writes a value, so the writer must sit inside an object with a pending key;
        // endObject closes it so the text parses.
        feature.object().key("geometry");
        multiGeometry.toKmlJson(feature, geographic);
        feature.endObject();
        // Two rings, one for each polygon added above.
        assertEquals(2, new JSONObject(json.toString()).getJSONObject("geometry").getJSONArray("").length());
    }
}
