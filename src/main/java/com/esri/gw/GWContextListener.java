package com.esri.gw;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.esri.gw.cache.MemcachedClientFactory;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.cache.MemoryCacheHashImpl;
import com.esri.gw.cache.RateLimiter;
import com.esri.gw.content.objectstore.file.FileObjectStore;
import com.esri.gw.db.DBAuditDynamo;
import com.esri.gw.data.GWPasswordPolicy;
import com.esri.gw.db.GWDatabaseImpl;
import com.esri.gw.db.dynamo.DynamoClient;
import com.esri.gw.proxy.ProxyServlet;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.HttpUtil;
import com.esri.gw.util.imagescaling.ImageManager;
import com.esri.gw.util.imagescaling.ImageScaler;
import com.esri.gw.util.rmi.ClusteringRmiProxyFactoryBean;
import com.esri.gw.util.virusscan.SophosDIScanner;
import com.esri.gw.util.virusscan.SophosScanner;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.spy.memcached.MemcachedClient;

import org.mariadb.jdbc.MariaDbPoolDataSource;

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
        trustManager.setTrustedMachines(param(context, "trustedMachines"));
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
        startCache(context);
        startDatabase(context);
        startVirusScanners(context);
        startObjectStore(context);
        startRmiProxy(context);
        startAudit(context);
        startProxy(context);
        HttpUtil.setTrustManager(trustManager);
    }

    /** The in-JVM cache, the login rate limiter on it, and the memcached client. */
    private void startCache(final ServletContext context)
    {
        final MemoryCacheHashImpl cache = new MemoryCacheHashImpl(Integer.parseInt(param(context, "cacheExpirySeconds")));
        publish(context, cache);
        publish(context, new RateLimiter("login", cache, Integer.parseInt(param(context, "loginRateLimit")),
            Integer.parseInt(param(context, "loginRateLimitSeconds"))));
        final MemcachedClient memcached = MemcachedClientFactory.make(param(context, "memcachedServers"),
            Long.parseLong(param(context, "memcachedTimeout")));
        if(memcached != null)
        {
            publish(context, memcached);
            stopOnShutdown(memcached::shutdown);
        }
    }

    /** The database: a pooled DataSource from the settings, with the cache and the cryptographers. */
    private void startDatabase(final ServletContext context) throws Exception
    {
        final MariaDbPoolDataSource dataSource = new MariaDbPoolDataSource(param(context, "dbUrl"));
        dataSource.setUser(param(context, "dbUser"));
        dataSource.setPassword(param(context, "dbPassword"));
        stopOnShutdown(dataSource);
        final GWDatabaseImpl database = new GWDatabaseImpl(dataSource);
        database.setCache((MemoryCache)context.getAttribute(MemoryCacheHashImpl.class.getName()));
        database.setCrypto(cryptographer(param(context, "dbCryptoKey")));
        database.setMfaCrypto(cryptographer(param(context, "dbMfaCryptoKey")));
        database.setDefaultPasswordPolicy(new GWPasswordPolicy());
        publish(context, database);
    }

    /** The audit store on the DynamoDB service at the endpoint of the settings; none without one. */
    private void startAudit(final ServletContext context)
    {
        final String endpoint = param(context, "dynamoEndpoint");
        if(endpoint == null)
            return;
        final DynamoClient client = new DynamoClient(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()), 4);
        client.setEndpoint(endpoint);
        stopOnShutdown(client::shutdown);
        publish(context, client);
        publish(context, new DBAuditDynamo(client, param(context, "auditTable")));
    }

    /** A cryptographer with the key, or with its default key when none is given. */
    private static AESCryptographer cryptographer(final String key)
    {
        return (key == null) ? new AESCryptographer() : new AESCryptographer(key);
    }

    /** The virus scanners whose command or daemon is set. */
    private void startVirusScanners(final ServletContext context) throws Exception
    {
        final long timeout = Long.parseLong(param(context, "virusScanTimeout"));
        final int threads = Integer.parseInt(param(context, "virusScanThreads"));
        if(param(context, "virusScanCommand") != null)
        {
            final SophosScanner scanner = new SophosScanner(param(context, "virusScanCommand"), timeout, threads);
            publish(context, scanner);
            stopOnShutdown(scanner::shutdown);
        }
        if(param(context, "virusScanHost") != null)
        {
            final SophosDIScanner scanner = new SophosDIScanner(param(context, "virusScanHost"),
                Integer.parseInt(param(context, "virusScanPort")), timeout, threads,
                param(context, "virusScanCommands"), param(context, "virusScanResultCodes"));
            publish(context, scanner);
            stopOnShutdown(scanner::shutdown);
        }
    }

    /** The object store in its folder, and the thumbnails of images kept in it. */
    private void startObjectStore(final ServletContext context)
    {
        final FileObjectStore objectStore = new FileObjectStore(param(context, "objectStoreDir"));
        publish(context, objectStore);
        final ImageScaler scaler = new ImageScaler(param(context, "thumbnailDim"), param(context, "thumbnailMultiStep"));
        publish(context, scaler);
        publish(context, new ImageManager(scaler, objectStore, Long.parseLong(param(context, "thumbnailMaxBytes"))));
    }

    /** The proxy servlet that web.xml declares without its class, made here with the trust manager. */
    private void startProxy(final ServletContext context)
    {
        final ProxyServlet proxy = new ProxyServlet();
        proxy.setTrustManager((GWTrustManager)context.getAttribute(GWTrustManager.class.getName()));
        context.addServlet("ProxyServlet", proxy);
    }

    /** The proxy of a remote service in RMI registries, when its hosts are set. */
    private void startRmiProxy(final ServletContext context) throws Exception
    {
        if(param(context, "rmiServiceHosts") == null)
            return;
        final ClusteringRmiProxyFactoryBean proxy = new ClusteringRmiProxyFactoryBean();
        proxy.setServiceInterface(Class.forName(param(context, "rmiServiceInterface"), true, Thread.currentThread().getContextClassLoader()));
        proxy.setServiceHosts(param(context, "rmiServiceHosts"));
        proxy.setDefaultPort(Integer.parseInt(param(context, "rmiServicePort")));
        proxy.setDefaultServicePath(param(context, "rmiServicePath"));
        proxy.setDefaultRetryCount(Integer.parseInt(param(context, "rmiRetryCount")));
        proxy.afterPropertiesSet();
        publish(context, proxy);
        stopOnShutdown(proxy::destroy);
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
