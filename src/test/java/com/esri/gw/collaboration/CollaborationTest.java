package com.esri.gw.collaboration;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.GWException;
import com.esri.gw.WebAppServer;
import com.esri.gw.cache.MemoryCacheHashImpl;
import com.esri.gw.data.GWAccount;
import com.esri.gw.util.json.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A collaboration of this server's account acct1 with the peers p2 and p3, kept by the manager that the start
 * made. Workspace c1 holds a group of acct1 and one of p2; workspace w2 one of p2 only.
 */
class CollaborationTest
{
    @Test
    void theSyncJobAsksEachPeerOfTheWorkspaceForItsItemsAndTheDeletePolicyGoesToTheWorkspaceGroups() throws Exception
    {
        try(WebAppServer app = WebAppServer.start(Map.of("collaborationOrgUrlBase", "/sharing")))
        {
            final CollaborationManager manager = app.part(CollaborationManager.class);
            // the account in the database's cache (under its id: the key prefix is hidden, empty)
            app.part(MemoryCacheHashImpl.class).set("acct1", new GWAccount().setId("acct1"));
            final Collaboration collaboration = new Collaboration("c1", "acct1", new JSONObject());
            final CollaborationWorkspace workspace = new CollaborationWorkspace("c1", "acct1");
            workspace.getParticipantGroups().addAll(List.of(new CollaborationParticipantGroup("acct1", "g1"),
                new CollaborationParticipantGroup("p2", "g2")));
            final CollaborationWorkspace other = new CollaborationWorkspace("w2", "acct1");
            other.getParticipantGroups().add(new CollaborationParticipantGroup("p2", "g3"));
            collaboration.getWorkspaces().addAll(List.of(workspace, other));
            // p2 is served here (its URL ends with the setting), so its online peer client answers from this server
            collaboration.getParticipants().addAll(List.of(new CollaborationParticipant("acct1", "http://127.0.0.1:9/sharing", null),
                new CollaborationParticipant("p2", "http://127.0.0.1:9/p2/sharing", null),
                new CollaborationParticipant("p3", "http://127.0.0.1:9/p3", null)));
            manager.addCollaboration(collaboration);

            // the item sync job, as the started scheduler runs it: its job data's keys are hidden (empty), so the
            // collaboration, sync and workspace ids are all the value under ""
            app.part(RealTimeScheduler.class).schedule(GWJobType.ItemSync, "job", "group", Map.of("", "c1"), false, null, 0, 0);
            // p2 was asked for the items of the others' groups: the database refuses to list them (its statement is
            // hidden), so the peer client answers an empty list (under its hidden key), recorded with the sync
            final CollaborationParticipant p2 = manager.getCollaborationParticipant("acct1", "c1", "p2");
            assertEquals("{\"\":[]}", p2.getSyncStatus().getParticipantTasks().get("p2").toString());
            assertTrue(p2.getLastSyncTime() > 0);
            // p3 has no group in the workspace, acct1 is this server's own
            assertNull(manager.getCollaborationParticipant("acct1", "c1", "p3").getSyncStatus());
            assertNull(manager.getCollaborationParticipant("acct1", "c1", "acct1").getSyncStatus());

            // the delete policy: the same one changes nothing
            final CollaborationItemDeletePolicyHelper helper = app.part(CollaborationItemDeletePolicyHelper.class);
            assertTrue(helper.updateCollaborationParticipantItemDeletePolicy("acct1", "c1", "p2", false, manager,
                new CollaborationItemDeletePolicy(false, false)));
            assertEquals(0, manager.getAllCollaborationEvents("c1", null, 0).length());
            // a new one is kept on the participant, with an event naming it (the event's keys are hidden), which the
            // config sync sends to the peers
            final CollaborationItemDeletePolicy deleteShared = new CollaborationItemDeletePolicy(true, false);
            assertTrue(helper.updateCollaborationParticipantItemDeletePolicy("acct1", "c1", "p2", false, manager, deleteShared));
            assertSame(deleteShared, p2.getItemDeletePolicy());
            final JSONObject events = manager.getAllCollaborationEvents("c1", null, 0);
            assertEquals(1, events.length());
            assertEquals("p2", events.getJSONObject(events.keys().next())
                .getJSONObject(CollaborationEventType.UPDATE_PARTICIPANT_INFO.name()).getString(""));

            // applied to a workspace without a group of this server's account, nothing is done; with one, its
            // group's items are listed through the database, which refuses the hidden statement
            assertDoesNotThrow(() -> helper.applyOnCollaborationWorkspaceOneParticipant("acct1", "c1", "acct1", "p2", other, manager, "e"));
            assertThrows(GWException.class, () -> helper.applyOnCollaborationAllParticipantAllWorkspaces("acct1", "c1", "acct1", manager, "e"));
        }
    }

    @Test
    void aDeletePolicyNeedsItsReceivedFlagAndItsTwoFlagsShareOneHiddenKey()
    {
        // the shared flag is optional, the received flag is not
        assertThrows(RuntimeException.class, () -> CollaborationItemDeletePolicy.fromJsonObject(new JSONObject()));

        // both flags are written under the same (empty) key: the received flag, written last, stands for both
        final JSONObject json = new CollaborationItemDeletePolicy(true, false).toJson();
        assertEquals("{\"\":false}", json.toString());
        final CollaborationItemDeletePolicy read = CollaborationItemDeletePolicy.fromJsonObject(json);
        assertFalse(read.getDeleteItemsIHaveShared());
        assertFalse(read.getDeleteItemsIHaveReceived());
        assertTrue(CollaborationItemDeletePolicy.fromJsonObject(new CollaborationItemDeletePolicy(false, true).toJson()).getDeleteItemsIHaveShared());
    }
}
