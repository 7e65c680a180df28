package com.esri.gw.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.esri.gw.Fakes;
import com.esri.gw.WebAppServer;
import com.esri.gw.data.GWUser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The e-mail manager that the start joins to its notification manager, with the e-mail channel. */
class EmailManagerTest
{
    private static Path mailFolder;
    private static WebAppServer app;

    @BeforeAll
    static void start() throws Exception
    {
        mailFolder = Files.createTempDirectory("ses");
        app = WebAppServer.start(Map.of("sesMailFolder", mailFolder.toString()));
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void eachMailGoesToTheEmailChannelWhichRefusesItAndTheManagerLogsThatAndGoesOn() throws Exception
    {
        final BlockingQueue<LogRecord> logged = Fakes.warnings(EmailManager.class);
        final GWUser user = new GWUser().setUsername("carol").setEmail("carol@example.org");
        app.part(EmailManager.class).sendMfaDisabled(user, List.of(new GWUser().setEmail("admin1@example.org"),
            new GWUser().setEmail("admin2@example.org")), "en");
        // one mail to the user, then one to each admin; the address separator is hidden (empty), so each address
        // splits into single characters, none an address: the e-mail channel refuses each mail (its own refusal,
        // without cause), the notification manager passes that on, and the manager logs it and sends the next
        for(String to : List.of("carol@example.org", "admin1@example.org", "admin2@example.org"))
        {
            final LogRecord error = logged.poll();
            assertEquals(Level.SEVERE, error.getLevel());
            assertEquals("The mail to " + to + " was not sent", error.getMessage());
            final NotificationException passedOn = assertInstanceOf(NotificationException.class, error.getThrown());
            assertNull(assertInstanceOf(NotificationException.class, passedOn.getCause()).getCause());
        }
        assertNull(logged.poll());
        try(var files = Files.list(mailFolder))
        {
            assertEquals(0, files.count());
        }
    }
}
