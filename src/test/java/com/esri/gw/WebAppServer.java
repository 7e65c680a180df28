/*
 * Starts the webapp in embedded Jetty and gives tests what it publishes. start() writes an
 * override descriptor from the defaults plus the given settings, binds a loopback connector and
 * deploys the webapp; the constructor is private, so every instance is already started. context()
 * and part() read the webapp's attributes, url() and get() reach it through the one connector, and
 * close() stops the server.
 */
package com.esri.gw;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app of src/main/webapp in an embedded Jetty on 127.0.0.1, so that the real web.xml and
 * start listener run. Settings given to start() replace web.xml's context-params of the same name.
 */
public final class WebAppServer implements AutoCloseable
{
    private final Server server;
    private final WebAppContext webapp;

    private WebAppServer(Server server, WebAppContext webapp)
    {
        this.server = server;
        this.webapp = webapp;
    }

    public static WebAppServer start(Map<String, String> given) throws Exception
    {
        // the servers and folders of web.xml's defaults are the README start's: a test gives its own or none
        final Map<String, String> settings = new LinkedHashMap<String, String>(Map.of("dynamoEndpoint", "", "indexHome", "",
            "sqsEndpoint", "", "sesMailFolder", ""));
        // Given settings go in after the defaults, so a given key replaces its default and keeps
        // the default's place in the order.
        settings.putAll(given);
        final Server server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the OS choose a free port, so several servers don't clash; url() reads the
        // port actually bound after start.
        connector.setPort(0);
        server.addConnector(connector);

        final WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // The test's class loader is asked first, so objects the webapp publishes have the test's
        // own classes and part()'s cast succeeds.
        webapp.setParentLoaderPriority(true);
        // A deployment failure makes server.start() throw instead of leaving the context
        // unavailable.
        webapp.setThrowUnavailableOnStartupException(true);
        final StringBuilder xml = new StringBuilder("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">");
        // Values have only & and < escaped, enough to stay text inside param-value; keys are
        // written as given.
        for(Map.Entry<String, String> setting : settings.entrySet())
            xml.append("<context-param><param-name>").append(setting.getKey()).append("</param-name><param-value>")
                .append(setting.getValue().replace("&", "&amp;").replace("<", "&lt;")).append("</param-value></context-param>");
        final Path override = Files.createTempFile("override-web", ".xml");
        Files.write(override, xml.append("</web-app>").toString().getBytes(StandardCharsets.UTF_8));
        // Jetty applies override descriptors after web.xml, so these context-params replace
        // web.xml's.
        webapp.addOverrideDescriptor(override.toString());
        server.setHandler(webapp);
        server.start();
        return new WebAppServer(server, webapp);
    }

    public ServletContext context()
    {
        return webapp.getServletContext();
    }

    /** The part that the start listener published under its class name. */
    public <T> T part(Class<T> type)
    {
        // Returns null when no attribute has the class's name; a value of another type throws
        // ClassCastException.
        return type.cast(context().getAttribute(type.getName()));
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + path;
    }

    /** A GET of the path: the status, then the body. */
    public Response get(String path) throws IOException
    {
        final HttpURLConnection connection = (HttpURLConnection)new URL(url(path)).openConnection();
        final int status = connection.getResponseCode();
        // HttpURLConnection's getInputStream throws for status 400 and above, so the error stream
        // is read there; it may be null, which gives an empty body.
        try(InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream())
        {
            final String body = (in == null) ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new Response(status, connection.getContentType(), body);
        }
    }

    public static final class Response
    {
        public final int status;
        public final String contentType;
        public final String body;

        Response(int status, String contentType, String body)
        {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    @Override
    public void close() throws Exception
    {
        server.stop();
    }
}
