package com.esri.gw.security;

import com.esri.gw.data.GWUser;

/**
 * An outside identity store (a directory of users and groups) that signs users in and tells their
 * group memberships. The gateway holds no implementation: its callers check it for null.
 */
public interface GWIdentityStoreProvider {

    boolean isConfigured();

    boolean isCaseSensitive();

    boolean isAutomaticAccountCreationEnabled();

    boolean isGroupsProviderConfigured();

    /** True when the store knows the user with that password. */
    boolean validateUser(String username, String password);

    /** The user as the store knows it. */
    GWUser getUser(String username);

    /** Updates the user's memberships of the groups that the store provides. */
    void refreshUserMembership(GWUser user);

    /** Updates the members of the groups with these titles from the store. */
    void refreshGroupMembership(String[] groupTitles);
}
