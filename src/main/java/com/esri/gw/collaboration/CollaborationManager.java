package com.esri.gw.collaboration;

import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWItem;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the collaborations between peer servers: it keeps the collaborations with their workspaces, participants
 * and participant groups, runs the config and item syncs that the scheduler's jobs ask for through each
 * participant's peer client, and keeps the events of each collaboration in memory under the time they came in.
 * The account of this server that takes part in a collaboration is its own portal among the participants.
 */
public class CollaborationManager
{
    static final Log logger = LogFactory.getLog(CollaborationManager.class);

    public static boolean shortCircuit;

    public static boolean abortLoops;

    private final GWDatabase database;

    /** The end of the URLs of the peers that this server serves, which its online peer client reaches. */
    private String orgUrlBase;

    /** The collaborations, by id. */
    private final Map<String, Collaboration> collaborations = new ConcurrentHashMap<String, Collaboration>();

    /** The events of each collaboration, under the time they came in. */
    private final Map<String, TreeMap<Long, JSONObject>> events = new HashMap<String, TreeMap<Long, JSONObject>>();

    public CollaborationManager(GWDatabase database)
    {
        this.database = database;
    }

    public void setOrgUrlBase(String orgUrlBase)
    {
        this.orgUrlBase = orgUrlBase;
    }

    /** Keeps the collaboration, or replaces the one of the same id. */
    public void addCollaboration(Collaboration collaboration)
    {
        collaborations.put(collaboration.getId(), collaboration);
    }

    /** The config sync job: sends the collaboration's events to each participant of the workspace (null: all). */
    public void configSync(String collaborationId, String collaborationWorkspaceId)
    {
        final Collaboration collaboration = collaborations.get(collaborationId);
        if (collaboration == null)
        {
            logger.debug("no collaboration " + collaborationId + " to sync the config of");
            return;
        }
        final JSONObject collaborationEvents = getAllCollaborationEvents(collaborationId, null, 0);
        for (CollaborationParticipant participant : peers(collaboration, collaborationWorkspaceId, null))
        {
            try
            {
                peerClient(participant).sendCollaborationEventsRequest(collaborationId, collaboration.getAccountId(),
                    collaborationEvents, participant.getPrivateKey());
            }
            catch (Exception ex)
            {
                logger.warn("config sync of collaboration " + collaborationId + " with " + participant.getPortalId(), ex);
            }
        }
    }

    /** The item sync job of a collaboration workspace: a WorkspaceSyncTask for one participant or (null) each. */
    public void sync(String collaborationId, String syncId, String collaborationWorkspaceId, String participantId)
    {
        final Collaboration collaboration = collaborations.get(collaborationId);
        if (collaboration == null || workspace(collaborationWorkspaceId) == null)
        {
            logger.debug("no workspace " + collaborationWorkspaceId + " of collaboration " + collaborationId + " for sync " + syncId);
            return;
        }
        final GWAccount account = database.getAccount(collaboration.getAccountId());
        final CollaborationSyncStatus syncStatus = new CollaborationSyncStatus();
        for (CollaborationParticipant participant : peers(collaboration, collaborationWorkspaceId, participantId))
        {
            new WorkspaceSyncTask(this, collaborationId, collaborationWorkspaceId, account, syncStatus,
                collaboration.getAccountId(), syncStatus.getParticipantTasks(), participant.getPortalId(),
                peerClient(participant)).run();
        }
    }

    /**
     * Syncs a workspace with one participant: asks its peer client for the workspace's items, records them in
     * the sync status, records the sync on the participant and pushes the status to the peer.
     */
    @SuppressWarnings("unchecked")
    public void syncWorkspace(String collaborationId, String collaborationWorkspaceId, GWAccount account,
            CollaborationSyncStatus syncStatus, String selfPortalId, Map syncStatusParticipantTasks,
            String participantId, PeerClient ppc) throws Exception
    {
        final CollaborationParticipant participant = getCollaborationParticipant(null, collaborationId, participantId);
        syncStatusParticipantTasks.put(participantId, ppc.getPeerPortalItemList(collaborationId, collaborationWorkspaceId,
            null, selfPortalId, participant.getPrivateKey()));
        updateCollaborationParticipantConfig(null, participant, null, null, null, System.currentTimeMillis(), null,
            syncStatus, null);
        ppc.pushSyncStatus(collaborationId, collaborationWorkspaceId, syncStatus, participant.getPrivateKey(), selfPortalId);
    }

    /** Takes in the events that a peer sent for a collaboration, each under the time it came in there. */
    public synchronized void configSync(GWAccount account, String collaborationId, String requesterId, JSONObject events)
    {
        final TreeMap<Long, JSONObject> log = this.events.computeIfAbsent(collaborationId, id -> new TreeMap<Long, JSONObject>());
        for (String time : events.keySet())
            log.put(Long.valueOf(time), events.getJSONObject(time));
    }

