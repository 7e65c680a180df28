package com.esri.gw.collaboration;

/**
 * The status of a collaboration participant; its callers name no value.
 */
public enum CollaborationParticipantStatusType
{
}
