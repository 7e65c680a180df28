package com.esri.gw.collaboration;

import com.esri.gw.util.json.JSONObject;

public class CollaborationItemDeletePolicy
{
    protected static final String JSON_KEY_COLLAB_ITEM_DELETE_POLICY;

    protected static final String JSON_KEY_DELETE_ITEMS_SHARED_TO_COLLABORATION;

    protected static final String JSON_KEY_DELETE_ITEMS_RECEIVED_FROM_COLLABORATION;

    private Boolean deleteItemsIHaveShared = false;
    private Boolean deleteItemsIHaveReceived = false;

    private static final String JSON_KEYS[];

    static
    {
        JSON_KEY_DELETE_ITEMS_SHARED_TO_COLLABORATION = decode("");
        JSON_KEY_COLLAB_ITEM_DELETE_POLICY = decode("");
        JSON_KEY_DELETE_ITEMS_RECEIVED_FROM_COLLABORATION = decode("");
        JSON_KEYS = new String[] { decode(""), decode(""), decode(""), decode("") };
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
                    key = 92;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Create a new instance of delete policy with default settings (don't delete anything).
     */
    public CollaborationItemDeletePolicy() {}

    public CollaborationItemDeletePolicy(Boolean deleteItemsIHaveShared, Boolean deleteItemsIHaveReceived)
    {
        this.deleteItemsIHaveReceived = deleteItemsIHaveReceived;
        this.deleteItemsIHaveShared = deleteItemsIHaveShared;
    }

    /**
     * Convert CollaborationItemDeletePolicy to JSONObject.
     * 
     * @return JSONObject representing the CollaborationItemDeletePolicy
     */
    public JSONObject toJson()
    {
        JSONObject deletePolicyJson = new JSONObject();
        deletePolicyJson.put(JSON_KEYS[1], this.deleteItemsIHaveShared);
        deletePolicyJson.put(JSON_KEYS[0], this.deleteItemsIHaveReceived);

        return deletePolicyJson;
    }

    /**
     * Create CollaborationItemDeletePolicy from JSONObject.
     * 
     * @param deletePolicyJson JSONObject representing the CollaborationItemDeletePolicy
     * 
     * @return CollaborationItemDeletePolicy object
     */
    public static CollaborationItemDeletePolicy fromJsonObject(JSONObject deletePolicyJson)
    {
        Boolean deleteItemsIHaveShared = deletePolicyJson.optBoolean(JSON_KEYS[3]);
        Boolean deleteItemsIHaveReceived = deletePolicyJson.getBoolean(JSON_KEYS[2]);

        CollaborationItemDeletePolicy itemDeletePolicy = new CollaborationItemDeletePolicy(deleteItemsIHaveShared, deleteItemsIHaveReceived);

        return itemDeletePolicy;
    }

    /**
     * Flag if items shared to collaboration participants should be deleted when the policy is applied.
     * 
     * @return deleteItemsIHaveShared Boolean value identifying if items contributed to collaboration participants are deleted.
     */
    public Boolean getDeleteItemsIHaveShared()
    {
        return deleteItemsIHaveShared;
    }

    /**
     * Set if items contributed to collaboration participants should be deleted when the policy is applied.
     * 
     * @param deleteItemsIHaveShared Boolean value identifying if items contributed to collaboration participants should be deleted.
     */
    public void setDeleteItemsIHaveShared(Boolean deleteItemsIHaveShared)
    {
        this.deleteItemsIHaveShared = deleteItemsIHaveShared;
    }

    /**
     * Flag if items shared by collaboration participants to collaboration workspaces should be deleted when the policy is applied.
     * 
     * @return deleteItemsIHaveReceived Boolean value identifying if items shared by collaboration participants to collaboration workspaces
     * are deleted.
     */
    public Boolean getDeleteItemsIHaveReceived()
    {
        return deleteItemsIHaveReceived;
    }

    /**
     * Set if items shared by collaboration participants to collaboration workspaces should be deleted when the policy is applied.
     * 
     * @param deleteItemsIHaveReceived Boolean value identifying if items shared by collaboration participants to collaboration workspaces
     * should be deleted.
     */
    public void setDeleteItemsIHaveReceived(Boolean deleteItemsIHaveReceived)
    {
        this.deleteItemsIHaveReceived = deleteItemsIHaveReceived;
    }
}
