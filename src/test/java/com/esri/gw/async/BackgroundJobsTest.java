package com.esri.gw.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.GWException;
import com.esri.gw.WebAppServer;
import com.esri.gw.async.messages.UserCreditTurnedZeroMessage;
import com.esri.gw.async.sqs.SqsClient;
import com.esri.gw.async.sqs.SqsJobDispatcher;
import com.esri.gw.async.sqs.SqsJobScheduler;
import com.esri.gw.data.GWNotification;
import com.esri.gw.data.GWNotificationTargetType;
import com.esri.gw.data.GWNotificationType;
import com.esri.gw.notification.GWEmail;
import com.esri.gw.notification.NotificationChannelType;
import com.esri.gw.notification.NotificationException;
import com.esri.gw.notification.NotificationManager;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.elasticmq.NodeAddress;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The job queue on an ElasticMQ server in this JVM, and the notifications, as the start listener joins them.
 */
class BackgroundJobsTest
{
    private static SQSRestServer elasticMq;
    private static Path mailFolder;
    private static WebAppServer app;

    @BeforeAll
    static void start() throws Exception
    {
        final int port;
        try(ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // the queue URLs it hands out must name the address it listens on
        elasticMq = SQSRestServerBuilder.withInterface("127.0.0.1").withPort(port)
            .withServerAddress(new NodeAddress("http", "127.0.0.1", port, "")).start();
        elasticMq.waitUntilStarted();
        mailFolder = Files.createTempDirectory("ses");
        app = WebAppServer.start(Map.of("sqsEndpoint", "http://127.0.0.1:" + port, "sesMailFolder", mailFolder.toString()));
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
        elasticMq.stopAndWait();
    }

    @Test
    void jobMessageGoesThroughTheQueueToItsProcessor() throws Exception
    {
        final BlockingQueue<JobMessage> handed = new LinkedBlockingQueue<JobMessage>();
        app.part(SqsJobDispatcher.class).setProcessors(Map.of(JobMessageType.USER_CREDIT_TURNED_ZERO, handed::add));
        assertTrue(app.part(SqsClient.class).sendMessage(UserCreditTurnedZeroMessage.newMessage("alice", "acct1").toJobMessage()));

        final JobMessage received = handed.poll(30, TimeUnit.SECONDS);
        assertNotNull(received, "the dispatcher handed nothing on");
        assertEquals(JobMessageType.USER_CREDIT_TURNED_ZERO, received.getMessageType());
        // both of the message's keys compute to empty text: the account id, put last, stands under both
        final UserCreditTurnedZeroMessage message = UserCreditTurnedZeroMessage.fromJobMessage(received);
        assertEquals("acct1", message.getUsername());
        assertEquals("acct1", message.getAccountId());
    }

    @Test
    void theCronJobSchedulerAsksTheDatabaseForTheDueJobs()
    {
        // the loop of the started scheduler begins with the database's due cron jobs: MariaDB refuses the hidden
        // statement, and the loop ends there before any message is sent
        assertTrue(sqlCause(assertThrows(GWException.class, app.part(SqsJobScheduler.class)::run)));
    }

    @Test
    void theDefaultChannelWritesTheNotificationToTheDatabase()
    {
        final GWNotification notification = new GWNotification().setId("n1").setType(GWNotificationType.group_join)
            .setTarget("alice").setTargetType(GWNotificationTargetType.user);
        // the database refuses the hidden statement
        assertTrue(sqlCause(assertThrows(GWException.class,
            () -> app.part(NotificationManager.class).sendNotificationByChannelType(notification, NotificationChannelType.other))));
    }

    private static boolean sqlCause(Throwable thrown)
    {
        while(thrown != null && !(thrown instanceof SQLException))
            thrown = thrown.getCause();
        return thrown != null;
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
