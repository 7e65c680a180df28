package com.esri.gw;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.esri.gw.account.asm.SecurityEntries;
import com.esri.gw.account.asm.Signature;
import com.esri.gw.cache.MemcachedClientFactory;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.cache.MemoryCacheHashImpl;
import com.esri.gw.cache.RateLimiter;
import com.esri.gw.collaboration.CollaborationManager;
import com.esri.gw.collaboration.RealTimeScheduler;
import com.esri.gw.content.ItemFileResourceManager;
import com.esri.gw.content.PortalItemDependenciesRebuildManager;
import com.esri.gw.content.objectstore.IObjectStore;
import com.esri.gw.content.objectstore.file.FileObjectStore;
import com.esri.gw.db.DBAuditDynamo;
import com.esri.gw.data.GWPasswordPolicy;
import com.esri.gw.db.GWDatabaseImpl;
import com.esri.gw.config.IndexType;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.index.elasticsearch.ElasticSearchClient;
import com.esri.gw.index.elasticsearch.ElasticSearchSecurity;
import com.esri.gw.index.elasticsearch.ElasticSearchUtil;
import com.esri.gw.index.elasticsearch.LocalNode;
import com.esri.gw.index.elasticsearch.SearchSecurityModel;
import com.esri.gw.db.dynamo.DynamoClient;
import com.esri.gw.async.sqs.SqsClient;
import com.esri.gw.async.sqs.SqsJobDispatcher;
import com.esri.gw.async.sqs.SqsJobScheduler;
import com.esri.gw.notification.AWSNotificationChannel;
import com.esri.gw.notification.DefaultNotificationChannel;
import com.esri.gw.notification.NotificationManager;
import com.esri.gw.proxy.ProxyServlet;
import com.esri.gw.publish.AzureServicePublisher;
import com.esri.gw.resources.FileResourceManager;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.security.GWSecurityManager;
import com.esri.gw.security.GWSecurityRequestHandler;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.HttpUtil;
import com.esri.gw.util.imagescaling.ImageManager;
import com.esri.gw.util.imagescaling.ImageScaler;
import com.esri.gw.util.pkg.PkgReader;
import com.esri.gw.util.rmi.ClusteringRmiProxyFactoryBean;
import com.esri.gw.util.virusscan.SophosDIScanner;
import com.esri.gw.util.virusscan.SophosScanner;
import com.esri.gw.util.virusscan.VirusScanner;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import local.ses.SesFolderStandIn;

import net.spy.memcached.MemcachedClient;

import org.mariadb.jdbc.MariaDbPoolDataSource;

