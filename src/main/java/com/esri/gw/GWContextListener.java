package com.esri.gw;

import com.esri.gw.security.GWTrustManager;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts the gateway: creates its parts from the context-params of web.xml, joins them,
 * publishes each as a context attribute under its class name, and stops them when the
 * web app is stopped.
 */
public class GWContextListener implements ServletContextListener
{
    private static final Log LOG = LogFactory.getLog(GWContextListener.class);

    /** What was started, stopped in the reverse order. */
    private final Deque<AutoCloseable> started = new ArrayDeque<AutoCloseable>();

    @Override
    public void contextInitialized(final ServletContextEvent event)
    {
        final ServletContext context = event.getServletContext();
        LOG.info("Starting the gateway in " + context.getContextPath());
        try
        {
            start(context);
        }
        catch(final Exception e)
        {
            throw new IllegalStateException("The gateway did not start", e);
        }
        LOG.info("The gateway started");
    }

    private void start(final ServletContext context) throws Exception
    {
        final GWTrustManager trustManager = new GWTrustManager();
        trustManager.setTrustStore(param(context, "trustStore"));
        trustManager.setTrustStorePassword(param(context, "trustStorePassword"));
        trustManager.init();
        publish(context, trustManager);

        final GWEnvironment environment = new GWEnvironment();
        environment.setHostname(param(context, "hostname"));
        environment.setPortalHostname(param(context, "portalHostname"));
        environment.setGatewayURL(param(context, "gatewayURL"));
        environment.setLocalHostname(param(context, "localHostname"));
        environment.setLocalHTTPPort(Integer.parseInt(param(context, "localHTTPPort")));
        environment.setLocalHTTPSPort(Integer.parseInt(param(context, "localHTTPSPort")));
        environment.setTrustManager(trustManager);
        publish(context, environment);
        publish(context, new GWLicenseManager());
        // each part of the gateway is started here, after what it needs
    }

    @Override
    public void contextDestroyed(final ServletContextEvent event)
    {
        while(!started.isEmpty())
        {
            try
            {
                started.pop().close();
            }
            catch(final Exception e)
            {
                LOG.warn("A part of the gateway did not stop", e);
            }
        }
        LOG.info("The gateway stopped");
    }

    /** Makes the part available to the web app under its class name. */
    static void publish(final ServletContext context, final Object part)
    {
        context.setAttribute(part.getClass().getName(), part);
    }

    /** Stops the part when the web app stops. */
    void stopOnShutdown(final AutoCloseable stop)
    {
        started.push(stop);
    }

    /** The setting of that name; empty text stands for none. */
    static String param(final ServletContext context, final String name)
    {
        final String value = context.getInitParameter(name);
        return (value == null || value.trim().isEmpty()) ? null : value.trim();
    }
}
