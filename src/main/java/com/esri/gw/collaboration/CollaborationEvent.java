/*
 * Holds the id of the collaboration an event belongs to; the constructor sets it once and it is
 * only read after that.
 */
package com.esri.gw.collaboration;

/**
 * An event of a collaboration.
 */
public class CollaborationEvent
{
    private final String collaborationId;

    public CollaborationEvent(String collaborationId)
    {
        this.collaborationId = collaborationId;
    }

    public String getCollaborationId()
    {
        return collaborationId;
    }
}
