package com.esri.gw.collaboration;

import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWItem;

/**
 * What collaborations do to the content of this server.
 */
public final class CollaborationContentUtil
{
    private CollaborationContentUtil()
    {
    }

    /**
     * Deletes the item, with the services it hosts (the content manager deletes those with it), as the owner
     * given, or else as the owner the item names.
     */
    public static void deleteRelatedServicesAndItem(GWContent content, GWItem item, String owner) throws Exception
    {
        content.deleteItem(owner == null ? item.getOwner() : owner, item);
    }
}
