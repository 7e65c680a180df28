package com.esri.gw.collaboration;

/**
 * The kinds of collaboration event that this server keeps; its callers name one.
 */
public enum CollaborationEventType
{
    UPDATE_PARTICIPANT_INFO
}
