/*
 * Implements a user security store on top of GWDatabase, configured through setters; setGwDatabase
 * must be called before registerUser, validateUser, validateMultiFactorCode or getUser.
 * registerUser validates a new GWUser and fills in quota, account, role and provider, returning it
 * without storing it. validateUser and validateMultiFactorCode check credentials against the
 * database. A provider matching either of two TEXTS entries marks the user as multifactor, which
 * skips the email, username-format, password and email-uniqueness checks. Several interface
 * methods return fixed values.
 */
package com.esri.gw.security;

import com.esri.gw.GWException;
import com.esri.gw.HttpException;
import com.esri.gw.data.GWPasswordPolicy;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.resource.Messages;
import com.esri.gw.security.oath.GWMfaAuthenticator;
import com.esri.gw.util.GWUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GWSecurityStoreGwImpl implements the GWSecurityStore for GW. It is based on
 * GWDatabase.
 */
public class GWSecurityStoreGwImpl implements GWSecurityStore {

    /** The Constant LOG. */
    private static final Log LOG = LogFactory.getLog(GWSecurityStoreGwImpl.class);
    
    /** The provider names and message keys. */
    private static final String[] TEXTS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };
    
    /** The gw database. */
    protected GWDatabase gwDatabase;
    
    /** The storage quota. */
    protected long storageQuota = 2048;
    
    /** The default account id. */
    protected String defaultAccountId = null;
    
    /** The arcgis min password length. */
    protected int arcgisMinPasswordLength = 4;

    /**
     * Decodes an XOR-obfuscated string literal.
     *
     * @param text the encoded text
     * @return the decoded text
     */
    private static String decode(String text) {
        // Same character-by-character XOR scheme as the logger, with a different cycle of five
        // keys.
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * Register a user
     */
    @Override
    public GWUser registerUser(GWUser user, GWPasswordPolicy passwordPolicy) {
        // Multifactor is true only for a non-empty provider equal, ignoring case, to TEXTS[4] or
        // TEXTS[3].
        boolean multifactor = false;
        try {
            String provider = user.getProvider();
            if (!GWUtil.isEmpty(provider)) {
                if (provider.equalsIgnoreCase(TEXTS[4]) || provider.equalsIgnoreCase(TEXTS[3])) {
                    multifactor = true;
                }
            }

            // Checks run in order and the first failure throws: email present, full name present
            // (required even for multifactor), username format, username not taken, password
            // length, email not taken.
            if (GWUtil.isEmpty(user.getEmail()) && !multifactor) {
                throw new HttpException(Messages.getString(TEXTS[6]));
            }
            if (GWUtil.isEmpty(user.getFullName())) {
                throw new HttpException(Messages.getString(TEXTS[7]));
            }
            if (!GWUtil.isValidUserGivenName(user.getUsername()) && !multifactor) {
                throw new HttpException(Messages.getMessage(TEXTS[5], user.getUsername()));
            }
            // The duplicate check applies to every user and reuses the message key of the format
            // check.
            if (gwDatabase.doesUserExist(user.getUsername())) {
                throw new HttpException(Messages.getMessage(TEXTS[5], user.getUsername()));
            }
            // meetsPasswordStrength is evaluated before the multifactor test, so it runs for every
            // user.
            if (!meetsPasswordStrength(user.getPassword(), passwordPolicy) && !multifactor) {
                throw new GWException(Messages.getMessage(TEXTS[2], Integer.toString(this.arcgisMinPasswordLength)));
            }
            if (!GWUtil.isEmpty(user.getEmail()) && !multifactor) {
                if (gwDatabase.doesEmailExist(user.getEmail())) {
                    throw new HttpException(Messages.getMessage(TEXTS[1], user.getEmail()));
                }
            }
            // storageQuota is in megabytes; the default 2048 becomes 2048 * 1024 * 1024 =
            // 2,147,483,648 bytes, computed in long arithmetic.
            user.setStorageQuota(this.storageQuota * 1024 * 1024);
            // A configured default account also forces the account_user role; with none, account
            // and role stay as given.
            if (this.defaultAccountId != null) {
                user.setAccountId(this.defaultAccountId);
                user.setRole(GWUserRole.account_user);
            }
            // An empty provider is given TEXTS[8] as its default.
            if (GWUtil.isEmpty(provider) && !multifactor) {
                user.setProvider(TEXTS[8]);
            }
            return user;
        } catch (HttpException he) {
            throw he;
        }

    }

    @Override
    public boolean unregisterUser(String userName) {
        // Always reports success without touching the database.
        return true;
    }

    @Override
    public String[] getUserRoles(String name) {
        // Returns null rather than an empty array, so callers must check for null.
        return null;
    }

    @Override
    public boolean isUserInRole(String name) {
        // Always false.
        return false;
    }

    @Override
    public boolean meetsUsernameStrength(String username) {
        // Same username rule registerUser applies.
        return (GWUtil.isValidUserGivenName(username));
    }

    @Override
    public boolean meetsPasswordStrength(String password, GWPasswordPolicy passwordPolicy) {
        try {
            // Only length counts and passwordPolicy is ignored; with a minimum of 4, "abc" fails
            // and "abcd" passes. password must not be null.
            return (password.length() >= this.arcgisMinPasswordLength);
        } catch (HttpException he) {
            throw he;
        }
    }

    @Override
    public boolean isPreviousPassword(String newPassword, GWPasswordPolicy passwordPolicy, String name) {
        // Always false, so no password history is enforced.
        return false;
        
    }

    @Override
    public GWUser validateUser(String username, String password) {
        GWUser user = gwDatabase.getUser(username);
        String provider = "";
        if (user != null) {
            provider = user.getProvider();
        }
        try {
            // A user whose provider equals TEXTS[0] (case-sensitive here, unlike registerUser)
            // gets null without any password check.
            if (user != null && !GWUtil.isEmpty(provider) && provider.equals(TEXTS[0])) {
                return null;
            }
            // When the database accepts the credentials, the user fetched above is returned, which
            // is null for an unknown name.
            if (gwDatabase.validateUser(username, password)) {
                return user;
            }
        } catch (HttpException he) {
            throw he;
        }
        return null;
    }

    /**
     * The user when the code is the current one of the user's multi-factor key, or the user has none enabled.
     */
    @Override
    public GWUser validateMultiFactorCode(String username, String multiFactorCode) {
        GWUser user = gwDatabase.getUser(username);
        // An unknown user yields null; a user without MFA enabled is returned whatever the code.
        if (user == null || !user.isMfaEnabled()) {
            return user;
        }
        // A null or non-numeric code leaves -1, which is then passed to authorize.
        int multiFactorInt = -1;
        try {
            multiFactorInt = Integer.parseInt(multiFactorCode);
        } catch (NumberFormatException e) {
        }
        // A new authenticator is built on each call and checks the code against the secret key
        // read from the database.
        return (new GWMfaAuthenticator().authorize(gwDatabase.getMultiFactorAuthSecretKey(username), multiFactorInt) ? user : null);
    }

    @Override
    public GWUser getUser(String username) {
        return gwDatabase.getUser(username);
    }
    

    /**
     * Sets the storage quota.
     *
     * @param storageQuota the new storage quota
     */
    public void setStorageQuota(long storageQuota) {
        // Value in megabytes, converted to bytes in registerUser.
        this.storageQuota = storageQuota;
    }

    /**
     * Sets the default account id.
     *
     * @param defaultAccountId the new default account id
     */
    public void setDefaultAccountId(String defaultAccountId) {
        this.defaultAccountId = defaultAccountId;
    }

    /**
     * Sets the gw database.
     *
     * @param gwDatabase the new gw database
     */
    public void setGwDatabase(GWDatabase gwDatabase) {
        this.gwDatabase = gwDatabase;
    }

    /**
     * Sets the arcgis min password length.
     *
     * @param arcgisMinPasswordLength the new arcgis min password length
     */
    public void setArcgisMinPasswordLength(int arcgisMinPasswordLength) {
        // Read by meetsPasswordStrength and inserted into the password error message.
        this.arcgisMinPasswordLength = arcgisMinPasswordLength;
    }
}