    /** Keeps an event of the collaboration, under its type, at the time it came in. */
    public synchronized void persistOrUpdateCollaborationEvent(String accountId, String collaborationId, JSONObject payload,
            CollaborationEventType eventType)
    {
        final TreeMap<Long, JSONObject> log = events.computeIfAbsent(collaborationId, id -> new TreeMap<Long, JSONObject>());
        final long now = System.currentTimeMillis();
        log.put(log.isEmpty() ? now : Math.max(now, log.lastKey() + 1), new JSONObject().put(eventType.name(), payload));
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

    public void updateCollaborationParticipantStatus(GWAccount account, String collaborationId,
            String portalId, CollaborationParticipantStatusType status)
    {
        final CollaborationParticipant participant = getCollaborationParticipant(null, collaborationId, portalId);
        if (participant != null)
            updateCollaborationParticipantConfig(null, participant, null, null, null, 0L, status, null, null);
    }

    /** The participant of the collaboration with that portal id, or null. */
    public CollaborationParticipant getCollaborationParticipant(String accountId, String collaborationId, String portalId)
    {
        for (CollaborationParticipant participant : getCollaborationParticipants(accountId, collaborationId, -1, -1, null, false))
            if (participant.getPortalId().equals(portalId))
                return participant;
        return null;
    }

    /** The participants of the collaboration, all of them: its callers ask for every one (-1, -1, no order). */
    public List<CollaborationParticipant> getCollaborationParticipants(String accountId, String collaborationId, int start,
            int num, String sortField, boolean sortAsc)
    {
        final Collaboration collaboration = collaborations.get(collaborationId);
        return (collaboration == null) ? Collections.<CollaborationParticipant>emptyList() : collaboration.getParticipants();
    }

    public List<CollaborationWorkspace> getCollaborationWorkspaces(String accountId, String collaborationId)
    {
        final Collaboration collaboration = collaborations.get(collaborationId);
        return (collaboration == null) ? Collections.<CollaborationWorkspace>emptyList() : collaboration.getWorkspaces();
    }

    /** The group of the portal in the workspace, or null. */
    public CollaborationParticipantGroup dbGetCollaborationParticipantGroup(String accountId, String collaborationWorkspaceId,
            String portalId)
    {
        final CollaborationWorkspace workspace = workspace(collaborationWorkspaceId);
        if (workspace != null)
            for (CollaborationParticipantGroup group : workspace.getParticipantGroups())
                if (group.getPortalId().equals(portalId))
                    return group;
        return null;
    }

    /** Updates the participant: each value given (not null, not 0) replaces its own. */
    public boolean updateCollaborationParticipantConfig(String accountId, CollaborationParticipant participant, String url,
            String privateKey, JSONObject config, long lastSyncTime, CollaborationParticipantStatusType status,
            CollaborationSyncStatus syncStatus, CollaborationItemDeletePolicy itemDeletePolicy)
    {
        participant.update(url, privateKey, config, lastSyncTime, status, syncStatus, itemDeletePolicy);
        return true;
    }

    /** The items (ids) of a workspace in the groups of the participants other than the requester. */
    public JSONObject getItemList(GWAccount account, String collaborationWorkspaceId, String requesterId)
    {
        final JSONArray items = new JSONArray();
        final CollaborationWorkspace workspace = workspace(collaborationWorkspaceId);
        if (workspace != null)
            for (CollaborationParticipantGroup group : workspace.getParticipantGroups())
                if (!group.getPortalId().equals(requesterId))
                    for (GWItem item : database.getGroupItems(group.getPortalGroupId()))
                        items.put(item.getId());
        return new JSONObject().put("", items);
    }

    public GWAccount getAccountByUrlKey(String urlKey)
    {
        return database.getAccountByUrlKey(urlKey);
    }

    private CollaborationWorkspace workspace(String collaborationWorkspaceId)
    {
        for (Collaboration collaboration : collaborations.values())
            for (CollaborationWorkspace workspace : collaboration.getWorkspaces())
                if (workspace.getId().equals(collaborationWorkspaceId))
                    return workspace;
        return null;
    }

    /** The participants other than this server's own: those with a group in the workspace (null: all), or the one named. */
    private List<CollaborationParticipant> peers(Collaboration collaboration, String collaborationWorkspaceId, String participantId)
    {
        final List<CollaborationParticipant> peers = new ArrayList<CollaborationParticipant>();
        for (CollaborationParticipant participant : collaboration.getParticipants())
            if (!participant.getPortalId().equals(collaboration.getAccountId())
                && (participantId == null || participant.getPortalId().equals(participantId))
                && (collaborationWorkspaceId == null
                    || dbGetCollaborationParticipantGroup(null, collaborationWorkspaceId, participant.getPortalId()) != null))
                peers.add(participant);
        return peers;
    }

    private PeerClient peerClient(CollaborationParticipant participant)
    {
        return new PeerOnlineClient(this, participant.getUrl(), orgUrlBase);
    }
}
