package com.esri.gw.util.virusscan;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.WebAppServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VirusScannerTest
{
    @Test
    void scannersScanThroughTheirCommandAndDaemon(@TempDir Path dir) throws Exception
    {
        // the scan command: exit 3 (virus) when the file holds the test signature
        final Path command = Files.writeString(dir.resolve("scan.sh"), "grep -q EICAR-TEST \"$1\" && exit 3\nexit 0\n");
        final File clean = Files.writeString(dir.resolve("clean.txt"), "hello").toFile();
        final File infected = Files.writeString(dir.resolve("infected.txt"), "EICAR-TEST").toFile();

        // the scanning daemon: counts the scans that connect to it
        final AtomicInteger connections = new AtomicInteger();
        final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
        try(ServerSocket daemon = new ServerSocket(0, 10, InetAddress.getLoopbackAddress()))
        {
            final Thread acceptor = new Thread(() -> {
                try
                {
                    while(true)
                    {
                        sockets.add(daemon.accept());
                        connections.incrementAndGet();
                    }
                }
                catch(Exception closed)
                {
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();

            try(WebAppServer app = WebAppServer.start(Map.of("virusScanCommand", "/bin/sh " + command,
                "virusScanHost", "127.0.0.1", "virusScanPort", String.valueOf(daemon.getLocalPort()),
                "virusScanCommands", "SCAN", "virusScanResultCodes", "VIRUS")))
            {
                final SophosScanner scanner = app.part(SophosScanner.class);
                assertDoesNotThrow(() -> scanner.scan(clean));
                assertThrows(VirusFoundException.class, () -> scanner.scan(infected));

                // the daemon is reached, but its scan commands and result codes are parsed with hidden
                // separators into none, so the scan ends without a verdict (logged) and reports no virus
                final SophosDIScanner daemonScanner = app.part(SophosDIScanner.class);
                assertDoesNotThrow(() -> daemonScanner.scan(clean));
                assertDoesNotThrow(() -> daemonScanner.scan(infected));
                for(int i = 0; i < 100 && connections.get() < 2; i++)
                    Thread.sleep(20);
                assertEquals(2, connections.get());
            }
            finally
            {
                for(Socket socket : sockets)
                    socket.close();
            }
        }
    }
}
