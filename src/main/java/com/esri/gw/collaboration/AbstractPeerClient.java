package com.esri.gw.collaboration;

import com.esri.gw.util.json.JSONObject;

/**
 * What the peer clients share.
 */
public abstract class AbstractPeerClient
{
    /** The events received from a peer, handed on as they came. */
    protected JSONObject postReceiveCollaborationEvents(JSONObject collaborationEvents, String collaborationId,
            String accountId, String requesterId, String peerPortalId, boolean isPostET, boolean isMyCollaboration)
    {
        return collaborationEvents;
    }
}
