package com.esri.gw.collaboration;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Collaborations kept by the manager that the start made, whose peers are served here when their URL ends with
 * the setting. In the first, of this server's account acct1 with the peers p2 and p3, workspace c1 holds a group
 * of acct1 and one of p2; workspace w2 one of p2 only.
 */
class CollaborationTest
{
    private static WebAppServer app;

    @BeforeAll
    static void start() throws Exception
    {
        app = WebAppServer.start(Map.of("collaborationOrgUrlBase", "/sharing"));
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void theSyncJobAsksEachPeerOfTheWorkspaceForItsItemsAndTheDeletePolicyGoesToTheWorkspaceGroups() throws Exception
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
        // a portal that is no participant has no policy to update
        assertFalse(helper.updateCollaborationParticipantItemDeletePolicy("acct1", "c1", "p9", false, manager,
            new CollaborationItemDeletePolicy(true, false)));
        // a new one is kept on the participant, with an event naming it (the event's keys are hidden), which the
        // config sync sends to the peers
        final CollaborationItemDeletePolicy deleteShared = new CollaborationItemDeletePolicy(true, false);
        assertTrue(helper.updateCollaborationParticipantItemDeletePolicy("acct1", "c1", "p2", false, manager, deleteShared));
        assertSame(deleteShared, p2.getItemDeletePolicy());
        // the policy's two flags go under one hidden (empty) key, the received flag last; in the event, the
        // participant's id, put under the same key after the policy, stands for both
        assertEquals("{\"\":false}", deleteShared.toJson().toString());
        final JSONObject events = manager.getAllCollaborationEvents("c1", null, 0);
        assertEquals(1, events.length());
        assertEquals("p2", events.getJSONObject(events.keys().next())
            .getJSONObject(CollaborationEventType.UPDATE_PARTICIPANT_INFO.name()).getString(""));

        // applied to a workspace without a group of this server's account, nothing is done; with one, its
        // group's items are listed through the database, which refuses the hidden statement
        assertDoesNotThrow(() -> helper.applyOnCollaborationWorkspaceOneParticipant("acct1", "c1", "acct1", "p2", other, manager, "e"));
        assertThrows(GWException.class, () -> helper.applyOnCollaborationAllParticipantAllWorkspaces("acct1", "c1", "acct1", manager, "e"));
    }

    @Test
    void theConfigSyncJobHandsTheEventsToThePeersOfTheWorkspace() throws Exception
    {
        final CollaborationManager manager = app.part(CollaborationManager.class);
        // the job's one id (its keys are hidden) names the collaboration and the workspace: both are c5, which holds
        // groups of p6, served here, and of p7; p7 and p8 have no URL yet
        final Collaboration collaboration = new Collaboration("c5", "acct5", new JSONObject());
        final CollaborationWorkspace workspace = new CollaborationWorkspace("c5", "acct5");
        workspace.getParticipantGroups().addAll(List.of(new CollaborationParticipantGroup("p6", "g6"),
            new CollaborationParticipantGroup("p7", "g7")));
        collaboration.getWorkspaces().add(workspace);
        collaboration.getParticipants().addAll(List.of(new CollaborationParticipant("p6", "http://127.0.0.1:9/p6/sharing", null),
            new CollaborationParticipant("p7", null, null), new CollaborationParticipant("p8", null, null)));
        manager.addCollaboration(collaboration);
        manager.persistOrUpdateCollaborationEvent("acct5", "c5", new JSONObject().put("", "p6"), CollaborationEventType.UPDATE_PARTICIPANT_INFO);
        final String sent = manager.getAllCollaborationEvents("c5", null, 0).toString();

        final List<LogRecord> warnings = new ArrayList<LogRecord>();
        final Logger logger = Logger.getLogger(CollaborationManager.class.getName());
        final Handler handler = new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                if(record.getLevel().intValue() >= Level.WARNING.intValue())
                    warnings.add(record);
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
        try
        {
            app.part(RealTimeScheduler.class).schedule(GWJobType.ConfigSync, "job", "group", Map.of("", "c5"), false, null, 0, 0);
        }
        finally
        {
            logger.removeHandler(handler);
        }
        // p6's peer client is this server: the account key it cuts from p6's URL is empty (the URL's prefixes and
        // separators are hidden), which is no account without asking the database, and the events are taken back
        // into c5 under the times they came in, so they stay as they were; p7's client fails on the missing URL,
        // which the job only warns of; p8, without a group in the workspace, is not sent to
        assertEquals(sent, manager.getAllCollaborationEvents("c5", null, 0).toString());
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).getMessage().endsWith(" p7"));
        assertInstanceOf(NullPointerException.class, warnings.get(0).getThrown());
    }
}