import org.apache.lucene.util.Version;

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
        startContent(context);
        startRmiProxy(context);
        startAudit(context);
        startJobs(context);
        startNotifications(context);
        startIndex(context);
        startProxy(context);
        startPublisher(context);
        startCollaboration(context);
        startSecurity(context);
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

    /**
     * The search indexes (one per kind, named after it) on a search node in this JVM with its home in
     * the folder of the settings, their security data in the in-JVM cache; none without the folder.
     */
    private void startIndex(final ServletContext context) throws Exception
    {
        final String home = param(context, "indexHome");
        if(home == null)
            return;
        final LocalNode node = LocalNode.start(home);
        stopOnShutdown(node);
        final ElasticSearchSecurity security = new ElasticSearchSecurity();
        security.setSearchSecurityModel(SearchSecurityModel.MEMCACHED);
        security.setCache((MemoryCache)context.getAttribute(MemoryCacheHashImpl.class.getName()));
        final ElasticSearchUtil search = new ElasticSearchUtil(Version.LATEST, "", null, security);
        for(final IndexType type : IndexType.values())
        {
            final ElasticSearchClient client = new ElasticSearchClient(type.name().toLowerCase(Locale.ROOT), type, node.client());
            client.setDatabase((GWDatabase)context.getAttribute(GWDatabaseImpl.class.getName()));
            search.addIndexElasticSearchClient(client.getName(), client);
        }
        publish(context, security);
        publish(context, search);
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

    /**
     * The file resources of accounts and of items, kept in the object store with their records in the
     * database, scanned when a virus scanner is set; and the rebuild of the item dependencies of an account.
     */
    private void startContent(final ServletContext context)
    {
        final GWDatabase database = (GWDatabase)context.getAttribute(GWDatabaseImpl.class.getName());
        final IObjectStore objectStore = (IObjectStore)context.getAttribute(FileObjectStore.class.getName());
        VirusScanner scanner = (VirusScanner)context.getAttribute(SophosScanner.class.getName());
        if(scanner == null)
            scanner = (VirusScanner)context.getAttribute(SophosDIScanner.class.getName());
        final FileResourceManager files = new FileResourceManager();
        files.setDatabase(database);
        files.setObjectStore(objectStore);
        files.setVirusScanner(scanner);
        files.setScanForAntiVirus(scanner != null);
        files.setTempDir(param(context, "contentTempDir"));
        publish(context, files);
        final ItemFileResourceManager itemFiles = new ItemFileResourceManager();
        itemFiles.setDatabase(database);
        itemFiles.setObjectStore(objectStore);
        itemFiles.setVirusScanner(scanner);
        itemFiles.setScanForAntiVirus(scanner != null);
        itemFiles.setTempDir(param(context, "contentTempDir"));
        itemFiles.setPkgReader(new PkgReader());
        itemFiles.setItemResourceTypes(param(context, "itemResourceTypes"));
        itemFiles.setItemResourceSizeLimit(Integer.parseInt(param(context, "itemResourceSizeLimitKB")));
        publish(context, itemFiles);
        final PortalItemDependenciesRebuildManager rebuild =
            new PortalItemDependenciesRebuildManager(Integer.parseInt(param(context, "dependenciesRebuildThreads")));
        rebuild.setDatabase(database);
        publish(context, rebuild);
    }

    /**
     * The publisher of services to the Azure hosting: the paths of its requests (the hosts come with each call)
     * and the key its requests are signed with.
     */
    private void startPublisher(final ServletContext context) throws Exception
    {
        final AzureServicePublisher publisher = new AzureServicePublisher();
        publisher.setSignature(new Signature(param(context, "azureSigningKey"), new SecurityEntries()));
        publisher.setCache((MemoryCache)context.getAttribute(MemoryCacheHashImpl.class.getName()));
        publisher.setPublishURL(param(context, "azurePublishURL"));
        publisher.setExportURL(param(context, "azureExportURL"));
        publisher.setCreateServiceURL(param(context, "azureCreateServiceURL"));
        publisher.setAnalyzeURL(param(context, "azureAnalyzeURL"));
        publisher.setCreateServerURL(param(context, "azureCreateServerURL"));
        publisher.setCheckServerURL(param(context, "azureCheckServerURL"));
        publisher.setDeleteServerURL(param(context, "azureDeleteServerURL"));
        publisher.setGenerateFeaturesURL(param(context, "azureGenerateFeaturesURL"));
        publisher.setDeleteServiceURL(param(context, "azureDeleteServiceURL"));
        publisher.setJobStatusURL(param(context, "azureJobStatusURL"));
        publisher.setDbInfoURL(param(context, "azureDbInfoURL"));
        publisher.setUpdateServicePermissionsURL(param(context, "azureUpdateServicePermissionsURL"));
        publisher.setReportsURL(param(context, "azureReportsURL"));
        publisher.setTenantIdURL(param(context, "azureTenantIdURL"));
        publisher.setServiceAdminURL(param(context, "azureServiceAdminURL"));
        publisher.setCheckServiceURL(param(context, "azureCheckServiceURL"));
        publisher.setUpgradeAccountURL(param(context, "azureUpgradeAccountURL"));
        publish(context, publisher);
    }

    /**
     * The security manager, which finds the user of a request by its access token (decrypted with the key of the
     * settings), and the factory that makes the gateway's view of each request, with the upload limits (MB) and folder.
     */
    private void startSecurity(final ServletContext context)
    {
        GWUtil.setPortal(Boolean.parseBoolean(param(context, "portal")));
        final GWSecurityManager securityManager =
            new GWSecurityManager(new GWSecurityRequestHandler(cryptographer(param(context, "tokenCryptoKey"))));
        publish(context, securityManager);
        publish(context, new GWRequestFactory(securityManager, Long.parseLong(param(context, "maxUploadSizeMB")),
            Long.parseLong(param(context, "maxFileSizeMB")), param(context, "uploadTempDir")));
    }

    /** The collaborations with peer servers on the database, and the scheduler that runs their sync jobs. */
    private void startCollaboration(final ServletContext context) throws Exception
    {
        final CollaborationManager manager = new CollaborationManager((GWDatabase)context.getAttribute(GWDatabaseImpl.class.getName()));
        publish(context, manager);
        final RealTimeScheduler scheduler = new RealTimeScheduler();
        scheduler.setCollaborationManager(manager);
        scheduler.init();
        scheduler.start();
        publish(context, scheduler);
        stopOnShutdown(() -> scheduler.shutdown(true));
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

    /**
     * The job queue on the queue service at the endpoint of the settings (none without one), the scheduler
     * that sends the database's due cron jobs to it, and the dispatcher that hands its messages to their processors.
     */
    private void startJobs(final ServletContext context)
    {
        final String endpoint = param(context, "sqsEndpoint");
        if(endpoint == null)
            return;
        final SqsClient sqsClient = new SqsClient(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()));
        sqsClient.setEndpoint(endpoint);
        sqsClient.setQueueName(param(context, "sqsQueueName"));
        sqsClient.init();
        stopOnShutdown(sqsClient::shutdown);
        publish(context, sqsClient);
        final SqsJobScheduler scheduler = new SqsJobScheduler();
        scheduler.setSqsClient(sqsClient);
        scheduler.setDatabase((GWDatabase)context.getAttribute(GWDatabaseImpl.class.getName()));
        scheduler.setSleepIntervalSeconds(Integer.parseInt(param(context, "jobSchedulerSleepSeconds")));
        scheduler.init();
        stopOnShutdown(scheduler::shutdown);
        publish(context, scheduler);
        final SqsJobDispatcher dispatcher = new SqsJobDispatcher();
        dispatcher.setSqsClient(sqsClient);
        dispatcher.init();
        stopOnShutdown(dispatcher::shutdown);
        publish(context, dispatcher);
    }

    /**
     * The notification manager with its channels: the database's, and e-mail through the mail service when its
     * setting is given (here a stand-in that writes each raw message to that folder).
     */
    private void startNotifications(final ServletContext context)
    {
        final GWDatabase database = (GWDatabase)context.getAttribute(GWDatabaseImpl.class.getName());
        final NotificationManager manager = new NotificationManager();
        manager.setDatabase(database);
        final DefaultNotificationChannel defaultChannel = new DefaultNotificationChannel();
        defaultChannel.setDatabase(database);
        manager.registerNotificationChannel(defaultChannel);
        if(param(context, "sesMailFolder") != null)
        {
            final AWSNotificationChannel emailChannel = new AWSNotificationChannel();
            emailChannel.setClient(new SesFolderStandIn(param(context, "sesMailFolder")));
            emailChannel.setFromAddress(param(context, "mailFromAddress"));
            emailChannel.setSubject(param(context, "mailSubject"));
            manager.registerNotificationChannel(emailChannel);
            stopOnShutdown(emailChannel::shutdown);
            publish(context, emailChannel);
        }
        publish(context, manager);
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
