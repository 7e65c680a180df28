package com.esri.gw.collaboration;

import java.util.ArrayList;
import java.util.List;

/**
 * A workspace of a collaboration, kept for an account: the participants' groups whose items it shares.
 */
public class CollaborationWorkspace
{
    private final String id;
    private final String accountId;
    private final List<CollaborationParticipantGroup> participantGroups = new ArrayList<CollaborationParticipantGroup>();

    public CollaborationWorkspace(String id, String accountId)
    {
        this.id = id;
        this.accountId = accountId;
    }

    public String getId()
    {
        return id;
    }

    public String getAccountId()
    {
        return accountId;
    }

    public List<CollaborationParticipantGroup> getParticipantGroups()
    {
        return participantGroups;
    }
}
