package com.esri.gw.security;

import com.esri.gw.data.GWPasswordPolicy;
import com.esri.gw.data.GWUser;

/**
 * The store of the users that sign in with a password: it registers, finds and validates them.
 * Stores written with or without a password policy implement one form of registerUser and
 * meetsPasswordStrength; the other form hands on to it.
 */
public interface GWSecurityStore {

    /** Checks a new user against the store and the policy; the user to create. */
    default GWUser registerUser(GWUser user, GWPasswordPolicy passwordPolicy) {
        return registerUser(user);
    }

    default GWUser registerUser(GWUser user) {
        return registerUser(user, null);
    }

    boolean unregisterUser(String username);

    String[] getUserRoles(String username);

    boolean isUserInRole(String role);

    boolean meetsUsernameStrength(String username);

    default boolean meetsPasswordStrength(String password, GWPasswordPolicy passwordPolicy) {
        return meetsPasswordStrength(password, (String) null);
    }

    default boolean meetsPasswordStrength(String password, String username) {
        return meetsPasswordStrength(password, (GWPasswordPolicy) null);
    }

    /** A store that keeps no password history finds no previous password. */
    default boolean isPreviousPassword(String newPassword, GWPasswordPolicy passwordPolicy, String username) {
        return false;
    }

    /** The user whose password this is; null if none. */
    GWUser validateUser(String username, String password);

    /** The user whose multi-factor code this is; a store that keeps no multi-factor keys accepts none. */
    default GWUser validateMultiFactorCode(String username, String multiFactorCode) {
        return null;
    }

    GWUser getUser(String username);
}
