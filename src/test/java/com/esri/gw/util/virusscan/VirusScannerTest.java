package com.esri.gw.util.virusscan;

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
    void theDaemonScannerReachesItsDaemon(@TempDir Path dir) throws Exception
    {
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

            try(WebAppServer app = WebAppServer.start(Map.of("virusScanHost", "127.0.0.1",
                "virusScanPort", String.valueOf(daemon.getLocalPort()), "virusScanCommands", "SCAN", "virusScanResultCodes", "VIRUS")))
            {
                // the daemon is reached, but its scan commands and result codes are parsed with hidden
                // separators into none, so the scan ends without a verdict: the file is not passed as clean
                final SophosDIScanner daemonScanner = app.part(SophosDIScanner.class);
                assertThrows(VirusFoundException.class, () -> daemonScanner.scan(infected));
                for(int i = 0; i < 100 && connections.get() < 1; i++)
                    Thread.sleep(20);
                assertEquals(1, connections.get());
            }
            finally
            {
                for(Socket socket : sockets)
                    socket.close();
            }
        }
    }

    @Test
    void aScanThatCannotRunDoesNotPassTheFile(@TempDir Path dir) throws Exception
    {
        final File file = Files.writeString(dir.resolve("file.txt"), "text").toFile();
        try(WebAppServer app = WebAppServer.start(Map.of("virusScanCommand", dir.resolve("no-such-scanner").toString())))
        {
            assertThrows(VirusFoundException.class, () -> app.part(SophosScanner.class).scan(file));
        }
    }

    @Test
    void theScannersExitCodeIsTheVerdictOnTheFileItIsGiven(@TempDir Path dir) throws Exception
    {
        // the scanner: a shell script that sleeps on a file named slow, fails (2) on an empty file,
        // finds a virus (3) in a file that holds the test signature, and passes (0) any other file
        final Path script = Files.writeString(dir.resolve("scan.sh"), "case \"$1\" in *slow*) exec sleep 5;; esac\n"
            + "test -s \"$1\" || exit 2\ngrep -q EICAR \"$1\" && exit 3\nexit 0\n");
        final Path files = Files.createDirectory(dir.resolve("my files"));
        try(WebAppServer app = WebAppServer.start(Map.of("virusScanCommand", "sh " + script)))
        {
            final SophosScanner scanner = app.part(SophosScanner.class);
            // the file's path is one argument, spaces and all
            scanner.scan(Files.writeString(files.resolve("clean.txt"), "text").toFile());
            assertThrows(VirusFoundException.class, () -> scanner.scan(Files.writeString(files.resolve("infected.txt"), "EICAR-TEST").toFile()));
            // an error of the scanner, or a scan killed at its timeout, does not pass the file
            assertThrows(VirusFoundException.class, () -> scanner.scan(Files.writeString(files.resolve("empty.txt"), "").toFile()));
            assertThrows(VirusFoundException.class, () -> scanner.scan(Files.writeString(files.resolve("slow.txt"), "text").toFile(), 500));
        }
    }
}
