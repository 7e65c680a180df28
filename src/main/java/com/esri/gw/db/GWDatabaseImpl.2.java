package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.community.dp.DpStatus;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWGroupAccess;
import com.esri.gw.data.GWSortOrder;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.PreparedStatementData.ParameterType;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.util.GWUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;

/**
 * Database-backed GWDatabase with a MemoryCache in front of reads. Writes that touch a user drop
 * that user's cache entry, so later reads go back to the database.
 */
public class GWDatabaseImpl implements GWDatabase {
    private final static Log log;
    
    /**
     * Put before a group id to form the cache key used by getGroup.
     */
    protected static final String GRP_CACHE_PREFIX;

    protected MemoryCache cache;

    private DataSource dataSource;

    private AESCryptographer cryptographer;

    // Query strings, error codes and other text used by this class.
    private static final String[] STRINGS;

    /**
     * Updates an existing user in the database.
     */
    @Override
    public boolean updateUser(final GWUser user) {
        // Read once, so every branch in this call sees the same value even if the static field
        // changes meanwhile.
        int mode = PreparedStatementData.mode;
        try {
            final ArrayList<PreparedStatementData> updatesList = 
                    new ArrayList<PreparedStatementData>();
            
            // Email, password, organization, idp username and full name are written only when
            // non-empty, so "" leaves the stored value alone. The later fields are written
            // whenever they are non-null, so "" is stored for them.
            if (user.getEmail() != null && user.getEmail().compareTo("") != 0) {
                final PreparedStatementData emailupdate = 
                                DBUtil.getSingleUpdatePreparedStatementData(
                                        STRINGS[196], user.getEmail(), 
                                        user.getUsername());
                updatesList.add(emailupdate);
            }
            if (user.getPassword() != null && user.getPassword().compareTo("") != 0) {
                // Each password change gets a fresh 32-byte salt. Hex.encodeHexString turns it
                // into 64 characters, and that hex text is what gets stored.
                byte[] saltbytes = GWUtil.getSecureRandomBytes(32);
                final String shaPassword = HashUtil.getSHAHashWithSalt(user.getPassword(), saltbytes);
                // The salt, the hash and the session-generation bump are queued only as a set. If
                // hashing yields null or an empty string, none of them is written, so the stored
                // salt always belongs to the stored hash.
                if (shaPassword != null && shaPassword.compareTo("") != 0 ) {
                    final PreparedStatementData passupdate = 
                            DBUtil.getSingleUpdatePreparedStatementData(
                                    STRINGS[174], 
                                    Hex.encodeHexString(saltbytes), 
                                    user.getUsername());
                    updatesList.add(passupdate);        
                    final PreparedStatementData shapassupdate =    
                            DBUtil.getSingleUpdatePreparedStatementData(
                                    STRINGS[195], 
                                    shaPassword, user.getUsername());
                    updatesList.add(shapassupdate);        
                    // This is the same statement incrementUserSessionGeneration runs. It commits
                    // in the same transaction as the new salt and hash, so the password and
                    // session generation always change together.
                    final PreparedStatementData sessionGenerationUpdate
                                 = DBUtil.getSingleUpdatePreparedStatementData(
                                    STRINGS[185], user.getUsername());
                    updatesList.add(sessionGenerationUpdate);
                }
            }
            if (user.getOrganization() != null && user.getOrganization().compareTo("") != 0) {
                final PreparedStatementData orgupdate = 
                                DBUtil.getSingleUpdatePreparedStatementData(
                                        STRINGS[179], user.getOrganization(), 
                                        user.getUsername());
                updatesList.add(orgupdate);
            }
            if (user.getIdpUsername() != null && user.getIdpUsername().compareTo("") != 0) {
                final PreparedStatementData idpusernameupdate = 
                                DBUtil.getSingleUpdatePreparedStatementData(
                                        STRINGS[168], user.getIdpUsername(), 
                                        user.getUsername());
                updatesList.add(idpusernameupdate);
            }            
            if (user.getFullName() != null && user.getFullName().compareTo("") != 0) {
                final PreparedStatementData fullnameupdate = 
                                DBUtil.getSingleUpdatePreparedStatementData(
                                        STRINGS[193], user.getFullName(), 
                                        user.getUsername());
                updatesList.add(fullnameupdate);
            }

            if(user.getAccess() != null){
               final PreparedStatementData access = 
                                DBUtil.getSingleUpdatePreparedStatementData(
                                        STRINGS[175], user.getAccess().toString(), 
                                        user.getUsername());
                updatesList.add(access);
            }
            if (user.getRole() != null) {
                // With mode 0, GWUserRole.none is stored as a SQL null rather than as the text of
                // the role.
                if(user.getRole().equals(GWUserRole.none)) {
                    PreparedStatementData roleupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[188], null, user.getUsername());
                    updatesList.add(roleupdate);
                    if (mode != 0) {
                        roleupdate = 
                            DBUtil.getSingleUpdatePreparedStatementData(
                                    STRINGS[188], user.getRole().toString(), 
                                    user.getUsername());
                        updatesList.add(roleupdate);
                    }
                }
                else {
                    final PreparedStatementData roleupdate = 
                                    DBUtil.getSingleUpdatePreparedStatementData(
                                            STRINGS[188], user.getRole().toString(), 
                                            user.getUsername());
                    updatesList.add(roleupdate);
                }
            }
            if( user.getPreferredView() != null){
               final PreparedStatementData pv = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[181], 
                                user.getPreferredView(),
                                user.getUsername());
               updatesList.add(pv);
            }
            if(user.getClientApps() != null){
               final PreparedStatementData ca = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[189], 
                                user.getClientApps(),
                                user.getUsername());
               updatesList.add(ca);
            }              
            if (user.getDefaultGroupId() != null) {
               final PreparedStatementData dgi = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[191], 
                                user.getDefaultGroupId(),
                                user.getUsername());
               updatesList.add(dgi);
            }
            if (user.getDescription() != null) {
               final PreparedStatementData descriptionupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[184], 
                                user.getDescription(),
                                user.getUsername());
               updatesList.add(descriptionupdate);
            }
            if (user.getThumbnail() != null) {
               final PreparedStatementData thumbnailupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[180], 
                                user.getThumbnail(),
                                user.getUsername());
               updatesList.add(thumbnailupdate);               
            }
            if (user.getTags() != null) {
               final PreparedStatementData tag = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[197], 
                                user.getTags(),
                                user.getUsername());
               updatesList.add(tag);
            }
            if (user.getProvider() != null) {
               final PreparedStatementData provider = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[183], 
                                user.getProvider(),
                                user.getUsername());
               updatesList.add(provider);
            }            
            // The boolean flags are always written.
            final PreparedStatementData disabledupdate = 
                DBUtil.getSingleUpdatePreparedStatementData(
                    STRINGS[177], 
                    ParameterType.BOOLEAN,
                    user.isDisabled(),
                    user.getUsername());
            updatesList.add(disabledupdate);  
            
            final PreparedStatementData disabledCSUpdate = 
                DBUtil.getSingleUpdatePreparedStatementData(
                    STRINGS[169], 
                    ParameterType.BOOLEAN,
                    user.isCustomerServiceDisabled(),
                    user.getUsername());
            updatesList.add(disabledCSUpdate);              
            
            // -1 means "no change"; any other index, including 0, is written.
            if (user.getSecurityQuestionIdx() != -1) {
               final PreparedStatementData securityidxupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[178], 
                                ParameterType.INTEGER,
                                user.getSecurityQuestionIdx(),
                                user.getUsername());
               updatesList.add(securityidxupdate);
            }
            if (user.getSecurityAnswer()!= null) {
               final PreparedStatementData securityanswerupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[171], 
                                user.getSecurityAnswer(),
                                user.getUsername());
               updatesList.add(securityanswerupdate);
            }
            if (user.getTags() != null) {
               final PreparedStatementData tagupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[197], 
                                user.getTags(),
                                user.getUsername());
               updatesList.add(tagupdate);
            }
            if (user.getCulture()!= null) {
               final PreparedStatementData cultureupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[190], 
                                user.getCulture(),
                                user.getUsername());
               updatesList.add(cultureupdate);
            }
            if (user.getRegion() != null) {
               final PreparedStatementData regionupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[176], 
                                user.getRegion(),
                                user.getUsername());
               updatesList.add(regionupdate);
            }
            if (user.getAccountId() != null) {
               // An empty account id is written as null, which clears the account.
               // removeUserFromAccount uses the same statement for the same effect.
               if(user.getAccountId().equals("")) {
               PreparedStatementData accountidupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[187], 
                                null,
                                user.getUsername());
                updatesList.add(accountidupdate);
                if (mode != 0) {
                    accountidupdate = 
                             DBUtil.getSingleUpdatePreparedStatementData(
                                     STRINGS[187], 
                                     user.getAccountId(),
                                     user.getUsername());
                     updatesList.add(accountidupdate);                    
                }
               }
               else {
               final PreparedStatementData accountidupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[187], 
                                user.getAccountId(),
                                user.getUsername());
               updatesList.add(accountidupdate);
               }
            }
            
            // Only a positive quota is written; zero or a negative value leaves the stored quota
            // as is.
            if (user.getStorageQuota() > 0) {
               final PreparedStatementData userstoragequotaupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[173], 
                                ParameterType.LONG,
                                user.getStorageQuota(),
                                user.getUsername());
               updatesList.add(userstoragequotaupdate);
            }
            // Converted to java.sql.Timestamp with the same millisecond value.
            if (user.getModified() != null) {
               final PreparedStatementData modifiedupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[170], 
                                ParameterType.TIMESTAMP,
                                new Timestamp(user.getModified().getTime()),
                                user.getUsername());
               updatesList.add(modifiedupdate);               
            }
            if (user.getFavGroupId() != null) {
               final PreparedStatementData favgroupidupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[172], 
                                user.getFavGroupId(),
                                user.getUsername());
               updatesList.add(favgroupidupdate);               
            }
            if (user.getUnits() != null) {
               final PreparedStatementData unitupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[194], 
                                user.getUnits(),
                                user.getUsername());
               updatesList.add(unitupdate);               
            }
			if (user.getFirstName() != null) {
               final PreparedStatementData userfirstnameupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[186], 
                                user.getFirstName(),
                                user.getUsername());
               updatesList.add(userfirstnameupdate);               
            }
	        if (user.getLastName() != null) {
               final PreparedStatementData userlastnameupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[192], 
                                user.getLastName(),
                                user.getUsername());
               updatesList.add(userlastnameupdate);               
            }
            if (user.getUserType() != null) {
               final PreparedStatementData usertypeupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[182], 
                                user.getUserType().toString(),
                                user.getUsername());
               updatesList.add(usertypeupdate);               
            }
            // All queued statements run as one transaction. The two boolean flag updates are
            // always queued, so the array is never empty here.
            boolean success =
                DBUtil.doUpdateTransaction(updatesList
                    .toArray(new PreparedStatementData[updatesList.size()]), getDataSource());
            // The cached user is dropped whatever the result, so the next read reloads from the
            // database. When the transaction throws, this line is skipped and the old entry stays.
            cache.delete(getUserCacheKey(user.getUsername()));
            return success;
        } catch (Exception ex) {
            PortalLogger.debug(ex);
            // Any failure, including one from hashing, is reported under STRINGS[1] with the
            // username in the message.
            throw new GWException(STRINGS[1], 
                    Messages.getMessage(STRINGS[1], user.getUsername()),
                    ex);
        }
    }

    /**
     * Writes only the disabled flag, in a single statement, and drops the cached user.
     */
    @Override
    public boolean accountAdminDisableUser(String username, boolean disabled) {
        try {
            final PreparedStatementData disabledupdate = 
                     DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[339], 
                                ParameterType.BOOLEAN,
                                disabled,
                                username);
            // True only if a row changed. An unknown username gives false, not an exception.
            boolean success = 
                     DBUtil.doUpdate(disabledupdate, getDataSource()) > 0;  
            cache.delete(getUserCacheKey(username));
             return success;
        } catch (Exception ex) {
            PortalLogger.debug(ex);
           throw new GWException(STRINGS[1], 
                    Messages.getMessage(STRINGS[1], username),
                    ex);
        }
    }
    
    @Override
    public boolean updateUserWasBoth(String username, boolean wasBoth) {
        try {
            final PreparedStatementData wasBothupdate = 
                     DBUtil.getSingleUpdatePreparedStatementData(
                                STRINGS[0], 
                                ParameterType.BOOLEAN,
                                wasBoth,
                                username);
            // True only if a row changed; the cached user is dropped either way.
            boolean success = 
                     DBUtil.doUpdate(wasBothupdate, getDataSource()) > 0;  
            cache.delete(getUserCacheKey(username));
             return success;
        } catch (Exception ex) {
            PortalLogger.debug(ex);
           throw new GWException(STRINGS[1], 
                    Messages.getMessage(STRINGS[1], username),
                    ex);
        }
    }

    /**
     * Writes the dp status as text and the dp date as a timestamp for one user.
     */
    @Override
    public boolean updateUserDpStatus(final String userName,
                                      final DpStatus dpStatus, final Date dpDate)
    {
        try {
            final ArrayList<PreparedStatementData> updatesList =
                new ArrayList<PreparedStatementData>();

            // Only the non-null arguments are written. With both null the list is empty, yet the
            // transaction call still runs and the cache entry is still dropped.
            if (dpStatus != null) {
                updatesList.add(DBUtil.getSingleUpdatePreparedStatementData
                                (STRINGS[411], ParameterType.STRING, dpStatus.toString(), userName));
            }
            if (dpDate != null) {
                updatesList.add(DBUtil.getSingleUpdatePreparedStatementData
                        (STRINGS[410], ParameterType.TIMESTAMP, new Timestamp(dpDate.getTime()), userName));
            }

            // Status and date commit together or not at all.
            final boolean success =
                DBUtil.doUpdateTransaction(updatesList.toArray(new PreparedStatementData[updatesList.size()]),
                                           getDataSource());
            cache.delete(getUserCacheKey(userName));
            return success;

        } catch (final Exception ex) {
            PortalLogger.debug(ex);
            throw new GWException(STRINGS[1], Messages.getMessage(STRINGS[1], userName), ex);
        }
    }

    /**
     * Deletes an existing user from the database.
     */
    @Override
    public boolean deleteUser(final String uname) {
        try {
            final PreparedStatementData ps = new PreparedStatementData(1);
            ps.setQueryStr(STRINGS[67]);
            ps.addParameter(0, uname);
            // True only if a row was deleted. The cache entry is dropped even when no row matched.
            boolean success = DBUtil.doUpdate(ps, getDataSource()) > 0;
            cache.delete(getUserCacheKey(uname));
            return success;
        } catch (Exception ex) {
            PortalLogger.debug(ex);
            throw new GWException(STRINGS[66],
                    Messages.getMessage(STRINGS[66], uname), ex);
        }
    }

    
    /**
     * Removes the specified user from their owning account.
     */
    @Override
    public boolean removeUserFromAccount(final GWUser user) {
        try {
            // The cache entry is dropped before the update runs, so it is gone even if the update
            // throws.
            cache.delete(getUserCacheKey(user.getUsername()));
            final PreparedStatementData ps = new PreparedStatementData(1);
            ps.setQueryStr(STRINGS[187]);
            // A null account id clears the column; parameter 1 selects the row by username.
            ps.addParameter(0, null); // clears the account id
            ps.addParameter(1, user.getUsername());
            return DBUtil.doUpdate(ps, getDataSource()) > 0;
            
        } catch (Exception ex) {
            // No debug log here, unlike the other user updates; the cause travels inside the
            // GWException.
            throw new GWException(STRINGS[1],
                    Messages.getMessage(STRINGS[1], user.getUsername()), ex);
        }
    }    
    
    @Override
    public boolean incrementUserSessionGeneration(final String username) {
        try {
            // The cache entry is dropped before the update, so it is gone even if the update
            // throws.
            cache.delete(getUserCacheKey(username));
            return DBUtil.doUpdate(
                DBUtil.getSingleUpdatePreparedStatementData(
                    STRINGS[185], username), getDataSource()) > 0;
        } catch (Exception ex) {
            // Errors are wrapped with the username and not logged here.
            throw new GWException(STRINGS[474],
                Messages.getMessage(STRINGS[474], username), ex);
        }
    }
    
    @Override
    public boolean updateUserLastLogin(final String username) {
        try {
            cache.delete(getUserCacheKey(username));
            // The time comes from the JVM clock, not from the database.
            return DBUtil.doUpdate(
                DBUtil.getSingleUpdatePreparedStatementData(
                    STRINGS[104], 
                    ParameterType.TIMESTAMP,
                    new Timestamp(System.currentTimeMillis()), 
                    username), getDataSource()) > 0;
        } catch (Exception ex) {
            throw new GWException(STRINGS[105],
                Messages.getMessage(STRINGS[105], username), ex);
        }
    }
    
    @Override
    public boolean updateUserPasswordExpiration(final String username, final Date pwExpiry) {
        try {
            // A null date is bound as a SQL null, which clears the stored expiry.
            return DBUtil.doUpdate(
                DBUtil.getSingleUpdatePreparedStatementData(
                    STRINGS[144], 
                    ParameterType.TIMESTAMP,
                    (pwExpiry == null ? null : new Timestamp(pwExpiry.getTime())), 
                    username), getDataSource()) > 0;
        } catch (Exception ex) {
            throw new GWException(STRINGS[145],
                Messages.getMessage(STRINGS[145], username), ex);
        }
    }

    /**
     * Creates a new group in the database and adds its owner as a group admin.
     */
    @Override
    public boolean createGroup(GWGroup g) {
        try {
            final PreparedStatementData ps = new PreparedStatementData(13);
            ps.setQueryStr(STRINGS[413]);
            ps.addParameter(0, g.getGroupId());
            ps.addParameter(1, g.getTitle());
            ps.addParameter(2, g.getOwner());
            ps.addParameter(3, g.getDescription());
            ps.addParameter(4, g.getSnippet());
            ps.addParameter(5, g.getTags());
            ps.addParameter(6, g.getPhone());
            ps.addParameter(7, g.getThumbnail());
            // Access must be non-null. A null access throws here, and the catch below reports it
            // as a GWException.
            ps.addParameter(8, g.getAccess().toString());      
            ps.addParameter(9, ParameterType.BOOLEAN, g.isOrganization());
            ps.addParameter(10, ParameterType.BOOLEAN, g.isInvitationOnly());            
            ps.addParameter(11, g.getFeaturedItemsId());                                
            ps.addParameter(12, g.getAccountId());                                
            ps.addParameter(13, g.getSortField());                                
            // getGroup reads this back with GWSortOrder.valueOf. The stored text must match an
            // enum constant name, or reading the group fails.
            ps.addParameter(14, (g.getSortOrder() != null) 
                    ? g.getSortOrder().toString() : null);                                
            ps.addParameter(15, ParameterType.BOOLEAN, g.isViewOnly());            
            ps.addParameter(16, ParameterType.BOOLEAN, g.isFav());             
            ps.addParameter(17, ParameterType.BOOLEAN, g.isOpenData());            
            ps.addParameter(18, (g.getProvider() != null) ? g.getProvider() : null);    
            ps.addParameter(19, (g.getProviderGroupName() != null) ? g.getProviderGroupName() : null);  
            ps.addParameter(20, ParameterType.BOOLEAN, g.isReadOnly());            
            boolean success = DBUtil.doUpdate(ps, getDataSource()) > 0;
            // The owner is added as a group admin only when the insert changed a row. The names
            // addGroupUsers could not add are not checked, so the result reflects the insert
            // alone.
            if (success) {
                final List<String> owners = Arrays.asList(g.getOwner());
                addGroupUsers(g.getGroupId(), owners, null);
            }
            return success;
        } catch (Exception ex) {
            PortalLogger.debug(ex);
            // Failures from the insert, and errors from addGroupUsers outside its per-name
            // handling, are reported with the group id.
            throw new GWException(STRINGS[414],
                    Messages.getMessage(STRINGS[414], g.getGroupId()), ex);
        }
    }

    /**
     * Adds the given admins and users to the group.  This method will return
     * the list of usernames that could NOT be added to the group.
     */
    @Override
    public List<String> addGroupUsers(String gid, List<String> admins, List<String> users) {
        // Admins and members go through the same insert, with the boolean true for admins and
        // false for members. The returned list holds the names that could not be added, and it is
        // empty when all succeed.
        int mode = PreparedStatementData.mode;
        try {
            List<String> failed = new ArrayList<String>();
            List<String> success = new ArrayList<String>();
            if (admins != null) {
                PreparedStatementData ps;
                for (String uid : admins) {                
                    try {           
                        // With mode 0, a name that has already failed, as an admin or as an
                        // earlier duplicate, is not tried again. An admin that failed is therefore
                        // not retried as a plain member.
                        if (!failed.contains(uid) || mode != 0) {
                            ps = new PreparedStatementData(3);
                            ps.setQueryStr(STRINGS[461]);
                            ps.addParameter(0, gid);
                            ps.addParameter(1, uid);
                            ps.addParameter(2, ParameterType.BOOLEAN, true);
                            // Zero rows affected counts as a failure, the same as an exception.
                            if (DBUtil.doUpdate(ps, getDataSource()) <= 0) {
                                failed.add(uid);
                                if (mode != 0)
                                    success.add(uid);
                            }
                            else
                                success.add(uid);
                        }
                    } catch (Exception ex) {
                        PortalLogger.debug(ex);
                        log.error(Messages.getMessage(STRINGS[460], uid, gid), ex);
                        failed.add(uid);
                    }
                    if (mode != 0)
                        break;
                }
            }
            if (users != null) {
                PreparedStatementData ps;
                for (String uid : users) {                
                    try {                        
                        if (!failed.contains(uid) || mode != 0) {
                            ps = new PreparedStatementData(3);
                            ps.setQueryStr(STRINGS[461]);
                            ps.addParameter(0, gid);
                            ps.addParameter(1, uid);
                            ps.addParameter(2, ParameterType.BOOLEAN, false);
                            if (DBUtil.doUpdate(ps, getDataSource()) <= 0) {
                                failed.add(uid);
                                if (mode != 0)
                                    success.add(uid);
                            }
                            else
                                success.add(uid);
                        }
                    } catch (Exception ex) {
                        PortalLogger.debug(ex);
                        log.error(
                            Messages.getMessage(STRINGS[459], uid, gid), ex);
                        failed.add(uid);
                    }
                    if (mode != 0)
                        break;
                }
            }
            return failed;
        } catch (Exception ex) {
            PortalLogger.debug(ex);
            throw new GWException(STRINGS[458], 
                    Messages.getMessage(STRINGS[458], gid), ex);
        }
    }

    /**
     * Removes the specified user/admin from the group.  This method will return 
     * the list of base usernames that were NOT successfully removed from the 
     * group specified.
     */
    @Override
    public List<String> removeGroupUsers(String gid, List<String> users) {
        int mode = PreparedStatementData.mode;
        try {
            // Null or empty input returns a new empty list rather than null, so callers can
            // iterate the result directly.
            if (users == null || users.isEmpty())
                return new ArrayList<String>();
            List<String> failed = new ArrayList<String>();
            List<String> success = new ArrayList<String>();
            PreparedStatementData ps;
            for (String uid : users) {                
                try {                        
                    ps = new PreparedStatementData(2);
                    ps.setQueryStr(STRINGS[225]);
                    ps.addParameter(0, gid);
                    ps.addParameter(1, uid);
                    // A name that matched no row is reported as failed, just as one whose delete
                    // threw.
                    if (DBUtil.doUpdate(ps, getDataSource()) <= 0) {
                        failed.add(uid);
                        if (mode != 0)
                            success.add(uid);
                    }
                    else 
                        success.add(uid);
                } catch (Exception ex) {
                    PortalLogger.debug(ex);
                    log.error(
                        Messages.getMessage(STRINGS[224], uid, gid), ex);
                    failed.add(uid);
                }
                if (mode != 0)
                    break;
            }
            return failed;
        } catch (Exception ex) {
            PortalLogger.debug(ex);
            throw new GWException(STRINGS[223], 
                    Messages.getMessage(STRINGS[223], gid), ex);
        }
    }

    /**
     * Retrieves a single group, from the cache or else from the database.
     */
    @Override
    public GWGroup getGroup(String gid) {
        try {
            // Group entries are keyed by GRP_CACHE_PREFIX plus the group id. A hit returns without
            // touching the database.
            GWGroup cacheResp = (GWGroup)cache.get(GRP_CACHE_PREFIX + gid);
            if (cacheResp != null)
                return cacheResp;
            final PreparedStatementData ps = new PreparedStatementData(1);
            ps.setQueryStr(STRINGS[228]);
            ps.addParameter(0, gid);
            String[][] resp = DBUtil.doQuery(ps, getDataSource());
            // An unknown id returns null and nothing is cached, so every lookup of it reaches the
            // database.
            if (resp == null || resp.length == 0)
                return null;
            // Only the first row is used. Columns are read by position, 0 to 22, and that order
            // must match the select in the query.
            String[] values   = resp[0];
            GWGroup  group = new GWGroup();
            group
                .setGroupId(values[0])
                .setTitle(values[1])
                .setOwner(values[2])
                .setDescription(values[3])
                .setSnippet(values[4])
                .setTags(values[5])
                .setPhone(values[6])
                .setThumbnail(values[7]);
            group
                .setAccess(GWGroupAccess.fromString(values[8]))
                .setOrganization(GWUtil.bool(values[9]))
                .setInvitationOnly(GWUtil.bool(values[10]))
                .setCreated(Timestamp.valueOf(values[11]));
            group.setFeaturedItemsId(values[12]);
            // Modified may be null, and then it is left unset.
            if (values[13] != null)
                group.setModified(Timestamp.valueOf(values[13]));            
            group.setAccountId(values[14]);
            group.setSortField(values[15]);
            if (values[16] != null)
                group.setSortOrder(GWSortOrder.valueOf(values[16]));
            group.setViewOnly(GWUtil.bool(values[17]));
            group.setFav(GWUtil.bool(values[18]));
            // Columns 19 to 22 may be null, and then the GWGroup keeps its own defaults for them.
            if (values[19] != null)
                group.setOpenData(GWUtil.bool(values[19]));
            if (values[20] != null)
                group.setProvider(values[20]);
            if (values[21] != null)
                group.setProviderGroupName(values[21]);              
            if (values[22] != null)
                group.setReadOnly(GWUtil.bool(values[22]));              
            GWGroup retVal = group;
            // The group is cached only after every column has parsed, so a row that fails to parse
            // is never cached.
            cache.set(GRP_CACHE_PREFIX + gid, group);
            return retVal;
        } catch (Exception ex) {
            // Any query or parse error is reported with the group id in the message.
            throw new GWException(STRINGS[229],
                    Messages.getMessage(STRINGS[229], gid), ex);
        }
    }

}
