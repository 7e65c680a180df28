/*
 * Declares the calls this server makes to one peer of a collaboration: two reachability checks,
 * then participant status, item listing, replication package upload and download, multipart item
 * parts, collaboration events and sync status. The two checks declare only HttpException, while
 * every other call may throw any Exception. Each call but the checks takes the requester id, and
 * each of those but addMultipartItem also takes a private key; addMultipartItem takes a
 * collaboration token instead.
 */
package com.esri.gw.collaboration;

import com.esri.gw.HttpException;
import com.esri.gw.data.GWAccount;
import com.esri.gw.util.HttpUtil;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

/**
 * A peer server of a collaboration, as this server talks to it.
 */
public interface PeerClient
{
    boolean pingPortal(boolean ignoreResult) throws HttpException;

    boolean healthCheck() throws HttpException;

    void updateParticipantStatus(String collaborationId, String portalId, String requesterId,
            CollaborationParticipantStatusType status, String privateKey) throws Exception;

    JSONObject getPeerPortalItemList(String collaborationId, String collaborationWorkspaceId,
            String collaborationToken, String requesterId, String privateKey) throws Exception;

    /**
     * The upload takes the built package response and a sync status task, the same task type that
     * the download takes.
     */
    JSONObject uploadAndImportCRPKToPeer(String collaborationId, String collaborationWorkspaceId, String accountId,
            ExportReplicationPackageResponse buildResponse, String requesterId, String privateKey,
            CollaborationSyncStatusTask syncStatusTask) throws Exception;

    JSONObject waitForItemJobToComplete(String itemId, String collaborationId, String collaborationWorkspaceId,
            String accountId, String requesterId, String collaborationParticipantPrivateKey, String operation) throws Exception;

    JSONObject addMultipartItem(String partNum, String itemId, String filePath, String collaborationId,
            String addItemCollaborationToken, String requesterId) throws Exception;

    HttpUtil.FileDownload downloadCRPKFromPeer(String collaborationId, String collaborationWorkspaceId, String accountId,
            String requesterId, JSONArray itemList, String privateKey,
            CollaborationSyncStatusTask downloadCRPKSyncStatusTask) throws Exception;

    JSONObject receiveCollaborationEvents(String collaborationId, GWAccount account, String requesterId,
            String peerPortalId, long startDatetime, boolean isPostET, boolean isMyCollaboration,
            String privateKey) throws Exception;

    void sendCollaborationEventsRequest(String collaborationId, String requesterId, JSONObject events,
            String privateKey) throws Exception;

    /**
     * The sync status sent holds, by portal id, the JSON answer of each participant's peer.
     */
    void pushSyncStatus(String collaborationId, String workspaceId, CollaborationSyncStatus syncStatus,
            String privateKey, String requesterId) throws Exception;
}
