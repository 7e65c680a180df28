/*
 * Drives the RMI helpers in two ways. The first test starts a registry on a free loopback port,
 * binds an echo service there, and builds the proxy bean through the web app's settings; the
 * shared counter then shows whether a call ever reached the service. The second test calls
 * executeWithRetry directly with callables that fail a set number of times, checking which
 * exceptions are retried, how often recover runs, and what is rethrown when retries run out.
 */
package com.esri.gw.util.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.WebAppServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.remoting.RemoteAccessException;

class RmiProxyTest
{
    public interface Echo extends Remote
    {
        String echo(String text) throws RemoteException;
    }

    /**
     * Static so that the exported service and the test read one count; zero after the call proves
     * the proxy never reached the service.
     */
    static final AtomicInteger CALLS = new AtomicInteger();

    static class EchoService implements Echo
    {
        @Override
        public String echo(String text)
        {
            CALLS.incrementAndGet();
            return text;
        }
    }

    /** Server sockets on 127.0.0.1 only. */
    static class Loopback implements RMIServerSocketFactory
    {
        @Override
        public ServerSocket createServerSocket(int port) throws IOException
        {
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }
    }

    @Test
    void proxyBeanLooksUpTheRegistry() throws Exception
    {
        final int port;
        // Opening and closing a socket on port 0 finds a free port, which the registry then takes.
        try(ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = free.getLocalPort();
        }
        final Registry registry = LocateRegistry.createRegistry(port, null, new Loopback());
        final EchoService service = new EchoService();
        // Port 0 lets the export pick any free port, and the Loopback factory keeps the service
        // off outside interfaces.
        registry.bind("echo", UnicastRemoteObject.exportObject(service, 0, null, new Loopback()));
        try(WebAppServer app = WebAppServer.start(Map.of("rmiServiceHosts", "127.0.0.1", "rmiServicePort", String.valueOf(port),
            "rmiServicePath", "echo", "rmiServiceInterface", Echo.class.getName(), "rmiRetryCount", "1")))
        {
            final Echo echo = (Echo)app.part(ClusteringRmiProxyFactoryBean.class).getObject();
            // the pattern that splits a service URL into host, port and name is hidden (empty): it matches
            // no URL, so no stub is found and the call fails after its retry
            assertThrows(RemoteAccessException.class, () -> echo.echo("hi"));
            assertEquals(0, CALLS.get());
        }
        finally
        {
            // Unexported in finally, forcibly, so the registry port and the exported service are
            // released even when an assertion fails.
            UnicastRemoteObject.unexportObject(service, true);
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }

    @Test
    void retriesOnlyListedFailuresAndRecovers() throws Throwable
    {
        final AtomicInteger recovered = new AtomicInteger();
        final AtomicInteger attempts = new AtomicInteger();
        final RmiUtil.CallableWithRecovery flaky = new RmiUtil.CallableWithRecovery()
        {
            @Override
            public void recover()
            {
                recovered.incrementAndGet();
            }

            @Override
            public Object call()
            {
                // The first two attempts throw, the third returns "up".
                if(attempts.incrementAndGet() < 3)
                    throw new IllegalStateException("down");
                return "up";
            }
        };
        // IllegalStateException is listed, so it is retried: two failed attempts give two recover
        // calls before the third succeeds.
        assertEquals("up", RmiUtil.executeWithRetry(5, "call", 1, flaky, IllegalStateException.class));
        assertEquals(2, recovered.get());

        // An exception that is not listed is not retried and comes out as the same instance.
        final IllegalArgumentException other = new IllegalArgumentException("bad");
        assertSame(other, assertThrows(IllegalArgumentException.class,
            () -> RmiUtil.executeWithRetry(5, "call", 1, () -> { throw other; }, IllegalStateException.class)));
        // With two attempts that both fail, the listed exception is thrown once the attempts are
        // used up.
        assertThrows(IllegalStateException.class,
            () -> RmiUtil.executeWithRetry(2, "call", 1, () -> { throw new IllegalStateException("still down"); }, IllegalStateException.class));
    }
}
