package com.esri.gw.collaboration;

import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWItem;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.util.json.JSONObject;

import java.util.List;

public class CollaborationItemDeletePolicyHelper
{
    private final static String JSON_KEYS[] = new String[] {
        decode(""),
        decode("")};

    protected GWContent content;
    protected GWDatabase database;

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
                    key = 58;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Update the collaboration participant's item delete policy object. Also update the collaboration participant config and
     * persist an event carrying the new settings.
     * 
     * @param accountId the organization id of the host portal for the action caller
     * @param collaborationId Id of the collaboration.
     * @param portalId Id of the peer portal whose participant is being updated.
     * @param isPortal if the caller to this method is a portal. If isPortal is false, a config sync is forced.
     * @param collaborationManager manager used to look up and update the participant
     * @param itemDeletePolicy New delete policy to apply to the collab participant
     * 
     * @return boolean value, true if the update was successful, false if not
     */
    public boolean updateCollaborationParticipantItemDeletePolicy(String accountId,
                                                                String collaborationId,
                                                                String portalId,
                                                                boolean isPortal,
                                                                CollaborationManager collaborationManager,
                                                                CollaborationItemDeletePolicy itemDeletePolicy)
    {

        CollaborationParticipant participant = collaborationManager.getCollaborationParticipant(accountId, collaborationId, portalId);
        if (participant == null)
        {
            return false;
        }

        CollaborationItemDeletePolicy currentDeletePolicy = participant.getItemDeletePolicy();
        boolean isSuccess = true;
        if (currentDeletePolicy != null && itemDeletePolicy != null)
        {
            if (itemDeletePolicy.getDeleteItemsIHaveShared() != currentDeletePolicy.getDeleteItemsIHaveShared()
                || itemDeletePolicy.getDeleteItemsIHaveReceived() != currentDeletePolicy.getDeleteItemsIHaveReceived())
            {
                //update the participant config with the new policy
                isSuccess = collaborationManager.updateCollaborationParticipantConfig(
                                                                        accountId,
                                                                        participant,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        0L,
                                                                        null,
                                                                        null,
                                                                        itemDeletePolicy);

                //if the update was successful, persist an event with the new policy
                if (isSuccess)
                {
                    //persist the event
                    JSONObject payload = new JSONObject();

                    JSONObject deletePolicyJson = itemDeletePolicy.toJson();
                    payload.put(JSON_KEYS[1], deletePolicyJson);
                    payload.put(JSON_KEYS[0], participant.getPortalId());
                    collaborationManager.persistOrUpdateCollaborationEvent(accountId, collaborationId, payload, CollaborationEventType.UPDATE_PARTICIPANT_INFO);

                    //force config sync message 
                    if (isPortal == false)
                    {
                        collaborationManager.configSync(collaborationId, null);
                    }
                }
            }
        }

        return isSuccess;
    }

    /**
     * Apply the local delete policy to the collaboration from the point of the view of the local participant
     * for all workspaces and all participants.
     * 
     * @param accountId the organization id of the host portal for the action caller
     * @param collaborationId the collaboration id of the collaboration we're applying the delete policy to
     * @param selfPortalId portal id of the local portal
     * @param collaborationManager manager used to look up participants and workspaces
     * @param eventType identifies the collaboration event that caused this method to be called, used for logging purposes
     */
    public void applyOnCollaborationAllParticipantAllWorkspaces(String accountId,
                                                                String collaborationId,
                                                                String selfPortalId,
                                                                CollaborationManager collaborationManager,
                                                                String eventType)
    {
        boolean _return = CollaborationManager.abortLoops;
        /*
         * loop through all participants in the collaboration and for each one, apply the delete policy
         * in each collaboration workspace
         */

        //get the collab participants 
        List<CollaborationParticipant> participants = collaborationManager.getCollaborationParticipants(
                                                                                                        accountId,
                                                                                                        collaborationId,
                                                                                                        -1, -1, null, false);

        //get the collab workspaces
        List<CollaborationWorkspace> collaborationWorkspaces = collaborationManager.getCollaborationWorkspaces(accountId, collaborationId);

        // loop through them and apply delete policies to their respective workspaces
        for (CollaborationParticipant participant : participants)
        {
            //get the participant's delete policy 
            CollaborationItemDeletePolicy itemDeletePolicy = participant.getItemDeletePolicy();

            for (CollaborationWorkspace collaborationWorkspace : collaborationWorkspaces)
            {
                PortalLogger.log(Level.DEBUG, GWLogCode.COLLABORATION_APPLY_DELETE_POLICY.params(
                                                        participant.getPortalId(), 
                                                        eventType, 
                                                        selfPortalId, 
                                                        collaborationId,
                                                        collaborationWorkspace.getId()));

                applyDeletePolicy(collaborationWorkspace, selfPortalId, participant.getPortalId(), itemDeletePolicy, collaborationManager);
                if(_return) return;
            }
            if(_return) return;
        }
    }

