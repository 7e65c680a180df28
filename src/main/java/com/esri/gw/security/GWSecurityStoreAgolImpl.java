/*
 * Adapts the ArcGIS Online account service, reached through AccountInfo, to GWSecurityStore.
 * Sign-up registers users, user info plus storage quota build a GWUser, and authentication
 * validates passwords. When useAgoAcctSys is on, a successful validation also mirrors the user
 * into GWCommunity on first login and copies a changed email or full name into it. For
 * subscription levels that are accounts, it also creates a GWAccount with the user as account
 * admin. accountInfo, community and accounts must be set before validateUser runs with that flag
 * on.
 */
package com.esri.gw.security;

import com.esri.agol.acc.client.AccountInfo;
import com.esri.agol.acc.client.AccountInfoException;
import com.esri.agol.acc.common.Response;
import com.esri.agol.acc.common.SubscriptionLevel;
import com.esri.gw.GWException;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWAccountQuota;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserAccess;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.data.GWUserType;
import com.esri.gw.resource.Messages;
import com.esri.gw.util.GWUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Security store backed by the ArcGIS Online account service.
 *
 */
public class GWSecurityStoreAgolImpl implements GWSecurityStore
{
    private static final Log log = LogFactory.getLog(GWSecurityStoreAgolImpl.class);

    protected AccountInfo accountInfo;

    protected GWAccounts accounts;

    protected GWCommunity community;

    /**
     * When false, validateUser returns the service-built user without touching the community or
     * accounts.
     */
    protected boolean useAgoAcctSys = true;

    @Override
    public GWUser registerUser(GWUser user)
    {
        // The username must match the whole pattern, or registration fails before the service is
        // called.
        if (!user.getUsername().matches(strings[5]))
        {
            throw new GWException(Messages.getString(strings[7]));
        }

        try
        {
            Response res = accountInfo.signUp(user.getUsername(), user.getPassword());
            log.info(Messages.getMessage(strings[6], user.getUsername()));
            // A non-200 sign-up is logged and returns null. On success the user is read back
            // through getUser, so the result carries quota and provider. Exceptions, including a
            // GWException from getUser, are wrapped in another GWException.
            if (res.getCode() != 200)
            {
                log.error(Messages.getMessage(strings[4], user.getUsername(), res.getMsg()));
                return null;
            }

            return getUser(user.getUsername());
        }
        catch (Exception e)
        {
            throw new GWException(Messages.getMessage(strings[8], user.getUsername()), e);
        }
    }

    @Override
    public GWUser getUser(String username)
    {
        try
        {
            GWUser user = GWUtil.gwUserFromAgolUser(accountInfo.getUserInfo(username));
            // The service quota is taken as megabytes and converted to bytes, so 500 becomes
            // 524,288,000. Access, provider and user type are then set to the same values for
            // every user, whatever the service returned.
            long storageQ = accountInfo.getUserStorageQuota(username);
            user.setStorageQuota(storageQ * 1024 * 1024);
            user.setAccess(GWUserAccess.Public);
            user.setProvider(strings[10]);
            user.setUserType(GWUserType.both);
            return user;
        }
        catch (Exception e)
        {
            throw new GWException(Messages.getMessage(strings[9], username), e);
        }
    }

    @Override
    public boolean unregisterUser(String username)
    {
        // nothing to do here...
        return true;
    }

    @Override
    public String[] getUserRoles(String username)
    {
        // FIXME - not implemented
        return null;
    }

    @Override
    public boolean isUserInRole(String role)
    {
        // FIXME - not implemented
        return false;
    }

    @Override
    public boolean meetsUsernameStrength(String username)
    {
        return GWUtil.isValidUserGivenName(username);
    }

    /**
     * Accepts any password; no local rule is applied.
     */
    @Override
    public boolean meetsPasswordStrength(String password, String username)
    {
        return true;
    }

    @Override
    public GWUser validateUser(String username, String password)
    {
        try
        {
            // Only a non-null, non-empty result from authenticateUser counts as success; anything
            // else falls through to null.
            String validated = accountInfo.authenticateUser(username, password);
            if (validated != null && !validated.equals(""))
            {
                SubscriptionLevel userLevel = null;
                boolean userLevelSuccess = true;
                // Failing to read the subscription level refuses the login with null, even though
                // the password was accepted.
                try
                {
                    userLevel = accountInfo.getUserLevel(username);
                }
                catch (AccountInfoException aie)
                {
                    userLevelSuccess = false;
                    log.info(Messages.getMessage(strings[2], username));
                }

                if (!userLevelSuccess)
                {
                    return null;
                }

                GWUser user = getUser(username);

                if (useAgoAcctSys)
                {
                    boolean isAccount = userLevel.isAccount();

                    // create user if first log in
                    if (!community.doesUserExist(username))
                    {
                        user.setUserType(GWUserType.both);
                        community.createUser(user);
                    }

                    GWUser localUser = community.getUser(username);
                    // Users already tied to an account take their access and disabled flags from
                    // the community record, overriding the Public access set by getUser. They
                    // return here, so account creation below runs only for users without an
                    // account id. The community record is updated only when the email or full name
                    // differs from the service's values.
                    if (localUser.getAccountId() != null)
                    {
                        user.setAccess(localUser.getAccess());
                        user.setDisabled(localUser.isDisabled());
                        if (user.getEmail().equals(localUser.getEmail()) == false
                            || user.getFullName().equals(localUser.getFullName()) == false)
                        {
                            log.info(Messages.getMessage(strings[1], username));
                            community.updateUser(user);

                            return user;
                        }
                        else
                        {
                            return user;
                        }
                    }

                    // Only subscription levels reported as accounts get a new account. Its quota
                    // is converted from megabytes to bytes as in getUser, and the community user
                    // is added as account_admin.
                    if (isAccount)
                    {
                        GWAccount acct = new GWAccount();
                        acct.setName(strings[0]);

                        long storageQ = accountInfo.getUserStorageQuota(username);
                        acct.setStorageQuota(storageQ * 1024 * 1024);

                        GWAccountQuota accountQuota = new GWAccountQuota();
                        acct = accounts.createAccount(user, acct, accountQuota);
                        accounts.addUser(acct, localUser.getUsername(), GWUserRole.account_admin);
                    }
                }

                return user;
            }
        }
        catch (Exception e)
        {
            // Any failure, including one from the community or accounts, is logged and reported as
            // null, the same result as wrong credentials.
            log.error(Messages.getMessage(strings[3], username), e);
        }
        return null;
    }

    public AccountInfo getAccountInfo()
    {
        return accountInfo;
    }

    public void setAccountInfo(AccountInfo accountInfo)
    {
        this.accountInfo = accountInfo;
    }

    public GWAccounts getAccounts()
    {
        return accounts;
    }

    public void setAccounts(GWAccounts accounts)
    {
        this.accounts = accounts;
    }

    public GWCommunity getCommunity()
    {
        return community;
    }

    public void setCommunity(GWCommunity community)
    {
        this.community = community;
    }

    public boolean isUseAgoAcctSys()
    {
        return useAgoAcctSys;
    }

    public void setUseAgoAcctSys(boolean useAgoAcctSys)
    {
        this.useAgoAcctSys = useAgoAcctSys;
    }

    // decodes an entry of the XOR-encoded string table
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Entries are referenced by index throughout the class, so positions must stay fixed.
     */
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode("")
    };
}
