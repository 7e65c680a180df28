/*
 * Adds one item in the background and tracks its progress as an item status keyed by
 * params.itemId. The status is set to processing, the item is added through the handler's content,
 * its relationship and favorite group are pushed, and the status then becomes completed. An
 * exception instead logs a warning and records a failed status carrying the exception message.
 */
package com.esri.gw.content;

import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemInfo;
import com.esri.gw.data.GWItemStatus;
import com.esri.gw.data.GWItemStatusType;
import com.esri.gw.data.GWRelationship;
import com.esri.gw.logging.PortalLogger;

class ItemAddTask implements Runnable {

    GWItemParams params;
    String ownerId;
    String folderId;
    boolean overwrite;
    GWItemInfo itemInfo;
    GWRelationship relationship;
    String uname;
    String fid;
    String itemId;
    /**
     * Set only by run to addItem's result, so it stays null before run or when addItem returns
     * null.
     */
    GWItem item;
    boolean forceAdd;
    final ContentRequestHandler handler;
    /**
     * Warning text for failed adds, built once at class load by the static block below.
     */
    private static final String warnMessage;

    static {
        // Decodes the obfuscated log message with a repeating XOR key.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters; for example index 7 gives 7 % 5 = 2 and so
            // key 107.
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        warnMessage = new String(chars).intern();
    }

    ItemAddTask(ContentRequestHandler handler, String ownerId, String folderId, boolean overwrite, GWItemParams params, GWItemInfo itemInfo, GWRelationship relationship, String uname, String fid, String itemId, boolean forceAdd) {
        this.params = null;
        this.ownerId = null;
        this.folderId = null;
        this.overwrite = false;
        this.itemInfo = null;
        this.relationship = null;
        this.uname = null;
        this.fid = null;
        this.itemId = null;
        this.item = null;
        this.forceAdd = false;
        this.handler = handler;

        this.params = params;
        this.ownerId = ownerId;
        this.folderId = folderId;
        this.overwrite = overwrite;
        this.itemInfo = itemInfo;
        this.relationship = relationship;
        this.uname = uname;
        this.fid = fid;
        this.itemId = itemId;
        this.forceAdd = forceAdd;
    }

    @Override
    public void run() {
        try {
            // An existing status is updated and a missing one created, so the same item id can be
            // queued again and still show processing.
            if (handler.content.getItemStatus(this.params.itemId) != null) {
                handler.content.updateItemStatus(new GWItemStatus(this.params.itemId, GWItemStatusType.processing, GWItemStatusType.processing.toString(), null, null));
            } else {
                handler.content.createItemStatus(new GWItemStatus(this.params.itemId, GWItemStatusType.processing, GWItemStatusType.processing.toString(), null, null));
            }
            this.item = handler.content.addItem(this.params, this.ownerId, this.folderId, this.overwrite, this.itemInfo, this.forceAdd);
            // Completed is written only when addItem returns an item; a null result leaves the
            // status at processing.
            if (this.item != null) {
                // This push runs before completed is set, so an exception here records failed
                // instead.
                handler.pushItemRelationshipAndFavoriteGroup(handler.content, this.item, this.relationship, this.uname, this.fid, this.itemId);
                handler.content.updateItemStatus(new GWItemStatus(this.params.itemId, GWItemStatusType.completed, GWItemStatusType.completed.toString(), null, null));
            }
        } catch (Exception e) {
            PortalLogger.debug(e);
            ContentRequestHandler.logger.warn(warnMessage, e);
            // Unlike the other states, the failed status uses the exception message as its text
            // rather than the enum name.
            handler.content.updateItemStatus(new GWItemStatus(this.params.itemId, GWItemStatusType.failed, e.getMessage(), null, null));
        }
    }
}
