/*
 * Builds the gateway's components when the web app starts and wires them together with setters.
 * Every setting is read through param as trimmed text, or as null when it is blank. Each component
 * is stored as a servlet context attribute named after its runtime class, and later steps fetch
 * earlier ones back through part. The start steps therefore run in a fixed order, so that a
 * component is published before any step looks it up. Components that need stopping push a closer
 * onto a stack, and contextDestroyed closes them newest first. The index, audit store, job queue
 * and e-mail channel are skipped when their setting is blank, and later lookups of them then
 * return null.
 */
package com.esri.gw;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.AccountSettingsHandler;
import com.esri.gw.account.AccountsRequestHandler;
import com.esri.gw.account.asm.AsmService;
import com.esri.gw.admin.AdminRequestHandler;
import com.esri.gw.admin.GWAdmin;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.async.processors.ResetUserDisconnectedFlagProcessor;
import com.esri.gw.async.processors.SendMarketplaceEmailsProcessor;
import com.esri.gw.async.processors.ShareItemProcessor;
import com.esri.gw.broadcast.JobMessageBroadcaster;
import com.esri.gw.broadcast.PublicItemsBroadcaster;
import com.esri.gw.community.CommunityRequestHandler;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.content.ContentRequestHandler;
import com.esri.gw.content.GWItemPackager;
import com.esri.gw.content.ListingsRequestHandler;
import com.esri.gw.events.GWEvents;
import com.esri.gw.files.FilesRequestHandler;
import com.esri.gw.invitations.InvitationManager;
import com.esri.gw.notification.EmailManager;
import com.esri.gw.oauth2.OAuth2Provider;
import com.esri.gw.oauth2.OAuth2RequestHandler;
import com.esri.gw.publish.AgsServicePublisher;
import com.esri.gw.publish.CloudServiceManager;
import com.esri.gw.saml.SAMLRequestHandler;
import com.esri.gw.search.GWGroupSearch;
import com.esri.gw.search.GWRelationSearch;
import com.esri.gw.search.GWSearch;
import com.esri.gw.search.GWUserSearch;
import com.esri.gw.search.SearchQueryCache;
import com.esri.gw.search.SearchRequestHandler;
import com.esri.gw.security.AccessTokenValidator;
import com.esri.gw.security.GWSecurityBlocker;
import com.esri.gw.security.GWSecurityPermissions;
import com.esri.gw.security.GWSecurityStoreGwImpl;
import com.esri.gw.security.GWServerFederation;
import com.esri.gw.tools.packager.PackagerServlet;
import com.esri.gw.account.asm.SecurityEntries;
import com.esri.gw.account.asm.Signature;
import com.esri.gw.cache.MemcachedClientFactory;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.cache.MemoryCacheHashImpl;
import com.esri.gw.cache.RateLimiter;
import com.esri.gw.collaboration.CollaborationItemDeletePolicyHelper;
import com.esri.gw.collaboration.CollaborationManager;
import com.esri.gw.collaboration.RealTimeScheduler;
import com.esri.gw.content.GWContent;
import com.esri.gw.content.ItemFileResourceManager;
import com.esri.gw.content.PortalDependencyParser;
import com.esri.gw.content.PortalItemDependenciesRebuildManager;
import com.esri.gw.content.objectstore.IObjectStore;
import com.esri.gw.content.objectstore.file.FileObjectStore;
import com.esri.gw.db.DBAuditDynamo;
import com.esri.gw.data.GWPasswordPolicy;
import com.esri.gw.data.GWPasswordPolicyType;
import com.esri.gw.db.GWDatabaseImpl;
import com.esri.gw.db.GWDependencyStoreImpl;
import com.esri.gw.config.IndexType;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.index.common.IndexTerm;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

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
    /**
     * Static so that the static helper publish can log each component it stores.
     */
    private static final Log LOG = LogFactory.getLog(GWContextListener.class);

    /** What was started, stopped in the reverse order. */
    private final Deque<AutoCloseable> started = new ArrayDeque<AutoCloseable>();

    /**
     * Rethrows any failure of start as an unchecked IllegalStateException, because this listener
     * method cannot declare checked exceptions. For example, a missing numeric setting reaches
     * Integer.parseInt as null, and the NumberFormatException it throws becomes the cause. Closers
     * pushed before the failure stay on the stack.
     */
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

    /**
     * The trust manager and environment come first because later steps look them up. The steps
     * after them follow dependency order. startCache precedes startDatabase because the database
     * takes the cache. startJobs and startNotifications precede startManagers, which reads the
     * queue client, dispatcher and notification manager. startSecurity precedes startManagers and
     * startHandlers because it sets the static portal flag they read and publishes the token
     * cryptographer.
     */
    private void start(final ServletContext context) throws Exception
    {
        final GWTrustManager trustManager = new GWTrustManager();
        trustManager.setTrustStore(param(context, "trustStore"));
        trustManager.setTrustStorePassword(param(context, "trustStorePassword"));
        trustManager.setTrustedMachines(param(context, "trustedMachines"));
        // init is called only after all three trust settings are set; any of them may be null when
        // blank.
        trustManager.init();
        publish(context, trustManager);

        final GWEnvironment environment = new GWEnvironment();
        environment.setHostname(param(context, "hostname"));
        environment.setPortalHostname(param(context, "portalHostname"));
        environment.setGatewayURL(param(context, "gatewayURL"));
        environment.setLocalHostname(param(context, "localHostname"));
        // Integer.parseInt makes both ports required: a blank or missing setting arrives as null
        // and fails the whole start.
        environment.setLocalHTTPPort(Integer.parseInt(param(context, "localHTTPPort")));
        environment.setLocalHTTPSPort(Integer.parseInt(param(context, "localHTTPSPort")));
        environment.setTrustManager(trustManager);
        publish(context, environment);
        // Takes no settings. It is published so that startHandlers can give the same instance to
        // the login, listings, SAML and OAuth2 handlers.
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
        startSecurity(context);
        startManagers(context);
        startHandlers(context);
        startCollaboration(context);
        // Reached only when every step above succeeded, since any exception skips it. The static
        // HttpUtil then shares the trust manager held by the environment and the proxy servlet.
        HttpUtil.setTrustManager(trustManager);
    }

    /** The in-JVM cache, the login rate limiter on it, and the memcached client. */
    private void startCache(final ServletContext context)
    {
        // cacheExpirySeconds is required. This single cache instance is fetched by its class name
        // and shared by the database, the rate limiters, index security, the publisher, account
        // settings and the search query cache.
        final MemoryCacheHashImpl cache = new MemoryCacheHashImpl(Integer.parseInt(param(context, "cacheExpirySeconds")));
        publish(context, cache);
        // This is the only RateLimiter published, so part(context, RateLimiter.class) in
        // startHandlers returns it. The MFA limiter built there has the same limit and window, but
        // it is never published and so never replaces this one.
        publish(context, new RateLimiter("login", cache, Integer.parseInt(param(context, "loginRateLimit")),
            Integer.parseInt(param(context, "loginRateLimitSeconds"))));
        final MemcachedClient memcached = MemcachedClientFactory.make(param(context, "memcachedServers"),
            Long.parseLong(param(context, "memcachedTimeout")));
        // The client is published and queued for shutdown only when the factory returned one;
        // otherwise no MemcachedClient attribute exists.
        if(memcached != null)
        {
            publish(context, memcached);
            // The method reference serves as the AutoCloseable, so contextDestroyed calls shutdown
            // in place of close.
            stopOnShutdown(memcached::shutdown);
        }
    }

    /** The database: a pooled DataSource from the settings, with the cache and the cryptographers. */
    private void startDatabase(final ServletContext context) throws Exception
    {
        final MariaDbPoolDataSource dataSource = new MariaDbPoolDataSource(param(context, "dbUrl"));
        dataSource.setUser(param(context, "dbUser"));
        dataSource.setPassword(param(context, "dbPassword"));
        // Pushed before any component that uses the pool. Components pushed later are closed
        // earlier, so the pool closes after them.
        stopOnShutdown(dataSource);
        final GWDatabaseImpl database = new GWDatabaseImpl(dataSource);
        database.setCache(part(context, MemoryCacheHashImpl.class));
        // The two database cryptographers are not published, so they never take the attribute name
        // that startSecurity uses for the token cryptographer. A blank key falls back to the
        // no-argument constructor.
        database.setCrypto(cryptographer(param(context, "dbCryptoKey")));
        database.setMfaCrypto(cryptographer(param(context, "dbMfaCryptoKey")));
        database.setDefaultPasswordPolicy(new GWPasswordPolicy().setType(GWPasswordPolicyType.DEFAULT));
        publish(context, database);
    }

    /** The audit store on the DynamoDB service at the endpoint of the settings; none without one. */
    private void startAudit(final ServletContext context)
    {
        final String endpoint = param(context, "dynamoEndpoint");
        // Without an endpoint nothing is published here. Later lookups of DynamoClient and
        // DBAuditDynamo then return null, so the events component built in startManagers receives
        // a null audit store.
        if(endpoint == null)
            return;
        final DynamoClient client = new DynamoClient(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()), 4);
        client.setEndpoint(endpoint);
        // The shutdown is queued before the client is published, so it is already on the stack if
        // a later line of this method throws.
        stopOnShutdown(client::shutdown);
        publish(context, client);
        // auditTable is passed as null when it is blank.
        publish(context, new DBAuditDynamo(client, param(context, "auditTable")));
    }

    /**
     * The search indexes (one per kind, named after it) on a search node in this JVM with its home in
     * the folder of the settings, their security data in the in-JVM cache and the terms of their security
     * filters from the settings; none without the folder.
     */
    private void startIndex(final ServletContext context) throws Exception
    {
        final String home = param(context, "indexHome");
        // Without indexHome, neither ElasticSearchSecurity nor ElasticSearchUtil is published, so
        // startManagers hands null to all four searches.
        if(home == null)
            return;
        final LocalNode node = LocalNode.start(home);
        // Pushed right after it starts, so the node is on the stop stack before any later step can
        // fail.
        stopOnShutdown(node);
        final ElasticSearchSecurity security = new ElasticSearchSecurity();
        security.setSearchSecurityModel(SearchSecurityModel.MEMCACHED);
        security.setCache(part(context, MemoryCacheHashImpl.class));
        final ElasticSearchUtil search = new ElasticSearchUtil(Version.LATEST, "", null, security);
        for(final IndexType type : IndexType.values())
        {
            final ElasticSearchClient client = new ElasticSearchClient(type.name().toLowerCase(Locale.ROOT), type, node.client());
            client.setDatabase(part(context, GWDatabaseImpl.class));
            // The public access term is added only when its field is set; the value setting may
            // still be null.
            if(param(context, "searchPublicAccessField") != null)
                client.setPublicAccessTerm(new IndexTerm(param(context, "searchPublicAccessField"), param(context, "searchPublicAccessValue")));
            client.setSecurityGroupDiscriminator(param(context, "searchGroupField"));
            client.setSecurityLicensedItemDiscriminator(param(context, "searchLicensedItemField"));
            // Registered under client.getName(), the lowercased name given to the constructor
            // above.
            search.addIndexElasticSearchClient(client.getName(), client);
        }
        publish(context, security);
        publish(context, search);
    }

    /** A cryptographer with the key, or with its default key when none is given. */
    private static AESCryptographer cryptographer(final String key)
    {
        // Callers pass the result of param, so a blank key setting also takes the default key.
        return (key == null) ? new AESCryptographer() : new AESCryptographer(key);
    }

    /** The virus scanners whose command or daemon is set. */
    private void startVirusScanners(final ServletContext context) throws Exception
    {
        // Both values are parsed before either scanner is checked, so both settings are required
        // even when no scanner is configured.
        final long timeout = Long.parseLong(param(context, "virusScanTimeout"));
        final int threads = Integer.parseInt(param(context, "virusScanThreads"));
        // The two scanners are independent, and both can be published. startContent uses the
        // daemon scanner only when the command scanner is absent.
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
        // objectStoreDir is passed as given, or as null when it is blank.
        final FileObjectStore objectStore = new FileObjectStore(param(context, "objectStoreDir"));
        publish(context, objectStore);
        final ImageScaler scaler = new ImageScaler(param(context, "thumbnailDim"), param(context, "thumbnailMultiStep"));
        publish(context, scaler);
        // thumbnailMaxBytes is required; the scaler receives its two settings as text.
        publish(context, new ImageManager(scaler, objectStore, Long.parseLong(param(context, "thumbnailMaxBytes"))));
    }

    /**
     * The file resources of accounts and of items, kept in the object store with their records in the
     * database, scanned when a virus scanner is set; and the rebuild of the item dependencies of an account into
     * the dependency store, whose tables it creates in the database when missing (its parser comes with the
     * content manager).
     */
    private void startContent(final ServletContext context) throws Exception
    {
        final GWDatabase database = part(context, GWDatabaseImpl.class);
        final IObjectStore objectStore = part(context, FileObjectStore.class);
        // Prefers the command scanner and falls back to the daemon scanner. With neither
        // configured, both file managers get a null scanner and a false scan flag.
        VirusScanner scanner = part(context, SophosScanner.class);
        if(scanner == null)
            scanner = part(context, SophosDIScanner.class);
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
        // The size limit, in KB, is required; a blank value fails the start.
        itemFiles.setItemResourceSizeLimit(Integer.parseInt(param(context, "itemResourceSizeLimitKB")));
        publish(context, itemFiles);
        final PortalItemDependenciesRebuildManager rebuild =
            new PortalItemDependenciesRebuildManager(Integer.parseInt(param(context, "dependenciesRebuildThreads")));
        rebuild.setDatabase(database);
        // The cast holds because part fetched the database by the GWDatabaseImpl class name, so
        // the dependency store runs on the same pool.
        final GWDependencyStoreImpl dependencies = new GWDependencyStoreImpl(((GWDatabaseImpl)database).getDataSource());
        // init runs before the store is published or handed to the rebuild manager, so neither
        // sees a store that is not yet set up.
        dependencies.init();
        publish(context, dependencies);
        // The rebuild manager's dependency parser is set later in startManagers, because the
        // parser needs the content and accounts components built there.
        rebuild.setItemGraphDatabase(dependencies);
        publish(context, rebuild);
    }

    /**
     * The publisher of services to the Azure hosting: the paths of its requests (the hosts come with each call)
     * and the key its requests are signed with.
     */
    private void startPublisher(final ServletContext context) throws Exception
    {
        final AzureServicePublisher publisher = new AzureServicePublisher();
        // The signature is built from azureSigningKey with a new SecurityEntries instance.
        publisher.setSignature(new Signature(param(context, "azureSigningKey"), new SecurityEntries()));
        publisher.setCache(part(context, MemoryCacheHashImpl.class));
        // Each path setting arrives trimmed, or null when blank, so an unset path leaves that
        // setter with null.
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
     * settings, the token cryptographer), with the store of the gateway's users on the database and the permission
     * checks; and the factory that makes the gateway's view of each request, with the upload limits (MB) and folder.
     */
    private void startSecurity(final ServletContext context)
    {
        // Sets the static portal flag before startManagers and startHandlers read it through
        // GWUtil.isPortal. Boolean.parseBoolean turns a blank or missing setting into false.
        GWUtil.setPortal(Boolean.parseBoolean(param(context, "portal")));
        final AESCryptographer tokenCrypto = cryptographer(param(context, "tokenCryptoKey"));
        // This is the only AESCryptographer published. The cloud manager, OAuth2 provider,
        // federation, and the login, admin and OAuth2 handlers all receive this same instance
        // through part.
        publish(context, tokenCrypto);
        final GWSecurityManager securityManager = new GWSecurityManager(new GWSecurityRequestHandler(tokenCrypto));
        // The security store runs on the same database instance that the permission checks below
        // use.
        final GWSecurityStoreGwImpl store = new GWSecurityStoreGwImpl();
        store.setGwDatabase(part(context, GWDatabaseImpl.class));
        securityManager.setSecurityStore(store);
        publish(context, securityManager);
        final GWSecurityPermissions permissions = new GWSecurityPermissions();
        permissions.setDatabase(part(context, GWDatabaseImpl.class));
        publish(context, permissions);
        // Both MB limits are required; the upload folder may be null.
        publish(context, new GWRequestFactory(securityManager, Long.parseLong(param(context, "maxUploadSizeMB")),
            Long.parseLong(param(context, "maxFileSizeMB")), param(context, "uploadTempDir")));
    }

    /**
     * The managers of the gateway, which call one another: content, community, accounts, administrators,
     * invitations, e-mail, searches on the index (when it runs), the job broadcasters (sending when the job queue
     * runs), services in the cloud, OAuth2 sign-in, server federation, token validation and the blocker of disabled
     * users; then the dependency parser of the item dependency rebuild and the processors of the job dispatcher.
     */
    private void startManagers(final ServletContext context)
    {
        final GWDatabase database = part(context, GWDatabaseImpl.class);
        final IObjectStore objectStore = part(context, FileObjectStore.class);
        final MemoryCache cache = part(context, MemoryCacheHashImpl.class);
        final GWEnvironment environment = part(context, GWEnvironment.class);
        final GWSecurityManager securityManager = part(context, GWSecurityManager.class);
        final GWSecurityPermissions permissions = part(context, GWSecurityPermissions.class);
        final NotificationManager notifications = part(context, NotificationManager.class);
        // This is null when startIndex was skipped, and all four searches then receive null.
        final ElasticSearchUtil index = part(context, ElasticSearchUtil.class);
        // Objects.toString turns a missing orgUrlBase into empty text, so these setters never
        // receive null for it.
        final String orgUrlBase = Objects.toString(param(context, "orgUrlBase"), "");
        final boolean portal = GWUtil.isPortal();

        final JobMessageBroadcaster broadcaster = new JobMessageBroadcaster();
        // When startJobs was skipped, this lookup returns null and the broadcaster holds no queue
        // client.
        broadcaster.setSqsClient(part(context, SqsClient.class));
        publish(context, broadcaster);
        final PublicItemsBroadcaster publicItems = new PublicItemsBroadcaster();
        publicItems.setJobMessageBroadcaster(broadcaster);
        publish(context, publicItems);
        final EmailManager email = new EmailManager();
        email.setNotificationManager(notifications);
        publish(context, email);
        final GWSearch search = new GWSearch();
        final GWUserSearch userSearch = new GWUserSearch();
        final GWGroupSearch groupSearch = new GWGroupSearch();
        final GWRelationSearch relationSearch = new GWRelationSearch();
        search.setElasticSearchUtil(index);
        search.setDatabase(database);
        publish(context, search);
        userSearch.setElasticSearchUtil(index);
        userSearch.setDatabase(database);
        publish(context, userSearch);
        groupSearch.setElasticSearchUtil(index);
        groupSearch.setDatabase(database);
        publish(context, groupSearch);
        relationSearch.setElasticSearchUtil(index);
        relationSearch.setDatabase(database);
        publish(context, relationSearch);

        // Content, community, accounts and invitations refer to one another, so all are
        // constructed before they are wired. A setter can thus receive an instance whose own
        // setters run later in this method.
        final GWContent content = new GWContent();
        content.setDatabase(database);
        content.setObjectStore(objectStore);
        content.setItemFileResourceManager(part(context, ItemFileResourceManager.class));
        content.setNotificationManager(notifications);
        content.setJobMessageBroadcaster(broadcaster);
        final GWCommunity community = new GWCommunity();
        final GWAccounts accounts = new GWAccounts();
        final InvitationManager invitations = new InvitationManager();
        invitations.setDatabase(database);
        invitations.setEmailManager(email);
        invitations.setCommunity(community);
        invitations.setAccounts(accounts);
        community.setDatabase(database);
        community.setContent(content);
        community.setObjectStore(objectStore);
        community.setImageManager(part(context, ImageManager.class));
        community.setSearch(search);
        community.setUserSearch(userSearch);
        community.setGroupSearch(groupSearch);
        community.setRelationSearch(relationSearch);
        community.setNotificationManager(notifications);
        community.setEmailManager(email);
        community.setInvitationManager(invitations);
        community.setAccounts(accounts);
        community.setSecurityPermissions(permissions);
        community.setEsriSyncBroadcaster(broadcaster);
        community.setJobMessageBroadcaster(broadcaster);
        community.setPublicItemsBroadcaster(publicItems);
        // list returns an empty list for a blank setting, so these setters never receive null.
        community.setPreferredViewValues(list(context, "preferredViewValues"));
        community.setClientAppsValues(list(context, "clientAppsValues"));
        community.setOrgUrlBase(orgUrlBase);
        community.setPortal(portal);
        community.setDefaultPortalAccountId(param(context, "defaultAccountId"));
        // community's destroy is pushed after the job closers, so it runs before the dispatcher,
        // scheduler and queue client stop.
        stopOnShutdown(community::destroy);

        final CloudServiceManager cloud = new CloudServiceManager();
        cloud.setDatabase(database);
        cloud.setAzureServicePublisher(part(context, AzureServicePublisher.class));
        // This returns the token cryptographer published in startSecurity.
        cloud.setCryptographer(part(context, AESCryptographer.class));
        cloud.setDefaultUser(param(context, "cloudDefaultUser"));
        cloud.setAgsServicePublisher(new AgsServicePublisher());
        publish(context, cloud);
        final AccountSettingsHandler settings = new AccountSettingsHandler();
        settings.setObjectStore(objectStore);
        settings.setCache(cache);
        settings.setCommunity(community);
        publish(context, settings);
        final AsmService asm = new AsmService();
        publish(context, asm);
        accounts.setDatabase(database);
        accounts.setCommunity(community);
        accounts.setContent(content);
        accounts.setSecurityManager(securityManager);
        accounts.setInvitationManager(invitations);
        accounts.setFileResourceManager(part(context, FileResourceManager.class));
        accounts.setCloudServiceManager(cloud);
        accounts.setAccountSettingsHandler(settings);
        accounts.setAsmService(asm);
        accounts.setCache(cache);
        accounts.setSearch(search);
        accounts.setEmailManager(email);
        accounts.setJobMessageBroadcaster(broadcaster);
        accounts.setPortal(portal);
        accounts.setPortalMode(param(context, "portalMode"));
        accounts.setCustomUrlBase(orgUrlBase);
        accounts.setPortalHostname(param(context, "portalHostname"));
        accounts.setEnvironment(environment);
        // The four mutually referring components are published only after all of them are wired.
        publish(context, content);
        publish(context, community);
        publish(context, accounts);
        publish(context, invitations);

        final GWAdmin admin = new GWAdmin();
        admin.setDatabase(database);
        admin.setCommunity(community);
        admin.setSecurityManager(securityManager);
        admin.setAdminsString(param(context, "adminUsers"));
        admin.setSuperUsersString(param(context, "superUsers"));
        publish(context, admin);

        final OAuth2Provider provider = new OAuth2Provider();
        provider.setCrypto(part(context, AESCryptographer.class));
        provider.setDatabase(database);
        provider.setSecurityPermissions(permissions);
        provider.setContent(content);
        provider.setCommunity(community);
        provider.setJobMessageBroadcaster(broadcaster);
        provider.setEnvironment(environment);
        provider.setPortalHostname(param(context, "portalHostname"));
        provider.setOrgUrlBase(orgUrlBase);
        // The security manager was published in startSecurity but gets its provider only now,
        // because the provider needs content and community built above.
        securityManager.setOauth2Provider(provider);
        publish(context, provider);
        final GWServerFederation federation = new GWServerFederation();
        federation.setDatabase(database);
        federation.setAccounts(accounts);
        federation.setEnvironment(environment);
        federation.setCrypto(part(context, AESCryptographer.class));
        federation.setCloudServiceManager(cloud);
        publish(context, federation);
        final AccessTokenValidator validator = new AccessTokenValidator();
        validator.setDatabase(database);
        validator.setServerFederation(federation);
        validator.setOauth2Provider(provider);
        publish(context, validator);
        final GWSecurityBlocker blocker = new GWSecurityBlocker();
        blocker.setDatabase(database);
        blocker.setAccounts(accounts);
        publish(context, blocker);

        final PortalDependencyParser parser = new PortalDependencyParser();
        parser.setContent(content);
        parser.setAccounts(accounts);
        // Requires startContent to have published the rebuild manager; this completes the wiring
        // it left open.
        part(context, PortalItemDependenciesRebuildManager.class).setDependencyParser(parser);
        final SqsJobDispatcher dispatcher = part(context, SqsJobDispatcher.class);
        // A dispatcher exists only when startJobs found an endpoint. Without one, no events
        // component is published and no processors are registered.
        if(dispatcher != null)
        {
            final GWEvents events = new GWEvents();
            events.setAudit(part(context, DBAuditDynamo.class));
            events.setDatabase(database);
            publish(context, events);
            final ResetUserDisconnectedFlagProcessor reset = new ResetUserDisconnectedFlagProcessor();
            reset.setCommunity(community);
            reset.setContent(content);
            reset.setDatabase(database);
            // Processors are keyed by JobMessageType; a put replaces any processor already held
            // for that type.
            dispatcher.getProcessors().put(JobMessageType.RESET_USER_DISCONNECTED_FLAG, reset);
            final SendMarketplaceEmailsProcessor emails = new SendMarketplaceEmailsProcessor();
            emails.setContent(content);
            dispatcher.getProcessors().put(JobMessageType.SEND_MARKETPLACE_EMAILS, emails);
            final ShareItemProcessor share = new ShareItemProcessor();
            share.setEvents(events);
            dispatcher.getProcessors().put(JobMessageType.SHARE_ITEM, share);
            // it takes messages only now that it has their processors
            dispatcher.init();
        }
    }

    /**
     * The request handlers of the REST API, each joined to the managers and started, and the packager servlet
     * that web.xml declares without its class, made here with the item packager.
     */
    private void startHandlers(final ServletContext context)
    {
        final GWDatabase database = part(context, GWDatabaseImpl.class);
        final GWContent content = part(context, GWContent.class);
        final GWCommunity community = part(context, GWCommunity.class);
        final GWAccounts accounts = part(context, GWAccounts.class);
        final GWSecurityManager securityManager = part(context, GWSecurityManager.class);
        final GWSecurityPermissions permissions = part(context, GWSecurityPermissions.class);
        final GWLicenseManager licenseManager = part(context, GWLicenseManager.class);
        final RateLimiter loginLimiter = part(context, RateLimiter.class);
        // This is the token cryptographer from startSecurity, the only AESCryptographer attribute.
        final AESCryptographer tokenCrypto = part(context, AESCryptographer.class);
        final String orgUrlBase = Objects.toString(param(context, "orgUrlBase"), "");
        // A blank or missing enableSSL setting parses as false.
        final boolean enableSSL = Boolean.parseBoolean(param(context, "enableSSL"));

        final LoginLogoutRequestHandler login = new LoginLogoutRequestHandler();
        login.setSecurityManager(securityManager);
        login.setDatabase(database);
        login.setLoginRateLimiter(loginLimiter);
        login.setServerFederation(part(context, GWServerFederation.class));
        login.setValidator(part(context, AccessTokenValidator.class));
        login.setLicenseManager(licenseManager);
        login.setCommunity(community);
        login.setCrypto(tokenCrypto);
        login.setCustomUrlBase(orgUrlBase);
        login.setPortal(GWUtil.isPortal());
        login.setEnableSSL(enableSSL);
        // Each handler is initialized before it is published, through handler.
        handler(context, login);

        final ListingsRequestHandler listings = new ListingsRequestHandler();
        listings.setContent(content);
        listings.setDatabase(database);
        listings.setCommunity(community);
        listings.setPerms(permissions);
        listings.setSearch(part(context, GWSearch.class));
        listings.setAccounts(accounts);
        listings.setJobMessageBroadcaster(part(context, JobMessageBroadcaster.class));
        listings.setLicenseManager(licenseManager);
        listings.setEnableSSL(enableSSL);
        handler(context, listings);
        final ContentRequestHandler contentHandler = new ContentRequestHandler();
        contentHandler.setContent(content);
        contentHandler.setDatabase(database);
        // The content handler receives the listings handler instance built above and delegates
        // listing work to it.
        contentHandler.setListingsRequestHandler(listings);
        handler(context, contentHandler);
        final FilesRequestHandler files = new FilesRequestHandler();
        files.setDatabase(database);
        files.setFileResourceManager(part(context, FileResourceManager.class));
        files.setItemFileResourceManager(part(context, ItemFileResourceManager.class));
        handler(context, files);
        final CommunityRequestHandler communityHandler = new CommunityRequestHandler();
        communityHandler.setCommunity(community);
        handler(context, communityHandler);
        // The handler's destroy is pushed after community's, so it runs before community's
        // destroy.
        stopOnShutdown(communityHandler::destroy);
        final AccountsRequestHandler accountsHandler = new AccountsRequestHandler();
        accountsHandler.setAccounts(accounts);
        accountsHandler.setAccountSettingsHandler(part(context, AccountSettingsHandler.class));
        accountsHandler.setCommunity(community);
        handler(context, accountsHandler);
        final AdminRequestHandler adminHandler = new AdminRequestHandler();
        adminHandler.setAdmin(part(context, GWAdmin.class));
        adminHandler.setCrypto(tokenCrypto);
        handler(context, adminHandler);
        final SearchRequestHandler searchHandler = new SearchRequestHandler();
        searchHandler.setSearch(part(context, GWSearch.class));
        final SearchQueryCache queryCache = new SearchQueryCache();
        queryCache.setCache(part(context, MemoryCacheHashImpl.class));
        queryCache.setCacheableQueries(list(context, "searchCacheableQueries"));
        searchHandler.setQueryCache(queryCache);
        // Published so it can be looked up later. Its cacheable queries are empty when the setting
        // is blank.
        publish(context, queryCache);
        handler(context, searchHandler);

        final OAuth2Provider provider = part(context, OAuth2Provider.class);
        final SAMLRequestHandler saml = new SAMLRequestHandler();
        saml.setProvider(provider);
        saml.setCommunity(community);
        saml.setDatabase(database);
        saml.setLicenseManager(licenseManager);
        saml.setOrgUrlBase(orgUrlBase);
        // Published directly rather than through handler, so its init is not called here; the
        // OAuth2 handler below holds the same instance.
        publish(context, saml);
        final OAuth2RequestHandler oauth2 = new OAuth2RequestHandler();
        oauth2.setSecurityManager(securityManager);
        oauth2.setCommunity(community);
        oauth2.setContent(content);
        oauth2.setDatabase(database);
        oauth2.setPerms(permissions);
        oauth2.setSamlRequestHandler(saml);
        oauth2.setOrgUrlBase(orgUrlBase);
        oauth2.setEnableSSL(enableSSL);
        oauth2.setAsmService(part(context, AsmService.class));
        oauth2.setAccounts(accounts);
        oauth2.setLicenseManager(licenseManager);
        oauth2.setLoginRateLimiter(loginLimiter);
        // Uses its own name, mfa, on the shared cache with the login limit and window. It is left
        // unpublished so the login limiter keeps the RateLimiter attribute.
        oauth2.setMfaRateLimiter(new RateLimiter("mfa", part(context, MemoryCacheHashImpl.class),
            Integer.parseInt(param(context, "loginRateLimit")), Integer.parseInt(param(context, "loginRateLimitSeconds"))));
        oauth2.setEnvironment(part(context, GWEnvironment.class));
        oauth2.setPortal(GWUtil.isPortal());
        oauth2.setCrypto(tokenCrypto);
        oauth2.setPortalHostname(param(context, "portalHostname"));
        handler(context, oauth2);

        final GWItemPackager packager = new GWItemPackager();
        packager.setContent(content);
        packager.setDatabase(database);
        publish(context, packager);
        final PackagerServlet packagerServlet = new PackagerServlet();
        packagerServlet.setPackager(packager);
        // The Servlet API accepts addServlet only during context initialization, as here. If a
        // complete registration with this name already exists, it returns null and this instance
        // is not registered.
        context.addServlet("PackagerServlet", packagerServlet);
    }

    /** Starts the request handler and publishes it. */
    private static void handler(final ServletContext context, final GWRequestHandler handler)
    {
        // init runs before publish, so no later step fetches an uninitialized handler. If init
        // throws, the handler is never published and the start fails.
        handler.init();
        publish(context, handler);
    }

    /**
     * The collaborations with peer servers on the database, reaching the peers that this server serves by the URL
     * end of the settings, the scheduler that runs their sync jobs, and the helper that applies the participants'
     * item delete policies to the workspaces' groups, on the database and the content manager.
     */
    private void startCollaboration(final ServletContext context) throws Exception
    {
        final GWDatabase database = part(context, GWDatabaseImpl.class);
        final CollaborationManager manager = new CollaborationManager(database);
        // collaborationOrgUrlBase is passed as null when blank.
        manager.setOrgUrlBase(param(context, "collaborationOrgUrlBase"));
        publish(context, manager);
        final CollaborationItemDeletePolicyHelper deletePolicy = new CollaborationItemDeletePolicyHelper();
        deletePolicy.setDatabase(database);
        deletePolicy.setContent(part(context, GWContent.class));
        publish(context, deletePolicy);
        final RealTimeScheduler scheduler = new RealTimeScheduler();
        scheduler.setCollaborationManager(manager);
        // The scheduler is initialized and started before it is published. The lambda wraps
        // shutdown(true), because close takes no argument. It is pushed last, so it is the first
        // component stopped.
        scheduler.init();
        scheduler.start();
        publish(context, scheduler);
        stopOnShutdown(() -> scheduler.shutdown(true));
    }

    /** The proxy servlet that web.xml declares without its class, made here with the trust manager. */
    private void startProxy(final ServletContext context)
    {
        final ProxyServlet proxy = new ProxyServlet();
        // Returns the trust manager published at the top of start.
        proxy.setTrustManager(part(context, GWTrustManager.class));
        context.addServlet("ProxyServlet", proxy);
    }

    /** The proxy of a remote service in RMI registries, when its hosts are set. */
    private void startRmiProxy(final ServletContext context) throws Exception
    {
        // Without hosts no proxy is made, and the settings below are not read.
        if(param(context, "rmiServiceHosts") == null)
            return;
        final ClusteringRmiProxyFactoryBean proxy = new ClusteringRmiProxyFactoryBean();
        // Loads the interface through the context class loader and initializes it; a
        // ClassNotFoundException aborts the start. The port and retry count are required whenever
        // hosts are set.
        proxy.setServiceInterface(Class.forName(param(context, "rmiServiceInterface"), true, Thread.currentThread().getContextClassLoader()));
        proxy.setServiceHosts(param(context, "rmiServiceHosts"));
        proxy.setDefaultPort(Integer.parseInt(param(context, "rmiServicePort")));
        proxy.setDefaultServicePath(param(context, "rmiServicePath"));
        proxy.setDefaultRetryCount(Integer.parseInt(param(context, "rmiRetryCount")));
        // Called only after every property above is set.
        proxy.afterPropertiesSet();
        publish(context, proxy);
        stopOnShutdown(proxy::destroy);
    }

    /**
     * The job queue on the queue service at the endpoint of the settings (none without one), the scheduler
     * that sends the database's due cron jobs to it, and the dispatcher that hands its messages to their processors
     * (started with the processors, in startManagers).
     */
    private void startJobs(final ServletContext context)
    {
        final String endpoint = param(context, "sqsEndpoint");
        // Without an endpoint, nothing here is published. The broadcaster then holds a null
        // client, and startManagers skips the dispatcher block.
        if(endpoint == null)
            return;
        final SqsClient sqsClient = new SqsClient(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()));
        sqsClient.setEndpoint(endpoint);
        sqsClient.setQueueName(param(context, "sqsQueueName"));
        // init runs after the endpoint and queue name are set.
        sqsClient.init();
        stopOnShutdown(sqsClient::shutdown);
        publish(context, sqsClient);
        final SqsJobScheduler scheduler = new SqsJobScheduler();
        scheduler.setSqsClient(sqsClient);
        scheduler.setDatabase(part(context, GWDatabaseImpl.class));
        // jobSchedulerSleepSeconds is required when the queue is configured.
        scheduler.setSleepIntervalSeconds(Integer.parseInt(param(context, "jobSchedulerSleepSeconds")));
        scheduler.init();
        stopOnShutdown(scheduler::shutdown);
        publish(context, scheduler);
        final SqsJobDispatcher dispatcher = new SqsJobDispatcher();
        dispatcher.setSqsClient(sqsClient);
        // The dispatcher's shutdown is queued here, although its init runs later in startManagers.
        // It was pushed after the scheduler and client, so it is closed before them.
        stopOnShutdown(dispatcher::shutdown);
        publish(context, dispatcher);
    }

    /**
     * The notification manager with its channels: the database's, and e-mail through the mail service when its
     * setting is given (here a stand-in that writes each raw message to that folder).
     */
    private void startNotifications(final ServletContext context)
    {
        final GWDatabase database = part(context, GWDatabaseImpl.class);
        final NotificationManager manager = new NotificationManager();
        manager.setDatabase(database);
        final DefaultNotificationChannel defaultChannel = new DefaultNotificationChannel();
        defaultChannel.setDatabase(database);
        // The database channel is always registered first; the e-mail channel, when configured,
        // comes second.
        manager.registerNotificationChannel(defaultChannel);
        if(param(context, "sesMailFolder") != null)
        {
            final AWSNotificationChannel emailChannel = new AWSNotificationChannel();
            emailChannel.setClient(new SesFolderStandIn(param(context, "sesMailFolder")));
            emailChannel.setFromAddress(param(context, "mailFromAddress"));
            emailChannel.setSubject(param(context, "mailSubject"));
            manager.registerNotificationChannel(emailChannel);
            // The channel's shutdown is queued before the manager is published; the manager itself
            // registers no closer.
            stopOnShutdown(emailChannel::shutdown);
            publish(context, emailChannel);
        }
        publish(context, manager);
    }

    @Override
    public void contextDestroyed(final ServletContextEvent event)
    {
        // push and pop both work at the front of the deque, so closers run newest first. For
        // example, the collaboration scheduler stops first, and the data source stops after every
        // component pushed after it. A failing close is logged and the loop goes on with the rest.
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
        // Keyed by the runtime class rather than the declared type. Publishing a second instance
        // of the same class replaces the first, and a subclass instance is found only through its
        // own class.
        context.setAttribute(part.getClass().getName(), part);
        LOG.info("Started " + part.getClass().getName());
    }

    /** The part published under the name of that class; null when none is. */
    static <T> T part(final ServletContext context, final Class<T> type)
    {
        // A missing attribute casts to null. An attribute of another class stored under this name
        // makes the cast throw ClassCastException.
        return type.cast(context.getAttribute(type.getName()));
    }

    /** The comma-separated values of that setting; none when it is empty. */
    static List<String> list(final ServletContext context, final String name)
    {
        final String value = param(context, name);
        // param has already trimmed the value, so the regex only strips space around commas. For
        // example, " a , b,c " gives [a, b, c]. "a,,b" keeps an empty middle entry, but split
        // drops trailing empties, so "a,b," gives [a, b]. Both branches return a new ArrayList.
        return (value == null) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(value.split("\\s*,\\s*")));
    }

    /** Stops the part when the web app stops. */
    void stopOnShutdown(final AutoCloseable stop)
    {
        // Pushes onto the front of the deque, which is where contextDestroyed pops from.
        started.push(stop);
    }

    /** The setting of that name; empty text stands for none. */
    static String param(final ServletContext context, final String name)
    {
        final String value = context.getInitParameter(name);
        // Trims the value, so " 8080 " gives "8080", and whitespace-only text gives null. As a
        // result, any setting that a caller parses as a number is required.
        return (value == null || value.trim().isEmpty()) ? null : value.trim();
    }
}