    /**
     * Apply the local delete policy to the collaboration from the point of the view of the local participant
     * for all workspaces and one participant specified by participantId.
     * 
     * @param accountId the organization id of the host portal for the action caller
     * @param collaborationId the collaboration id of the collaboration we're applying the delete policy to
     * @param selfPortalId portal id of the local portal
     * @param participantId participant who is having their policy applied
     * @param collaborationManager manager used to look up the participant and workspaces
     * @param eventType identifies the collaboration event that caused this method to be called, used for logging purposes
     */
    public void applyOnCollaborationOneParticipantAllWorkspaces(String accountId,
                                                                String collaborationId,
                                                                String selfPortalId,
                                                                String participantId,
                                                                CollaborationManager collaborationManager,
                                                                String eventType)
    {
        boolean _return = CollaborationManager.abortLoops;
        //get the participant
        CollaborationParticipant participant = collaborationManager.getCollaborationParticipant(accountId, collaborationId, participantId);

        if (participant != null)
        {
            //get the collab workspaces
            List<CollaborationWorkspace> collaborationWorkspaces = collaborationManager.getCollaborationWorkspaces(accountId, collaborationId);

            //get the participant's delete policy
            CollaborationItemDeletePolicy itemDeletePolicy = participant.getItemDeletePolicy();

            for (CollaborationWorkspace collaborationWorkspace : collaborationWorkspaces)
            {
                PortalLogger.log(Level.DEBUG, GWLogCode.COLLABORATION_APPLY_DELETE_POLICY.params(
                                                        participantId, 
                                                        eventType, 
                                                        selfPortalId, 
                                                        collaborationId,
                                                        collaborationWorkspace.getId()));

                applyDeletePolicy(collaborationWorkspace, selfPortalId, participantId, itemDeletePolicy, collaborationManager);
                if(_return) return;
            }
        }
    }

    /**
     * Apply the delete policies from all collaboration participants from the point of the view of the local participant
     * for a single specified collab workspace.
     * 
     * @param accountId the organization id of the host portal for the action caller
     * @param collaborationId the collaboration id of the collaboration we're applying the delete policy to
     * @param selfPortalId portal id of the local portal
     * @param collaborationWorkspace specified CollaborationWorkspace the policies are applied to
     * @param collaborationManager manager used to look up participants
     * @param eventType identifies the collaboration event that caused this method to be called, used for logging purposes
     */
    public void applyOnCollaborationWorkspaceAllParticipants(String accountId,
                                                            String collaborationId,
                                                            String selfPortalId,
                                                            CollaborationWorkspace collaborationWorkspace,
                                                            CollaborationManager collaborationManager,
                                                            String eventType)
    {
        boolean _return = CollaborationManager.abortLoops;
        //get the collab participants
        List<CollaborationParticipant> participants = collaborationManager.getCollaborationParticipants(
                                                                                                        accountId,
                                                                                                        collaborationId,
                                                                                                        -1, -1, null, false);
        // loop through them and cascade the policies into the specified collab workspace
        for (CollaborationParticipant participant : participants)
        {
            //get the participant's delete policy
            CollaborationItemDeletePolicy itemDeletePolicy = participant.getItemDeletePolicy();

            PortalLogger.log(Level.DEBUG, GWLogCode.COLLABORATION_APPLY_DELETE_POLICY.params(
                                                participant.getPortalId(), 
                                                eventType, 
                                                selfPortalId, 
                                                collaborationId,
                                                collaborationWorkspace.getId()));

            applyDeletePolicy(collaborationWorkspace, selfPortalId, participant.getPortalId(), itemDeletePolicy, collaborationManager);
            if(_return) break;
        }
    }

    /**
     * Apply the delete policies from a participant specified by participantId from the point of the view of the
     * local participant for a single specified collab workspace.
     * 
     * @param accountId the organization id of the host portal for the action caller
     * @param collaborationId the collaboration id of the collaboration we're applying the delete policy to
     * @param selfPortalId portal id of the local portal
     * @param participantId id of participant whose delete policy is being applied to one workspace
     * @param collaborationWorkspace specified CollaborationWorkspace the policy is applied to
     * @param collaborationManager manager used to look up the participant
     * @param eventType identifies the collaboration event that caused this method to be called, used for logging purposes
     */
    public void applyOnCollaborationWorkspaceOneParticipant(String accountId,
                                                            String collaborationId,
                                                            String selfPortalId,
                                                            String participantId,
                                                            CollaborationWorkspace collaborationWorkspace,
                                                            CollaborationManager collaborationManager,
                                                            String eventType)
    {
        //get the participant
        CollaborationParticipant participant = collaborationManager.getCollaborationParticipant(accountId, collaborationId, participantId);

        if (participant != null)
        {
            PortalLogger.log(Level.DEBUG, GWLogCode.COLLABORATION_APPLY_DELETE_POLICY.params(
                                                participant.getPortalId(), 
                                                eventType, 
                                                selfPortalId, 
                                                collaborationId,
                                                collaborationWorkspace.getId()));
            
            //get participant's delete policy
            CollaborationItemDeletePolicy itemDeletePolicy = participant.getItemDeletePolicy();
    
            // apply the policy to the specified collab workspace
            applyDeletePolicy(collaborationWorkspace, selfPortalId, participantId, itemDeletePolicy, collaborationManager);
        }
    }

