/*
 * Captures what PortalLogger sends to its java.util.logging logger through a temporary handler.
 * Under a set user name, it logs two coded entries and one empty debug line, then checks the JUL
 * level each entry got and its message text.
 */
package com.esri.gw.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class PortalLoggerTest
{
    @Test
    void entriesCarryCodeUserAndValuesAtTheirLevel()
    {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        final Logger logger = Logger.getLogger(PortalLogger.class.getName());
        final Handler handler = new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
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
        };
        logger.addHandler(handler);
        // Without ALL, the FINE record from VERBOSE would be filtered out.
        logger.setLevel(java.util.logging.Level.ALL);
        try
        {
            UserContext.setUserName("alice");
            PortalLogger.log(Level.WARNING, GWLogCode.USER_CREATED.params("bob", 3));
            PortalLogger.log(Level.VERBOSE, GWLogCode.FAILED_TO_DELETE_GROUP.params(LogEntryUtil.formatAsQuotedList(List.of("g1", "g2"))));
            // An empty debug message yields no record, hence two records below.
            PortalLogger.debug("");
        }
        finally
        {
            // Both are reset in finally, so no user name or handler leaks into other tests.
            UserContext.setUserName(null);
            logger.removeHandler(handler);
        }
        assertEquals(2, records.size());
        // The project's WARNING is published as JUL SEVERE.
        assertEquals(java.util.logging.Level.SEVERE, records.get(0).getLevel());
        // The message is the code's value, then the user name, then the parameters joined by ", ".
        assertEquals(GWLogCode.USER_CREATED.value() + "alice" + "bob, 3", records.get(0).getMessage());
        assertEquals(java.util.logging.Level.FINE, records.get(1).getLevel());
        assertTrue(records.get(1).getMessage().endsWith("\"g1\", \"g2\""));
    }
}
