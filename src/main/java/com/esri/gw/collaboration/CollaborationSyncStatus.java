package com.esri.gw.collaboration;

/**
 * Passed to and from peer clients; its callers use no members.
 */
public class CollaborationSyncStatus
{
}
