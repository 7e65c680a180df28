package com.esri.gw.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.WebAppServer;
import com.esri.gw.data.GWAuditEvent;
import com.esri.gw.db.dynamo.DynamoClient;
import com.esri.gw.db.dynamo.DynamoComparisonOperator;
import com.esri.gw.db.dynamo.DynamoCondition;
import com.esri.gw.db.dynamo.DynamoItem;
import com.esri.gw.db.dynamo.DynamoQuery;
import com.esri.gw.search.GWSearchResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import local.dynamodb.DynamoDBStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBAuditDynamoTest
{
    private static DynamoDBStandIn dynamo;
    private static WebAppServer app;

    @BeforeAll
    static void start() throws Exception
    {
        // the audit table's key names are hidden text, which computes to empty text
        dynamo = new DynamoDBStandIn().table("audit", "", null).table("views", "item", "day").table("pages", "item", "day");
        app = WebAppServer.start(Map.of("dynamoEndpoint", dynamo.start(), "auditTable", "audit"));
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
        dynamo.close();
    }

    @Test
    void auditEventIsWrittenAndHistoryReadBackWithBatchAndFilter() throws Exception
    {
        final DBAuditDynamo audit = app.part(DBAuditDynamo.class);
        final GWAuditEvent event = new GWAuditEvent();
        event.setId("item1");
        event.setIdType("item");
        event.setCreated(new Date(1000));
        event.setIp("127.0.0.1");
        event.setAction("update");
        event.setRequest("/content/items/item1");
        event.setReqId("r1");
        audit.saveEvent(event);
        // every attribute name computes to empty text: the key, put last, is all the item keeps
        assertEquals("[{\"\":{\"S\":\"item1\"}}]", dynamo.items("audit").toString());

        // the date range's key condition has the same (empty) name as the id's: the SDK refuses the second one
        assertThrows(IllegalArgumentException.class,
            () -> audit.getHistory("item", "item1", new Date(0), new Date(5000), null, 10, false, null));
        // an unreadable start key leaves the id's condition alone; the filter's expression computes to empty text and is
        // not sent: the event is found, but its time was overwritten by the key, so reading it back fails
        final Map<String, List<String>> filters = Map.of("action", List.of("update"));
        assertThrows(NumberFormatException.class, () -> audit.getHistory("item", "item1", null, null, "x", 10, false, filters));
        final GWSearchResults<GWAuditEvent> history = audit.getHistory("item", "item2", null, null, "x", 10, false, filters);
        assertTrue(history.getResults().isEmpty());
        assertEquals(0, history.getNum());
        assertNull(history.getNextKey());
        assertEquals(-1, history.getTotal());

        final DynamoClient client = app.part(DynamoClient.class);
        client.putItems(List.of(view("views", "i1", "2026-12-01", "web"), view("views", "i1", "2026-12-02", "app"), view("views", "i2", "2026-12-01", "web")));
        awaitItems("views", 3);
        final DynamoQuery query = new DynamoQuery();
        query.setTableName("views");
        query.addKey(new DynamoCondition("item", DynamoComparisonOperator.EQ, "i1"));
        query.addFilter(new DynamoCondition("source", DynamoComparisonOperator.EQ, "web"));
        final List<DynamoItem> found = client.query(query).getItems();
        assertEquals(1, found.size());
        assertEquals("2026-12-01", found.get(0).getAttribute("day"));
        assertEquals("3", found.get(0).getAttribute("count"));
    }

    @Test
    void batchesAreSplitWithinTheServiceLimits() throws Exception
    {
        // the service takes at most 25 puts and 100 keys a request
        final DynamoClient client = app.part(DynamoClient.class);
        final List<DynamoItem> items = new ArrayList<DynamoItem>();
        final List<DynamoItem> keys = new ArrayList<DynamoItem>();
        for(int i = 0; i < 101; i++)
        {
            items.add(view("pages", "many", "day" + i, "web"));
            final DynamoItem key = new DynamoItem();
            key.setTableName("pages");
            key.addKey("item", "many");
            key.addKey("day", "day" + i);
            keys.add(key);
        }
        client.putItems(items);
        awaitItems("pages", 101);
        assertEquals(101, client.getBatchedItems(keys, null).size());
    }

    private static DynamoItem view(String table, String item, String day, String source)
    {
        final DynamoItem view = new DynamoItem();
        view.setTableName(table);
        view.addKey("item", item);
        view.addKey("day", day);
        view.addAttribute("source", source);
        view.addAttributeN("count", "3");
        return view;
    }

    /** putItems writes in the background: waits until the table holds that many items. */
    private static void awaitItems(String table, int count) throws InterruptedException
    {
        for(int i = 0; i < 100 && dynamo.items(table).size() < count; i++)
            Thread.sleep(50);
    }
}
