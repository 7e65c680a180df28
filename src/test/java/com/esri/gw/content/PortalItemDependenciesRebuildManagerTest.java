package com.esri.gw.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.WebAppServer;
import com.esri.gw.data.GWDependency;
import com.esri.gw.data.GWDependencyItem;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemDependencyList;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.db.GWDependencyStore;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The rebuild as the start makes it (10 threads), on an account of 7 items that the test's database
 * answers, into the test's dependency store: three of the ten partitions are empty.
 */
class PortalItemDependenciesRebuildManagerTest
{
    @Test
    void emptyPartitionsAreSkippedAndAFailingItemEndsOnlyItsPartition() throws Exception
    {
        try(WebAppServer app = WebAppServer.start(Map.of()))
        {
            final PortalItemDependenciesRebuildManager manager = app.part(PortalItemDependenciesRebuildManager.class);
            final List<GWItem> items = new ArrayList<GWItem>();
            for(int i = 0; i < 7; i++)
                items.add(new GWItem().setId("i" + i));
            manager.setDatabase(proxy(GWDatabase.class, (name, args) ->
                "getNumAccountItems".equals(name) ? (Object)items.size() : items));

            final Set<String> cleared = new ConcurrentSkipListSet<String>();
            final Set<String> added = new ConcurrentSkipListSet<String>();
            final CountDownLatch done = new CountDownLatch(1);
            manager.setItemGraphDatabase(proxy(GWDependencyStore.class, (name, args) -> {
                switch(name)
                {
                    case "addDependenciesRebuildStatus": return args[0];
                    case "deleteAllDependencyFor": cleared.add(value(args[0])); return null;
                    case "addDependencies": added.add(value(field(((List<?>)args[0]).get(0), "from"))); return null;
                    case "deleteDependenciesRebuildStatus": done.countDown(); return null;
                    default: return null;
                }
            }));
            // item i2 cannot be parsed: its partition (of one item) ends there, the others go on
            manager.setDependencyParser(item -> {
                if("i2".equals(item.getId()))
                    throw new IllegalStateException("unreadable data");
                final GWItemDependencyList list = new GWItemDependencyList();
                list.addDependency(GWDependency.newDependency(GWDependencyItem.newIdItemType(item.getId()), GWDependencyItem.newUrlItemType("http://x/" + item.getId())));
                return list;
            });

            manager.rebuildDependencies("host1", "acct1");
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(new TreeSet<String>(List.of("i0", "i1", "i2", "i3", "i4", "i5", "i6")), cleared);
            assertEquals(new TreeSet<String>(List.of("i0", "i1", "i3", "i4", "i5", "i6")), added);
        }
    }

    private interface Answer
    {
        Object answer(String method, Object[] args);
    }

    private static <T> T proxy(Class<T> type, Answer answer)
    {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (p, method, args) -> answer.answer(method.getName(), args)));
    }

    private static String value(Object dependencyItem)
    {
        return (String)field(dependencyItem, "value");
    }

    private static Object field(Object object, String name)
    {
        try
        {
            final Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        }
        catch(ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
