/*
 * Carries the fields a collaboration notification needs: account, triggering event, user,
 * collaboration and participant names, portal id, host name and email, and whether a peer is
 * notified. The constructor takes the event's collaboration id and sets every text field to an
 * empty string, so getters return "" rather than null until a setter runs. Overloaded setters can
 * instead read values from a collaboration's or host participant's config, using the keys in
 * CONFIG_KEYS.
 */
package com.esri.gw.collaboration;

public class CollaborationNotificationData
{
    private String accountId;
    private CollaborationEvent collaborationEvent;
    private String collaborationId;
    private String username;
    private String collaborationName;
    private String participantName;
    private String portalId;
    private String hostName;
    private String hostEmail;
    private boolean notifyPeer;
    /**
     * Keys read by the config-based setters: index 3 from the collaboration config for the
     * username, indexes 1 and 0 for the host name, and index 2 for the host email.
     */
    private static final String CONFIG_KEYS[] = new String[] { 
        decode(""),
        decode(""),
        decode(""),
        decode("") };

    // XOR-decodes an obfuscated string constant
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length)
        {
            int key;
            // The key cycles through five values by character position; for example, index 7 gives
            // 7 % 5 = 2, which selects key 76.
            switch (index % 5)
            {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }

    public CollaborationNotificationData(String accountId,
                                        CollaborationEvent collaborationEvent)
    {
        this.accountId = accountId;
        this.collaborationEvent = collaborationEvent;
        notifyPeer = false;
        // collaborationEvent must not be null, because its collaboration id is read here straight
        // away.
        this.collaborationId = collaborationEvent.getCollaborationId();
        username = "";
        collaborationName = "";
        participantName = "";
        portalId = "";
        hostName = "";
        hostEmail = "";
    }

    public String getAccountId() { return accountId; }

    public void setAccountId(String accountId) { this.accountId = accountId; }

    public CollaborationEvent getCollaborationEvent() { return collaborationEvent; }

    public void setCollaborationEvent(CollaborationEvent collaborationEvent)
    {
        this.collaborationEvent = collaborationEvent;
    }

    public String getCollaborationId()
    {
        // Reads the id through the current event rather than the stored collaborationId field, so
        // a later setCollaborationEvent changes what this returns.
        return collaborationEvent.getCollaborationId();
    }

    public String getUsername() { return username; }

    public void setUsername(String username) { this.username = username; }

    public void setUsername(Collaboration collaboration)
    {
        this.username = collaboration.getConfig().getString(CONFIG_KEYS[3]);
    }

    public String getCollaborationName() { return collaborationName; }

    public void setCollaborationName(String collaborationName) { this.collaborationName = collaborationName; }

    public String getParticipantName() { return participantName; }

    public void setParticipantName(String participantName) { this.participantName = participantName; }

    public String getPortalId() { return portalId; }

    public void setPortalId(String portalId) { this.portalId = portalId; }

    public String getHostName() { return hostName; }

    public void setHostName(String hostName) { this.hostName = hostName; }

    public void setHostName(CollaborationParticipant hostCollaborationParticipant)
    {
        // Joins the two config values with a single space, so "A" under CONFIG_KEYS[1] and "B"
        // under CONFIG_KEYS[0] give "A B".
        hostName = hostCollaborationParticipant.getConfig().getString(CONFIG_KEYS[1]) 
                + " "
                + hostCollaborationParticipant.getConfig().getString(CONFIG_KEYS[0]);
    }

    public String getHostEmail() { return hostEmail; }

    public void setHostEmail(String hostEmail) { this.hostEmail = hostEmail; }

    public void setHostEmail(CollaborationParticipant hostCollaborationParticipant)
    {
        hostEmail = hostCollaborationParticipant.getConfig().getString(CONFIG_KEYS[2]);
    }

    public boolean getNotifyPeer() { return notifyPeer; }

    public void setNotifyPeer(boolean notifyPeer) { this.notifyPeer = notifyPeer; }
}
