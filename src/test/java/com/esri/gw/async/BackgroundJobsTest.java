package com.esri.gw.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.GWException;
import com.esri.gw.Fakes;
import com.esri.gw.WebAppServer;
import com.esri.gw.async.messages.ResetUserDisconnectedFlagMessage;
import com.esri.gw.async.messages.SendMarketplaceEmailsMessage;
import com.esri.gw.async.messages.SendMarketplaceEmailsMessage.EmailType;
import com.esri.gw.async.messages.ShareItemMessage;
import com.esri.gw.async.processors.ResetUserDisconnectedFlagProcessor;
import com.esri.gw.async.processors.SendMarketplaceEmailsProcessor;
import com.esri.gw.async.processors.ShareItemProcessor;
import com.esri.gw.async.sqs.SqsJobScheduler;
import com.esri.gw.broadcast.JobMessageBroadcaster;
import com.esri.gw.cache.MemoryCacheHashImpl;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemAccess;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWNotification;
import com.esri.gw.data.GWNotificationTargetType;
import com.esri.gw.data.GWNotificationType;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.notification.GWEmail;
import com.esri.gw.notification.NotificationChannelType;
import com.esri.gw.notification.NotificationException;
import com.esri.gw.notification.NotificationManager;
import com.esri.gw.oauth2.OAuth2Provider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import local.dynamodb.DynamoDBStandIn;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The job queue on an ElasticMQ server in this JVM, its dispatcher with the processors the start hands it, and the
 * notifications, as the start listener joins them; the audit store on the DynamoDB stand-in.
 */
class BackgroundJobsTest
{
    private static SQSRestServer elasticMq;
    private static DynamoDBStandIn dynamo;
    private static Path mailFolder;
    private static WebAppServer app;

    @BeforeAll
    static void start() throws Exception
    {
        final int port = Fakes.freePort();
        elasticMq = Fakes.elasticMq(port);
        mailFolder = Files.createTempDirectory("ses");
        // the audit table's key name is hidden text, which computes to empty text
        dynamo = new DynamoDBStandIn().table("audit", "", null);
        app = WebAppServer.start(Map.of("sqsEndpoint", "http://127.0.0.1:" + port, "sqsQueueName", "jobs", "sesMailFolder",
            mailFolder.toString(), "dynamoEndpoint", dynamo.start(), "auditTable", "audit"));
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
        elasticMq.stopAndWait();
        dynamo.close();
    }

    /** Sends the message as the program does; the dispatcher hands it to the processor of its type. */
    private static void send(JobMessage message)
    {
        assertTrue(app.part(JobMessageBroadcaster.class).broadcastMessage(message));
    }

    @Test
    void aShareItemMessageBecomesSharingEventsInTheAuditStore() throws Exception
    {
        final BlockingQueue<LogRecord> warnings = Fakes.warnings(ShareItemProcessor.class);
        // the sharing user in the database's cache (under its name: the key prefix is hidden, empty)
        app.part(MemoryCacheHashImpl.class).set("alice", new GWUser().setUsername("alice").setAccountId("org1").setFavGroupId("fav1"));
        send(ShareItemMessage.newMessage("item1", "alice", List.of("g1", "g2"), GWItemAccess.Account, new Date()).toJobMessage());
        for(int i = 0; i < 300 && dynamo.items("audit").size() < 4; i++)
            Thread.sleep(100);
        // events for the item (one per group and one for the organization), for each group, and for the
        // organization; every attribute name is hidden (empty), so each event keeps only its key, the id it is
        // stored under, and those of one id are one item
        assertEquals("[{\"\":{\"S\":\"item1\"}}, {\"\":{\"S\":\"g1\"}}, {\"\":{\"S\":\"g2\"}}, {\"\":{\"S\":\"org1\"}}]",
            dynamo.items("audit").toString());
        // a user in no cache: the database refuses the hidden statement that would read it
        send(ShareItemMessage.newMessage("item0", "nobody", List.of("g0"), GWItemAccess.Private, new Date()).toJobMessage());
        final LogRecord logged = warnings.poll(30, TimeUnit.SECONDS);
        assertEquals(Level.SEVERE, logged.getLevel());
        assertTrue(Fakes.sqlCause(logged.getThrown()));
    }

