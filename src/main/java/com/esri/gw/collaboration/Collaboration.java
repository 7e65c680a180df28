package com.esri.gw.collaboration;

import com.esri.gw.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A collaboration between peer servers, with its config, kept for the account of this server that takes part
 * in it (its portal id among the participants): its workspaces and its participants.
 */
public class Collaboration
{
    private final String id;
    private final String accountId;
    private final JSONObject config;
    private final List<CollaborationWorkspace> workspaces = new ArrayList<CollaborationWorkspace>();
    private final List<CollaborationParticipant> participants = new ArrayList<CollaborationParticipant>();

    public Collaboration(String id, String accountId, JSONObject config)
    {
        this.id = id;
        this.accountId = accountId;
        this.config = config;
    }

    public String getId()
    {
        return id;
    }

    public String getAccountId()
    {
        return accountId;
    }

    public JSONObject getConfig()
    {
        return config;
    }

    public List<CollaborationWorkspace> getWorkspaces()
    {
        return workspaces;
    }

    public List<CollaborationParticipant> getParticipants()
    {
        return participants;
    }
}
