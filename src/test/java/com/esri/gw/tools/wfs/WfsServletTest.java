package com.esri.gw.tools.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.WebAppServer;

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

class WfsServletTest
{
    private static final byte[] CAPABILITIES = ("<?xml version=\"1.0\"?><wfs:WFS_Capabilities version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\">"
        + "<wfs:FeatureTypeList><wfs:FeatureType><wfs:Name>t:roads</wfs:Name></wfs:FeatureType></wfs:FeatureTypeList></wfs:WFS_Capabilities>")
        .getBytes(StandardCharsets.UTF_8);

    private static ServerSocket host(AtomicInteger requests) throws IOException
    {
        final ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        final Thread thread = new Thread(() -> {
            while(true)
                try(Socket socket = server.accept())
                {
                    final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    for(String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
                        ;
                    requests.incrementAndGet();
                    final OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + CAPABILITIES.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(CAPABILITIES);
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
    void capabilitiesOfALocalServerEndInTheErrorAnswer() throws Exception
    {
        // GET /wfs (no path info) asks for the capabilities. The request never leaves: its HTTP method name is a
        // hidden string (empty), which HttpURLConnection refuses, so the capabilities fail as for a server that
        // can't be reached; the error answer then stops at its second key, as all its keys decode to the same
        // empty name, and the container answers 500.
        final AtomicInteger requests = new AtomicInteger();
        try(ServerSocket host = host(requests); WebAppServer app = WebAppServer.start(Map.of()))
        {
            final WebAppServer.Response response = app.get("/wfs?=" + URLEncoder.encode("http://127.0.0.1:" + host.getLocalPort() + "/wfs", "UTF-8"));
            assertEquals(500, response.status);
            assertTrue(response.body.contains("Duplicate key"));
            assertEquals(0, requests.get());
        }
    }
}
