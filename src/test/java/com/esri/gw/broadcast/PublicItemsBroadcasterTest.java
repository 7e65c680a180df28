package com.esri.gw.broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.Fakes;
import com.esri.gw.WebAppServer;
import com.esri.gw.async.sqs.SqsJobDispatcher;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The public items broadcaster that the start joins to its job broadcaster, on a job queue in ElasticMQ. */
class PublicItemsBroadcasterTest
{
    private static SQSRestServer elasticMq;
    private static WebAppServer app;

    @BeforeAll
    static void start() throws Exception
    {
        final int port = Fakes.freePort();
        elasticMq = Fakes.elasticMq(port);
        app = WebAppServer.start(Map.of("sqsEndpoint", "http://127.0.0.1:" + port, "sqsQueueName", "jobs"));
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
        elasticMq.stopAndWait();
    }

    @Test
    void anOpenDataGroupChangeGoesThroughTheQueueToTheDispatcherWhichHasNoProcessorForIt() throws Exception
    {
        final BlockingQueue<LogRecord> warnings = Fakes.warnings(SqsJobDispatcher.class);
        assertTrue(app.part(PublicItemsBroadcaster.class).broadcastOpenDataGroup(OpenDataGroupBroadcastRequest.newRequest("g1")));
        // the start's dispatcher takes the message from the queue; the start gives it no processor of that type,
        // so it tells so (the text around the message's id is hidden, empty) and drops the message
        final LogRecord logged = warnings.poll(30, TimeUnit.SECONDS);
        assertEquals(Level.WARNING, logged.getLevel());
        assertTrue(logged.getMessage().startsWith("No processor for "));
        assertTrue(logged.getMessage().endsWith("OPEN_DATA_GROUP"));
        assertNull(warnings.poll(1, TimeUnit.SECONDS));
    }
}
