package com.esri.gw.collaboration;

/**
 * The group of a participant's portal that holds the items of a collaboration workspace.
 */
public class CollaborationParticipantGroup
{
    private final String portalId;
    private final String portalGroupId;

    public CollaborationParticipantGroup(String portalId, String portalGroupId)
    {
        this.portalId = portalId;
        this.portalGroupId = portalGroupId;
    }

    public String getPortalId()
    {
        return portalId;
    }

    public String getPortalGroupId()
    {
        return portalGroupId;
    }
}
