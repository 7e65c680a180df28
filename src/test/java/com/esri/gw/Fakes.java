package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.esri.gw.tools.kml.Downloader;

import org.elasticmq.NodeAddress;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.jupiter.api.function.Executable;

/**
 * Requests and responses held in memory, for code that takes the servlet types outside a container; a queue server
 * and the log records of a class; MariaDB's refusal in a cause chain.
 */
public final class Fakes
{
    private Fakes()
    {
    }

    /** A request with these parameters and attributes. */
    public static HttpServletRequest request(Map<String, String> params)
    {
        return request(null, params);
    }

    /** A request of that path (no context path) with these parameters and attributes. */
    public static HttpServletRequest request(String uri, Map<String, String> params)
    {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (HttpServletRequest)Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> {
                switch(method.getName())
                {
                    case "getContextPath": return "";
                    case "getRequestURI": return uri;
                    case "getParameterNames": return Collections.enumeration(params.keySet());
                    case "getParameter": return params.get(args[0]);
                    case "getAttributeNames": return Collections.enumeration(attributes.keySet());
                    case "getAttribute": return attributes.get(args[0]);
                    case "setAttribute": attributes.put((String)args[0], args[1]); return null;
                    default: return null;
                }
            });
    }

    /** A response whose body is written into the given buffer. */
    public static HttpServletResponse response(ByteArrayOutputStream body)
    {
        final ServletOutputStream out = new ServletOutputStream()
        {
            @Override
            public void write(int b)
            {
                body.write(b);
            }

            @Override
            public boolean isReady()
            {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener)
            {
            }
        };
        return (HttpServletResponse)Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
            (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? out : null);
    }

    /** The KML and RSS downloader's allowed hosts (hidden names) take this host too. */
    @SuppressWarnings("unchecked")
    public static void allowDownloadsFrom(String host) throws ReflectiveOperationException
    {
        final Field allowedHosts = Downloader.class.getDeclaredField("allowedHosts");
        allowedHosts.setAccessible(true);
        ((Set<String>)allowedHosts.get(null)).add(host);
    }

    public static int freePort() throws IOException
    {
        try(ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** An ElasticMQ queue server on that port of 127.0.0.1, started. */
    public static SQSRestServer elasticMq(int port)
    {
        // the queue URLs it hands out must name the address it listens on
        final SQSRestServer server = SQSRestServerBuilder.withInterface("127.0.0.1").withPort(port)
            .withServerAddress(new NodeAddress("http", "127.0.0.1", port, "")).start();
        server.waitUntilStarted();
        return server;
    }

    /** The warnings and errors that the class logs from now on. */
    public static BlockingQueue<LogRecord> warnings(Class<?> logger)
    {
        final BlockingQueue<LogRecord> records = new LinkedBlockingQueue<LogRecord>();
        // on the root logger, which is kept (a logger of its own could be collected before the class logs)
        Logger.getLogger("").addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                if(logger.getName().equals(record.getLoggerName()) && record.getLevel().intValue() >= Level.WARNING.intValue())
                    records.add(record);
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        });
        return records;
    }

    /** The call threw that type, with MariaDB's refusal (of a hidden, empty statement) in its cause chain. */
    public static <T extends Throwable> T refused(Class<T> type, Executable call)
    {
        final T thrown = assertThrows(type, call);
        assertTrue(sqlCause(thrown), "no SQL error in the cause chain");
        return thrown;
    }

    /** Whether an SQLException is in the cause chain. */
    public static boolean sqlCause(Throwable thrown)
    {
        while(thrown != null && !(thrown instanceof SQLException))
            thrown = thrown.getCause();
        return thrown != null;
    }
}
