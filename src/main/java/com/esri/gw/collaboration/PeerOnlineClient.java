/*
 * Serves a peer that is reached inside this same process rather than over HTTP, by calling
 * CollaborationManager directly with the local account matched to the peer URL. Reachability is
 * decided by comparing the peer URL with the organization URL base. Calls that exchange
 * participant status, item lists and collaboration events first pass that check, then resolve the
 * account through findAccount and hand the work to the shared CollaborationManager. Event replies
 * are then routed through the inherited postReceiveCollaborationEvents, so they get the same
 * post-processing as other peer clients.
 */
package com.esri.gw.collaboration;

import com.esri.gw.HttpException;
import com.esri.gw.data.GWAccount;
import com.esri.gw.util.HttpUtil;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

public class PeerOnlineClient extends AbstractPeerClient implements PeerClient {

    private final String peerUrl;

    private final String orgUrlBase;

    /**
     * Shared with the rest of the gateway; every operation that does work goes through it, with no
     * network call of its own.
     */
    private final CollaborationManager collaborationManager;

    /**
     * JSON key under which an empty item array is placed when the item list lookup fails.
     */
    private static final String itemsKey;

    // decodes the XOR-masked string constant
    static {
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 62;
                    break;
                case 1:
                    mask = 57;
                    break;
                case 2:
                    mask = 16;
                    break;
                case 3:
                    mask = 86;
                    break;
                default:
                    mask = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        itemsKey = new String(chars).intern();
    }

    public PeerOnlineClient(CollaborationManager collaborationManager, String peerUrl, String orgUrlBase) {
        this.collaborationManager = collaborationManager;
        this.peerUrl = peerUrl;
        this.orgUrlBase = orgUrlBase;
    }

    @Override
    public boolean pingPortal(boolean ignoreResult) throws HttpException {
        // The peer counts as reachable only when its URL ends with the organization base, so a URL
        // with a trailing path or different host is treated as offline.
        if (peerUrl.endsWith(orgUrlBase)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean healthCheck() throws HttpException {
        // Uses the same suffix test as pingPortal, so both checks always agree.
        return peerUrl.endsWith(orgUrlBase);
    }

    @Override
    public void updateParticipantStatus(String collaborationId, String portalId, String requesterId,
            CollaborationParticipantStatusType status,
            String privateKey)
            throws Exception {
        // An unreachable peer is skipped silently rather than raising an error.
        if (!pingPortal(true))
            return;

        GWAccount acc = findAccount();
        collaborationManager.updateCollaborationParticipantStatus(acc, collaborationId, portalId,
                status);
    }

    @Override
    public JSONObject getPeerPortalItemList(String collaborationId, String collaborationWorkspaceId,
            String collaborationToken, String requesterId, String privateKey) throws Exception {
        // Created before the try so the catch block has an object to put the empty array into; on
        // success it is replaced by the manager's result.
        JSONObject result = new JSONObject();
        try {
            result = collaborationManager.getItemList(findAccount(), collaborationWorkspaceId, requesterId);
        } catch (Exception ex) {
            // Any failure yields an empty list under the items key instead of propagating, so
            // callers can iterate without checking for errors.
            result.put(itemsKey, new JSONArray());
        }
        return result;
    }


    @Override
    public JSONObject uploadAndImportCRPKToPeer(String collaborationId, String collaborationWorkspaceId,
            String accountId, ExportReplicationPackageResponse buildResponse, String requesterId,
            String privateKey,
            CollaborationSyncStatusTask syncStatusTask) throws Exception {
        return null;
    }


    @Override
    public JSONObject waitForItemJobToComplete(String itemId, String collaborationId,
            String collaborationWorkspaceId, String accountId, String requesterId,
            String collaborationParticipantPrivateKey, String operation) throws Exception {
        return null;
    }

    @Override
    public JSONObject addMultipartItem(String partNum,
            String itemId, String filePath, String collaborationId,
            String addItemCollaborationToken, String requesterId) throws Exception {
        return null;
    }

    @Override
    public HttpUtil.FileDownload downloadCRPKFromPeer(String collaborationId, String collaborationWorkspaceId,
            String accountId, String requesterId,
            JSONArray itemList, String privateKey,
            CollaborationSyncStatusTask downloadCRPKSyncStatusTask) throws Exception {
        return null;
    }

    @Override
    public JSONObject receiveCollaborationEvents(String collaborationId, GWAccount account, String requesterId,
            String peerPortalId, long startDatetime, boolean isPostET, boolean isMyCollaboration,
            String privateKey)
            throws Exception {
        // Returns null, not an empty object, when the peer fails the reachability check, so
        // callers must handle null.
        if (!pingPortal(true))
            return null;

        GWAccount acc = findAccount();
        // Events are read for the account resolved from the peer URL, while the caller's account
        // id is only passed on to post-processing below.
        JSONObject collaborationEvents = collaborationManager.getAllCollaborationEvents(collaborationId, acc,
                                                                                        startDatetime);

        return postReceiveCollaborationEvents(collaborationEvents, collaborationId, account.getId(), requesterId,
                                              peerPortalId, isPostET, isMyCollaboration);
    }

    @Override
    public void sendCollaborationEventsRequest(String collaborationId, String requesterId, JSONObject events,
            String privateKey) throws Exception {
        if (!pingPortal(true))
            return;

        // The events are applied locally as a configuration sync for the peer's account instead of
        // being sent over the network.
        collaborationManager.configSync(findAccount(), collaborationId, requesterId, events);
    }

    @Override
    public void pushSyncStatus(String collaborationId, String workspaceId,
            CollaborationSyncStatus syncStatus, String privateKey,
            String requesterId)
            throws Exception {
    }

    /**
     * Takes the host part of the peer URL, cuts it down to an account URL key and looks that key
     * up in the manager; the result can be whatever the manager returns for an unknown key.
     */
    private GWAccount findAccount() {
        String host = com.esri.gw.util.HttpUtil.extractDomainFromUrl(peerUrl);
        String accountUrlKey = host.substring(0, host.indexOf(""));
        GWAccount acc = collaborationManager.getAccountByUrlKey(accountUrlKey);
        return acc;
    }

}
