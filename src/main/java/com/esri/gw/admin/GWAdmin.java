/*
 * Decides whether a username is an administrator or super user by looking up its lower-cased form
 * in two sets. For such users, validateSuperUserOrAdmin checks the password through SecurityUtil,
 * using the security manager's store and the community. The sets are either replaced whole by the
 * set setters or extended from a delimited string.
 */
package com.esri.gw.admin;

import com.esri.gw.community.GWCommunity;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.security.GWSecurityManager;
import com.esri.gw.security.SecurityUtil;
import com.esri.gw.util.GWUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GWAdmin
{
    private static final Logger log = Logger.getLogger(GWAdmin.class.getName());

    private GWDatabase database;

    private GWCommunity community;
    
    private GWSecurityManager securityManager;
    
    // lower-case usernames of administrators
    private Set<String> admins = new HashSet<String>();

    // lower-case usernames of super users
    private Set<String> superUsers = new HashSet<String>();

    /**
     * Lookups lower-case the name, so a set passed to setAdmins must already hold lower-case
     * entries to match. A null name or a null set gives false.
     */
    public boolean isValidAdminUser(String username)
    {
        return (username != null && admins != null)
            ? admins.contains(username.toLowerCase())
            : false;
    }

    public boolean isValidSuperUser(String username)
    {
        return (username != null && superUsers != null)
            ? superUsers.contains(username.toLowerCase())
            : false;
    }
    
    public boolean isValidSuperUserOrAdmin(String username)
    {
        return isValidAdminUser(username) || isValidSuperUser(username);
    }
    
    /**
     * Membership is checked first, so names outside both sets are refused without touching the
     * security store. Any exception, such as one from an unset security manager, is logged as
     * severe and reported as false.
     */
    public boolean validateSuperUserOrAdmin(String username, String password)
    {
        try
        {
            if (!isValidSuperUserOrAdmin(username))
            {
                return false;
            }
            
            return SecurityUtil.validateAndUpdateUser(username, password, securityManager.getSecurityStore(), community);
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, strings[0], e);
        }
        return false;
    }
    
    /**
     * Returns whatever the database holds for the name, with no credential check; the database
     * must be set first.
     */
    public GWUser impersonate(String username)
    {
        return database.getUser(username);
    }

    public GWDatabase getDatabase()
    {
        return database;
    }

    public void setDatabase(GWDatabase database)
    {
        this.database = database;
    }

    public Set<String> getAdmins()
    {
        return admins;
    }

    public GWAdmin setAdmins(Set<String> admins)
    {
        this.admins = admins;
        return this;
    }

    /**
     * Adds to the current set rather than replacing it, and empty input, as judged by
     * GWUtil.isEmpty, leaves the set unchanged. Each piece is trimmed and lower-cased, so ' Bob '
     * is stored as 'bob'.
     */
    public void setAdminsString(String ausers)
    {
        if (!GWUtil.isEmpty(ausers))
        {
            String[] aus = ausers.split(strings[1]);
            for (String au : aus)
            {
                admins.add(au.trim().toLowerCase());
            }
        }
    }

    public Set<String> getSuperUsers()
    {
        return superUsers;
    }

    public GWAdmin setSuperUsers(Set<String> superUsers)
    {
        this.superUsers = superUsers;
        return this;
    }

    /**
     * Same parsing as setAdminsString, applied to the super-user set.
     */
    public void setSuperUsersString(String susers)
    {
        if (!GWUtil.isEmpty(susers))
        {
            String[] sus = susers.split(strings[1]);
            for (String su : sus)
            {
                superUsers.add(su.trim().toLowerCase());
            }
        }
    }
    
    public GWCommunity getCommunity()
    {
        return community;
    }

    public void setCommunity(GWCommunity community)
    {
        this.community = community;
    }
    
    public GWSecurityManager getSecurityManager()
    {
        return securityManager;
    }
    
    public void setSecurityManager(GWSecurityManager securityManager)
    {
        this.securityManager = securityManager;
    }

    // decodes an entry of the XOR-encoded string table
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key for each character is one of five values picked by its index modulo 5, so
            // the key sequence repeats every five characters; the result is interned.
            switch (i % 5)
            {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static boolean flag;
    /**
     * Built once when the class loads. Methods refer to entries by index, so positions must stay
     * fixed.
     */
    private static final String[] strings = { decode(""), decode("") };
}
