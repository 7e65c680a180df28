/*
 * Holds one participant's state in a collaboration. The portal id is fixed at construction, and
 * the other fields change only through update, which CollaborationManager calls. update treats
 * null, or 0 for the sync time, as "keep the current value", so callers pass only the values they
 * mean to change.
 */
package com.esri.gw.collaboration;

import com.esri.gw.util.json.JSONObject;

/**
 * A participant of a collaboration: a portal, the URL its peer client reaches it by, its config, its delete
 * policy, its status and the state of its last sync.
 */
public class CollaborationParticipant
{
    private final String portalId;
    private String url;
    private String privateKey;
    private JSONObject config;
    /**
     * Starts as a default policy rather than null, so getItemDeletePolicy returns an object before
     * any update sets one.
     */
    private CollaborationItemDeletePolicy itemDeletePolicy = new CollaborationItemDeletePolicy();
    private CollaborationParticipantStatusType status;
    /**
     * Milliseconds of the last sync: 0 until a sync sets it, and update can never put it back to
     * 0.
     */
    private long lastSyncTime;
    private CollaborationSyncStatus syncStatus;

    public CollaborationParticipant(String portalId, String url, JSONObject config)
    {
        this.portalId = portalId;
        this.url = url;
        this.config = config;
    }

    public String getPortalId()
    {
        return portalId;
    }

    public String getUrl()
    {
        return url;
    }

    public String getPrivateKey()
    {
        return privateKey;
    }

    public JSONObject getConfig()
    {
        return config;
    }

    public CollaborationItemDeletePolicy getItemDeletePolicy()
    {
        return itemDeletePolicy;
    }

    public CollaborationParticipantStatusType getStatus()
    {
        return status;
    }

    public long getLastSyncTime()
    {
        return lastSyncTime;
    }

    public CollaborationSyncStatus getSyncStatus()
    {
        return syncStatus;
    }

    /** Takes each value given (not null, not 0); the others stay. */
    void update(String url, String privateKey, JSONObject config, long lastSyncTime,
            CollaborationParticipantStatusType status, CollaborationSyncStatus syncStatus,
            CollaborationItemDeletePolicy itemDeletePolicy)
    {
        // For example, the sync path passes only a time and a sync status, so the url, key,
        // config, status and delete policy all keep their values.
        this.url = (url == null) ? this.url : url;
        this.privateKey = (privateKey == null) ? this.privateKey : privateKey;
        this.config = (config == null) ? this.config : config;
        this.lastSyncTime = (lastSyncTime == 0) ? this.lastSyncTime : lastSyncTime;
        this.status = (status == null) ? this.status : status;
        this.syncStatus = (syncStatus == null) ? this.syncStatus : syncStatus;
        this.itemDeletePolicy = (itemDeletePolicy == null) ? this.itemDeletePolicy : itemDeletePolicy;
    }
}