    @Test
    void aResetMessageLooksUpTheUserAndTheAppProvisionThroughTheManagers() throws Exception
    {
        final BlockingQueue<LogRecord> warnings = Fakes.warnings(ResetUserDisconnectedFlagProcessor.class);
        // in the database's cache (the key prefixes are hidden, empty): the user, the account of the subscription,
        // the session-supported app of the item, and its provision for the account
        final MemoryCacheHashImpl cache = app.part(MemoryCacheHashImpl.class);
        cache.set("bob", new GWUser().setUsername("bob").setAccountId("org2").setFavGroupId("fav2"));
        cache.set("sub2", "org2");
        cache.set("org2", new GWAccount().setId("org2"));
        cache.set("app2", new GWRegisteredApp().setItemId("app2").setClientId(OAuth2Provider.PRO_APP_CLIENT_ID));
        cache.set("app2_org2", new GWItemProvision().setItemId("app2").setPurchaserAccountId("org2"));
        send(ResetUserDisconnectedFlagMessage.newMessage("bob", "sub2", "app2").toJobMessage());
        // past every check, the user's entitlements on the provision: the database refuses the hidden statement,
        // and the processor logs that
        final LogRecord logged = warnings.poll(30, TimeUnit.SECONDS);
        assertEquals(Level.SEVERE, logged.getLevel());
        assertEquals("getItemUserEntitlementsForUser", logged.getThrown().getStackTrace()[0].getMethodName());
        assertTrue(Fakes.sqlCause(logged.getThrown()));
    }

    @Test
    void aMarketplaceEmailsMessageFindsNoListingOfItsItem() throws Exception
    {
        final BlockingQueue<LogRecord> warnings = Fakes.warnings(SendMarketplaceEmailsProcessor.class);
        // the provision's item, listed, in the database's cache; it has no info with a listing (nothing in this
        // program gives an item info a listing), so there is none to send e-mails about
        app.part(MemoryCacheHashImpl.class).set("item3", new GWItem().setId("item3").setListed(true));
        send(SendMarketplaceEmailsMessage.newSendMarketplaceEmailsMessage(EmailType.PROVISION_TRIAL,
            new GWItemProvision().setItemId("item3"), false).toJobMessage());
        // its warning of the missing listing, then its own error; an item id lost on the way would have ended in
        // the database's refusal
        assertEquals(Level.WARNING, warnings.poll(30, TimeUnit.SECONDS).getLevel());
        final LogRecord logged = warnings.poll(30, TimeUnit.SECONDS);
        assertEquals(Level.SEVERE, logged.getLevel());
        assertInstanceOf(GWException.class, logged.getThrown());
        assertEquals(SendMarketplaceEmailsProcessor.class.getName(), logged.getThrown().getStackTrace()[0].getClassName());
        assertNull(logged.getThrown().getCause());
    }

    @Test
    void theCronJobSchedulerAsksTheDatabaseForTheDueJobs()
    {
        // the loop of the started scheduler begins with the database's due cron jobs: MariaDB refuses the hidden
        // statement, and the loop ends there before any message is sent
        assertTrue(Fakes.sqlCause(assertThrows(GWException.class, app.part(SqsJobScheduler.class)::run)));
    }

    @Test
    void theDefaultChannelWritesTheNotificationToTheDatabase()
    {
        final GWNotification notification = new GWNotification().setId("n1").setType(GWNotificationType.group_join)
            .setTarget("alice").setTargetType(GWNotificationTargetType.user);
        // the database refuses the hidden statement
        assertTrue(Fakes.sqlCause(assertThrows(GWException.class,
            () -> app.part(NotificationManager.class).sendNotificationByChannelType(notification, NotificationChannelType.other))));
    }

    @Test
    void emailChannelFindsNoRecipientAndSendsNothing() throws Exception
    {
        final GWEmail email = new GWEmail();
        email.setToAddresses("bob@example.org");
        email.setSubject("Hello");
        email.setMessageText("A text");
        // the address list's separator computes to empty text, which splits the addresses into single
        // characters: none is an address, so the channel refuses and the mail service gets nothing
        final NotificationException refused = assertThrows(NotificationException.class,
            () -> app.part(NotificationManager.class).sendNotificationByChannelType(email, NotificationChannelType.email));
        // the channel's own refusal, made before any message is built (a failed build would carry its cause)
        assertInstanceOf(NotificationException.class, refused.getCause());
        assertNull(refused.getCause().getCause());
        try(var files = Files.list(mailFolder))
        {
            assertEquals(0, files.count());
        }
    }
}
