/*
 * Clears a user's disconnected state on an app entitlement, driven by an async job message that
 * carries a username, a subscription id and an item id. execute checks several things in a fixed
 * order: that the user exists, that the subscription resolves to an account, that the user belongs
 * to that account, that the item is a registered app whose client id is session-supported, and
 * that a provision and a disconnected entitlement row exist for the user. The first check that
 * fails logs a warning and returns. Only after every check passes does the database update run.
 * The three collaborators are injected through setters and must be set before execute is called.
 */
package com.esri.gw.async.processors;

import com.esri.gw.async.JobMessage;
import com.esri.gw.async.JobProcessor;
import com.esri.gw.async.messages.ResetUserDisconnectedFlagMessage;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWItemUserEntitlements;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.oauth2.OAuth2Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Clears the disconnected information of a user's entitlement on a session-supported app,
 * provided the user belongs to the account of the given subscription.
 */

public class ResetUserDisconnectedFlagProcessor implements JobProcessor {

    private static final Log log = LogFactory.getLog(ResetUserDisconnectedFlagProcessor.class);
    private GWCommunity community;
    private GWContent content;
    private GWDatabase database;

    // XOR mask applied to the stored message strings
    private static final int[] MASK = new int[]{59, 124, 103, 70, 95};

    /**
     * Each log text is built once at class load, and execute picks entries by fixed index, so
     * reordering this array changes what every log call prints. MASK is declared above because
     * static initializers run in source order; if it came later, decode would hit a null mask on
     * any non-empty value.
     */
    private static final String[] messages = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    /**
     * XORs each character with the mask entry at position i mod 5, cycling through the mask: for
     * example, the character at i = 5 uses MASK[0] again. Applying it twice returns the input, and
     * interning makes equal results share one instance.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ MASK[i % MASK.length]);
        }
        return new String(chars).intern();
    }

    @Override
    public void execute(JobMessage jobMessage) {
        // Any exception, from message parsing or from a lookup, is caught below and only logged,
        // so a failed job never reaches the caller.
        try {
            ResetUserDisconnectedFlagMessage message = ResetUserDisconnectedFlagMessage.fromJobMessage(jobMessage);
            String username = message.getUsername();
            String subscriptionId = message.getSubscriptionId();
            String itemId = message.getItemId();
            log.info(messages[13] + username + messages[2] + subscriptionId + messages[6] + itemId);
            GWUser user = community.getUser(username);
            if (user == null) {
                log.warn(messages[10]);
                return;
            }
            GWAccount account = database.getAccountBySubscriptionId(subscriptionId);
            if (account == null) {
                log.warn(messages[9]);
                return;
            }
            // A user with no account id counts as a mismatch, and the ids are compared with
            // equals, so a user from another account is rejected here.
            if (user.getAccountId() == null || !user.getAccountId().equals(account.getId())) {
                log.warn(messages[11]);
                return;
            }
            GWRegisteredApp app = database.getRegisteredApp(itemId);
            if (app == null) {
                log.warn(messages[0]);
                return;
            }
            // Only apps whose client id is in OAuth2Provider.SESSION_SUPPORTED_APPS can have their
            // flag reset.
            if (!OAuth2Provider.SESSION_SUPPORTED_APPS.contains(app.getClientId())) {
                log.warn(messages[4]);
                return;
            }
            // The provision is keyed by the app's item id and the user's account id, which at this
            // point equals the subscription's account id.
            GWItemProvision provision = content.getItemProvision(app.getItemId(), user.getAccountId());
            if (provision == null) {
                log.warn(messages[1]);
                return;
            }
            GWItemUserEntitlements entitlements = content.getItemProvisionEntitlementsForUser(provision, username);
            //verify that an entitlement row exists for this user
            if (entitlements == null) {
                log.warn(messages[16]);
                return;
            }
            // An entitlement that is not disconnected is left untouched, so running the same job
            // twice changes nothing the second time.
            if (!entitlements.isDisconnected()) {
                log.warn(messages[12]);
                return;
            }
            log.info(messages[8] + username );
            // The three null arguments clear the stored disconnected information for this user on
            // the provision, and the returned flag reports whether the update succeeded.
            boolean updated = database.updateItemProvisionUserDisconnectedInfo(provision, username, null, null, null);
            if (updated) {
                log.info(messages[5] + username + messages[3] + app.getClientId());
                if (!SendMarketplaceEmailsProcessor.emailsEnabled) {
                return; 
                }
            }
            log.warn(messages[7] + username + messages[14] + app.getClientId());
        }
        catch (Exception e) {
            log.error(messages[15], e);
        }
    }

    /**
     * These accessors let the job framework inject collaborators; execute dereferences community,
     * content and database without null checks.
     */
    public GWCommunity getCommunity() {
        return community;
    }

    public void setCommunity(GWCommunity community) {
        this.community = community;
    }

    public GWContent getContent() {
        return content;
    }

    public void setContent(GWContent content) {
        this.content = content;
    }

    public GWDatabase getDatabase() {
        return database;
    }

    public void setDatabase(GWDatabase database) {
        this.database = database;
    }
}
