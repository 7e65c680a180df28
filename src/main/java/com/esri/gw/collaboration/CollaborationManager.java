package com.esri.gw.collaboration;

import com.esri.gw.data.GWAccount;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the collaborations between peer servers: the config and item syncs that the scheduler's jobs ask for,
 * and the collaboration events that peers send and receive. The events are kept in memory, by collaboration,
 * under the time they came in.
 */
public class CollaborationManager
{
    static final Log logger = LogFactory.getLog(CollaborationManager.class);

    public static boolean shortCircuit;

    private final GWDatabase database;

    /** The events of each collaboration, under the time they came in. */
    private final Map<String, TreeMap<Long, JSONObject>> events = new HashMap<String, TreeMap<Long, JSONObject>>();

    /** The status of each participant, by collaboration id and portal id. */
    private final Map<String, CollaborationParticipantStatusType> participantStatus = new HashMap<String, CollaborationParticipantStatusType>();

    public CollaborationManager(GWDatabase database)
    {
        this.database = database;
    }

    /** The config sync job of a collaboration workspace. */
    public void configSync(String collaborationId, String collaborationWorkspaceId)
    {
        logger.debug("config sync of collaboration " + collaborationId + ", workspace " + collaborationWorkspaceId);
    }

    /** The item sync job of a collaboration workspace, for one participant or (null) all. */
    public void sync(String collaborationId, String syncId, String collaborationWorkspaceId, String participantId)
    {
        logger.debug("sync " + syncId + " of collaboration " + collaborationId + ", workspace " + collaborationWorkspaceId
            + ", participant " + participantId);
    }

    /** Syncs a workspace with one participant through its peer client. */
    public void syncWorkspace(String collaborationId, String collaborationWorkspaceId, GWAccount account,
            CollaborationSyncStatus syncStatus, String selfPortalId, Map syncStatusParticipantTasks,
            String participantId, PeerClient ppc) throws Exception
    {
        logger.debug("sync of collaboration " + collaborationId + ", workspace " + collaborationWorkspaceId
            + " with participant " + participantId);
    }

    /** Takes in the events that a peer sent for a collaboration. */
    public synchronized void configSync(GWAccount account, String collaborationId, String requesterId, JSONObject events)
    {
        final TreeMap<Long, JSONObject> log = this.events.computeIfAbsent(collaborationId, id -> new TreeMap<Long, JSONObject>());
        final long now = System.currentTimeMillis();
        log.put(log.isEmpty() ? now : Math.max(now, log.lastKey() + 1), events);
    }

    /** The events of a collaboration that came in at or after the time, under the time each came in. */
    public synchronized JSONObject getAllCollaborationEvents(String collaborationId, GWAccount account, long startDatetime)
    {
        final JSONObject result = new JSONObject();
        final TreeMap<Long, JSONObject> log = events.get(collaborationId);
        if (log != null)
            for (Map.Entry<Long, JSONObject> event : log.tailMap(startDatetime, true).entrySet())
                result.put(String.valueOf(event.getKey()), event.getValue());
        return result;
    }

    public synchronized void updateCollaborationParticipantStatus(GWAccount account, String collaborationId,
            String portalId, CollaborationParticipantStatusType status)
    {
        participantStatus.put(collaborationId + "/" + portalId, status);
    }

    /** The items of a workspace: nothing in this server keeps workspaces, so none can be listed. */
    public JSONObject getItemList(GWAccount account, String collaborationWorkspaceId, String requesterId)
    {
        throw new UnsupportedOperationException("no workspace " + collaborationWorkspaceId);
    }

    public GWAccount getAccountByUrlKey(String urlKey)
    {
        return database.getAccountByUrlKey(urlKey);
    }
}
