/*
 * Captures a multipart-item commit's arguments so the commit can run later on whichever thread
 * executes this task, passing them unchanged to the handler content's processCommitMultipartItem.
 */
package com.esri.gw.content;

import com.esri.gw.data.GWItemInfo;
import com.esri.gw.data.GWItemStatus;

class CommitMultipartItemTask implements Runnable {

    final String itemId;
    final GWItemInfo itemInfo;
    final GWItemStatus itemStatus;
    final String uname;
    final String fid;
    final ContentRequestHandler handler;

    CommitMultipartItemTask(ContentRequestHandler handler, String itemId, GWItemInfo itemInfo, GWItemStatus itemStatus, String uname, String fid) {
        this.handler = handler;
        this.itemId = itemId;
        this.itemInfo = itemInfo;
        this.itemStatus = itemStatus;
        this.uname = uname;
        this.fid = fid;
    }

    @Override
    public void run() {
        // No exception handling here, so a failure reaches the executing thread.
        handler.content.processCommitMultipartItem(itemId, itemInfo, itemStatus, uname, fid);
    }
}
