package com.esri.gw.security;

import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemAccess;
import com.esri.gw.data.GWRolePrivileges;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * What a user may do with an item or another user: by ownership, by the built-in role, or by the
 * privileges of the user's custom role (a list in the role's privileges JSON).
 */
public class GWSecurityPermissions {

    /** A flag that the code reads; it keeps its default unless the code changes it. */
    public static int flowMode;

    protected GWDatabase database;

    /** True for an administrator of the site or of the account, or a custom role with the privilege. */
    public boolean hasPrivileges(GWUser user, String privilege) {
        GWUserRole role = user.getRole();
        if (GWUserRole.site_admin.equals(role) || GWUserRole.account_admin.equals(role)) {
            return true;
        }
        if (role == null || !role.isCustom()) {
            return false;
        }
        GWRolePrivileges privileges = database.getRolePrivileges(role.toString());
        if (privileges == null || privileges.toInternalJsonString() == null) {
            return false;
        }
        JSONArray list = new JSONObject(privileges.toInternalJsonString()).optJSONArray("");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (privilege.equals(list.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** A built-in role keeps what it may do; a custom role needs the privilege. */
    public boolean hasPrivilegesIfCustomRole(GWUser user, String privilege) {
        return user.getRole() == null || !user.getRole().isCustom() || hasPrivileges(user, privilege);
    }

    /** The owner, an administrator of the site, or of the item's account. */
    public boolean canAdminister(GWUser user, GWItem item) {
        return user.getUsername().equals(item.getOwner()) || GWUserRole.site_admin.equals(user.getRole())
            || (GWUserRole.account_admin.equals(user.getRole()) && sameAccount(user, item.getAccountId()));
    }

    public boolean canAdministerOrHasPrivileges(GWUser user, GWItem item, String privilege) {
        return canAdminister(user, item) || (sameAccount(user, item.getAccountId()) && hasPrivileges(user, privilege));
    }

    /** The user itself, an administrator of the site, or one with the privilege in the target's account. */
    public boolean canAdministerUserOrHasPrivileges(GWUser user, String targetUsername, String privilege) {
        if (user.getUsername().equals(targetUsername) || GWUserRole.site_admin.equals(user.getRole())) {
            return true;
        }
        GWUser target = database.getUser(targetUsername);
        return target != null && sameAccount(user, target.getAccountId()) && hasPrivileges(user, privilege);
    }

    /** The administrators, and the users that the item is shared with: public, its account, or one of their groups. */
    public boolean canAccess(GWUser user, GWItem item) {
        if (canAdminister(user, item) || item.getAccess() == GWItemAccess.Public
            || (item.getAccess() == GWItemAccess.Account && sameAccount(user, item.getAccountId()))) {
            return true;
        }
        List<String> groups = database.getItemGroupsIds(item.getId());
        List<String> userGroups = database.getUserGroupIds(user.getUsername());
        return groups != null && userGroups != null && !Collections.disjoint(groups, userGroups);
    }

    private static boolean sameAccount(GWUser user, String accountId) {
        return accountId != null && accountId.equals(user.getAccountId());
    }

    public void setDatabase(GWDatabase database) {
        this.database = database;
    }
}
