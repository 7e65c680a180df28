/*
 * Routes the registration, lookup and validation of users by provider. The provider recorded for a
 * user in the GWDatabase decides whether a call goes to the GWSecurityStoreAgolImpl or is answered
 * from the database. Registration with no provider or the AGO provider is forwarded to the AGOL
 * store, registration with the ArcGIS provider is checked locally, and any other provider is
 * rejected. getUser and validateUser return null for names the database does not know. Both the
 * database and the AGOL store must be set before use.
 */
package com.esri.gw.security;

import com.esri.gw.GWException;
import com.esri.gw.HttpException;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.resource.Messages;
import com.esri.gw.util.GWUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Security store for users of two providers: AGO users are delegated to the
 * AGOL security store, ArcGIS users are kept in the GWDatabase.
 * 
 * The provider of an existing user is looked up in the GWDatabase.
 * 
 */
public class GWSecurityStoreAgoMultiProviderImpl implements GWSecurityStore
{
    private static final Log log = LogFactory.getLog(GWSecurityStoreAgoMultiProviderImpl.class);

    /**
     * Quota in megabytes. registerUser multiplies it by 1024 * 1024 in long arithmetic, so the
     * default of 2048 becomes 2,147,483,648 bytes.
     */
    protected long storageQuota = 2048;

    protected GWDatabase database;

    protected GWSecurityStoreAgolImpl agolSecurityStore;

    /**
     * Inclusive lower bound on password length, applied by meetsPasswordStrength.
     */
    protected int arcgisMinPasswordLength = 4;

    private static final String agolProvider = decode("");
    
    private static final String arcgisProvider = decode("");
    
    @Override
    public GWUser registerUser(GWUser user)
    {
        // A missing provider is treated as AGO. A name already stored under another provider is
        // refused with a 400, so one username never belongs to two providers.
        if (user.getProvider() == null || user.getProvider().equalsIgnoreCase(agolProvider))
        {
            if (database.doesUserExist(user.getUsername())
                && !database.getUser(user.getUsername()).getProvider().equalsIgnoreCase(agolProvider))
            {
                throw new HttpException(400, Messages.getMessage(strings[2], user.getUsername()));
            }
            return agolSecurityStore.registerUser(user);
        }
        
        // Checks run in the order email, full name, username, password, and the first failure ends
        // registration with a 400.
        if (user.getProvider().equalsIgnoreCase(arcgisProvider))
        {
            if (GWUtil.isEmpty(user.getEmail()))
            {
                throw new HttpException(400, Messages.getString(strings[4]));
            }
            
            if (GWUtil.isEmpty(user.getFullName()))
            {
                throw new HttpException(400, Messages.getString(strings[3]));
            }
            
            if (!GWUtil.isValidUserGivenName(user.getUsername()) || database.doesUserExist(user.getUsername()))
            {
                throw new HttpException(400, Messages.getMessage(strings[2], user.getUsername()));
            }
            
            if (!meetsPasswordStrength(user.getPassword(), user.getUsername()))
            {
                throw new HttpException(400, Messages.getString(strings[0]));
            }
        }
        else
        {
            // Unknown providers raise GWException instead of an HTTP 400.
            throw new GWException(Messages.getString(strings[1]));
        }
        // Nothing is written to the database here. The same user object is returned with its quota
        // converted to bytes.
        user.setStorageQuota(storageQuota * 1024 * 1024);
        return user;
    }

    @Override
    public GWUser getUser(String username)
    {
        try
        {
            // Any failure, including one from the AGOL store, is rethrown as a GWException naming
            // the user. A known user whose provider matches neither constant yields null.
            GWUser u = database.getUser(username);
            if (u == null) return null;

            if (u.getProvider().equalsIgnoreCase(agolProvider))
            {
                return agolSecurityStore.getUser(username);
            }
            else if (u.getProvider().equalsIgnoreCase(arcgisProvider))
            {
                return u;
            }
        }
        catch (Exception e)
        {
            throw new GWException(Messages.getMessage(strings[6], username), e);
        }

        return null;
    }

    /**
     * Removes nothing and always reports success.
     */
    @Override
    public boolean unregisterUser(String username)
    {
        return true;
    }

    @Override
    public String[] getUserRoles(String username)
    {
        return null;
    }

    @Override
    public boolean isUserInRole(String role)
    {
        return false;
    }

    @Override
    public boolean meetsUsernameStrength(String username)
    {
        return GWUtil.isValidUserGivenName(username);
    }

    @Override
    public boolean meetsPasswordStrength(String password, String username)
    {
        // String.matches needs the whole password to fit the pattern. With the default minimum of
        // 4, a 3-character password fails before the pattern is tried. A null password throws
        // NullPointerException.
        return password.length() >= arcgisMinPasswordLength && password.matches(strings[5]);
    }
    
    @Override
    public GWUser validateUser(String username, String password)
    {
        try
        {
            // Unlike getUser, failures here are logged and turned into null, so callers cannot
            // tell an error from wrong credentials. ArcGIS users are checked against the database
            // password, while AGO users are passed to the AGOL store.
            GWUser u = database.getUser(username);
            if (u == null) return null;

            if (u.getProvider().equalsIgnoreCase(agolProvider))
            {
                return agolSecurityStore.validateUser(username, password);
            }
            else if (u.getProvider().equalsIgnoreCase(arcgisProvider))
            {
                if (!database.validateUser(username, password))
                {
                    return null;
                }
                return u;
            }
        }
        catch (Exception e)
        {
            log.error(Messages.getMessage(strings[7], username), e);
        }
        return null;
    }

    public GWDatabase getDatabase()
    {
        return database;
    }

    public void setDatabase(GWDatabase database)
    {
        this.database = database;
    }

    public long getStorageQuota()
    {
        return storageQuota;
    }

    public void setStorageQuota(long storageQuota)
    {
        this.storageQuota = storageQuota;
    }

    public GWSecurityStoreAgolImpl getAgolSecurityStore()
    {
        return agolSecurityStore;
    }

    public void setAgolSecurityStore(GWSecurityStoreAgolImpl agolSecurityStore)
    {
        this.agolSecurityStore = agolSecurityStore;
    }

    public int getArcgisMinPasswordLength()
    {
        return arcgisMinPasswordLength;
    }

    public void setArcgisMinPasswordLength(int arcgisMinPasswordLength)
    {
        this.arcgisMinPasswordLength = arcgisMinPasswordLength;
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
                    key = 70;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 12;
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
        decode(""), decode(""), decode(""), decode("")
    };
}
