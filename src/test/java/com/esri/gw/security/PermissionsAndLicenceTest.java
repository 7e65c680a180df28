package com.esri.gw.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.Fakes;
import com.esri.gw.GWException;
import com.esri.gw.GWLicenseManager;
import com.esri.gw.HttpException;
import com.esri.gw.WebAppServer;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWInvitation;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemAccess;
import com.esri.gw.data.GWRolePrivileges;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabaseImpl;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the start's permissions let a user do, in the community the start joins them to, and the start's licence check. */
class PermissionsAndLicenceTest
{
    private static WebAppServer app;

    @BeforeAll
    static void start() throws Exception
    {
        app = WebAppServer.start(Map.of());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    /** A user of org1 with the custom role of that id, whose privileges (JSON) the database's cache serves. */
    private static GWUser withCustomRole(String name, String roleId, String privileges)
    {
        final GWRolePrivileges role = new GWRolePrivileges().setId(roleId);
        role.fromJsonString(privileges);
        // the cache key's prefix is hidden: the key is the role's id
        app.part(GWDatabaseImpl.class).getCache().set(roleId, role);
        return new GWUser().setUsername(name).setAccountId("org1").setRole(GWUserRole.fromString(roleId));
    }

    @Test
    void permissionsGoByOwnershipRoleAndTheCustomRolesPrivileges()
    {
        final GWSecurityPermissions permissions = app.part(GWSecurityPermissions.class);
        final GWUser admin = new GWUser().setUsername("ann").setAccountId("org1").setRole(GWUserRole.account_admin);
        final GWUser user = new GWUser().setUsername("bob").setAccountId("org1").setRole(GWUserRole.account_user);
        // an account's administrator has every privilege and administers the items of its own account only; a user of a
        // built-in role has none but keeps what the role may do
        assertTrue(permissions.hasPrivileges(admin, "x"));
        assertTrue(permissions.canAdminister(admin, new GWItem().setOwner("carol").setAccountId("org1")));
        assertFalse(permissions.canAdminister(admin, new GWItem().setOwner("carol").setAccountId("org2")));
        assertFalse(permissions.hasPrivileges(user, "x"));
        assertTrue(permissions.hasPrivilegesIfCustomRole(user, "x"));
        // its owner and anyone for a public item may access it; for another's private item the groups it is shared with
        // are read from the database, which refuses the hidden (empty) statement
        assertTrue(permissions.canAccess(user, new GWItem().setOwner("bob")));
        assertTrue(permissions.canAccess(user, new GWItem().setOwner("carol").setAccess(GWItemAccess.Public)));
        Fakes.refused(GWException.class, () -> permissions.canAccess(user, new GWItem().setId("i1").setOwner("carol")));

        // a custom role's privileges are the list under the hidden (empty) name; the privileges the callers ask for are
        // hidden too, so a role that lists "" has every one of them and a role that lists none has none
        final GWUser without = withCustomRole("carol", "r1", "{\"\": []}");
        final GWUser with = withCustomRole("dave", "r2", "{\"\": [\"\"]}");
        assertFalse(permissions.hasPrivileges(with, "x"));
        // the community of the start: joining a group of one's own account (the group as the database's cache serves it)
        // needs the privilege, else 400; with it, the invitation that must be approved is updated in the database
        app.part(GWDatabaseImpl.class).getCache().set("g1", new GWGroup().setGroupId("g1").setAccountId("org1"));
        final GWInvitation invitation = new GWInvitation().setTargetType(GWInvitation.GWInvitationTargetType.group)
            .setTargetId("g1").setMustApprove(true);
        final GWCommunity community = app.part(GWCommunity.class);
        assertEquals(400, assertThrows(HttpException.class, () -> community.acceptInvitation(without, invitation))
            .getErrorCode());
        Fakes.refused(GWException.class, () -> community.acceptInvitation(with, invitation));
    }

    @Test
    void theLicenceCheckLetsNoAccountSignIn()
    {
        // no licence is held: the check that each sign-in path (login, OAuth2 and SAML sign-in) asks refuses every
        // account, a site administrator's too, and the REST API's check finds no valid licence
        final GWLicenseManager licence = app.part(GWLicenseManager.class);
        assertFalse(licence.canAccountLogin(new GWUser().setUsername("root").setRole(GWUserRole.site_admin)));
        assertFalse(licence.canAccountLogin(new GWUser().setUsername("bob").setAccountId("org1")
            .setRole(GWUserRole.account_user)));
        assertFalse(licence.isLicenseValid());
    }
}
