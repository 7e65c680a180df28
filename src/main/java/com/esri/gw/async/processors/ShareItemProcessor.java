/*
 * Records activity events for an item share, from an async job message that gives the item, the
 * user, the time, the target group ids and the new access level. Sharing with the organization
 * means the new access equals GWItemAccess.Account. If there are no groups and no organization
 * share, nothing is recorded. Otherwise a share-my-item event is always added, followed by group
 * events when groups are present and organization events when the item is shared with the
 * organization.
 */
package com.esri.gw.async.processors;

import com.esri.gw.async.JobMessage;
import com.esri.gw.async.JobProcessor;
import com.esri.gw.async.messages.ShareItemMessage;
import com.esri.gw.data.GWItemAccess;
import com.esri.gw.events.GWEvents;
import com.esri.gw.util.GWUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShareItemProcessor implements JobProcessor {

    private static final Log log = LogFactory.getLog(ShareItemProcessor.class);

    private GWEvents events;

    @Override
    public void execute(JobMessage jobMessage) {
        try {
            ShareItemMessage message = ShareItemMessage.fromJobMessage(jobMessage);

            String itemId = message.getItemId();
            String username = message.getUsername();
            Date created = message.getCreated();
            List<String> groupIds = message.getGroupIds();
            boolean shareMyItemWithOrg = message.getNewAccess() == GWItemAccess.Account;

            // Example: an empty group list with Account access passes this check, then records the
            // share-my-item event and the organization events, but no group events.
            if (GWUtil.isEmptyCollection(groupIds) && !shareMyItemWithOrg) {
                return;
            }

            events.addShareMyItemEvents(itemId, username, groupIds, shareMyItemWithOrg, created);

            if (!GWUtil.isEmptyCollection(groupIds)) {
                events.addShareItemWithGroupEvents(itemId, username, groupIds, created);
            }

            if (shareMyItemWithOrg) {
                events.addShareItemWithOrgEvents(itemId, username, created);
            }
        }
        catch (Exception e) {
            // Failures from parsing or from event recording are logged and swallowed, so no
            // exception leaves the job.
            log.error(errorMessage, e);
        }
    }

    public GWEvents getEvents() {
        return events;
    }

    public void setEvents(GWEvents events) {
        this.events = events;
    }

    // XOR mask applied to the stored message string
    private static final int[] MASK = new int[]{73, 1, 120, 39, 9};

    /**
     * This is decoded once at class load; MASK stays above it because static fields initialize in
     * source order.
     */
    private static final String errorMessage = decode("");

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ MASK[i % MASK.length]);
        }
        return new String(chars).intern();
    }
}
