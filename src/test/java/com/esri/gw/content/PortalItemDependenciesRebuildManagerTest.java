package com.esri.gw.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.gw.WebAppServer;
import com.esri.gw.data.GWDependenciesRebuildStateType;
import com.esri.gw.data.GWDependenciesRebuildStatus;
import com.esri.gw.db.GWDependencyStoreImpl;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rebuild as the start joins it: on the database, with the dependency parser, and with its status in the
 * dependency store, whose tables the start created in MariaDB.
 */
class PortalItemDependenciesRebuildManagerTest
{
    private static WebAppServer app;

    @BeforeAll
    static void start() throws Exception
    {
        app = WebAppServer.start(Map.of());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void aRebuildIsStoredUntilItIsStopped()
    {
        final PortalItemDependenciesRebuildManager manager = app.part(PortalItemDependenciesRebuildManager.class);
        final String account = "acct" + System.nanoTime();
        assertEquals(GWDependenciesRebuildStateType.INACTIVE, manager.getRebuildDependenciesStatus(account).getState());

        // the stored status stands for the rebuild (whose run ends early, see below) until it is stopped
        final GWDependenciesRebuildStatus started = manager.rebuildDependencies("host1", account);
        assertEquals(GWDependenciesRebuildStateType.STARTED, started.getState());
        final GWDependenciesRebuildStatus stored = manager.getRebuildDependenciesStatus(account);
        assertEquals(GWDependenciesRebuildStateType.ACTIVE, stored.getState());
        assertEquals(started.getId(), stored.getId());
        assertEquals("host1", stored.getHostname());

        assertEquals(GWDependenciesRebuildStateType.STOPPED, manager.stopRebuildDependencies("host1", account).getState());
        assertEquals(GWDependenciesRebuildStateType.INACTIVE, manager.getRebuildDependenciesStatus(account).getState());
    }

    @Test
    void aRebuildRunEndsAtTheCountOfTheAccountsItemsAndLeavesItsStatus()
    {
        final PortalItemDependenciesRebuildManager manager = app.part(PortalItemDependenciesRebuildManager.class);
        final String account = "acct" + System.nanoTime();
        // the status as the manager stores it before the run, in the store the start handed it
        app.part(GWDependencyStoreImpl.class).addDependenciesRebuildStatus(new GWDependenciesRebuildStatus("host1", account)
            .setId("run1").setState(GWDependenciesRebuildStateType.STARTED));

        // the run, as the manager's rebuild thread runs it (here on the test's thread)
        new AccountRebuildRunnable(manager, account).run();
        // it first asks the database for the number of the account's items: MariaDB refuses the hidden (empty)
        // statement, so no item is listed, parsed or stored; the runnable takes the refusal (the rebuild state is the
        // manager's current run's, which this thread is not), and the clearing of the status that ends a run is never reached
        final GWDependenciesRebuildStatus left = manager.getRebuildDependenciesStatus(account);
        assertEquals(GWDependenciesRebuildStateType.ACTIVE, left.getState());
        assertEquals("run1", left.getId());
        manager.stopRebuildDependencies("host1", account);
    }
}
