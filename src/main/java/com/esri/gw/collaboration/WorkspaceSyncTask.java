package com.esri.gw.collaboration;

import com.esri.gw.data.GWAccount;

import java.util.Map;

class WorkspaceSyncTask implements Runnable
{
    //local member variables
    final CollaborationManager collaborationManager;
    final String collaborationId;
    final String collaborationWorkspaceId;
    final GWAccount account;
    final CollaborationSyncStatus syncStatus;
    final String selfPortalId;
    final Map syncStatusParticipantTasks;
    final String participantId;
    final PeerClient ppc;

    /**
     * Construct a WorkspaceSyncTask instance to handle syncing a workspace.
     * 
     * @param collaborationManager CollaborationManager initiating the method execution.
     * @param collaborationId Id of the collaboration containing the workspace to sync.
     * @param collaborationWorkspaceId Id of the workspace to sync.
     * @param account GWAccount used for the sync.
     * @param syncStatus CollaborationSyncStatus instance tracking the sync of the collaboration and workspace.
     * @param selfPortalId Id of the local portal.
     * @param syncStatusParticipantTasks Map instance holding syncStatus participants.
     * @param participantId Id of the participant.
     * @param ppc PeerClient used for syncing.
     */
    WorkspaceSyncTask(CollaborationManager collaborationManager,
                        String collaborationId,
                        String collaborationWorkspaceId,
                        GWAccount account,
                        CollaborationSyncStatus syncStatus,
                        String selfPortalId,
                        Map syncStatusParticipantTasks,
                        String participantId,
                        PeerClient ppc)
    {
        this.collaborationManager = collaborationManager;
        this.collaborationId = collaborationId;
        this.collaborationWorkspaceId = collaborationWorkspaceId;
        this.account = account;
        this.syncStatus = syncStatus;
        this.selfPortalId = selfPortalId;
        this.syncStatusParticipantTasks = syncStatusParticipantTasks;
        this.participantId = participantId;
        this.ppc = ppc;
    }

    @Override
    public void run()
    {
        try
        {
            //perform the workspace sync
            collaborationManager.syncWorkspace(collaborationId,
                                                                collaborationWorkspaceId,
                                                                account,
                                                                syncStatus,
                                                                selfPortalId,
                                                                syncStatusParticipantTasks,
                                                                participantId,
                                                                ppc);
        }
        catch (Exception ex)
        {
            CollaborationManager.logger.debug(LOG_MESSAGES[3] + collaborationId + LOG_MESSAGES[2] + collaborationWorkspaceId + LOG_MESSAGES[0] + participantId + LOG_MESSAGES[1]
                    + ex);
        }
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    private static final String LOG_MESSAGES[] = new String[] { 
        decode(""),
        decode(""),
        decode(""),
        decode("") };
}