    //this method deletes items from a participant group's workspace according to the provided CollaborationItemDeletePolicy
    private void applyDeletePolicy(CollaborationWorkspace collaborationWorkspace,
                                    String selfPortalId,
                                    String participantSourcePortalId,
                                    CollaborationItemDeletePolicy itemDeletePolicy,
                                    CollaborationManager collaborationManager)
    {
        boolean _return = CollaborationManager.abortLoops;
        // some boolean variables for readability
        boolean deleteContributedContent = itemDeletePolicy.getDeleteItemsIHaveShared();

        boolean deleteReceivedContent = itemDeletePolicy.getDeleteItemsIHaveReceived();

        // get the sub group
        String collaborationWorkspaceId = collaborationWorkspace.getId();
        CollaborationParticipantGroup group = collaborationManager.dbGetCollaborationParticipantGroup(collaborationWorkspace.getAccountId(),
                                                                                collaborationWorkspaceId, 
                                                                                selfPortalId);

        if (group != null)
        {
            String participantGroupId = group.getPortalGroupId();

            //Get all Items in the collab group associated with this collab workspace
            List<GWItem> items = database.getGroupItems(participantGroupId,
                                                        -1,
                                                        -1,
                                                        null,
                                                        false,
                                                        null);

            // content contributed by another participant
            if (deleteContributedContent
                && participantSourcePortalId != null
                && participantSourcePortalId.equals(selfPortalId) == false)
            {
                // get the contributed Items and remove them
                for (GWItem item : items)
                {
                    // Skip protected items, compare last character of origin
                    if (item.isProtected() == false
                        && participantSourcePortalId.equals(lastCharacter(item.getOrigin())))
                    {
                        PortalLogger.log(Level.DEBUG, GWLogCode.COLLABORATION_DELETE_POLICY_DELETE_CONTRIBUTED_ITEM.params(
                                                                    item,
                                                                    selfPortalId,
                                                                    participantSourcePortalId));
                        
                        deleteItem(item);
                    }
                    if(_return) break;
                }
            }

            // content the local participant received from other participants
            if (deleteReceivedContent
                && participantSourcePortalId != null
                && participantSourcePortalId.equals(selfPortalId))
            {
                for (GWItem item : items)
                {
                    // Skip protected items and items without origin or originating from the local participant
                    if (item.isProtected() == false
                        && item.getOrigin() != null
                        && participantSourcePortalId.equals(
                                lastCharacter(item.getOrigin())) == false)
                    {
                        PortalLogger.log(Level.DEBUG, GWLogCode.COLLABORATION_DELETE_POLICY_DELETE_RECEIVED_ITEM.params(
                                            item, 
                                            selfPortalId, 
                                            lastCharacter(item.getOrigin())));
                        
                        deleteItem(item);
                    }
                    if(_return) return;
                }
            }
        }
    }

    private void deleteItem(GWItem item)
    {
        //get the owner
        String owner = null;

        if (content.isHostedServiceItem(item.getId()))
        {
            owner = content.getItem(item.getId()).getOwner();
        }

        //delete the item and its related services
        try
        {
            CollaborationContentUtil.deleteRelatedServicesAndItem(content,
                                                                item,
                                                                owner);
        }
        catch (Exception e)
        {
            PortalLogger.debug(e);
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_DELETE_ITEM.params(item.toString(), ""));
        }
    }

    private String lastCharacter(String str)
    {
        String last = null;

        if (str != null
            && str.isEmpty() == false)
        {

            String separated[] = str.split("");

            last = separated[separated.length - 1];
        }

        return last;
    }

    /**
     * Get the GWDatabase currently assigned to this helper.
     * 
     * @return GWDatabase assigned to the CollaborationItemDeletePolicyHelper
     */
    public GWDatabase getDatabase()
    {
        return database;
    }

    /**
     * Set the database
     * 
     * @param database db to set
     */
    public void setDatabase(GWDatabase database)
    {
        this.database = database;
    }

    /**
     * Get the GWContent interface used
     * 
     * @return gwContent
     */
    public GWContent getContent()
    {
        return content;
    }

    /**
     * Set the GWContent interface to use
     * 
     * @param gwContent interface to use
     */
    public void setContent(GWContent gwContent)
    {
        this.content = gwContent;
    }
}
