/*
 * Runnable that refreshes memberships for one group title through the handler's identity provider,
 * logging success at INFO and exceptions at WARNING.
 */
package com.esri.gw.community;

import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;

class GroupMembershipRefreshTask2 implements Runnable {

    final String title;
    final CommunityRequestHandler handler;

    GroupMembershipRefreshTask2(CommunityRequestHandler handler, String title) {
        this.handler = handler;
        this.title = title;
    }

    @Override
    public void run() {
        try {
            // Skips silently when the provider is absent or has no groups provider.
            if (handler.identityProvider != null && handler.identityProvider.isGroupsProviderConfigured()) {
                // One-element array because the provider refreshes a batch of titles.
                handler.identityProvider.refreshGroupMembership(new String[]{title});
                PortalLogger.log(Level.INFO, GWLogCode.GROUP_MEMBERSHIPS_REFRESHED.params(title));
            }
        } catch (Exception e) {
            // The full exception goes to debug output and only its localized message goes into the
            // warning.
            PortalLogger.debug(e);
            PortalLogger.log(Level.WARNING, GWLogCode.FAILED_TO_REFRESH_MEMBERSHIPS_FOR_GROUP.params(title, e.getLocalizedMessage()));
        }
    }
}
