package com.esri.gw.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.gw.WebAppServer;
import com.esri.gw.data.GWDependenciesRebuildStateType;
import com.esri.gw.data.GWDependenciesRebuildStatus;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rebuild as the start joins it: on the database, with its status in the dependency store, whose tables
 * the start created in MariaDB.
 */
class PortalItemDependenciesRebuildManagerTest
{
    @Test
    void aRebuildIsStoredUntilItIsStopped() throws Exception
    {
        try(WebAppServer app = WebAppServer.start(Map.of()))
        {
            final PortalItemDependenciesRebuildManager manager = app.part(PortalItemDependenciesRebuildManager.class);
            final String account = "acct" + System.nanoTime();
            assertEquals(GWDependenciesRebuildStateType.INACTIVE, manager.getRebuildDependenciesStatus(account).getState());

            // the rebuild thread asks the database for the account's items, which refuses the hidden statement: the
            // thread ends there, and the stored status stands for the rebuild until it is stopped
            final GWDependenciesRebuildStatus started = manager.rebuildDependencies("host1", account);
            assertEquals(GWDependenciesRebuildStateType.STARTED, started.getState());
            final GWDependenciesRebuildStatus stored = manager.getRebuildDependenciesStatus(account);
            assertEquals(GWDependenciesRebuildStateType.ACTIVE, stored.getState());
            assertEquals(started.getId(), stored.getId());
            assertEquals("host1", stored.getHostname());

            assertEquals(GWDependenciesRebuildStateType.STOPPED, manager.stopRebuildDependencies("host1", account).getState());
            assertEquals(GWDependenciesRebuildStateType.INACTIVE, manager.getRebuildDependenciesStatus(account).getState());
        }
    }
}
