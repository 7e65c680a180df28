package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.async.CronJob;
import com.esri.gw.async.JobMessageType;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.community.dp.DpStatus;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWAccountAccess;
import com.esri.gw.data.GWAccountFileResource;
import com.esri.gw.data.GWAccountQuota;
import com.esri.gw.data.GWAccountSubscriptionState;
import com.esri.gw.data.GWAppItemProxies;
import com.esri.gw.data.GWComment;
import com.esri.gw.data.GWCustomRole;
import com.esri.gw.data.GWDevice;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWGroupAccess;
import com.esri.gw.data.GWGroupApplication;
import com.esri.gw.data.GWGroupMemberType;
import com.esri.gw.data.GWGroupUserMembership;
import com.esri.gw.data.GWIDPUserSignUpMode;
import com.esri.gw.data.GWIdp;
import com.esri.gw.data.GWInvitation;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemAccess;
import com.esri.gw.data.GWItemEntitlementsUsage;
import com.esri.gw.data.GWItemFileResource;
import com.esri.gw.data.GWItemOrgEntitlement;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemOrgLock;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWItemProvisionStatus;
import com.esri.gw.data.GWItemProxy;
import com.esri.gw.data.GWItemStatus;
import com.esri.gw.data.GWItemStatusType;
import com.esri.gw.data.GWItemType;
import com.esri.gw.data.GWItemUserEntitlements;
import com.esri.gw.data.GWItemUserSession;
import com.esri.gw.data.GWListingLicenseByType;
import com.esri.gw.data.GWNotification;
import com.esri.gw.data.GWNotificationTargetType;
import com.esri.gw.data.GWNotificationType;
import com.esri.gw.data.GWPasswordPolicy;
import com.esri.gw.data.GWPasswordPolicyType;
import com.esri.gw.data.GWRating;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWRegisteredAppType;
import com.esri.gw.data.GWRelationship;
import com.esri.gw.data.GWRolePrivileges;
import com.esri.gw.data.GWSecurityPolicy;
import com.esri.gw.data.GWServer;
import com.esri.gw.data.GWSortOrder;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserAccess;
import com.esri.gw.data.GWUserFolder;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.data.GWUserType;
import com.esri.gw.data.hive.AmazonHiveInfo;
import com.esri.gw.data.hive.AzureHiveInfo;
import com.esri.gw.data.hive.HiveType;
import com.esri.gw.data.hive.ProviderHiveType;
import com.esri.gw.data.hive.ServiceTypeToProviderHive;
import com.esri.gw.db.PreparedStatementData.ParameterType;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GWDatabaseImpl implements GWDatabase {
	private static final Log log = LogFactory.getLog(GWDatabaseImpl.class);
	private static final long MILLIS_PER_SECOND = 1000L;
	// Inserted between username and password in the legacy MD5 password hash
	private static final String LEGACY_HASH_SEPARATOR = decode("");

	protected MemoryCache cache;
	private DataSource dataSource;
	private AESCryptographer cryptographer;
	private ItemViewProvider itemViewProvider;
    
    /**
     * Put before a group id to form the cache key used by getGroup.
     */
    protected static final String GRP_CACHE_PREFIX = decode("");

  protected static final String ACT_CACHE_PREFIX = decode("");

  protected static final String ITM_CACHE_PREFIX = decode("");

  private static final int DEFAULT_LIMIT = 32;
  protected static final String ACTKEY_CACHE_PREFIX = decode("");
  protected static final String ACT_SUB_ID_CACHE_PREFIX = decode("");
  private static final String MFA_CACHE_PREFIX = decode("");
  private CreditProvider creditProvider;

	protected static final String ITM_PROXY_CACHE_PREFIX = decode("");
	protected static final String APP_ITM_PROXY_CACHE_PREFIX = decode("");

	protected static final String APP_PROXY_CACHE_PREFIX = decode("");

	protected static final String REGISTERED_SERVERS_CACHE_KEY = decode("");

	private static final int DEFAULT_LENGTH = 32;
	private static final String DEFAULT_TEXT = decode("");
    

    protected static final String ITM_REGISTERED_APP_CACHE_PREFIX = decode("");
    protected static final String ITM_REGISTERED_APP_BY_CLIENT_ID_CACHE_PREFIX = decode("");

  /**
   * Device entries in the shared cache are keyed as this prefix plus the device id. getDevice,
   * cacheDevice and evictDevice must all build the key the same way, or evictions miss.
   */
  protected static final String ITM_DEVICE_CACHE_PREFIX = decode("");

    /** Item Provision cache prefix */
    protected static final String ITM_PROVISION_CACHE_PREFIX = decode("");
    /** Alternative Cryptographer */
    private AESCryptographer altCryptographer;
	
	protected static final String ALL_AMZ_HIVES_CACHE_PREFIX = decode("");
	protected static final String ALL_AZR_HIVES_CACHE_PREFIX = decode("");
	protected static final String TENANTID_HIVEID_CACHE_PREFIX = decode("");
	protected static final String HIVEID_SRVTYPE_PRVDHIVE_CACHE_PREFIX = decode("");

	private GWPasswordPolicy defaultPasswordPolicy;
	
	protected static final String ROOT_REGISTERED_SERVERS_CACHE_KEY = decode("");

	protected static final String ROLE_CACHE_PREFIX = decode("");

  protected static final String USR_CACHE_PREFIX = decode("");
  protected static final String SEC_POLICY_CACHE_PREFIX = decode("");
  protected static final String ROLEPRIV_CACHE_PREFIX = decode("");

	// Error codes (and message keys) of the members whose statements are written out below
	private static final String ITEM_RESOURCE_ERROR = "ITEM_RESOURCE_ERROR";
	private static final String ACCOUNT_RESOURCE_ERROR = "ACCOUNT_RESOURCE_ERROR";
	private static final String LICENSED_ITEMS_ERROR = "LICENSED_ITEMS_ERROR";

	public GWDatabaseImpl() {
	}

	public GWDatabaseImpl(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public boolean createUser(GWUser user) {
		try {
			PreparedStatementData[] statements = new PreparedStatementData[4];

			PreparedStatementData stmt = new PreparedStatementData(12);
			stmt.setQueryStr(strings[353]);
			stmt.addParameter(0, user.getUsername());
			stmt.addParameter(1, user.getEmail());
			String password = "";
			String passwordSalt = "";
			if (!GWUtil.isEmpty(user.getPassword())) {
				byte[] saltBytes = GWUtil.getSecureRandomBytes(32);
				password = HashUtil.getSHAHashWithSalt(user.getPassword(), saltBytes);
				passwordSalt = Hex.encodeHexString(saltBytes);
			}
			stmt.addParameter(2, password);
			stmt.addParameter(3, user.getFullName());
			stmt.addParameter(4, PreparedStatementData.ParameterType.LONG, user.getStorageQuota());
			stmt.addParameter(5, user.getRole() != null ? user.getRole().toString() : null);
			stmt.addParameter(6, user.getAccountId());
			stmt.addParameter(7, user.getAccess().toString());
			stmt.addParameter(8, user.getProvider());
			stmt.addParameter(9, PreparedStatementData.ParameterType.BOOLEAN, user.isDisabled());
			stmt.addParameter(10, PreparedStatementData.ParameterType.INTEGER, user.getSecurityQuestionIdx());
			stmt.addParameter(11, user.getSecurityAnswer());
			stmt.addParameter(12, user.getIdpUsername());
			stmt.addParameter(13, passwordSalt);
			statements[0] = stmt;
			stmt = new PreparedStatementData(1);
			stmt.setQueryStr(strings[355]);
			stmt.addParameter(0, user.getUsername());
			statements[1] = stmt;

			stmt = new PreparedStatementData(1);
			stmt.setQueryStr(strings[354]);
			stmt.addParameter(0, user.getUsername());
			stmt.addParameter(1, user.getFirstName());
			stmt.addParameter(2, user.getLastName());
			stmt.addParameter(3, user.getUserType().toString());
			stmt.addParameter(4, user.getDeniedPartyStatus() == null ? null : user.getDeniedPartyStatus().toString());
			stmt.addParameter(5, PreparedStatementData.ParameterType.TIMESTAMP, user.getDeniedPartyDate() != null
					? new Timestamp(user.getDeniedPartyDate().getTime()) : new Timestamp(new Date().getTime()));
			statements[2] = stmt;

			stmt = new PreparedStatementData(1);
			stmt.setQueryStr(strings[356]);
			stmt.addParameter(0, user.getUsername());
			statements[3] = stmt;

			boolean updated = DBUtil.doUpdateTransaction(statements, getDataSource());
			return updated;
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[357],
					Messages.getMessage(strings[357], user.getUsername()), e);
		}
	}

	@Override
	public GWUser getUser(String username) {
		return getUser(username, true);
	}

	@Override
	public GWUser getUser(String username, boolean mustMatchCase) {
		if (GWUtil.isEmpty(username)) {
			return null;
		}
		GWUser user = null;
		try {
			GWUser cachedValue = (GWUser) cache.get(getUserCacheKey(username));
			if (cachedValue != null) {
				user = cachedValue;
				return GWUtil.isEmpty(user.getFavGroupId()) ? createFavoritesGroupUpdateAndReturnUser(user) : user;
			}
			PreparedStatementData stmt = new PreparedStatementData(1);
			if (mustMatchCase) {
				stmt.setQueryStr(strings[516]);
				stmt.addParameter(0, username);
			} else {
				stmt.setQueryStr(strings[515]);
				stmt.addParameter(0, username.toLowerCase());
			}
			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			if (rows == null || rows.length == 0) {
				return user;
			}
			if (rows.length > 1) {
				throw new GWException(strings[105], username);
			}
			String[] values = rows[0];
			user = new GWUser();
			user.setUsername(values[0]).setEmail(values[1]).setOrganization(values[2]);
			user.setFullName(values[3]).setAccess(GWUserAccess.fromString(values[4]))
					.setCreated(Timestamp.valueOf(values[5]));
			user.setPreferredView(values[6]).setClientApps(values[7]).setDefaultGroupId(values[8])
					.setDescription(values[9]);
			user.setThumbnail(values[10]).setTags(values[11]).setStorageUsage(Long.parseLong(values[12]));
			user.setStorageQuota(Long.parseLong(values[13]));
			if (values[14] != null) {
				user.setModified(Timestamp.valueOf(values[14]));
			}
			user.setAccountId(values[15]);
			if (values[16] != null) {
				user.setRole(GWUserRole.valueOf(values[16]));
			}
			user.setProvider(values[17]).setDisabled(GWUtil.bool(values[18]));
			if (values[19] != null) {
				user.setSecurityQuestionIdx(Integer.parseInt(values[19]));
			}
			if (values[20] != null) {
				user.setCulture(values[20]);
			}
			if (values[21] != null) {
				user.setRegion(values[21]);
			}
			if (values[22] != null) {
				user.setIdpUsername(values[22]);
			}
			if (values[23] != null) {
				user.setSessionGeneration(Integer.parseInt(values[23]));
			}
			user.setFavGroupId(values[24]);
			if (values[25] != null) {
				user.setLastLogin(Timestamp.valueOf(values[25]));
			}
			if (values[26] != null) {
				user.setUnits(values[26]);
			}

			user.setAccountAdminDisabled(GWUtil.bool(values[27]));
			user.setFirstName(values[28]).setLastName(values[29]);
			user.setUserType(GWUserType.fromString(values[30]));
			user.setDeniedPartyStatus(DpStatus.fromString(values[31])).setCustomerServiceDisabled(GWUtil.bool(values[32]));
			if (values[33] != null) user.setWasBoth(GWUtil.bool(values[33]));
			if (values[34] != null) user.setConflict(GWUtil.bool(values[34]));
			if (values[35] != null) user.setMfaEnabled(GWUtil.bool(values[35]));
			if (user.getAccountId() != null) {
				GWAccount account = getAccount(user.getAccountId());
				user.setStorageUsage(account.getStorageUsage());
				user.setStorageQuota(account.getStorageQuota());
			}

			if (!GWUtil.isEmpty(user.getFavGroupId())) {
				cache.set(getUserCacheKey(username), user);
				return user;
			} else {
				return createFavoritesGroupUpdateAndReturnUser(user);
			}

		} catch (Exception e) {
			throw new GWException(strings[517],
					Messages.getMessage(strings[517], username), e);
		}
	}

	private GWGroup createFavoritesGroup(GWUser user) {
		try {
			GWGroup group = new GWGroup();
			group.setGroupId(GWUtil.getUniqueId());
			group.setFav(true);
			group.setTitle(strings[261] + user.getFullName());
			group.setOwner(user.getUsername());
			group.setAccountId(user.getAccountId());
			group.setAccess(GWGroupAccess.Private);
			group.setCreated(new Date());

			boolean created = createGroup(group);
			if (!created) {
				throw new GWException(strings[260]);
			}
			return getGroup(group.getGroupId());
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[260], e);
		}
	}

	protected GWUser createFavoritesGroupUpdateAndReturnUser(GWUser user) {
		try {
			GWGroup group = createFavoritesGroup(user);
			user.setFavGroupId(group.getGroupId());
			updateUser(user);
			return getUser(user.getUsername());
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[574], e);
		}
	}

	@Override
	public List<String> getUsernamesForEmail(String email) {
		String[][] rows = null;

		try {
			PreparedStatementData stmt = new PreparedStatementData(1);
			stmt.setQueryStr(strings[452]);
			stmt.addParameter(0, email);

			rows = DBUtil.doQuery(stmt, getDataSource());
			if (rows == null || rows.length == 0) {
				return new ArrayList<String>();
			}

			List<String> usernames = new ArrayList<String>(rows.length);
			for (String[] values : rows) {
				usernames.add(values[0]);
			}
			return usernames;
		} catch (Exception e) {
			throw new GWException(strings[453],
					Messages.getMessage(strings[453], email), e);
		}
	}

	@Override
	public final boolean validateUser(String username, String password) {
		PreparedStatementData stmt;
		boolean foundUser = false;

		try {
			stmt = new PreparedStatementData(2);
			stmt.setQueryStr(strings[527]);
			stmt.addParameter(0, username);
			String saltedHash = getPasswordSalt(username);
			if (GWUtil.isEmpty(saltedHash)) {
				stmt.addParameter(1, HashUtil.getSHAHash(password));
			} else {
				stmt.addParameter(1, HashUtil.getSHAHashWithSalt(password, Hex.decodeHex(saltedHash.toCharArray())));

			}
			String[][] rows = DBUtil.doQuery(stmt, getDataSource());

			if (rows != null && rows.length > 0) {
				foundUser = username.equals(rows[0][0]);
			}

			// Re-save an unsalted password so that it gets stored with a salt
			if (foundUser && GWUtil.isEmpty(saltedHash)) {
				GWUser user = getUser(username);
				user.setPassword(password);
				updateUser(user);
			}

			// Fall back to the legacy MD5 hash formats
			if (!foundUser) {
				stmt = new PreparedStatementData(2);
				stmt.setQueryStr(strings[527]);
				stmt.addParameter(0, username);
				stmt.addParameter(1, HashUtil.getMD5Hash(password.toLowerCase()));

				rows = DBUtil.doQuery(stmt, getDataSource());

				if (rows != null && rows.length > 0) {
					foundUser = true;
				}
			}
			if (!foundUser) {
				stmt = new PreparedStatementData(2);
				stmt.setQueryStr(strings[527]);
				stmt.addParameter(0, username);
				stmt.addParameter(1, HashUtil.getMD5Hash(username + LEGACY_HASH_SEPARATOR + password));

				rows = DBUtil.doQuery(stmt, getDataSource());

				if (rows != null && rows.length > 0) {
					foundUser = true;
				}
			}
		} catch (Exception e) {
			PortalLogger.debug(e);
			log.error(Messages.getMessage(strings[313], username), e);
		}

		return foundUser;
	}

	private String getPasswordSalt(String username) {
		String saltedHash = "";
		try {
			PreparedStatementData stmt = new PreparedStatementData(1);
			stmt.setQueryStr(strings[312]);
			stmt.addParameter(0, username);
			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			if (rows != null && rows.length > 0) {
				saltedHash = rows[0][0];
			}
		} catch (Exception e) {
			PortalLogger.debug(e);
			log.error(Messages.getMessage(strings[313], username), e);
		}
		return saltedHash;
	}

	@Override
	public boolean validateUserSecurityAnswer(String username, String secAnswer) {
		PreparedStatementData stmt;
		boolean foundUser = false;

		try {
			stmt = new PreparedStatementData(2);
			stmt.setQueryStr(strings[278]);
			stmt.addParameter(0, username);
			stmt.addParameter(1, secAnswer);
			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			if (rows != null && rows.length > 0) {
				foundUser = username.equals(rows[0][0]);
			}
		} catch (Exception e) {
			PortalLogger.debug(e);
			log.error(Messages.getMessage(strings[277], username), e);
		}

		return foundUser;
	}

	public boolean validateSecurityQuestion(String username, String answer) {
		boolean result = false;
		try {
			PreparedStatementData stmt = new PreparedStatementData(2);
			stmt.setQueryStr(strings[278]);
			stmt.addParameter(0, username);
			stmt.addParameter(1, answer);
			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			if ((rows != null) && (rows.length > 0)) {
				result = username.equals(rows[0][0]);
			}
		} catch (Exception e) {
			PortalLogger.debug(e);
			log.error(Messages.getMessage(strings[313], username), e);
		}

		return result;
	}

	@Override
	public boolean isUserPasswordExpired(String username) {
		try {
			PreparedStatementData stmt = new PreparedStatementData(1);
			stmt.setQueryStr(strings[271]);
			stmt.addParameter(0, username);

			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			return rows != null && Integer.parseInt(rows[0][0]) > 0;
		} catch (Exception e) {
			throw new GWException(strings[270],
					Messages.getMessage(strings[270], username), e);
		}
	}

	@Override
	public boolean doesUserExist(String username) {
		try {

			GWUser user = (GWUser) cache.get(getUserCacheKey(username));
			if (user != null) {
				return true;
			}

			PreparedStatementData stmt = new PreparedStatementData(1);
			stmt.setQueryStr(strings[386]);
			stmt.addParameter(0, username);

			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			return rows != null && Integer.parseInt(rows[0][0]) > 0;
		} catch (Exception e) {
			throw new GWException(strings[270],
					Messages.getMessage(strings[270], username), e);
		}
	}

	@Override
	public boolean doesUserExist(String username, boolean mustMatchCase) {
		try {
			PreparedStatementData stmt = new PreparedStatementData(1);
			if (mustMatchCase) {
				stmt.setQueryStr(strings[386]);
				stmt.addParameter(0, username);
			} else {
				stmt.setQueryStr(strings[387]);
				stmt.addParameter(0, username.toLowerCase());
			}

			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			return rows != null && Integer.parseInt(rows[0][0]) > 0;
		} catch (Exception e) {
			throw new GWException(strings[270],
					Messages.getMessage(strings[270], username), e);
		}
	}

	@Override
	public boolean doesEmailExist(String email) {
		try {
			PreparedStatementData stmt = new PreparedStatementData(1);
			stmt.setQueryStr(strings[340]);
			stmt.addParameter(0, email);

			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			return rows != null && Integer.parseInt(rows[0][0]) > 0;
		} catch (Exception e) {
			throw new GWException(strings[341],
					Messages.getMessage(strings[341], email), e);
		}
	}

/*
 * Database-backed GWDatabase with a MemoryCache in front of reads. Writes that touch a user drop
 * that user's cache entry, so later reads go back to the database.
 */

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
                                        strings[196], user.getEmail(), 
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
                                    strings[174], 
                                    Hex.encodeHexString(saltbytes), 
                                    user.getUsername());
                    updatesList.add(passupdate);        
                    final PreparedStatementData shapassupdate =    
                            DBUtil.getSingleUpdatePreparedStatementData(
                                    strings[195], 
                                    shaPassword, user.getUsername());
                    updatesList.add(shapassupdate);        
                    // This is the same statement incrementUserSessionGeneration runs. It commits
                    // in the same transaction as the new salt and hash, so the password and
                    // session generation always change together.
                    final PreparedStatementData sessionGenerationUpdate
                                 = DBUtil.getSingleUpdatePreparedStatementData(
                                    strings[185], user.getUsername());
                    updatesList.add(sessionGenerationUpdate);
                }
            }
            if (user.getOrganization() != null && user.getOrganization().compareTo("") != 0) {
                final PreparedStatementData orgupdate = 
                                DBUtil.getSingleUpdatePreparedStatementData(
                                        strings[179], user.getOrganization(), 
                                        user.getUsername());
                updatesList.add(orgupdate);
            }
            if (user.getIdpUsername() != null && user.getIdpUsername().compareTo("") != 0) {
                final PreparedStatementData idpusernameupdate = 
                                DBUtil.getSingleUpdatePreparedStatementData(
                                        strings[168], user.getIdpUsername(), 
                                        user.getUsername());
                updatesList.add(idpusernameupdate);
            }            
            if (user.getFullName() != null && user.getFullName().compareTo("") != 0) {
                final PreparedStatementData fullnameupdate = 
                                DBUtil.getSingleUpdatePreparedStatementData(
                                        strings[193], user.getFullName(), 
                                        user.getUsername());
                updatesList.add(fullnameupdate);
            }

            if(user.getAccess() != null){
               final PreparedStatementData access = 
                                DBUtil.getSingleUpdatePreparedStatementData(
                                        strings[175], user.getAccess().toString(), 
                                        user.getUsername());
                updatesList.add(access);
            }
            if (user.getRole() != null) {
                // With mode 0, GWUserRole.none is stored as a SQL null rather than as the text of
                // the role.
                if(user.getRole().equals(GWUserRole.none)) {
                    PreparedStatementData roleupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[188], null, user.getUsername());
                    updatesList.add(roleupdate);
                    if (mode != 0) {
                        roleupdate = 
                            DBUtil.getSingleUpdatePreparedStatementData(
                                    strings[188], user.getRole().toString(), 
                                    user.getUsername());
                        updatesList.add(roleupdate);
                    }
                }
                else {
                    final PreparedStatementData roleupdate = 
                                    DBUtil.getSingleUpdatePreparedStatementData(
                                            strings[188], user.getRole().toString(), 
                                            user.getUsername());
                    updatesList.add(roleupdate);
                }
            }
            if( user.getPreferredView() != null){
               final PreparedStatementData pv = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[181], 
                                user.getPreferredView(),
                                user.getUsername());
               updatesList.add(pv);
            }
            if(user.getClientApps() != null){
               final PreparedStatementData ca = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[189], 
                                user.getClientApps(),
                                user.getUsername());
               updatesList.add(ca);
            }              
            if (user.getDefaultGroupId() != null) {
               final PreparedStatementData dgi = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[191], 
                                user.getDefaultGroupId(),
                                user.getUsername());
               updatesList.add(dgi);
            }
            if (user.getDescription() != null) {
               final PreparedStatementData descriptionupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[184], 
                                user.getDescription(),
                                user.getUsername());
               updatesList.add(descriptionupdate);
            }
            if (user.getThumbnail() != null) {
               final PreparedStatementData thumbnailupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[180], 
                                user.getThumbnail(),
                                user.getUsername());
               updatesList.add(thumbnailupdate);               
            }
            if (user.getTags() != null) {
               final PreparedStatementData tag = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[197], 
                                user.getTags(),
                                user.getUsername());
               updatesList.add(tag);
            }
            if (user.getProvider() != null) {
               final PreparedStatementData provider = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[183], 
                                user.getProvider(),
                                user.getUsername());
               updatesList.add(provider);
            }            
            // The boolean flags are always written.
            final PreparedStatementData disabledupdate = 
                DBUtil.getSingleUpdatePreparedStatementData(
                    strings[177], 
                    ParameterType.BOOLEAN,
                    user.isDisabled(),
                    user.getUsername());
            updatesList.add(disabledupdate);  
            
            final PreparedStatementData disabledCSUpdate = 
                DBUtil.getSingleUpdatePreparedStatementData(
                    strings[169], 
                    ParameterType.BOOLEAN,
                    user.isCustomerServiceDisabled(),
                    user.getUsername());
            updatesList.add(disabledCSUpdate);              
            
            // -1 means "no change"; any other index, including 0, is written.
            if (user.getSecurityQuestionIdx() != -1) {
               final PreparedStatementData securityidxupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[178], 
                                ParameterType.INTEGER,
                                user.getSecurityQuestionIdx(),
                                user.getUsername());
               updatesList.add(securityidxupdate);
            }
            if (user.getSecurityAnswer()!= null) {
               final PreparedStatementData securityanswerupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[171], 
                                user.getSecurityAnswer(),
                                user.getUsername());
               updatesList.add(securityanswerupdate);
            }
            if (user.getTags() != null) {
               final PreparedStatementData tagupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[197], 
                                user.getTags(),
                                user.getUsername());
               updatesList.add(tagupdate);
            }
            if (user.getCulture()!= null) {
               final PreparedStatementData cultureupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[190], 
                                user.getCulture(),
                                user.getUsername());
               updatesList.add(cultureupdate);
            }
            if (user.getRegion() != null) {
               final PreparedStatementData regionupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[176], 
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
                                strings[187], 
                                null,
                                user.getUsername());
                updatesList.add(accountidupdate);
                if (mode != 0) {
                    accountidupdate = 
                             DBUtil.getSingleUpdatePreparedStatementData(
                                     strings[187], 
                                     user.getAccountId(),
                                     user.getUsername());
                     updatesList.add(accountidupdate);                    
                }
               }
               else {
               final PreparedStatementData accountidupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[187], 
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
                                strings[173], 
                                ParameterType.LONG,
                                user.getStorageQuota(),
                                user.getUsername());
               updatesList.add(userstoragequotaupdate);
            }
            // Converted to java.sql.Timestamp with the same millisecond value.
            if (user.getModified() != null) {
               final PreparedStatementData modifiedupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[170], 
                                ParameterType.TIMESTAMP,
                                new Timestamp(user.getModified().getTime()),
                                user.getUsername());
               updatesList.add(modifiedupdate);               
            }
            if (user.getFavGroupId() != null) {
               final PreparedStatementData favgroupidupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[172], 
                                user.getFavGroupId(),
                                user.getUsername());
               updatesList.add(favgroupidupdate);               
            }
            if (user.getUnits() != null) {
               final PreparedStatementData unitupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[194], 
                                user.getUnits(),
                                user.getUsername());
               updatesList.add(unitupdate);               
            }
			if (user.getFirstName() != null) {
               final PreparedStatementData userfirstnameupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[186], 
                                user.getFirstName(),
                                user.getUsername());
               updatesList.add(userfirstnameupdate);               
            }
	        if (user.getLastName() != null) {
               final PreparedStatementData userlastnameupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[192], 
                                user.getLastName(),
                                user.getUsername());
               updatesList.add(userlastnameupdate);               
            }
            if (user.getUserType() != null) {
               final PreparedStatementData usertypeupdate = 
                        DBUtil.getSingleUpdatePreparedStatementData(
                                strings[182], 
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
            // Any failure, including one from hashing, is reported under strings[1] with the
            // username in the message.
            throw new GWException(strings[1], 
                    Messages.getMessage(strings[1], user.getUsername()),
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
                                strings[339], 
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
           throw new GWException(strings[1], 
                    Messages.getMessage(strings[1], username),
                    ex);
        }
    }
    
    @Override
    public boolean updateUserWasBoth(String username, boolean wasBoth) {
        try {
            final PreparedStatementData wasBothupdate = 
                     DBUtil.getSingleUpdatePreparedStatementData(
                                strings[0], 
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
           throw new GWException(strings[1], 
                    Messages.getMessage(strings[1], username),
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
                                (strings[411], ParameterType.STRING, dpStatus.toString(), userName));
            }
            if (dpDate != null) {
                updatesList.add(DBUtil.getSingleUpdatePreparedStatementData
                        (strings[410], ParameterType.TIMESTAMP, new Timestamp(dpDate.getTime()), userName));
            }

            // Status and date commit together or not at all.
            final boolean success =
                DBUtil.doUpdateTransaction(updatesList.toArray(new PreparedStatementData[updatesList.size()]),
                                           getDataSource());
            cache.delete(getUserCacheKey(userName));
            return success;

        } catch (final Exception ex) {
            PortalLogger.debug(ex);
            throw new GWException(strings[1], Messages.getMessage(strings[1], userName), ex);
        }
    }

    /**
     * Deletes an existing user from the database.
     */
    @Override
    public boolean deleteUser(final String uname) {
        try {
            final PreparedStatementData ps = new PreparedStatementData(1);
            ps.setQueryStr(strings[67]);
            ps.addParameter(0, uname);
            // True only if a row was deleted. The cache entry is dropped even when no row matched.
            boolean success = DBUtil.doUpdate(ps, getDataSource()) > 0;
            cache.delete(getUserCacheKey(uname));
            return success;
        } catch (Exception ex) {
            PortalLogger.debug(ex);
            throw new GWException(strings[66],
                    Messages.getMessage(strings[66], uname), ex);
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
            ps.setQueryStr(strings[187]);
            // A null account id clears the column; parameter 1 selects the row by username.
            ps.addParameter(0, null); // clears the account id
            ps.addParameter(1, user.getUsername());
            return DBUtil.doUpdate(ps, getDataSource()) > 0;
            
        } catch (Exception ex) {
            // No debug log here, unlike the other user updates; the cause travels inside the
            // GWException.
            throw new GWException(strings[1],
                    Messages.getMessage(strings[1], user.getUsername()), ex);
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
                    strings[185], username), getDataSource()) > 0;
        } catch (Exception ex) {
            // Errors are wrapped with the username and not logged here.
            throw new GWException(strings[474],
                Messages.getMessage(strings[474], username), ex);
        }
    }
    
    @Override
    public boolean updateUserLastLogin(final String username) {
        try {
            cache.delete(getUserCacheKey(username));
            // The time comes from the JVM clock, not from the database.
            return DBUtil.doUpdate(
                DBUtil.getSingleUpdatePreparedStatementData(
                    strings[104], 
                    ParameterType.TIMESTAMP,
                    new Timestamp(System.currentTimeMillis()), 
                    username), getDataSource()) > 0;
        } catch (Exception ex) {
            throw new GWException(strings[105],
                Messages.getMessage(strings[105], username), ex);
        }
    }
    
    @Override
    public boolean updateUserPasswordExpiration(final String username, final Date pwExpiry) {
        try {
            // A null date is bound as a SQL null, which clears the stored expiry.
            return DBUtil.doUpdate(
                DBUtil.getSingleUpdatePreparedStatementData(
                    strings[144], 
                    ParameterType.TIMESTAMP,
                    (pwExpiry == null ? null : new Timestamp(pwExpiry.getTime())), 
                    username), getDataSource()) > 0;
        } catch (Exception ex) {
            throw new GWException(strings[145],
                Messages.getMessage(strings[145], username), ex);
        }
    }

    /**
     * Creates a new group in the database and adds its owner as a group admin.
     */
    @Override
    public boolean createGroup(GWGroup g) {
        try {
            final PreparedStatementData ps = new PreparedStatementData(13);
            ps.setQueryStr(strings[413]);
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
            throw new GWException(strings[414],
                    Messages.getMessage(strings[414], g.getGroupId()), ex);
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
                            ps.setQueryStr(strings[461]);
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
                        log.error(Messages.getMessage(strings[460], uid, gid), ex);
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
                            ps.setQueryStr(strings[461]);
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
                            Messages.getMessage(strings[459], uid, gid), ex);
                        failed.add(uid);
                    }
                    if (mode != 0)
                        break;
                }
            }
            return failed;
        } catch (Exception ex) {
            PortalLogger.debug(ex);
            throw new GWException(strings[458], 
                    Messages.getMessage(strings[458], gid), ex);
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
                    ps.setQueryStr(strings[225]);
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
                        Messages.getMessage(strings[224], uid, gid), ex);
                    failed.add(uid);
                }
                if (mode != 0)
                    break;
            }
            return failed;
        } catch (Exception ex) {
            PortalLogger.debug(ex);
            throw new GWException(strings[223], 
                    Messages.getMessage(strings[223], gid), ex);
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
            ps.setQueryStr(strings[228]);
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
            // The group is cached only after every column has parsed, so a row that fails to parse
            // is never cached.
            cache.set(GRP_CACHE_PREFIX + gid, group);
            return group;
        } catch (Exception ex) {
            // Any query or parse error is reported with the group id in the message.
            throw new GWException(strings[229],
                    Messages.getMessage(strings[229], gid), ex);
        }
    }

/*
 * Database implementation.
 * 
 */

    /**
     * Looks up a group by title and maps its row into a GWGroup. Returns null when no group has
     * the title. Any failure, including a parse error, is rethrown as a GWException naming the
     * title.
     */
    @Override
    public GWGroup getGroupByTitle(final String grpTitle) {
        try {
            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(GWDatabaseImpl.strings[75]);
            psd.addParameter(0, grpTitle);
            String[][] row = DBUtil.doQuery(psd, this.getDataSource());
            if (row == null || row.length == 0)
                return null;
            // Only the first row is used if several groups share the title.
            String[] r = row[0];
            GWGroup g = new GWGroup();
            g.setGroupId(r[0]).setTitle(r[1]).setOwner(r[2]).setDescription(r[3]).setSnippet(r[4]).setTags(r[5])
                    .setPhone(r[6]).setThumbnail(r[7]);
            // Here the invitation flag is at index 10 and the creation time at index 11.
            // Timestamp.valueOf is not null-guarded, so a null or badly formatted creation value
            // throws, and the whole lookup fails as a GWException.
            g.setAccess(GWGroupAccess.fromString(r[8])).setOrganization(GWUtil.bool(r[9]))
                    .setInvitationOnly(GWUtil.bool(r[10])).setCreated(Timestamp.valueOf(r[11]));
            g.setFeaturedItemsId(r[12]);
            // Nullable columns are guarded so a null keeps the group's default value instead of
            // failing to parse.
            if (r[13] != null)
                g.setModified(Timestamp.valueOf(r[13]));
            g.setAccountId(r[14]);
            g.setSortField(r[15]);
            // Enum valueOf needs the stored text to match a GWSortOrder constant name exactly,
            // case included. Any other value throws.
            if (r[16] != null)
                g.setSortOrder(GWSortOrder.valueOf(r[16]));
            g.setViewOnly(GWUtil.bool(r[17]));
            g.setFav(GWUtil.bool(r[18]));
            if (r[19] != null)
                g.setOpenData(GWUtil.bool(r[19]));
            // In this method a null provider, provider group name or read-only value leaves the
            // field unset. getUserGroups passes these columns through without a null check.
            if (r[20] != null)
                g.setProvider(r[20]);
            if (r[21] != null)
                g.setProviderGroupName(r[21]);
            if (r[22] != null)
                g.setReadOnly(GWUtil.bool(r[22]));
            return g;
        } catch (Exception e) {
            throw new GWException(GWDatabaseImpl.strings[74] + grpTitle + GWDatabaseImpl.strings[73], e);
        }
    }

    /**
     * Get a list of the user group IDs only.
     * 
     * @param username
     *            The username.
     * @return A list of the group ids for the specified user.
     */
    @Override
    public List<String> getUserGroupIds(final String username) {
        String[][] row = null;
        // get the groups
        try {
            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(GWDatabaseImpl.strings[163]);
            psd.addParameter(0, username);
            row = DBUtil.doQuery(psd, this.getDataSource());
            // Never returns null: no rows gives an empty list.
            if (row == null || row.length == 0)
                return new ArrayList<String>();
            List<String> groups = new ArrayList<String>(row.length);
            for (final String[] element : row) {
                // Only the first column of each row, the group id, is kept.
                groups.add(element[0]);
            }
            return groups;
        } catch (Exception e) {
            throw new GWException(GWDatabaseImpl.strings[162],
                    Messages.getMessage(GWDatabaseImpl.strings[162], username), e);
        }
    }
    
    @Override
    public List<String> getUserGroupItems(final String groupId, final String username) {
        String[][] row = null;
        // get the items
        try {
            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(GWDatabaseImpl.strings[502]);
            psd.addParameter(0, groupId);
            psd.addParameter(1, username);

            row = DBUtil.doQuery(psd, this.getDataSource());
            if (row == null || row.length == 0){
                return new ArrayList<String>();
            }
            List<String> items = new ArrayList<String>(row.length);
            for (final String[] element : row) {
                // Only the first column of each row is collected.
                items.add(element[0]);
            }
            return items;
        } catch (Exception e) {
            throw new GWException(GWDatabaseImpl.strings[503],
                    Messages.getMessage(GWDatabaseImpl.strings[503], username, groupId), e);
        }
    }

    /**
     * Get a list of the user groups
     * 
     * @param username
     *            the username
     * @return list of groups
     */
    @Override
    public List<GWGroup> getUserGroups(final String username) {
        String[][] row = null;
        // get the groups
        try {
            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(GWDatabaseImpl.strings[349]);
            psd.addParameter(0, username);
            row = DBUtil.doQuery(psd, this.getDataSource());
            // No rows gives an empty list, not null.
            if (row == null || row.length == 0)
                return new ArrayList<GWGroup>();
            List<GWGroup> groups = new ArrayList<GWGroup>(row.length);
            for (String[] r : row) {
                GWGroup g = new GWGroup();
                g.setGroupId(r[0]).setTitle(r[1]).setOwner(r[2]).setDescription(r[3]).setSnippet(r[4]).setTags(r[5])
                        .setPhone(r[6]).setThumbnail(r[7]);
                // The query behind this method returns the creation time at index 10 and the
                // invitation flag at index 11, the reverse of getGroupByTitle. Each index here
                // must follow this query's own column order.
                g.setAccess(GWGroupAccess.fromString(r[8])).setOrganization(GWUtil.bool(r[9]))
                        .setCreated(Timestamp.valueOf(r[10])).setInvitationOnly(GWUtil.bool(r[11]));
                g.setFeaturedItemsId(r[12]);
                if (r[13] != null)
                    g.setModified(Timestamp.valueOf(r[13]));
                g.setAccountId(r[14]);
                g.setSortField(r[15]);
                if (r[16] != null)
                    g.setSortOrder(GWSortOrder.valueOf(r[16]));
                g.setViewOnly(GWUtil.bool(r[17]));
                    g.setFav(GWUtil.bool(r[18]));
                if (r[19] != null)
                    g.setOpenData(GWUtil.bool(r[19]));
                g.setProvider(r[20]);
                g.setProviderGroupName(r[21]);
                g.setReadOnly(GWUtil.bool(r[22]));
                // Each group costs one or two more queries: the member-type lookup (skipped for
                // the owner) and the application count.
                GWGroupUserMembership membership = getGroupUserMembership(g.getGroupId(), username, g.getOwner());
                g.setUserMembership(membership);
                groups.add(g);
            }
            return groups;
        } catch (Exception e) {
            throw new GWException(GWDatabaseImpl.strings[348],
                    Messages.getMessage(GWDatabaseImpl.strings[348], username), e);
        }
    }
    
	/**
	 * Get a list of the user groups owned by the specified username
	 * 
	 * @param username
	 *            the username
	 * @return list of groups
	 */
	@Override
	public List<GWGroup> getUserOwnedGroups(final String username) {
        String[][] row = null;
        // get the groups
        try {
            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(GWDatabaseImpl.strings[506]);
            psd.addParameter(0, username);
            row = DBUtil.doQuery(psd, this.getDataSource());
            if (row == null || row.length == 0)
                return new ArrayList<GWGroup>();
            List<GWGroup> groups = new ArrayList<GWGroup>(row.length);
            for (String[] r : row) {
                GWGroup g = new GWGroup();
                g.setGroupId(r[0]).setTitle(r[1]).setOwner(r[2]).setDescription(r[3]).setSnippet(r[4]).setTags(r[5])
                        .setPhone(r[6]).setThumbnail(r[7]);
                // Same column order as getUserGroups: creation time at index 10, invitation flag
                // at index 11.
                g.setAccess(GWGroupAccess.fromString(r[8])).setOrganization(GWUtil.bool(r[9]))
                        .setCreated(Timestamp.valueOf(r[10])).setInvitationOnly(GWUtil.bool(r[11]));
                g.setFeaturedItemsId(r[12]);
                if (r[13] != null)
                    g.setModified(Timestamp.valueOf(r[13]));
                g.setAccountId(r[14]);
                g.setSortField(r[15]);
                if (r[16] != null)
                    g.setSortOrder(GWSortOrder.valueOf(r[16]));
                g.setViewOnly(GWUtil.bool(r[17]));
                g.setFav(GWUtil.bool(r[18]));
                if (r[19] != null)
                    g.setOpenData(GWUtil.bool(r[19]));
                g.setProvider(r[20]);
                g.setProviderGroupName(r[21]);
                g.setReadOnly(GWUtil.bool(r[22]));
                // Ownership is implied by this query, so the type is set directly. No member-type
                // lookup or application count is done.
                GWGroupUserMembership membership = new GWGroupUserMembership(g.getGroupId(), g.getOwner());
                membership.setMemberType(GWGroupMemberType.owner);
                g.setUserMembership(membership);
                groups.add(g);
            }
            return groups;
        } catch (Exception e) {
            throw new GWException(GWDatabaseImpl.strings[348],
                    Messages.getMessage(GWDatabaseImpl.strings[348], username), e);
        }
	}    

  @Override
  public int getNumUserOwnedGroups(final String owner) {
    int num = 0;

    try {
      PreparedStatementData psd = new PreparedStatementData(1);
      psd.setQueryStr(GWDatabaseImpl.strings[528]);
      psd.addParameter(0, owner);
      String[][] row = DBUtil.doQuery(psd, this.getDataSource());

      // The count stays 0 unless the query returns exactly one row.
      if (row != null && row.length == 1)
        num = Integer.parseInt(row[0][0]);
    } catch (Exception e) {
      throw new GWException(GWDatabaseImpl.strings[529],
          Messages.getMessage(GWDatabaseImpl.strings[529], owner), e);
    }

    return num;
  }
  
  @Override
  public boolean doesUserGroupTitleExist(final String username, final String groupTitle) {
    int num = 0;

    try {
      PreparedStatementData psd = new PreparedStatementData(2);
      psd.setQueryStr(GWDatabaseImpl.strings[535]);
      psd.addParameter(0, username);
      psd.addParameter(1, groupTitle);
      String[][] row = DBUtil.doQuery(psd, this.getDataSource());

      // True only when the count in the first cell is above zero.
      return (row != null && Integer.parseInt(row[0][0]) > 0);
    } catch (Exception e) {
      throw new GWException(GWDatabaseImpl.strings[536],
          Messages.getMessage(GWDatabaseImpl.strings[536], groupTitle, username), e);
    }
  }

    @Override
    public String[][] getGroupUsers(final String groupId) {
        String[][] row = null;
        // get the user memberships
        try {
            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(GWDatabaseImpl.strings[499]);
            psd.addParameter(0, groupId);
            row = DBUtil.doQuery(psd, this.getDataSource());
            // The result always has two arrays: index 0 holds admin user names, index 1 holds
            // other members. With no rows, both are empty.
            if (row == null || row.length == 0)
                return new String[2][0];
            List<String> admins = new ArrayList<String>();
            List<String> members = new ArrayList<String>();
            for (final String[] r : row) {
                // The second column is the admin flag for the user name in the first column.
                if (GWUtil.bool(r[1])) {
                    admins.add(r[0]);
                } else {
                    members.add(r[0]);
                }
            }

            return new String[][] { admins.toArray(new String[0]), members.toArray(new String[0]) };
        } catch (Exception e) {
            throw new GWException(GWDatabaseImpl.strings[500],
                    Messages.getMessage(GWDatabaseImpl.strings[500], groupId), e);
        }
    }

    @Override
    public List<String> getGroupOrganizations(final String groupId) {
        String[][] row = null;
        // get the organizations
        try {
            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(GWDatabaseImpl.strings[320]);
            psd.addParameter(0, groupId);
            row = DBUtil.doQuery(psd, this.getDataSource());
            if (row == null || row.length == 0)
                return new ArrayList<String>();
            List<String> orgs = new ArrayList<String>();
            for (final String[] element2 : row) {
                orgs.add(element2[0]);
            }
            return orgs;
        } catch (Exception e) {
            throw new GWException(GWDatabaseImpl.strings[319],
                    Messages.getMessage(GWDatabaseImpl.strings[319], groupId), e);
        }
    }

    @Override
    public GWGroupMemberType getGroupMemberType(final String groupId, final String userId) {
        String[][] row = null;
        try {
            PreparedStatementData psd = new PreparedStatementData(2);
            psd.setQueryStr(GWDatabaseImpl.strings[526]);
            psd.addParameter(0, groupId);
            psd.addParameter(1, userId);
            row = DBUtil.doQuery(psd, this.getDataSource());
            // No row means the user has no membership. Otherwise only the admin flag of the first
            // row decides between admin and member.
            if (row == null || row.length == 0)
                return GWGroupMemberType.none;
            else {
                if (GWUtil.bool(row[0][0]))
                    return GWGroupMemberType.admin;
                else
                    return GWGroupMemberType.member;
            }
        } catch (Exception e) {
            throw new GWException(GWDatabaseImpl.strings[525],
                    Messages.getMessage(GWDatabaseImpl.strings[525], userId, groupId), e);
        }
    }

    @Override
    public boolean doesGroupExist(final String groupId) {
        String[][] row = null;
        try {
            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(GWDatabaseImpl.strings[385]);
            psd.addParameter(0, groupId);
            row = DBUtil.doQuery(psd, this.getDataSource());
            // A null result counts as "does not exist". Otherwise the first cell is read as a
            // count.
            if (row == null)
                return false;
            else
                return (Integer.parseInt(row[0][0]) > 0);
        } catch (Exception e) {
            throw new GWException(GWDatabaseImpl.strings[384],
                    Messages.getMessage(GWDatabaseImpl.strings[384], groupId), e);
        }
    }

    @Override
    public GWGroupUserMembership getGroupUserMembership(final String groupId, final String userId,
            final String groupOwner) {
        // When either id is null, the membership is returned with no member type and no
        // application count, and no query runs.
        GWGroupUserMembership gum = new GWGroupUserMembership(groupId, userId);
        if (groupId == null || userId == null)
            return gum;

        String[][] rows = null;
        try {
            // The owner is found by comparing with the passed owner name, not by a query. A null
            // groupOwner never matches.
            if (userId.equals(groupOwner))
                gum.setMemberType(GWGroupMemberType.owner);
            else
                gum.setMemberType(getGroupMemberType(groupId, userId));

            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(GWDatabaseImpl.strings[519]);
            psd.addParameter(0, groupId);
            rows = DBUtil.doQuery(psd, this.getDataSource());
            // The application count comes from the first cell of the first row. It is 0 when the
            // query gives no rows.
            int numApps = 0;
            if (rows != null && rows.length > 0)
                numApps = Integer.parseInt(rows[0][0]);
            gum.setApplications(numApps);
        } catch (Exception e) {
            throw new GWException(GWDatabaseImpl.strings[518],
                    Messages.getMessage(GWDatabaseImpl.strings[518], userId, groupId), e);
        }
        return gum;
    }

    @Override
    public boolean updateGroup(final GWGroup g) {
        String[][] row = null;
        try {
            List<PreparedStatementData> stmts = new ArrayList<PreparedStatementData>();
            // Title and owner are written only when non-null and non-empty. The text fields below
            // are skipped only when null, so an empty string clears them.
            if (g.getTitle() != null && g.getTitle().compareTo("") != 0)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[546], g.getTitle(),
                        g.getGroupId()));
            if (g.getOwner() != null && g.getOwner().compareTo("") != 0)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[547], g.getOwner(),
                        g.getGroupId()));
            if (g.getDescription() != null)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[549], g.getDescription(),
                        g.getGroupId()));
            if (g.getSnippet() != null)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[550], g.getSnippet(),
                        g.getGroupId()));
            if (g.getTags() != null)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[559], g.getTags(),
                        g.getGroupId()));
            if (g.getPhone() != null)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[548], g.getPhone(),
                        g.getGroupId()));
            if (g.getThumbnail() != null)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[545], g.getThumbnail(),
                        g.getGroupId()));
            if (g.getAccess() != null)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[561],
                        g.getAccess().toString(), g.getGroupId()));
            // The invitation and organization flags are written only when GWUtil.boolstr gives a
            // non-null value for them.
            if (GWUtil.boolstr(g.isInvitationOnly()) != null)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[556],
                        PreparedStatementData.ParameterType.BOOLEAN, g.isInvitationOnly(), g.getGroupId()));

            if (GWUtil.boolstr(g.isOrganization()) != null)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[555],
                        PreparedStatementData.ParameterType.BOOLEAN, g.isOrganization(), g.getGroupId()));
            if (g.getFeaturedItemsId() != null)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[558],
                        g.getFeaturedItemsId(), g.getGroupId()));
            if (g.getAccountId() != null)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[293], g.getAccountId(),
                        g.getGroupId()));
            if (g.getModified() != null)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[554],
                        PreparedStatementData.ParameterType.TIMESTAMP, new Timestamp(g.getModified().getTime()),
                        g.getGroupId()));
            if (g.getSortField() != null)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[544], g.getSortField(),
                        g.getGroupId()));
            if (g.getSortOrder() != null)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[557],
                        g.getSortOrder().toString(), g.getGroupId()));
            // View-only, favourite, open-data and read-only are always written, whatever their
            // current value.
            stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[543],
                    PreparedStatementData.ParameterType.BOOLEAN, g.isViewOnly(), g.getGroupId()));
            stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[560],
                    PreparedStatementData.ParameterType.BOOLEAN, g.isFav(), g.getGroupId()));
            stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[552],
                    PreparedStatementData.ParameterType.BOOLEAN, g.isOpenData(), g.getGroupId()));
            if (g.getProvider() != null)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[542], g.getProvider(),
                        g.getGroupId()));
            if (g.getProviderGroupName() != null)
                stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[551],
                        g.getProviderGroupName(), g.getGroupId()));
            stmts.add(DBUtil.getSingleUpdatePreparedStatementData(GWDatabaseImpl.strings[553],
                    PreparedStatementData.ParameterType.BOOLEAN, g.isReadOnly(), g.getGroupId()));

            // All collected single-column updates run as one transaction.
            boolean update = DBUtil.doUpdateTransaction(stmts.toArray(new PreparedStatementData[stmts.size()]),
                    this.getDataSource());
            // The cached group is dropped only after the transaction call returns. If it throws,
            // the catch block is reached first and the entry stays.
            cache.delete(GRP_CACHE_PREFIX + g.getGroupId());
            return update;
        } catch (Exception e) {
            throw new GWException(GWDatabaseImpl.strings[294],
                    Messages.getMessage(GWDatabaseImpl.strings[294], g.getGroupId()), e);
        }
    }

    @Override
    public boolean deleteGroup(final String groupId) {
        try {
            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(GWDatabaseImpl.strings[514]);
            psd.addParameter(0, groupId);
            // True only when the delete touched at least one row. The cache entry is dropped only
            // when the delete does not throw.
            int api = DBUtil.doUpdate(psd, this.getDataSource());
            cache.delete(GRP_CACHE_PREFIX + groupId);
            return api > 0;
        } catch (Exception e) {
            PortalLogger.debug(e);
            throw new GWException(GWDatabaseImpl.strings[513],
                    Messages.getMessage(GWDatabaseImpl.strings[513], groupId), e);
        }
    }

    @Override
    public boolean removeGroupFromAccount(final GWGroup g) {
        try {
            // Here the cache entry is dropped before the update runs, so it is gone even if the
            // update fails.
            cache.delete(GRP_CACHE_PREFIX + g.getGroupId());

            PreparedStatementData psd = new PreparedStatementData(1);
            // Uses the same account-id update as updateGroup, with a null account id for the
            // group.
            psd.setQueryStr(GWDatabaseImpl.strings[293]);
            psd.addParameter(0, null);
            psd.addParameter(1, g.getGroupId());
            int api = DBUtil.doUpdate(psd, this.getDataSource());
            return (api > 0);
        } catch (Exception e) {
            throw new GWException(GWDatabaseImpl.strings[294],
                    Messages.getMessage(GWDatabaseImpl.strings[294], g.getGroupId()), e);
        }
    }
    
    @Override
    public List<GWGroup> getAllGroupsWithProvider(String provider){
    	try{
        PreparedStatementData psd = new PreparedStatementData(2);
        psd.setQueryStr(GWDatabaseImpl.strings[26]);
        psd.addParameter(0, provider);
        String row[][] = DBUtil.doQuery(psd, this.getDataSource());
        // No rows gives an empty list.
        if (row == null || row.length == 0)
            return new ArrayList<GWGroup>();
        List<GWGroup> groups = new ArrayList<GWGroup>(row.length);
        for (String[] r : row) {
            GWGroup g = new GWGroup();
            g.setGroupId(r[0]).setTitle(r[1]).setOwner(r[2]).setDescription(r[3]).setSnippet(r[4]).setTags(r[5])
                    .setPhone(r[6]).setThumbnail(r[7]);
            g.setAccess(GWGroupAccess.fromString(r[8])).setOrganization(GWUtil.bool(r[9]))
                    .setInvitationOnly(GWUtil.bool(r[10])).setCreated(Timestamp.valueOf(r[11]));
            g.setFeaturedItemsId(r[12]);
            if (r[13] != null)
                g.setModified(Timestamp.valueOf(r[13]));
            g.setAccountId(r[14]);
            g.setSortField(r[15]);
            if (r[16] != null)
                g.setSortOrder(GWSortOrder.valueOf(r[16]));
            g.setViewOnly(GWUtil.bool(r[17]));
            g.setFav(GWUtil.bool(r[18]));
            if (r[19] != null)
                g.setOpenData(GWUtil.bool(r[19]));
            // Null-guarded like getGroupByTitle, so null columns keep the group's defaults.
            if (r[20] != null)
                g.setProvider(r[20]);
            if (r[21] != null)
                g.setProviderGroupName(r[21]);
            if (r[22] != null)
                g.setReadOnly(GWUtil.bool(r[22]));
            groups.add(g);
        }
        return groups;
        }catch(Exception e){
        	// Unlike the other lookups, failures here come out as a plain RuntimeException
        	// wrapping the cause, not as a GWException.
        	throw new RuntimeException(e);
        }
    }

/*
 * Database-backed store for items, item status and group applications. Each read or write is
 * reflected in the in-memory cache, with entries keyed by prefix plus id.
 */

  @Override
  public boolean createGroupApplication(GWGroupApplication gapp) {
    try {
      PreparedStatementData psd = new PreparedStatementData(2);
      psd.setQueryStr(strings[365]);
      psd.addParameter(0, gapp.getGroupId());
      psd.addParameter(1, gapp.getUsername());
      // True only if at least one row was inserted.
      return 0 < DBUtil.doUpdate(psd, getDataSource());
    } catch (Exception ex) {
      PortalLogger.debug(ex);
      throw new GWException(strings[364], Messages.getMessage(strings[364], gapp.getGroupId(), gapp.getUsername()), ex);
    }
  }

  @Override
  public List<GWGroupApplication> getGroupApplications(String groupId) {
    try {
      PreparedStatementData psd = new PreparedStatementData(1);
      psd.setQueryStr(strings[326]);
      psd.addParameter(0, groupId);
      String[][] strsAll = DBUtil.doQuery(psd, getDataSource());
      // No rows gives an empty list, never null.
      if (strsAll == null || strsAll.length == 0) {
        return new ArrayList<GWGroupApplication>();
      }
      List<GWGroupApplication> lst = new ArrayList<GWGroupApplication>(strsAll.length);
      for (String[] strs : strsAll) {
        GWGroupApplication gapp = new GWGroupApplication();
        // Columns are group id, username, created and full name. Created must be in
        // Timestamp.valueOf format.
        gapp.setGroupId(strs[0]).setUsername(strs[1]).setCreated(Timestamp.valueOf(strs[2]));
        gapp.setFullname(strs[3]);
        lst.add(gapp);
      }
      return lst;
    } catch (Exception ex) {
      throw new GWException(strings[325], Messages.getMessage(strings[325], groupId), ex);
    }
  }

  @Override
  public GWGroupApplication getGroupApplication(String groupId, String username) {
    GWGroupApplication gapp = null;
    try {
      PreparedStatementData psd = new PreparedStatementData(2);
      psd.setQueryStr(strings[253]);
      psd.addParameter(0, groupId);
      psd.addParameter(1, username);
      // Returns null when there is no application for this group and user.
      String[][] rows = DBUtil.doQuery(psd, getDataSource());
      if (rows != null && rows.length != 0) {
        String[] value = rows[0];
        gapp = new GWGroupApplication();
        gapp.setGroupId(value[0]).setUsername(value[1]).setCreated(Timestamp.valueOf(value[2]));
        gapp.setFullname(value[3]);
      }
      return gapp;
    } catch (Exception ex) {
      throw new GWException(strings[254], Messages.getMessage(strings[254], groupId, username), ex);
    }
  }

  @Override
  public boolean deleteGroupApplication(String groupId, String username) {
    try {
      PreparedStatementData psd = new PreparedStatementData(2);
      psd.setQueryStr(strings[419]);
      psd.addParameter(0, groupId);
      psd.addParameter(1, username);
      return 0 < DBUtil.doUpdate(psd, getDataSource());
    } catch (Exception ex) {
      PortalLogger.debug(ex);
      throw new GWException(strings[418], Messages.getMessage(strings[418], groupId, username), ex);
    }
  }

  @Override
  public boolean createItem(GWItem item) {
    try {
      long storageUsage = 0L;
      long max = 0L;
      GWUser u = this.getUser(item.getOwner());
      // Users with an account share the account's usage and quota. Otherwise their own usage and
      // quota apply.
      if (u.getAccountId() != null) {
        GWAccount a = this.getAccount(u.getAccountId());
        storageUsage = a.getStorageUsage();
        max = a.getStorageQuota();
      } else {
        storageUsage = u.getStorageUsage();
        max = u.getStorageQuota();
      }
      log.info(Messages.getMessage(strings[480], new String[] { item.getOwner(), String.valueOf(storageUsage), String.valueOf(max) }));
      // A negative size is stored and counted as 0.
      long size = Math.max(0, item.getSize());
      // A quota of -1 means unlimited. Reaching the quota exactly is rejected: usage 90 plus size
      // 10 against quota 100 gives 100 >= 100, so the item is refused.
      if (max != -1 && storageUsage + item.getSize() >= max) {
        throw new GWException(strings[477], Messages.getString(strings[477]));
      }
      String ownerFolder = item.getOwnerFolder();
      PreparedStatementData psd = new PreparedStatementData(8);
      psd.setQueryStr(strings[479]);
      psd.addParameter(0, item.getId());
      psd.addParameter(1, item.getItem());
      psd.addParameter(2, item.getItemType().toString());
      psd.addParameter(3, item.getOwner());
      psd.addParameter(4, ownerFolder);
      psd.addParameter(5, item.getAccess().toString());
      psd.addParameter(6, PreparedStatementData.ParameterType.LONG, Long.valueOf(size));
      psd.addParameter(7, item.getAccountId());

      PreparedStatementData psdu = new PreparedStatementData(2);
      psdu.setQueryStr(strings[370]);
      psdu.addParameter(0, PreparedStatementData.ParameterType.LONG, Long.valueOf(size));
      psdu.addParameter(1, item.getOwner());

      PreparedStatementData[] psdAll = new PreparedStatementData[] { psd, psdu };
      boolean res = DBUtil.doUpdateTransaction(psdAll, getDataSource());

      // Drop the cached user and account so the next read sees the usage changed by the
      // transaction.
      this.cache.delete(getUserCacheKey(item.getOwner()));
      if (item.getAccountId() != null) {
        this.cache.delete(ACT_CACHE_PREFIX + item.getAccountId());
      }
      return res;
    } catch (SQLException ex) {
      throw new GWException(strings[478], Messages.getMessage(strings[478], item.getItem()), ex);
    }
  }

  @Override
  public GWItem getItem(String itemId) {
    GWItem item = null;
    try {
      item = (GWItem) this.cache.get(ITM_CACHE_PREFIX + itemId);
      if (item != null) {
        return item;
      }
      PreparedStatementData psd = new PreparedStatementData(1);
      psd.setQueryStr(strings[127]);
      psd.addParameter(0, itemId);
      String[][] rows = DBUtil.doQuery(psd, getDataSource());
      // An empty result returns null and caches nothing, so a later call queries again.
      if (rows != null) {
        if (rows.length == 0) {
          return item;
        }
        item = parseItem(rows[0]);
        // View counts are filled in before caching, so the cached item carries them.
        this.updateViewCounts(Arrays.asList(item));
        this.cache.set(ITM_CACHE_PREFIX + itemId, item);
      }
      return item;
    } catch (Exception ex) {
      throw new GWException(strings[126], Messages.getMessage(strings[126], itemId), ex);
    }
  }

  /**
   * Updates only the fields the caller set: null or empty strings and negative numbers mean "leave
   * unchanged", while the listed flag is always written. When a size is given, the stored size is
   * first taken off the owner's usage, the quota is checked, and the new size is added back at the
   * end. These are three separate database calls, not one transaction.
   */
  @Override
  public boolean updateItem(GWItem item) {
    try {
      if (item.getSize() >= 0L) {
        GWItem storedItem = getItem(item.getId());
        PreparedStatementData psd1 = new PreparedStatementData(1);
        psd1.setQueryStr(strings[79]);
        psd1.addParameter(0, PreparedStatementData.ParameterType.LONG, Long.valueOf(storedItem.getSize()));
        psd1.addParameter(1, storedItem.getOwner());
        // Runs the same statement deleteItem pairs with the row delete, using the stored size and
        // owner. If no row is affected, the update is aborted before any field changes.
        boolean res1 = DBUtil.doUpdate(psd1, getDataSource()) > 0;
        if (res1) {
          long storageUsage = 0L;
          long max = 0L;

          GWUser u = getUser(item.getOwner());
          if (u.getAccountId() != null) {
            GWAccount a = getAccount(u.getAccountId());
            storageUsage = a.getStorageUsage();
            max = a.getStorageQuota();
          } else {
            storageUsage = u.getStorageUsage();
            max = u.getStorageQuota();
          }
          log.info(Messages.getMessage(strings[374], new String[] { item.getOwner(), String.valueOf(storageUsage), String.valueOf(max) }));
          // Here the limit is reached only when usage strictly exceeds the quota, so filling it
          // exactly is allowed. For example, usage 90 plus size 10 against quota 100 passes.
          if ((max != -1L) && (storageUsage + item.getSize() > max)) {
            PreparedStatementData psdBack = new PreparedStatementData(2);
            psdBack.setQueryStr(strings[370]);
            psdBack.addParameter(0, PreparedStatementData.ParameterType.LONG, Long.valueOf(storedItem.getSize()));
            psdBack.addParameter(1, storedItem.getOwner());
            DBUtil.doUpdate(psdBack, getDataSource());
            throw new GWException(Messages.getString(strings[377]));
          }
        } else {
          throw new GWException(strings[368] + item.getItem() + strings[379]);
        }
      }

      String itemId = item.getId();
      List<PreparedStatementData> psds = new ArrayList<PreparedStatementData>();
      if ((item.getOwner() != null) && (item.getOwner().compareTo("") != 0)) {
        PreparedStatementData psd = DBUtil.getSingleUpdatePreparedStatementData(strings[367], item.getOwner(), itemId);
        psds.add(psd);
      }
      if ((item.getAccountId() != null) && (item.getAccountId().compareTo("") != 0)) {
        PreparedStatementData psd = DBUtil.getSingleUpdatePreparedStatementData(strings[14], item.getAccountId(), itemId);
        psds.add(psd);
      }
      if ((item.getItem() != null) && (item.getItem().compareTo("") != 0)) {
        PreparedStatementData psd = DBUtil.getSingleUpdatePreparedStatementData(strings[369], item.getItem(), itemId);
        psds.add(psd);
      }
      String ownerfolder = item.getOwnerFolder();
      // "/" is the root folder and is stored as null. An empty or null folder leaves the column
      // unchanged.
      if (ownerfolder != null && ownerfolder.compareTo("/") == 0) {
        PreparedStatementData psd = DBUtil.getSingleUpdatePreparedStatementData(strings[381], null, itemId);
        psds.add(psd);
      } else if (ownerfolder != null && (ownerfolder.compareTo("") != 0)) {
        PreparedStatementData psd = DBUtil.getSingleUpdatePreparedStatementData(strings[381], ownerfolder, itemId);
        psds.add(psd);
      }
      String access = item.getAccess() == null ? null : item.getAccess().toString();
      if ((access != null) && (access.compareTo("") != 0)) {
        PreparedStatementData psd = DBUtil.getSingleUpdatePreparedStatementData(strings[378], access, itemId);
        psds.add(psd);
      }
      if (item.getModified() != null) {
        PreparedStatementData psd = DBUtil.getSingleUpdatePreparedStatementData(strings[372], PreparedStatementData.ParameterType.TIMESTAMP, new Timestamp(item.getModified().getTime()), itemId);
        psds.add(psd);
      }
      long size = item.getSize();
      if (size >= 0L) {
        PreparedStatementData psd = DBUtil.getSingleUpdatePreparedStatementData(strings[371], PreparedStatementData.ParameterType.LONG, Long.valueOf(size), itemId);
        psds.add(psd);
      }
      int numComments = item.getNumComments();
      if (numComments >= 0) {
        PreparedStatementData psd = DBUtil.getSingleUpdatePreparedStatementData(strings[373], PreparedStatementData.ParameterType.INTEGER, Integer.valueOf(numComments), itemId);
        psds.add(psd);
      }
      int numRatings = item.getNumRatings();
      if (numRatings >= 0) {
        PreparedStatementData psd = DBUtil.getSingleUpdatePreparedStatementData(strings[380], PreparedStatementData.ParameterType.INTEGER, Integer.valueOf(numRatings), itemId);
        psds.add(psd);
      }
      float avgRating = item.getAvgRating();
      if (avgRating >= 0.0F) {
        PreparedStatementData psd = DBUtil.getSingleUpdatePreparedStatementData(strings[376], PreparedStatementData.ParameterType.FLOAT, Float.valueOf(avgRating), itemId);
        psds.add(psd);
      }
      // The listed flag has no "unset" value, so it is written on every update.
      PreparedStatementData psd = DBUtil.getSingleUpdatePreparedStatementData(strings[375], PreparedStatementData.ParameterType.BOOLEAN, Boolean.valueOf(item.isListed()), itemId);
      psds.add(psd);

      PreparedStatementData[] psdAll = psds.toArray(new PreparedStatementData[psds.size()]);
      boolean res2 = DBUtil.doUpdateTransaction(psdAll, getDataSource());

      this.cache.delete(getUserCacheKey(item.getOwner()));
      if (item.getAccountId() != null) {
        this.cache.delete(ACT_CACHE_PREFIX + item.getAccountId());
      }
      this.cache.delete(ITM_CACHE_PREFIX + item.getId());

      // The new size is added back only if the field updates committed. A failure here is reported
      // through the return value.
      if ((res2) &&
          (item.getSize() >= 0L)) {
        PreparedStatementData psd2 = new PreparedStatementData(2);
        psd2.setQueryStr(strings[370]);
        psd2.addParameter(0, PreparedStatementData.ParameterType.LONG, Long.valueOf(item.getSize()));
        psd2.addParameter(1, item.getOwner());
        PreparedStatementData[] psdAll2 = { psd2 };
        res2 = DBUtil.doUpdateTransaction(psdAll2, getDataSource());
      }

      return res2;
    } catch (SQLException ex) {
      throw new GWException(strings[3], Messages.getMessage(strings[3], item.getItem()), ex);
    }
  }

  @Override
  public boolean deleteItem(String itemId) {
    try {
      PreparedStatementData psd1 = new PreparedStatementData(1);
      psd1.setQueryStr(strings[80]);
      psd1.addParameter(0, itemId);

      // A missing item makes getItem return null. The dereference below then fails and is reported
      // as a GWException.
      GWItem item = getItem(itemId);

      // Caches are dropped before the transaction runs. They are dropped even if the delete then
      // fails.
      this.cache.delete(getUserCacheKey(item.getOwner()));
      if (item.getAccountId() != null) {
        this.cache.delete(ACT_CACHE_PREFIX + item.getAccountId());
      }
      this.cache.delete(ITM_CACHE_PREFIX + item.getId());

      PreparedStatementData psd2 = new PreparedStatementData(2);
      psd2.setQueryStr(strings[79]);
      psd2.addParameter(0, PreparedStatementData.ParameterType.LONG, Long.valueOf(item.getSize()));
      psd2.addParameter(1, item.getOwner());

      // The row delete and the usage change commit together or not at all.
      PreparedStatementData[] psdAll = new PreparedStatementData[] { psd1, psd2 };
      log.info(Messages.getMessage(strings[82], item.getId(), String.valueOf(item.getSize())));
      return DBUtil.doUpdateTransaction(psdAll, getDataSource());
    } catch (Exception ex) {
      PortalLogger.debug(ex);
      throw new GWException(strings[81], Messages.getMessage(strings[81], itemId), ex);
    }
  }

  @Override
  public boolean protectItem(String itemId, boolean doProtect) {
    try {
      // The item cache is dropped whatever the update returned.
      boolean res = DBUtil.doUpdate(DBUtil.getSingleUpdatePreparedStatementData(strings[2], PreparedStatementData.ParameterType.BOOLEAN, Boolean.valueOf(doProtect), itemId), getDataSource()) > 0;
      this.cache.delete(ITM_CACHE_PREFIX + itemId);
      return res;
    } catch (Exception ex) {
      PortalLogger.debug(ex);
      throw new GWException(strings[3], Messages.getMessage(strings[3], itemId), ex);
    }
  }

  @Override
  public boolean removeItemFromAccount(GWItem item) {
    try {
      // Clears the account column using the same statement updateItem uses to set it.
      this.cache.delete(ITM_CACHE_PREFIX + item.getId());
      PreparedStatementData psd = new PreparedStatementData(1);
      psd.setQueryStr(strings[14]);
      psd.addParameter(0, null);
      psd.addParameter(1, item.getId());
      return DBUtil.doUpdate(psd, getDataSource()) > 0;
    } catch (Exception ex) {
      throw new GWException(strings[3], Messages.getMessage(strings[3], item.getItem()), ex);
    }
  }

  @Override
  public GWItemStatus getItemStatus(String itemId) {
    try {
      PreparedStatementData psd = new PreparedStatementData(1);
      psd.setQueryStr(strings[230]);
      psd.addParameter(0, itemId);
      String[][] rows = DBUtil.doQuery(psd, getDataSource());
      // Exactly one row with a non-null first column is required. Otherwise there is no status and
      // null is returned.
      if (rows == null || rows.length != 1 || rows[0][0] == null) {
        return null;
      }
      // An unknown status name makes valueOf throw, which is reported as a GWException.
      GWItemStatus status = new GWItemStatus(rows[0][0], GWItemStatusType.valueOf(rows[0][1]), rows[0][2], rows[0][3], rows[0][4]);
      return status;
    } catch (Exception ex) {
      throw new GWException(strings[231], Messages.getMessage(strings[231], itemId), ex);
    }
  }

  @Override
  public boolean updateItemStatus(GWItemStatus status) {
    try {
      PreparedStatementData psd = new PreparedStatementData(5);
      psd.setQueryStr(strings[388]);
      psd.addParameter(0, status.getStatus().toString());
      psd.addParameter(1, status.getStatusMessage());
      psd.addParameter(2, status.getFilename());
      psd.addParameter(3, status.getUploadId());
      psd.addParameter(4, status.getItemId());
      return DBUtil.doUpdate(psd, getDataSource()) > 0;
    } catch (Exception ex) {
      throw new GWException(strings[389], Messages.getMessage(strings[389], status.getItemId()), ex);
    }
  }

  @Override
  public boolean createItemStatus(GWItemStatus status) {
    try {
      PreparedStatementData psd = new PreparedStatementData(5);
      psd.setQueryStr(strings[421]);
      psd.addParameter(0, status.getItemId());
      psd.addParameter(1, status.getStatus().toString());
      psd.addParameter(2, status.getStatusMessage());
      psd.addParameter(3, status.getFilename());
      psd.addParameter(4, status.getUploadId());
      return DBUtil.doUpdate(psd, getDataSource()) > 0;
    } catch (Exception ex) {
      throw new GWException(strings[420], Messages.getMessage(strings[420], status.getItemId()), ex);
    }
  }

  @Override
  public boolean deleteItemStatus(String itemId) {
    try {
      PreparedStatementData psd = new PreparedStatementData(1);
      psd.setQueryStr(strings[534]);
      psd.addParameter(0, itemId);
      return DBUtil.doUpdate(psd, getDataSource()) > 0;
    } catch (Exception ex) {
      throw new GWException(strings[533], Messages.getMessage(strings[533], itemId), ex);
    }
  }

  @Override
  public boolean incrementItemViews(String itemId, int step) {
    this.cache.delete(ITM_CACHE_PREFIX + itemId);
    // When a view provider is set, it takes the increment, the database is not touched and the
    // result is always true.
    if (this.itemViewProvider != null) {
      boolean result = true;
      this.itemViewProvider.increment(itemId, step);
      return result;
    }
    try {
      PreparedStatementData psd = new PreparedStatementData(2);
      psd.setQueryStr(strings[509]);
      psd.addParameter(0, PreparedStatementData.ParameterType.INTEGER, Integer.valueOf(step));
      psd.addParameter(1, itemId);
      return DBUtil.doUpdate(psd, getDataSource()) > 0;
    } catch (Exception ex) {
      PortalLogger.debug(ex);
      throw new GWException(strings[510], Messages.getMessage(strings[510], itemId), ex);
    }
  }

  @Override
  public boolean deleteItems(List<String> itemIds) {
    try {
      // Two statements per id. Slots for ids whose item is not found stay null at the end of the
      // array.
      PreparedStatementData[] psdAll = new PreparedStatementData[itemIds.size() * 2];
      int i = 0;
      for (String itemId : itemIds) {
        GWItem item = getItem(itemId);
        if (item == null) {
          continue;
        }
        PreparedStatementData psd1 = new PreparedStatementData(2);
        psd1.setQueryStr(strings[80]);
        psd1.addParameter(0, itemId);

        PreparedStatementData psd2 = new PreparedStatementData(2);
        psd2.setQueryStr(strings[79]);
        psd2.addParameter(0, PreparedStatementData.ParameterType.LONG, Long.valueOf(item.getSize()));
        psd2.addParameter(1, item.getOwner());

        psdAll[(i++)] = psd1;
        psdAll[(i++)] = psd2;

        this.cache.delete(getUserCacheKey(item.getOwner()));
        if (item.getAccountId() != null) {
          this.cache.delete(ACT_CACHE_PREFIX + item.getAccountId());
        }
        this.cache.delete(ITM_CACHE_PREFIX + item.getId());
      }
      // When none of the ids resolve to an item, nothing is sent to the database.
      if (i <= 0) {
        return true;
      }
      return DBUtil.doUpdateTransaction(psdAll, getDataSource());
    } catch (Exception ex) {
      PortalLogger.debug(ex);
      throw new GWException(strings[83], Messages.getMessage(strings[83], GWUtil.join(itemIds, ",")), ex);
    }
  }

  @Override
  public List<String> getItemGroupsIds(String itemId) {
    try {
      PreparedStatementData psd = new PreparedStatementData(1);
      psd.setQueryStr(strings[203]);
      psd.addParameter(0, itemId);
      String[][] rows = DBUtil.doQuery(psd, getDataSource());
      if ((rows == null) || (rows.length == 0)) {
        return new ArrayList<String>();
      }
      List<String> lst = new ArrayList<String>(rows.length);
      for (String[] row : rows) {
        lst.add(row[0]);
      }
      return lst;
    } catch (Exception ex) {
      throw new GWException(strings[142], Messages.getMessage(strings[142], itemId), ex);
    }
  }

  @Override
  public List<GWGroup> getItemGroups(String itemId) {
    try {
      PreparedStatementData psd = new PreparedStatementData(1);
      psd.setQueryStr(strings[591]);
      psd.addParameter(0, itemId);
      String[][] rows = DBUtil.doQuery(psd, getDataSource());
      if ((rows == null) || (rows.length == 0)) {
        return new ArrayList<GWGroup>();
      }
      List<GWGroup> lst = new ArrayList<GWGroup>(rows.length);
      for (String[] row : rows) {
        GWGroup group = new GWGroup();
        group
            .setGroupId(row[0])
            .setTitle(row[1])
            .setOwner(row[2])
            .setDescription(row[3])
            .setSnippet(row[4])
            .setTags(row[5])
            .setPhone(row[6])
            .setThumbnail(row[7]);
        // Columns 8 to 11 are access, organization, invitation-only and created. Created must be
        // non-null, or Timestamp.valueOf throws.
        group
            .setAccess(GWGroupAccess.fromString(row[8]))
            .setOrganization(GWUtil.bool(row[9]))
            .setInvitationOnly(GWUtil.bool(row[10]))
            .setCreated(Timestamp.valueOf(row[11]));
        group.setFeaturedItemsId(row[12]);
        // Modified may be null, and is then left unset.
        if (row[13] != null) {
          group.setModified(Timestamp.valueOf(row[13]));
        }
        group.setAccountId(row[14]);
        group.setOpenData(GWUtil.bool(row[15]));
        lst.add(group);
      }
      return lst;
    } catch (Exception ex) {
      throw new GWException(strings[142], Messages.getMessage(strings[142], itemId), ex);
    }
  }

/*
 * Database-backed item, group and folder queries. Rows come back as string arrays, and any failure
 * is rethrown as a GWException carrying a message key.
 */


    @Override
    public List<GWGroup> getItemUserGroups(String itemId, String uname) {
        try {
            PreparedStatementData psData = new PreparedStatementData(1);
            psData.setQueryStr(strings[292]);
            psData.addParameter(0, uname);
            psData.addParameter(1, itemId);
            String[][] rows = DBUtil.doQuery(psData, getDataSource());
            if (rows == null || rows.length == 0) {
                return new ArrayList<GWGroup>();
            }
            List<GWGroup> list = new ArrayList<GWGroup>(rows.length);
            for (String[] row : rows) {
                GWGroup group = new GWGroup();
                // Column positions must match the select list of the query: 0 to 14 are group
                // fields, 15 is the admin flag, and 16 is the open data flag.
                group.setGroupId(row[0])
                        .setTitle(row[1])
                        .setOwner(row[2])
                        .setDescription(row[3])
                        .setSnippet(row[4])
                        .setTags(row[5])
                        .setPhone(row[6])
                        .setThumbnail(row[7]);
                // Timestamp.valueOf expects JDBC escape format, such as "2020-01-31 12:00:00". Any
                // other text throws and is wrapped below.
                group.setAccess(GWGroupAccess.fromString(row[8]))
                        .setOrganization(GWUtil.bool(row[9]))
                        .setInvitationOnly(GWUtil.bool(row[10]))
                        .setCreated(Timestamp.valueOf(row[11]));
                group.setFeaturedItemsId(row[12]);
                // A null modified column leaves the modified time unset, whereas a null created
                // column makes Timestamp.valueOf throw.
                if (row[13] != null) {
                    group.setModified(Timestamp.valueOf(row[13]));
                }
                group.setAccountId(row[14]);
                GWGroupUserMembership membership = new GWGroupUserMembership(group.getGroupId(), uname);
                // Membership is derived from row[15]: null means none, a true value means owner or
                // admin, and a false value means member.
                GWGroupMemberType memberType = GWGroupMemberType.none;
                if (row[15] != null) {
                    if (GWUtil.bool(row[15])) {
                        // An owner is also flagged as admin in row[15], so the owner check must
                        // come first to tell the two apart. A null owner throws here, and the
                        // exception is wrapped as a GWException below.
                        if (group.getOwner().equals(uname)) {
                            memberType = GWGroupMemberType.owner;
                        } else {
                            memberType = GWGroupMemberType.admin;
                        }
                    } else {
                        memberType = GWGroupMemberType.member;
                    }
                }
                membership.setMemberType(memberType);
                group.setUserMembership(membership);                
                group.setOpenData(GWUtil.bool(row[16]));

                list.add(group);
            }
            return list;
        } catch (Exception e) {
            throw new GWException(strings[142], Messages.getMessage(strings[142], itemId), e);
        }
    }


    @Override
    public List<GWGroup> getItemOrgGroups(String itemId, String accountId) {
        try {
            List<GWGroup> list = new ArrayList<GWGroup>();
            PreparedStatementData psData = new PreparedStatementData(2);
            psData.setQueryStr(strings[165]);
            psData.addParameter(0, itemId);
            psData.addParameter(1, accountId);
            String[][] rows = DBUtil.doQuery(psData, getDataSource());
            // Only null is checked here; an empty result simply leaves the list empty.
            if (rows == null) {
                return list;
            }
            for (String[] row : rows) {
                // Only id, title and owner are filled in for organization groups.
                GWGroup group = new GWGroup();
                group.setGroupId(row[0]);
                group.setTitle(row[1]);
                group.setOwner(row[2]);
                list.add(group);
            }
            return list;
        } catch (Exception e) {
            throw new GWException(String.format(strings[164], new Object[]{itemId, accountId}), e);
        }
    }


    @Override
    public List<GWGroup> getItemPublicGroups(String itemId) {
        try {
            PreparedStatementData psData = new PreparedStatementData(1);
            psData.setQueryStr(strings[143]);
            psData.addParameter(0, itemId);
            String[][] rows = DBUtil.doQuery(psData, getDataSource());
            if (rows == null || rows.length == 0) {
                return new ArrayList<GWGroup>();
            }
            List<GWGroup> list = new ArrayList<GWGroup>(rows.length);
            for (String[] row : rows) {
                GWGroup group = new GWGroup();
                // Same layout as the user-group query, except there is no membership column, so
                // open data moves to index 15.
                group.setGroupId(row[0])
                        .setTitle(row[1])
                        .setOwner(row[2])
                        .setDescription(row[3])
                        .setSnippet(row[4])
                        .setTags(row[5])
                        .setPhone(row[6])
                        .setThumbnail(row[7]);
                group.setAccess(GWGroupAccess.fromString(row[8]))
                        .setOrganization(GWUtil.bool(row[9]))
                        .setInvitationOnly(GWUtil.bool(row[10]))
                        .setCreated(Timestamp.valueOf(row[11]));
                group.setFeaturedItemsId(row[12]);
                if (row[13] != null) {
                    group.setModified(Timestamp.valueOf(row[13]));
                }
                group.setAccountId(row[14]);

                group.setOpenData(GWUtil.bool(row[15]));

                list.add(group);
            }
            return list;
        } catch (Exception e) {
            throw new GWException(strings[142], Messages.getMessage(strings[142], itemId), e);
        }
    }


    @Override
    public List<String> getItemPublicGroupIds(String itemId) {
        List<String> list = new ArrayList<String>();
        try {
            PreparedStatementData psData = new PreparedStatementData(1);
            psData.setQueryStr(strings[451]);
            psData.addParameter(0, itemId);
            String[][] rows = DBUtil.doQuery(psData, getDataSource());
            // An empty or missing result yields an empty list, never null.
            if (rows == null || rows.length <= 0) {
                return list;
            }
            for (String[] row : rows) {
                list.add(row[0]);
            }
        } catch (Exception e) {
            throw new GWException(strings[450], Messages.getMessage(strings[450], itemId), e);
        }


        return list;
    }


    @Override
    public List<GWItem> getGroupItems(String groupId) {
        try {
            PreparedStatementData psData = new PreparedStatementData(2);
            psData.setQueryStr(strings[407]);
            // The group id is bound twice because the query refers to it in two places.
            psData.addParameter(0, groupId);
            psData.addParameter(1, groupId);
            String[][] rows = DBUtil.doQuery(psData, getDataSource());
            List<GWItem> list = new ArrayList<GWItem>();
            if (rows == null || rows.length <= 0) {
                return list;
            }
            for (String[] row : rows) {
                list.add(parseItem(row));
            }

            // Stored view counts are reconciled with the provider before the items are returned.
            updateViewCounts(list);
            return list;
        } catch (Exception e) {
            throw new GWException(strings[406], Messages.getMessage(strings[406], groupId), e);
        }
    }

    // Items whose stored view count is missing or lower are pushed to the view provider;
    // otherwise the item takes the provider's higher count.
    private void updateViewCounts(Collection<GWItem> items) {
        // Without a provider, items keep the view counts read from the database and nothing is
        // pushed.
        if (itemViewProvider == null) {
            return;
        }

        Map<String, Integer> itemViewCounts = getItemViewCounts(items);
        Map<String, Integer> newViewCounts = new HashMap<String, Integer>();
        // An item with no provider count, or a provider count below the stored one, is queued to
        // be pushed. If the list holds the same id twice, the later item's value wins.
        for (GWItem item : items) {
            Integer newViewCount = itemViewCounts.get(item.getId());
            if (newViewCount == null) {
                newViewCounts.put(item.getId(), item.getNumViews());
            } else if (newViewCount < item.getNumViews()) {
                newViewCounts.put(item.getId(), item.getNumViews());
            } else {
                // The provider's count is equal or higher, so it replaces the stored value on the
                // item.
                item.setNumViews(newViewCount);
            }

        }
        // The provider is called only when at least one count needs pushing.
        if (newViewCounts.size() > 0) {
            log.info(strings[429] + newViewCounts.size());
            itemViewProvider.setViewCounts(newViewCounts);
        }
    }

    @Override
    public List<GWItem> getGroupPublicItems(String groupId) {
        try {
            PreparedStatementData psData = new PreparedStatementData(2);
            psData.setQueryStr(strings[575] );
            psData.addParameter(0, groupId);
            psData.addParameter(1, groupId);
            String[][] rows = DBUtil.doQuery(psData, getDataSource());
            List<GWItem> list = new ArrayList<GWItem>();
            if (rows == null || rows.length <= 0) {
                return list;
            }

            for (String[] row : rows) {
                list.add(parseItem(row));
            }

            updateViewCounts(list);
            return list;
        } catch (Exception e) {
            throw new GWException(strings[406], Messages.getMessage(strings[406], groupId), e);
        }
    }


    @Override
    public List<String> addItemGroups(String itemId, List<String> groups) {
        // Delegates to the list form, so a single item goes through the same per-group
        // transactions.
        List<String> itemIds = new ArrayList<String>();
        itemIds.add(itemId);
        return addItemGroups(itemIds, groups);
    }

    @Override
    public List<String> addItemGroups(List<String> itemIds, List<String> groups) {
        try {
            // A null or empty group list returns an empty list of failures without touching the
            // database.
            if (groups == null || groups.isEmpty()) {
                return new ArrayList<String>();
            }
            List<String> failedGroups = new ArrayList<String>();
            for (String groupId : groups) {
                // Each group gets its own transaction covering all the items. A failure in one
                // group does not stop the remaining groups.
                PreparedStatementData[] psDatas = new PreparedStatementData[itemIds.size()];
                int i = 0;
                for (String itemId : itemIds) {
                    PreparedStatementData psData = new PreparedStatementData(2);
                    psData.setQueryStr(strings[316]);
                    psData.addParameter(0, itemId);
                    psData.addParameter(1, groupId);
                    psDatas[i++] = psData;
                }
                // Stays false when the transaction throws, so an exception counts as a failure for
                // this group alone.
                boolean downsToAddItemToGroup = false;
                try {
                    downsToAddItemToGroup = DBUtil.doUpdateTransaction(psDatas, getDataSource());
                } catch (Exception e) {
                    PortalLogger.debug(e);
                    log.error(Messages.getMessage(strings[314], GWUtil.join(itemIds, ","), groupId), e);
                }


                // The result holds the groups whose transaction returned false or threw; an empty
                // list means every group succeeded.
                if (!downsToAddItemToGroup) {
                    failedGroups.add(groupId);
                }
            }
            return failedGroups;
        } catch (Exception e) {
            PortalLogger.debug(e);
            throw new GWException(strings[315], Messages.getMessage(strings[315], GWUtil.join(itemIds, ",")), e);
        }
    }


    @Override
    public List<String> removeItemGroups(String itemId, List<String> groups) {
        // Delegates to the list form with a one-element item list.
        List<String> itemIds = new ArrayList<String>();
        itemIds.add(itemId);
        return removeItemGroups(itemIds, groups);
    }

    @Override
    public List<String> removeItemGroups(List<String> itemIds, List<String> groups) {
        try {
            // A null or empty group list returns an empty list without touching the database.
            if (groups == null || groups.isEmpty()) {
                return new ArrayList<String>();
            }
            List<String> remainingGroups = new ArrayList<String>();
            for (String groupId : groups) {
                PreparedStatementData[] psDatas = new PreparedStatementData[itemIds.size()];
                int i = 0;

                for (String itemId : itemIds) {
                    PreparedStatementData psData = new PreparedStatementData(2);
                    psData.setQueryStr(strings[130]);
                    psData.addParameter(0, itemId);
                    psData.addParameter(1, groupId);
                    psDatas[i++] = psData;
                }


                boolean remainingItems = false;
                try {
                    remainingItems = DBUtil.doUpdateTransaction(psDatas, getDataSource());
                } catch (Exception e) {
                    PortalLogger.debug(e);
                    log.error(Messages.getMessage(strings[132], GWUtil.join(itemIds, ","), groupId), e);
                }


                // A group is collected when its transaction returned false or threw, so the result
                // lists the groups the items could not be removed from.
                if (!remainingItems) {
                    remainingGroups.add(groupId);
                }
            }
            return remainingGroups;
        } catch (Exception e) {
            PortalLogger.debug(e);
            throw new GWException(strings[131], Messages.getMessage(strings[131], GWUtil.join(itemIds, ",")), e);
        }
    }

    @Override
    public List<String> removeUserGroupItems(String groupId, String username) {

        List<String> notRemovedGroups = null;

        try {
            PreparedStatementData psData = new PreparedStatementData(2);
            psData.setQueryStr(strings[240]);
            psData.addParameter(0, groupId);
            psData.addParameter(1, username);
            // The number of removed rows is only logged; callers get no failure list from this
            // method.
            int removedRecord = DBUtil.doUpdate(psData, getDataSource());
            log.debug(strings[239] + removedRecord + strings[241]);
        } catch (Exception e) {
            PortalLogger.debug(e);
            throw new GWException(strings[238], Messages.getMessage(strings[238], groupId, username), e);
        }
        return notRemovedGroups;
    }


    @Override
    public boolean isItemAccessible(String username, String itemId) {
        boolean accessible = false;
        try {
            PreparedStatementData psData = new PreparedStatementData(4);
            psData.setQueryStr(strings[215]);
            // The same username and item id pair is bound three times, at indexes 0 to 5, in the
            // order the query expects.
            psData.addParameter(0, username);
            psData.addParameter(1, itemId);
            psData.addParameter(2, username);
            psData.addParameter(3, itemId);
            psData.addParameter(4, username);
            psData.addParameter(5, itemId);
            String[][] rows = DBUtil.doQuery(psData, getDataSource());
            if (rows == null) {
                return accessible;
            }
            // Access is granted as soon as any row's first column is a count above zero. A
            // non-numeric value fails the parse and surfaces as a GWException.
            for (String[] row : rows) {
                if (Integer.parseInt(row[0]) > 0) {
                    accessible = true;
                    break;
                }
            }

            return accessible;
        } catch (Exception e) {
            throw new GWException(strings[214], Messages.getMessage(strings[214], itemId, username), e);
        }
    }

    @Override
    public List<GWItem> getUserContentInFolder(String username, String folderId, int start, int num) {
        // start is 1-based and is turned into a 0-based offset, floored at 0. For example, start
        // 11 gives offset 10, and start 0 or 1 both give offset 0.
        start--;
        start = start < 0 ? 0 : start;
        // A negative num means no limit, so every row from the offset on is returned.
        num = num < 0 ? Integer.MAX_VALUE : num;
        try {
            List<GWItem> list = new ArrayList<GWItem>();
            PreparedStatementData psData = new PreparedStatementData(2);
            // A null folderId selects the query that takes only the username, and the folder
            // parameter is left unbound.
            if (folderId == null) {
                psData.setQueryStr(strings[594]);
                psData.addParameter(0, username);
            } else {
                psData.setQueryStr(strings[593]);
                psData.addParameter(0, username);
                psData.addParameter(1, GWUtil.esc(folderId));
            }
            String[][] rows = DBUtil.doQueryWithLimit(psData, getDataSource(), start, num);
            if (rows == null || rows.length <= 0) {
                return list;
            }

            for (String[] row : rows) {
                list.add(parseItem(row));
            }

            updateViewCounts(list);
            return list;
        } catch (Exception e) {
            // A GWException raised inside the try is rethrown as is, so its own message is not
            // wrapped a second time.
            if (e instanceof GWException) {
                throw (GWException) e;
            }
            throw new GWException(strings[592], Messages.getMessage(strings[592], username, folderId), e);
        }
    }

    @Override
    public List<GWItem> getAllUserContent(String username) {
        try {
            List<GWItem> list = new ArrayList<GWItem>();
            PreparedStatementData psData = new PreparedStatementData(2);
            psData.setQueryStr(strings[78]);
            psData.addParameter(0, username);
            String[][] rows = DBUtil.doQuery(psData, getDataSource());
            if (rows == null || rows.length <= 0) {
                return list;
            }
            for (String[] row : rows) {
                list.add(parseItem(row));
            }
            return list;
        } catch (Exception e) {
            if (e instanceof GWException) {
                throw (GWException) e;
            }
            throw new GWException(strings[77], Messages.getMessage(strings[77], username), e);
        }
    }

    @Override
    public List<String> getAllUserItemsId(String username) {
        try {
            List<String> list = new ArrayList<String>();
            PreparedStatementData psData = new PreparedStatementData(2);
            psData.setQueryStr(strings[346]);
            psData.addParameter(0, username);
            String[][] rows = DBUtil.doQuery(psData, getDataSource());
            if (rows == null || rows.length <= 0) {
                return list;
            }
            for (String[] row : rows) {
                list.add(row[0]);
            }
            return list;
        } catch (Exception e) {
            if (e instanceof GWException) {
                throw (GWException) e;
            }
            throw new GWException(strings[347], Messages.getMessage(strings[347], username), e);
        }
    }

    @Override
    public int getNumUserItemsInFolder(String username, String fid) {
        int num = 0;
        try {
            PreparedStatementData psData = new PreparedStatementData(2);
            if (fid == null) {
                psData.setQueryStr(strings[147]);
                psData.addParameter(0, username);
            } else {
                // The folder query binds the folder id before the username, the reverse of the
                // order used elsewhere in this class.
                psData.setQueryStr(strings[146]);
                psData.addParameter(0, fid);
                psData.addParameter(1, username);
            }
            String[][] rows = DBUtil.doQuery(psData, getDataSource());
            // The count is read only when exactly one row comes back; in every other case the
            // result is 0.
            if (rows != null && rows.length == 1) {
                num = Integer.parseInt(rows[0][0]);
            }
            return num;
        } catch (Exception e) {
            throw new GWException(strings[148], Messages.getMessage(strings[148], username), e);
        }
    }

    @Override
    public int getNumUserItems(String username) {
        int num = 0;
        try {
            PreparedStatementData psData = new PreparedStatementData(1);
            psData.setQueryStr(strings[337]);
            psData.addParameter(0, username);
            String[][] rows = DBUtil.doQuery(psData, getDataSource());
            if (rows != null && rows.length == 1) {
                num = Integer.parseInt(rows[0][0]);
            }
            return num;
        } catch (Exception e) {
            throw new GWException(strings[338], Messages.getMessage(strings[338], username), e);
        }
    }

    @Override
    public String getItemIdIfUserItemExists(String username, String folderId, String itemName) {
        try {
            PreparedStatementData psData = new PreparedStatementData(3);
            // A null folderId selects the query without a folder parameter.
            if (folderId == null) {
                psData.setQueryStr(strings[530]);
                psData.addParameter(0, username);
                psData.addParameter(1, itemName);
            } else {
                psData.setQueryStr(strings[531]);
                psData.addParameter(0, username);
                psData.addParameter(1, GWUtil.esc(folderId));
                psData.addParameter(2, itemName);
            }
            String[][] rows = DBUtil.doQuery(psData, getDataSource());
            // When several rows match, the id from the first row is returned. The result is null
            // when no row matches.
            if (rows != null && rows.length >= 1) {
                return rows[0][0];
            }
            return null;
        } catch (Exception e) {
            throw new GWException(strings[532], Messages.getMessage(strings[532], new String[]{itemName, username, folderId}), e);
        }
    }


    @Override
    public List<GWUserFolder> getUserFolders(String username) {
        try {
            PreparedStatementData psData = new PreparedStatementData(1);
            psData.setQueryStr(strings[470]);
            psData.addParameter(0, username);
            String[][] rows = DBUtil.doQuery(psData, getDataSource());
            if (rows == null || rows.length == 0) {
                return new ArrayList<GWUserFolder>();
            }
            List<GWUserFolder> list = new ArrayList<GWUserFolder>(rows.length);
            for (String[] row : rows) {
                GWUserFolder item = new GWUserFolder();
                // Every folder carries the requested username, and the created column must be in
                // JDBC timestamp format.
                item.setUsername(username).setFolderId(row[0]).setTitle(row[1]).setCreated(Timestamp.valueOf(row[2]));
                list.add(item);
            }
            return list;
        } catch (Exception e) {
            throw new GWException(strings[469], Messages.getMessage(strings[469], username), e);
        }
    }


    @Override
    public boolean createUserFolder(GWUserFolder folder) {
        boolean status = false;
        try {
            PreparedStatementData psData = new PreparedStatementData(3);
            psData.setQueryStr(strings[505]);
            psData.addParameter(0, folder.getUsername());
            psData.addParameter(1, folder.getFolderId());
            psData.addParameter(2, folder.getTitle());
            int result = DBUtil.doUpdate(psData, getDataSource());
            // True only when at least one row was inserted.
            status = result > 0 ? true : false;
        } catch (Exception e) {
            PortalLogger.debug(e);
            throw new GWException(strings[504], Messages.getMessage(strings[504], folder.getUsername(), folder.getFolderId()), e);
        }
        return status;
    }

    @Override
    public GWUserFolder getUserFolder(String username, String folderId) {
        GWUserFolder folder = null;
        try {
            PreparedStatementData psData = new PreparedStatementData(2);
            psData.setQueryStr(strings[416]);
            psData.addParameter(0, username);
            psData.addParameter(1, folderId);
            String[][] rows = DBUtil.doQuery(psData, getDataSource());
            // Only the first matching row is used, and null is returned when the folder does not
            // exist.
            if (rows != null && rows.length != 0) {
                String[] row = rows[0];
                GWUserFolder item = new GWUserFolder();
                item.setUsername(username).setFolderId(row[0]).setTitle(row[1]).setCreated(Timestamp.valueOf(row[2]));
                return item;
            }
        } catch (Exception e) {
            throw new GWException(strings[415], Messages.getMessage(strings[415], folderId, username), e);
        }
        return folder;
    }

    @Override
    public GWUserFolder getUserFolderByTitle(String username, String folderTitle) {
        GWUserFolder folder = null;
        try {
            PreparedStatementData psData = new PreparedStatementData(2);
            psData.setQueryStr(strings[16]);
            psData.addParameter(0, username);
            psData.addParameter(1, folderTitle);
            String[][] rows = DBUtil.doQuery(psData, getDataSource());
            // When several folders share a title, the first row returned wins. Null means no
            // folder has this title.
            if (rows != null && rows.length != 0) {
                String[] row = rows[0];
                GWUserFolder item = new GWUserFolder();
                item.setUsername(username).setFolderId(row[0]).setTitle(row[1]).setCreated(Timestamp.valueOf(row[2]));
                return item;
            }
        } catch (Exception e) {
            throw new GWException(strings[15], Messages.getMessage(strings[15], folderTitle, username), e);
        }
        return folder;
    }

/*
 * Database access for folders, notifications, comments, ratings and relationships. Each method
 * binds its arguments into a prepared statement and runs it against the configured data source.
 * Any failure, including parse errors on returned rows, is rethrown as GWException with the
 * original cause.
 */

  @Override
  public boolean deleteUserFolder(String username, String folderId) {
    boolean deleted = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(2);
      pstd.setQueryStr(strings[65]);
      pstd.addParameter(0, username);
      pstd.addParameter(1, folderId);
      // True only if at least one row was deleted. A missing folder yields false, not an
      // exception.
      deleted = DBUtil.doUpdate(pstd, getDataSource()) > 0;
    } catch (Exception e) {
      // Update methods log the cause at debug level before rethrowing. The query methods in this
      // class do not.
      PortalLogger.debug(e);
      throw new GWException(strings[64], Messages.getMessage(strings[64], username, folderId), e);
    }
    return deleted;
  }

  @Override
  public boolean doesUserFolderExist(String username, String folderId) {
    boolean exists = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(2);
      pstd.setQueryStr(strings[569]);
      pstd.addParameter(0, username);
      pstd.addParameter(1, folderId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());

      // The query is expected to return at least one row, with a count in the first column. A null
      // result means false, but an empty result array fails on rs[0], and that failure is rethrown
      // as GWException.
      exists = rs != null && Integer.parseInt(rs[0][0]) > 0;
    } catch (Exception e) {
      throw new GWException(strings[568], Messages.getMessage(strings[568], folderId, username), e);
    }
    return exists;
  }

  @Override
  public boolean doesUserFolderTitleExist(String username, String folderTitle) {
    boolean exists = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(2);
      pstd.setQueryStr(strings[345]);
      pstd.addParameter(0, username);
      pstd.addParameter(1, folderTitle);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());

      // This works like the folder id check: the first column of the first row is parsed as a
      // count, and any value of 1 or more means the title is taken.
      exists = rs != null && Integer.parseInt(rs[0][0]) > 0;
    } catch (Exception e) {
      throw new GWException(strings[344], Messages.getMessage(strings[344], folderTitle, username), e);
    }
    return exists;
  }

  @Override
  public boolean createNotification(GWNotification n) {
    boolean created = false;
    try {
      JSONObject notifData = n.getData();
      PreparedStatementData pstd = new PreparedStatementData(5);
      pstd.setQueryStr(strings[449]);
      pstd.addParameter(0, n.getId());
      // The type is stored by its toString() and read back with GWNotificationType.valueOf, so
      // that text must match the constant name exactly or later reads of this row fail. The same
      // applies to the target type on the next parameter.
      pstd.addParameter(1, n.getType().toString());
      pstd.addParameter(2, n.getTarget());
      pstd.addParameter(3, n.getTargetType().toString());
      // A missing data object is stored as SQL null rather than as an empty JSON text.
      pstd.addParameter(4, notifData == null ? null : notifData.toString());
      created = DBUtil.doUpdate(pstd, getDataSource()) > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[448], Messages.getMessage(strings[448], n.toString()), e);
    }
    return created;
  }

  @Override
  public List<GWNotification> getUserNotifications(String user) {
    List<GWNotification> list = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(DbConstants.GET_USER_NOTIFS_STM);
      pstd.addParameter(0, user);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // A null or empty result gives an empty list, never null.
      if (rs != null && rs.length != 0) {
        list = new ArrayList<>(rs.length);

        // Columns are read by position: id, type, target, target type, data, created. Any change
        // to the query's select list must keep this order.
        for (String[] row : rs) {
          GWNotification n = new GWNotification();
          n
              .setId(row[0])
              .setType(GWNotificationType.valueOf(row[1]))
              .setTarget(row[2])
              .setTargetType(GWNotificationTargetType.valueOf(row[3]));

          // A null data column stays null. Any other value must parse as JSON, or the whole call
          // fails.
          n.setData(row[4] == null ? null : new JSONObject(row[4]));

          // Timestamp.valueOf needs the JDBC escape form, such as "2000-01-02 03:04:05.0". A null
          // or differently formatted value throws, and one bad row aborts the whole list.
          n.setCreated(Timestamp.valueOf(row[5]));
          list.add(n);
        }
      } else {
        list = new ArrayList<>();
      }
    } catch (Exception e) {
      // This message is built by plain concatenation with the user name, not through Messages like
      // the other failures.
      throw new GWException(strings[200] + user, e);
    }
    return list;
  }

  @Override
  public GWNotification getNotification(String notificationId) {
    GWNotification n = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[167]);
      pstd.addParameter(0, notificationId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // No matching row leaves the result null.
      if (rs != null && rs.length != 0) {
        String[] row = rs[0];
        n = new GWNotification();
        n
            .setId(row[0])
            .setType(GWNotificationType.valueOf(row[1]))
            .setTarget(row[2])
            .setTargetType(GWNotificationTargetType.valueOf(row[3]));

        n.setData(row[4] == null ? null : new JSONObject(row[4]));

        n.setCreated(Timestamp.valueOf(row[5]));
      }
    } catch (Exception e) {
      throw new GWException(strings[166], Messages.getMessage(strings[166], notificationId), e);
    }
    return n;
  }

  @Override
  public boolean deleteNotification(String notificationId) {
    boolean deleted = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[596]);
      pstd.addParameter(0, notificationId);
      deleted = DBUtil.doUpdate(pstd, getDataSource()) > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[595], Messages.getMessage(strings[595], notificationId), e);
    }

    return deleted;
  }

  @Override
  public boolean deleteUserNotifications(String user) {
    boolean deleted = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(DbConstants.DEL_USER_NOTIFS_STM);
      pstd.addParameter(0, user);
      // True when one or more notifications were removed. A user with none gives false.
      deleted = DBUtil.doUpdate(pstd, getDataSource()) > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[363], Messages.getMessage(strings[363], user), e);
    }

    return deleted;
  }

  @Override
  public boolean addComment(GWComment comment) {
    boolean added = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(4);
      pstd.setQueryStr(strings[12]);
      pstd.addParameter(0, comment.getId());
      pstd.addParameter(1, comment.getItemId());
      pstd.addParameter(2, comment.getOwner());
      pstd.addParameter(3, comment.getComment());
      added = DBUtil.doUpdate(pstd, getDataSource()) > 0;

    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[11], Messages.getMessage(strings[11], comment.getComment()), e);
    }
    return added;
  }

  @Override
  public boolean updateComment(GWComment comment) {
    boolean updated = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(4);
      pstd.setQueryStr(strings[394]);
      // The comment text is bound before the id, matching the placeholder order of the update
      // statement.
      pstd.addParameter(0, comment.getComment());
      pstd.addParameter(1, comment.getId());
      updated = DBUtil.doUpdate(pstd, getDataSource()) > 0;

    } catch (Exception e) {
      throw new GWException(strings[395], Messages.getMessage(strings[395], comment.getId()), e);
    }
    return updated;
  }

  @Override
  public boolean deleteComment(String commentId) {
    boolean deleted = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[259]);
      pstd.addParameter(0, commentId);
      deleted = DBUtil.doUpdate(pstd, getDataSource()) > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[258], Messages.getMessage(strings[258], commentId), e);
    }

    return deleted;
  }

  @Override
  public List<GWComment> getItemComments(String itemId) {
    List<GWComment> list = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[68]);
      pstd.addParameter(0, itemId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      if (rs != null && rs.length != 0) {
        list = new ArrayList<>(rs.length);
        // Columns: id, item id, owner, created, comment text. Timestamp.valueOf throws on a null
        // or malformed created value, which fails the whole list.
        for (String[] row : rs) {
          GWComment c = new GWComment();
          c
              .setId(row[0])
              .setItemId(row[1])
              .setOwner(row[2])
              .setCreated(Timestamp.valueOf(row[3]))
              .setComment(row[4]);
          list.add(c);
        }
      } else {
        list = new ArrayList<>();
      }
    } catch (Exception e) {
      throw new GWException(strings[69], Messages.getMessage(strings[69], itemId), e);
    }
    return list;
  }

  @Override
  public GWComment getComment(String commentId) {
    GWComment comment = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[157]);
      pstd.addParameter(0, commentId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // Only the first row is used if the query returns several.
      if (rs != null && rs.length != 0) {
        String[] row = rs[0];
        comment = new GWComment();
        comment
            .setId(row[0])
            .setItemId(row[1])
            .setOwner(row[2])
            .setCreated(Timestamp.valueOf(row[3]))
            .setComment(row[4]);
      }
    } catch (Exception e) {
      throw new GWException(strings[156], Messages.getMessage(strings[156], commentId), e);
    }
    return comment;
  }

  @Override
  public int getItemNumComments(String itemId) {
    int n = 0;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[207]);
      pstd.addParameter(0, itemId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // Any result other than a single row leaves the count at 0.
      if (rs != null && rs.length == 1) {
        n = Integer.parseInt(rs[0][0]);
      }
    } catch (Exception e) {
      throw new GWException(strings[206], Messages.getMessage(strings[206], itemId), e);
    }
    return n;
  }

  @Override
  public List<String> getItemCommenters(String itemId){
    List<String> commenters = new ArrayList<String>();
      try{
          PreparedStatementData pstd = new PreparedStatementData();
          pstd.setQueryStr(strings[242]);
          pstd.addParameter(0, itemId);
          String commenterRows[][] = DBUtil.doQuery(pstd, getDataSource());
          // Only the first column of each row is kept. The list is never null and stays empty when
          // nothing matches.
          if (commenterRows != null && commenterRows.length > 0){
              for(String[] commenterRow : commenterRows){
                  commenters.add(commenterRow[0]);
              }
          }
      }catch(Exception ex){
          throw new GWException(strings[243], Messages.getString(strings[243]), ex);
      }
      return commenters;
  }

  @Override
  public boolean addRating(GWRating r) {
    boolean added = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(4);
      pstd.setQueryStr(strings[362]);
      pstd.addParameter(0, r.getId());
      pstd.addParameter(1, r.getItemId());
      pstd.addParameter(2, r.getOwner());
      // The rating is bound with the FLOAT type rather than as text.
      pstd.addParameter(3, PreparedStatementData.ParameterType.FLOAT, r.getRating());
      added = DBUtil.doUpdate(pstd, getDataSource()) > 0;

    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[361], Messages.getMessage(strings[361], r.getItemId()), e);
    }
    return added;
  }

  @Override
  public boolean deleteRating(String ratingId) {
    boolean deleted = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[486]);
      pstd.addParameter(0, ratingId);
      deleted = DBUtil.doUpdate(pstd, getDataSource()) > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[487], Messages.getMessage(strings[487], ratingId), e);
    }

    return deleted;
  }

  @Override
  public float getItemAvgRating(String itemId) {
    float avgRating = 0;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[305]);
      pstd.addParameter(0, itemId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      if (rs != null && rs.length == 1) {
        // A null average, as an aggregate gives when an item has no ratings, maps to 0. A result
        // that is not a single row also leaves 0.
        avgRating = rs[0][0] == null ? 0 : Float.parseFloat(rs[0][0]);
      }
    } catch (Exception e) {
      throw new GWException(strings[304], Messages.getMessage(strings[304], itemId), e);
    }
    return avgRating;
  }

  @Override
  public GWRating getItemUserRating(String user, String itemId) {
    GWRating rating = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(2);
      pstd.setQueryStr(strings[276]);
      // The item id is bound first and the user second, the reverse of the method's argument
      // order. This order must follow the placeholders in the query text.
      pstd.addParameter(0, itemId);
      pstd.addParameter(1, user);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // A user rating is built only when exactly one row comes back. Zero or several rows both
      // give null.
      if (rs != null && rs.length == 1) {
        String row[] = rs[0];
        rating = new GWRating();
        rating
            .setId(row[0])
            .setItemId(row[1])
            .setOwner(row[2])
            .setCreated(Timestamp.valueOf(row[3]))
            .setRating(Float.parseFloat(row[4]));
      }
    } catch (Exception e) {
      throw new GWException(strings[275], Messages.getMessage(strings[275], itemId, user), e);
    }
    return rating;
  }

  @Override
  public List<GWRating> getItemRatings(String itemId) {
    List<GWRating> list = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[508]);
      pstd.addParameter(0, itemId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      if (rs != null && rs.length != 0) {
        list = new ArrayList<>(rs.length);
        for (String[] row : rs) {
          GWRating r = new GWRating();
          r
              .setId(row[0])
              .setItemId(row[1])
              .setOwner(row[2])
              .setCreated(Timestamp.valueOf(row[3]))
              .setRating(Float.parseFloat(row[4]));
          list.add(r);
        }
      } else {
        list = new ArrayList<>();
      }
    } catch (Exception e) {
      throw new GWException(strings[507], Messages.getMessage(strings[507], itemId), e);
    }
    return list;
  }

  @Override
  public int getItemNumRatings(String itemId) {
    int n = 0;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[425]);
      pstd.addParameter(0, itemId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // Any result other than a single row leaves the count at 0.
      if (rs != null && rs.length == 1) {
        n = Integer.parseInt(rs[0][0]);
      }
    } catch (Exception e) {
      throw new GWException(strings[426], Messages.getMessage(strings[426], itemId), e);
    }
    return n;
  }

  @Override
  public boolean addRelationship(GWRelationship r) {
    boolean added = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(5);
      pstd.setQueryStr(strings[124]);
      pstd.addParameter(0, r.getId());
      pstd.addParameter(1, r.getOwner());
      pstd.addParameter(2, r.getOriginItemId());
      pstd.addParameter(3, r.getDestinationItemId());
      pstd.addParameter(4, r.getRelationshipType());
      added = DBUtil.doUpdate(pstd, getDataSource()) > 0;

    } catch (Exception e) {
      PortalLogger.debug(e);
      // The message arguments are passed as an array in the order owner, origin, destination,
      // type.
      throw new GWException(
          strings[125],
          Messages.getMessage(
              strings[125],
              new String[] {
                r.getOwner(),
                r.getOriginItemId(),
                r.getDestinationItemId(),
                r.getRelationshipType()
              }),
          e);
    }
    return added;
  }

  @Override
  public boolean deleteRelationship(String relationshipId) {
    boolean deleted = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[475]);
      pstd.addParameter(0, relationshipId);
      deleted = DBUtil.doUpdate(pstd, getDataSource()) > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[476], Messages.getMessage(strings[476], relationshipId), e);
    }
    return deleted;
  }

  @Override
  public List<GWRelationship> getDestinationItemRelationships(
      String destItemId, String relationshipType) {
    List<GWRelationship> list = null;
    try {
      PreparedStatementData pstd = null;
      // A null relationship type picks the query with only the item filter, so every type is
      // returned. A non-null type adds a second bound parameter.
      if (relationshipType == null) {
        pstd = new PreparedStatementData(1);
        pstd.setQueryStr(strings[537]);
        pstd.addParameter(0, destItemId);
      } else {
        pstd = new PreparedStatementData(2);
        pstd.setQueryStr(strings[538]);
        pstd.addParameter(0, destItemId);
        pstd.addParameter(1, relationshipType);
      }

      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // Unlike the user and item lists, this returns null rather than an empty list when nothing
      // matches, so callers must check for null.
      if (rs != null && rs.length != 0) {
        list = new ArrayList<>(rs.length);
        for (String[] row : rs) {
          GWRelationship r = new GWRelationship();
          // Columns: id, owner, created, origin item, destination item, type. The same positions
          // are used in every relationship reader in this class.
          r
              .setId(row[0])
              .setOwner(row[1])
              .setCreated(Timestamp.valueOf(row[2]));
          r
              .setOriginItemId(row[3])
              .setDestinationItemId(row[4])
              .setRelationshipType(row[5]);
          list.add(r);
        }
      }
    } catch (Exception e) {
      throw new GWException(
          strings[539], Messages.getMessage(strings[539], destItemId, relationshipType), e);
    }
    return list;
  }

  @Override
  public List<GWRelationship> getOriginItemRelationships(
      String originItemId, String relationshipType) {
    List<GWRelationship> list = null;
    try {
      PreparedStatementData pstd = null;
      // A null relationship type means no type filter. Only the origin item id is bound then.
      if (relationshipType == null) {
        pstd = new PreparedStatementData(1);
        pstd.setQueryStr(strings[287]);
        pstd.addParameter(0, originItemId);
      } else {
        pstd = new PreparedStatementData(2);
        pstd.setQueryStr(strings[285]);
        pstd.addParameter(0, originItemId);
        pstd.addParameter(1, relationshipType);
      }
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // This also returns null, not an empty list, when no relationship matches.
      if (rs != null && rs.length != 0) {
        list = new ArrayList<>(rs.length);
        for (String[] row : rs) {
          GWRelationship r = new GWRelationship();
          r
              .setId(row[0])
              .setOwner(row[1])
              .setCreated(Timestamp.valueOf(row[2]));
          r
              .setOriginItemId(row[3])
              .setDestinationItemId(row[4])
              .setRelationshipType(row[5]);
          list.add(r);
        }
      }
    } catch (Exception e) {
      throw new GWException(
          strings[286], Messages.getMessage(strings[286], originItemId, relationshipType), e);
    }
    return list;
  }

  @Override
  public GWRelationship getUserRelationship(
      String username, String originItemId, String destItemId, String relationshipType) {
    GWRelationship relationship = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(2);
      pstd.setQueryStr(strings[327]);
      pstd.addParameter(0, username);
      pstd.addParameter(1, originItemId);
      pstd.addParameter(2, destItemId);
      pstd.addParameter(3, relationshipType);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // A relationship is returned only for exactly one matching row. Otherwise the result is
      // null.
      if (rs != null && rs.length == 1) {
        String row[] = rs[0];
        relationship = new GWRelationship();
        relationship
            .setId(row[0])
            .setOwner(row[1])
            .setCreated(Timestamp.valueOf(row[2]));
        relationship
            .setOriginItemId(row[3])
            .setDestinationItemId(row[4])
            .setRelationshipType(row[5]);
      }
    } catch (Exception e) {
      throw new GWException(
          strings[328],
          Messages.getMessage(strings[328], new String[] {username, originItemId, destItemId, relationshipType}),
          e);
    }
    return relationship;
  }

  @Override
  public List<GWRelationship> getUserRelationships(String username) {
    // Unlike the item relationship lookups, this list is never null.
    List<GWRelationship> list = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[118]);
      pstd.addParameter(0, username);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      if (rs != null && rs.length != 0) {
        list = new ArrayList<>(rs.length);
        for (String[] row : rs) {
          GWRelationship r = new GWRelationship();
          r
              .setId(row[0])
              .setOwner(row[1])
              .setCreated(Timestamp.valueOf(row[2]));
          r
              .setOriginItemId(row[3])
              .setDestinationItemId(row[4])
              .setRelationshipType(row[5]);
          list.add(r);
        }
      } else {
        list = new ArrayList<>();
      }
    } catch (Exception e) {
      throw new GWException(strings[119], Messages.getMessage(strings[119], username), e);
    }
    return list;
  }

/*
 * Database layer backed by a data source, with a memory cache for accounts.
 */
  
  
  /**
   * Storage usage and MFA admins are computed only on a cache miss; a cache hit returns whatever
   * was stored at that time. Returns null for an empty id or when no row matches.
   */
  @Override
  public GWAccount getAccount(String accountId)
  {
    if(GWUtil.isEmpty(accountId)) {
      return null;
    }
    
    GWAccount act = null;
    try{
      // look in cache first
      act = (GWAccount)cache.get(ACT_CACHE_PREFIX + accountId);
      if(act != null) {
        return act;
      }
      
      PreparedStatementData pd = new PreparedStatementData(1);
      pd.setQueryStr(strings[20]);
      pd.addParameter(0,accountId);
      
      String[][] results = DBUtil.doQuery(pd, getDataSource());
      if(results == null || results.length == 0) {
        return null;
      }
      
      // build the account and add its storage usage
      act = parseAccount(results[0]);
      // Total usage is database storage plus file resources, e.g. 1024 + 512 = 1536.
      // getAccountStorageUsage yields -1 when it finds no row, and that value enters the sum as
      // is.
      act.setStorageUsage(getAccountStorageUsage(accountId) +
                          getAccountFileResourceUsage(accountId));
      
      // only retrieve MFA admins if it was set on
      if (act.isMfaEnabled()) {
        // Null, not an empty list, when MFA is off. updateAccount treats null admins as "do not
        // touch", so passing this account back does not erase admin rows.
        act.setMfaAdmins(getAccountUsernames(accountId));
      } else {
        act.setMfaAdmins(null);
      }    
      
      
      // update the cache
      cache.set(ACT_CACHE_PREFIX + act.getId(), act);          
      // The urlKey mapping is only cached when a key exists, so no entry is keyed on "prefix +
      // null".
      if(act.getUrlKey() != null) {
        cache.set(ACTKEY_CACHE_PREFIX + act.getUrlKey(), act.getId());
      }
      
      return act;

    }catch(Exception e){
      throw new GWException(strings[21],
                            Messages.getMessage(strings[21] , accountId), e);
    }
  }
  
  @Override
  public GWAccount getAccountByUrlKey(String urlKey)
  {
    if(GWUtil.isEmpty(urlKey)) {
      return null;
    }
    
    GWAccount act = null;
    try{
      // look in cache first
      String actId = (String)cache.get(ACTKEY_CACHE_PREFIX + urlKey);
      if(actId != null) {
        act = (GWAccount)cache.get(ACT_CACHE_PREFIX + actId);
        if(act != null) {
          return act;
        }
      }
      
      PreparedStatementData pd = new PreparedStatementData(1);
      pd.setQueryStr(strings[256]);
      pd.addParameter(0,urlKey);
      
      String[][] results = DBUtil.doQuery(pd, getDataSource());
      if(results == null || results.length == 0) {
        return null;
      }
      
      // build the account and add its storage usage
      String[] resultSet = results[0];
      act = parseAccount(resultSet);
      // The first column of the result row is taken as the account id.
      act.setStorageUsage(getAccountStorageUsage(resultSet[0]) +
                          getAccountFileResourceUsage(resultSet[0]));
      
      // only retrieve MFA admins if it was set on
      if (act.isMfaEnabled()) {
        act.setMfaAdmins(getAccountUsernames(act.getId()));
      } else {
        act.setMfaAdmins(null);
      }
      
      // update the cache
      cache.set(ACT_CACHE_PREFIX + act.getId(), act);          
      cache.set(ACTKEY_CACHE_PREFIX + urlKey, act.getId());
      
      return act;

    }catch(Exception e){
      throw new GWException(strings[255],
                            Messages.getMessage(strings[255] , urlKey), e);
    }
  }  
  
  @Override
  public GWAccount getAccountBySubscriptionId(String subscriptionId)
  {
    if(GWUtil.isEmpty(subscriptionId)) {
      return null;
    }
    
    GWAccount act = null;
    try{
      // look in cache first
      String actId = (String)cache.get(ACT_SUB_ID_CACHE_PREFIX + subscriptionId);
      if(actId != null) {
        act = (GWAccount)cache.get(ACT_CACHE_PREFIX + actId);
        if(act != null) {
          return act;
        }
      }
      
      PreparedStatementData pd = new PreparedStatementData(1);
      pd.setQueryStr(strings[358]);
      pd.addParameter(0, subscriptionId);
      
      String[][] results = DBUtil.doQuery(pd, getDataSource());
      if(results == null || results.length == 0) {
        return null;
      }
      
      // build the account and add its storage usage
      String[] resultSet = results[0];
      act = parseAccount(resultSet);
      act.setStorageUsage(getAccountStorageUsage(resultSet[0]) +
                          getAccountFileResourceUsage(resultSet[0]));
      
      // only retrieve MFA admins if it was set on
      if (act.isMfaEnabled()) {
        act.setMfaAdmins(getAccountUsernames(act.getId()));
      } else {
        act.setMfaAdmins(null);
      }
      
      // update the cache
      cache.set(ACT_CACHE_PREFIX + act.getId(), act);          
      // The mapping holds only the id, so after updateAccount removes the account entry this
      // lookup reloads the account from the database.
      cache.set(ACT_SUB_ID_CACHE_PREFIX + subscriptionId, act.getId());
      
      return act;

    }catch(Exception e){
      throw new GWException(strings[21],
                            Messages.getMessage(strings[21] , subscriptionId), e);
    }
  }   
  
  /**
   * This lookup neither reads nor fills the cache; every call queries the database.
   */
  @Override
  public GWAccount getAccountByUrlHostname(String urlHostname)
  {
    if(GWUtil.isEmpty(urlHostname)) {
      return null;
    }
    
    GWAccount act = null;
    try{
      PreparedStatementData pd = new PreparedStatementData(1);
      pd.setQueryStr(strings[251]);
      pd.addParameter(0,urlHostname);
      
      String[][] results = DBUtil.doQuery(pd, getDataSource());
      if(results == null || results.length == 0) {
        return null;
      }
      
      // build the account and add its storage usage
      String[] resultSet = results[0];
      act = parseAccount(resultSet);
      act.setStorageUsage(getAccountStorageUsage(resultSet[0]) +
                          getAccountFileResourceUsage(resultSet[0]));
      
      // only retrieve MFA admins if it was set on
      if (act.isMfaEnabled()) {
        act.setMfaAdmins(getAccountUsernames(act.getId()));
      } else {
        act.setMfaAdmins(null);
      }
      
      return act;

    }catch(Exception e){
      throw new GWException(strings[252],
                            Messages.getMessage(strings[252] , urlHostname), e);
    }
  }  
  
  @Override
  public boolean doesAccountUrlKeyExist(String urlKey)
  {
    try{      
      PreparedStatementData pd = new PreparedStatementData(1);
      pd.setQueryStr(strings[18]);
      pd.addParameter(0,urlKey);
      
      String[][] results = DBUtil.doQuery(pd, getDataSource());
      
      // The query is expected to return a count in the first column. A null result gives false.
      return results != null && Integer.parseInt(results[0][0]) > 0;

    }catch(Exception e){
      throw new GWException(strings[19],
                            Messages.getMessage(strings[17] , urlKey), e);
    }
  }

  /**
   * Returns 0 for an empty id. Returns -1 when there is no row, or when the row's first column is
   * null, because usage keeps its initial value.
   */
  public long getAccountStorageUsage(String accountId)
  {
    if(GWUtil.isEmpty(accountId)) {
      return 0;
    }
    
    long usage = -1;
    try{
      
      PreparedStatementData pd = new PreparedStatementData(1);
      pd.setQueryStr(strings[86]);
      pd.addParameter(0, accountId);
      
      String[][] results = DBUtil.doQuery(pd, getDataSource());
      if(results == null || results.length == 0) {
        return -1;
      }
      
      String[] resultSet = results[0];
      
      if(resultSet[0] != null) {
        usage = Long.parseLong(resultSet[0]);
      }
      
    }catch(Exception e){
      throw new GWException(Messages.getMessage(strings[19], accountId), e);
    }

    return usage;
  }
  
  /**
   * Binds the url item type name first and the account id second. The result is never null: no
   * rows give an empty list.
   */
  @Override
  public List<GWItem> getURLItemsForAccount(String accountId)
  {
    try{
      PreparedStatementData pd = new PreparedStatementData(1);
      pd.setQueryStr(strings[5]);
      pd.addParameter(0, GWItemType.url.name());
      pd.addParameter(1, accountId);
      
      String[][] results = DBUtil.doQuery(pd, getDataSource());
      List<GWItem> items = new ArrayList<GWItem>();
      if(results != null && results.length > 0) {
        for(String[] resultSet : results) {
          GWItem item = new GWItem();
          item.setId(resultSet[0])
              .setItem(resultSet[1]);
          
          items.add(item);
        }
      }
      
      return items;

    }catch(Exception e){
      throw new GWException(strings[4], Messages.getMessage(strings[4], accountId), e);
    }
  }  
  
  @Override
  public List<GWItem> getHostedServiceItemsForAccount(String accountId)
  {
    try{
      PreparedStatementData pd = new PreparedStatementData(1);
      // Same bindings as getURLItemsForAccount. The third column adds the owner.
      pd.setQueryStr(strings[422]);
      pd.addParameter(0, GWItemType.url.name());
      pd.addParameter(1, accountId);
      
      String[][] results = DBUtil.doQuery(pd, getDataSource());
      List<GWItem> items = new ArrayList<GWItem>();
      if(results != null && results.length > 0) {
        for(String[] resultSet : results) {
          GWItem item = new GWItem();
          item.setId(resultSet[0])
              .setItem(resultSet[1])
              .setOwner(resultSet[2]);
          
          items.add(item);
        }
      }
      
      return items;

    }catch(Exception e){
      throw new GWException(strings[4], Messages.getMessage(strings[4], accountId), e);
    }
  }
  
  /**
   * The account row and the quota row go to doUpdateTransaction together, account first, because
   * the quota row is keyed by the account id.
   */
  @Override
  public boolean createAccount(GWAccount act, GWAccountQuota quota)
  {
    try{
      // prepare the statements
      List<PreparedStatementData> pdList = new ArrayList<PreparedStatementData>();
      PreparedStatementData pd = new PreparedStatementData(20);
      pd.setQueryStr(strings[494]);
      // Parameter indexes must follow the placeholder order of the insert text. getAccess() and
      // getSubscriptionState() are dereferenced, so both must be non-null or the call fails with a
      // GWException.
      pd.addParameter(0, act.getId());
      pd.addParameter(1, act.getName());
      pd.addParameter(2, act.getDescription());
      pd.addParameter(3, act.getFeaturedGroupsIds());
      pd.addParameter(4, PreparedStatementData.ParameterType.LONG, act.getStorageQuota());
      pd.addParameter(5, PreparedStatementData.ParameterType.BOOLEAN, act.isCanSharePublic());
      pd.addParameter(6, PreparedStatementData.ParameterType.BOOLEAN, act.isCanSearchPublic());
      pd.addParameter(7, act.getAccess().toString());
      pd.addParameter(8, PreparedStatementData.ParameterType.BOOLEAN, act.isAllSSL());
      pd.addParameter(9, act.getSubscriptionId());
      pd.addParameter(10, act.getCulture());
      pd.addParameter(11, act.getRegion());
      pd.addParameter(12, act.getSubscriptionState().toString());
      pd.addParameter(13, PreparedStatementData.ParameterType.BOOLEAN, act.isCommentsEnabled());
      pd.addParameter(14, PreparedStatementData.ParameterType.BOOLEAN, act.isUseStandardizedQuery());
      pd.addParameter(15, PreparedStatementData.ParameterType.BOOLEAN, act.isCanSignInIDP());
      pd.addParameter(16, PreparedStatementData.ParameterType.BOOLEAN, act.isCanSignInArcGIS());
      pd.addParameter(17, act.getUnits());
      pd.addParameter(18, act.getPortalProperties());
      pd.addParameter(19, act.getSubscriptionType());
      pd.addParameter(20, PreparedStatementData.ParameterType.BOOLEAN, act.isMfaEnabled());
      pdList.add(pd);
      
      pd = new PreparedStatementData(14);
      pd.setQueryStr(strings[493]);

      pd.addParameter(0, act.getId());
      // A missing end date is stored as a null timestamp.
      pd.addParameter(1, PreparedStatementData.ParameterType.TIMESTAMP, quota.getEndDate() != null ? new Timestamp(quota.getEndDate().getTime()) : null);
      pd.addParameter(2, PreparedStatementData.ParameterType.INTEGER, quota.getUserQuota());
      pd.addParameter(3, PreparedStatementData.ParameterType.LONG, quota.getBandwidthQuota());
      pd.addParameter(4, PreparedStatementData.ParameterType.LONG, quota.getBandwidthMax());
      pd.addParameter(5, PreparedStatementData.ParameterType.INTEGER, quota.getGeocodesQuota());
      pd.addParameter(6, PreparedStatementData.ParameterType.LONG, quota.getGeocodesMax());
      pd.addParameter(7, PreparedStatementData.ParameterType.LONG, quota.getTileStorageQuota());
      pd.addParameter(8, PreparedStatementData.ParameterType.LONG, quota.getTileStorageMax());
      pd.addParameter(9, PreparedStatementData.ParameterType.LONG, quota.getFeatureStorageQuota());
      pd.addParameter(10, PreparedStatementData.ParameterType.LONG, quota.getFeatureStorageMax());
      pd.addParameter(11, PreparedStatementData.ParameterType.LONG, quota.getFileStorageQuota());
      pd.addParameter(12, PreparedStatementData.ParameterType.LONG, quota.getFileStorageMax());
      pdList.add(pd);
      
      return DBUtil.doUpdateTransaction(pdList.toArray(new PreparedStatementData[pdList.size()]), getDataSource());
    
    }catch(Exception e){
      // The cause is logged at debug level before it is wrapped, so it is not lost.
      PortalLogger.debug(e);
      throw new GWException(strings[492],
                            Messages.getMessage(strings[492], act.getId()), e);
    }
  }
  
  /**
   * Update an account. Only non-null values are updated; flags are always written.
   *
   * @param act the update account.
   */
  @Override
  public boolean updateAccount(GWAccount act)
  {
    // The cache is cleared before the database write and regardless of its outcome, so the next
    // read always reloads from the database. The old urlKey mapping can only be found through the
    // cached copy; if the account was not cached, that mapping survives but still resolves through
    // the account id, which is now absent.
    try {
      // look up the cached account
      GWAccount cachedAcct = (GWAccount)cache.get(ACT_CACHE_PREFIX + act.getId());
      
      // drop the cached urlKey mapping
      if(cachedAcct != null && cachedAcct.getUrlKey() != null) {
        cache.delete(ACTKEY_CACHE_PREFIX + cachedAcct.getUrlKey());
      }
      
      // delete cache entry since we are updating
      cache.delete(ACT_CACHE_PREFIX + act.getId());
      
      List<PreparedStatementData> pds = new ArrayList<PreparedStatementData>();

      String id = act.getId();
      
      if (act.getName() != null) {
         pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[45],act.getName() ,id));
      }
      
      if (act.getDescription() != null) {
         pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[55],act.getDescription() ,id));
      }
      
      if (act.getFeaturedGroupsIds() != null) {
         pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[50],act.getFeaturedGroupsIds() ,id));
      }

      // Flags are written on every update, so the caller must send the current value of each flag,
      // not only the ones it changed.
      pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[49],PreparedStatementData.ParameterType.BOOLEAN,act.isCanSharePublic()  ,id));
      pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[59],PreparedStatementData.ParameterType.BOOLEAN,act.isCanSearchPublic()  ,id));
      pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[36],PreparedStatementData.ParameterType.BOOLEAN,act.isAllSSL() ,id));
      pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[37],PreparedStatementData.ParameterType.BOOLEAN,act.isUseStandardizedQuery() ,id));
      pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[56],PreparedStatementData.ParameterType.BOOLEAN,act.isCanSignInArcGIS() ,id));
      pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[35],PreparedStatementData.ParameterType.BOOLEAN,act.isCanSignInIDP() ,id));
      pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[51],PreparedStatementData.ParameterType.BOOLEAN,act.isCommentsEnabled() ,id));

      if (act.getThumbnail() != null) {
         pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[54],act.getThumbnail() ,id));
      }
      
      if (act.getUrlKey() != null) {
         pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[38],act.getUrlKey() ,id));
      }
      
      if (act.getUrlHostname() != null) {
         pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[53],act.getUrlHostname() ,id));
      }
      
      if (act.getAccess() != null) {
         pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[44],act.getAccess().toString() ,id));
      }
      
      if (act.getCulture() != null) {
         pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[58],act.getCulture() ,id));
      }
      
      if (act.getRegion() != null) {
         pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[48],act.getRegion() ,id));
      }
      
      // Zero or negative quota means "leave unchanged", so a quota can never be set to 0 here.
      if (act.getStorageQuota() > 0L) {
         pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[46],PreparedStatementData.ParameterType.LONG,act.getStorageQuota() ,id));
      }
      
      if (act.getModified() != null) {
         pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[41],PreparedStatementData.ParameterType.TIMESTAMP,new Timestamp(act.getModified().getTime()) ,id));
      }
      
      int exp = act.getMaxTokenExpirationMinutes();
      // Written only when positive and different from the cached value; with no cached copy it is
      // always written.
      if (exp > 0) {
        boolean changed = true;
        if (cachedAcct != null && cachedAcct.getMaxTokenExpirationMinutes() == exp) {
          changed = false;
        }
        if (changed) { 
          pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[42],PreparedStatementData.ParameterType.INTEGER, exp, id));
        }
      }
      
      int typesMask = act.getListTypes(); 
      // Negative means "leave unchanged", so 0 is a valid mask. Example: cached 3, new 3 is
      // skipped; new 0 is written.
      if (typesMask >= 0) { // allow to update types mask to 0
        boolean changed = true;
        if (cachedAcct != null && cachedAcct.getListTypes() == typesMask) {
          changed = false;
        }
        if (changed) { 
          pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[39],PreparedStatementData.ParameterType.INTEGER, typesMask, id));
        }
      }
      
      if (act.getUnits() != null) {
        pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[57],act.getUnits() ,id));
      }
      
      if (act.getPortalProperties() != null) {
        pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[60],act.getPortalProperties() ,id));
      }
      
      pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[47],PreparedStatementData.ParameterType.BOOLEAN,act.isMfaEnabled() ,id));
      
      // Null admins leave the admin rows untouched. A non-null list, even an empty one, replaces
      // them: the delete is queued before the inserts in the same batch, so the new rows are not
      // removed by it. An empty list clears all admins.
      if (act.getMfaAdmins() != null) {
        // delete any existing admins
        pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[52],id));
        // add any new admins
        for (int ctr=0;ctr<act.getMfaAdmins().size(); ctr++) {
          pds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[43],id,act.getMfaAdmins().get(ctr)));
        }
      }

      // The batch is never empty: the seven flags above and the MFA flag are always added.
      return DBUtil.doUpdateTransaction(pds.toArray(new PreparedStatementData[pds.size()]), getDataSource());
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[40],
                            Messages.getMessage(strings[40] , act.getId()), e);
    }
  } 
  
  /**
   * Update account quota.
   *
   * @param quota the quota.
   */
  @Override
  public boolean updateAccountQuota(GWAccountQuota quota)
  {
    try{
      PreparedStatementData pd = new PreparedStatementData(8);
      pd.setQueryStr(strings[565]);
      // Quota fields take indexes 0 to 11 here, one lower than in createAccount. The account id is
      // bound last, at 12.
      pd.addParameter(0, PreparedStatementData.ParameterType.TIMESTAMP, quota.getEndDate() != null ? new Timestamp(quota.getEndDate().getTime()) : null);
      pd.addParameter(1, PreparedStatementData.ParameterType.INTEGER, quota.getUserQuota());
      pd.addParameter(2, PreparedStatementData.ParameterType.LONG, quota.getBandwidthQuota());
      pd.addParameter(3, PreparedStatementData.ParameterType.LONG, quota.getBandwidthMax());
      pd.addParameter(4, PreparedStatementData.ParameterType.INTEGER, quota.getGeocodesQuota());
      pd.addParameter(5, PreparedStatementData.ParameterType.LONG, quota.getGeocodesMax());
      pd.addParameter(6, PreparedStatementData.ParameterType.LONG, quota.getTileStorageQuota());
      pd.addParameter(7, PreparedStatementData.ParameterType.LONG, quota.getTileStorageMax());
      pd.addParameter(8, PreparedStatementData.ParameterType.LONG, quota.getFeatureStorageQuota());
      pd.addParameter(9, PreparedStatementData.ParameterType.LONG, quota.getFeatureStorageMax());
      pd.addParameter(10, PreparedStatementData.ParameterType.LONG, quota.getFileStorageQuota());
      pd.addParameter(11, PreparedStatementData.ParameterType.LONG, quota.getFileStorageMax());
      pd.addParameter(12, quota.getAccountId());
      
      // True only when at least one row changed, so an unknown account id gives false. The account
      // cache is not touched.
      return DBUtil.doUpdate(pd, getDataSource()) > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[566],
                            Messages.getMessage(strings[566] , quota.getAccountId()), e);
    }
  }

/*
 * Database access for accounts, account users, account content and invitations. Every method wraps
 * any failure, including parse errors on row values, in a GWException.
 */

  //--------------------------------------------------------------------------
  //-------------------------------- Accounts --------------------------------
  //--------------------------------------------------------------------------

	@Override
	public List<GWUser> getAccountUsers(String accountId, 
                                      int start, 
                                      int num, 
                                      String field,
                                      boolean asc)
	{
		try
		{
			// make start zero-based and treat a negative num as no limit
			start = (--start < 0) ? 0 
                            : start;
			num = (num < 0) ? Integer.MAX_VALUE 
                      : num;
			
			// create query
			PreparedStatementData pstmt = new PreparedStatementData(1);
			pstmt.setQueryStr(strings[331]);
			pstmt.addParameter(0, accountId);
			
			// doQuery
			String[][] rs = DBUtil.doQueryWithLimitAndOrderBy(pstmt, getDataSource(), start, num, field, asc);
			if(rs == null || rs.length == 0)
				return new ArrayList<GWUser>();
			
			// populate the list
			List<GWUser> users = new ArrayList<GWUser>(rs.length);
			for (String[] fields : rs) 
			{
				// Column positions must match the select order of the query. Adding or moving a
				// column shifts every index after it.
				GWUser user = new GWUser();
				// Timestamp.valueOf and Long.parseLong throw on null or badly formatted values, so
				// created (5), storage usage (12) and storage quota (13) must always be present.
				user.setUsername(fields[0])
          .setEmail(fields[1])
          .setOrganization(fields[2])
          .setFullName(fields[3])
					.setAccess(GWUserAccess.fromString(fields[4]))
          .setCreated(Timestamp.valueOf(fields[5]));
				user.setPreferredView(fields[6])
          .setClientApps(fields[7])
					.setDefaultGroupId(fields[8])
          .setDescription(fields[9]);
				user.setThumbnail(fields[10])
          .setTags(fields[11])
          .setStorageUsage(Long.parseLong(fields[12]));
				user.setStorageQuota(Long.parseLong(fields[13]));
				if(fields[14] != null) user.setModified(Timestamp.valueOf(fields[14]));
				user.setAccountId(fields[15]);
				// Enum valueOf throws for a name with no matching constant, which fails the whole
				// page, not just this row.
				if(fields[16] != null) user.setRole(GWUserRole.valueOf(fields[16]));
				if(fields[17] != null) user.setIdpUsername(fields[17]);
				if(fields[18] != null)
				{
					if(Timestamp.valueOf(fields[18]).getTime() == 1000)
					{
						//a last login of 1000 ms from the epoch is reported as the epoch itself
						user.setLastLogin(new Date(0));
					}
					else
					{
						user.setLastLogin(Timestamp.valueOf(fields[18]));
					}
				}
				if(fields[19] != null) user.setUnits(fields[19]);
				user.setAccountAdminDisabled(GWUtil.bool(fields[20]));
				user.setFirstName(fields[21])
          .setLastName(fields[22]);
				user.setUserType(GWUserType.fromString(fields[23]));
				user.setProvider(fields[24]);
				user.setDeniedPartyStatus(DpStatus.fromString(fields[25]))
          .setCustomerServiceDisabled(GWUtil.bool(fields[26]));
				if(fields[27] != null) user.setWasBoth(GWUtil.bool(fields[27]));
				if(fields[28] != null) user.setConflict(GWUtil.bool(fields[28]));
				if(fields[29] != null) user.setFavGroupId(fields[29]);
				user.setMfaEnabled(GWUtil.bool(fields[30]));

				users.add(user);
			}

			return users;
		}
		catch(Exception e)
		{
			throw new GWException(strings[332]+accountId, e);
		}
	}
	@Override
	public List<GWUser> getAccountUsers(String accountId, 
                                      int start, 
                                      int num, 
                                      String field,
                                      boolean asc, 
                                      String uname, 
                                      String fname,
                                      String firstName,
                                      String lastName,
                                      GWUserRole role)
	{
		try
		{
			// make start zero-based and treat a negative num as no limit
			start = (--start < 0) ? 0 
                            : start;
			num = (num < 0) ? Integer.MAX_VALUE 
                      : num;
			
			// create query
			PreparedStatementData pstmt = new PreparedStatementData(4);
			pstmt.setQueryStr(strings[366]);
			pstmt.addParameter(0, accountId);
			// A null filter is sent as an empty string. A given value gets "%" appended to make a
			// prefix pattern, so uname "ab" becomes "ab%".
			pstmt.addParameter(1, uname == null? "" : uname+"%");
			pstmt.addParameter(2, fname == null? "" : fname+"%");
			pstmt.addParameter(3, firstName == null? "" : firstName+"%");
			pstmt.addParameter(4, lastName == null? "" : lastName+"%");
			pstmt.addParameter(5, role == null? "" : role.toString());
			
			// doQuery
			String[][] rs = (field != null) ? DBUtil.doQueryWithLimitAndOrderBy(pstmt, getDataSource(), 
                        start, num, field, asc)
                                      : DBUtil.doQueryWithLimit(pstmt, getDataSource(), 
                        start, num);
			if(rs == null || rs.length == 0) return new ArrayList<GWUser>();
			
			// populate the list
			List<GWUser> users = new ArrayList<GWUser>(rs.length);
			for (String[] fields : rs) 
			{
				// This query returns one column fewer than the other overload: the MFA flag is at
				// 29 here and there is no favourite group id.
				GWUser user = new GWUser();
				user.setUsername(fields[0])
					.setEmail(fields[1])
					.setOrganization(fields[2])
					.setFullName(fields[3])
					.setAccess(GWUserAccess.fromString(fields[4]))
					.setCreated(Timestamp.valueOf(fields[5]));
				user.setPreferredView(fields[6])
					.setClientApps(fields[7])
					.setDefaultGroupId(fields[8])
					.setDescription(fields[9]);
				user.setThumbnail(fields[10])
					.setTags(fields[11])
					.setStorageUsage(Long.parseLong(fields[12]));
				user.setStorageQuota(Long.parseLong(fields[13]));
				if(fields[14] != null) user.setModified(Timestamp.valueOf(fields[14]));
				user.setAccountId(fields[15]);
				if(fields[16] != null) user.setRole(GWUserRole.valueOf(fields[16]));
				if(fields[17] != null) user.setIdpUsername(fields[17]);
				if(fields[18] != null)
				{
					if(Timestamp.valueOf(fields[18]).getTime() == 1000)
					{
						//a last login of 1000 ms from the epoch is reported as the epoch itself
						user.setLastLogin(new Date(0));
					}
					else
					{
						user.setLastLogin(Timestamp.valueOf(fields[18]));
					}
				}
				if(fields[19] != null) user.setUnits(fields[19]);
				user.setAccountAdminDisabled(GWUtil.bool(fields[20]));
				user.setFirstName(fields[21])
					.setLastName(fields[22]);
				user.setUserType(GWUserType.fromString(fields[23]));
				user.setProvider(fields[24]);
				user.setDeniedPartyStatus(DpStatus.fromString(fields[25]))
					.setCustomerServiceDisabled(GWUtil.bool(fields[26]));
				if(fields[27] != null) user.setWasBoth(GWUtil.bool(fields[27]));
				if(fields[28] != null) user.setConflict(GWUtil.bool(fields[28]));
				user.setMfaEnabled(GWUtil.bool(fields[29]));
					
				users.add(user);
			}
			
			return users;
		}
		catch(Exception e)
		{
			throw new GWException(strings[332]+accountId, e);
		}
	}
    
  @Override
  @SuppressWarnings("unchecked")
	public List<String> getAccountUserNames(String accountId)
	{
		List<String> userNames = new ArrayList();
		try
		{
			PreparedStatementData pstmt = new PreparedStatementData();
			pstmt.setQueryStr(strings[350]);
			pstmt.addParameter(0, accountId);
			
			String[][] rsdata = DBUtil.doQuery(pstmt, getDataSource());
			// An empty or null result gives an empty list, never null.
			if(rsdata == null || rsdata.length <= 0) return userNames;
			for (String[] rs : rsdata)
			{
				userNames.add(rs[0]);
			}
			
			return userNames;
		}
		catch(Exception e)
		{
			throw new GWException(strings[269], Messages.getString(strings[269]), e);
		}
	}
  @Override
	public String getOldestAccountAdminUserName(String accountId)
	{
		String oldestAdminUser = null;
		try
		{
			PreparedStatementData pstmt = new PreparedStatementData();
			pstmt.setQueryStr(strings[268]); 
			pstmt.addParameter(0, accountId);
			
			String[][] rsdata = DBUtil.doQuery(pstmt, getDataSource());
			// The name is returned only when exactly one row comes back; otherwise the result is
			// null.
			if(rsdata != null && rsdata.length == 1)
				oldestAdminUser = rsdata[0][0];
		}
		catch(Exception e)
		{
			throw new GWException(strings[269], Messages.getString(strings[269]), e);
		}
		return oldestAdminUser;
	}
  @Override
	public int getNumAccountUsers(String accountId)
	{
		int numUsers = 0;
		
		try
		{
			PreparedStatementData pstmt = new PreparedStatementData(1);
			pstmt.setQueryStr(strings[274]);
			pstmt.addParameter(0, accountId);
			
			String[][] rsdata = DBUtil.doQuery(pstmt, getDataSource());
			// The count stays 0 unless exactly one row comes back.
			if(rsdata != null && rsdata.length == 1)
				numUsers = Integer.parseInt(rsdata[0][0]);
		}
		catch(Exception e)
		{
			throw new GWException(strings[112], Messages.getMessage(strings[112], accountId), e);
		}
		return numUsers;
	}
	
  @Override
	public int getNumAccountUsers(String accountId, String uname, String fname, String firstName, String lastName, GWUserRole role)
	{
		int numUsers = 0;
		
		try
		{
			// create query
			PreparedStatementData pstmt = new PreparedStatementData(4);
			pstmt.setQueryStr(strings[113]);
			pstmt.addParameter(0, accountId);
			// The same null-to-empty and prefix rules apply as in getAccountUsers, so a count
			// matches its page.
			pstmt.addParameter(1, uname == null? "" : uname+"%");
			pstmt.addParameter(2, fname == null? "" : fname+"%");
			pstmt.addParameter(3, firstName == null? "" : firstName+"%");
			pstmt.addParameter(4, lastName == null? "" : lastName+"%");
			pstmt.addParameter(5, role == null? "" : role.toString());
			
			String[][] rsdata = DBUtil.doQuery(pstmt, getDataSource());
			if(rsdata != null && rsdata.length == 1)
				numUsers = Integer.parseInt(rsdata[0][0]);
		}
		catch(Exception e)
		{
			throw new GWException(strings[112], Messages.getMessage(strings[112], accountId), e);
		}
		
		return numUsers;
	}
	
	@Override
	public int getNumAccountUsersIn(String accountId, List<String> usernames)
	{
		// A null or empty list returns 0 without querying. This also avoids building an IN list
		// with no placeholders.
		if(usernames == null || usernames.size() == 0)
			return 0;
		
		try
		{
			// The marker in the query text is replaced by one placeholder per username. Account id
			// binds first and the usernames bind from index 1 on, in list order.
			String qry = strings[115].replace(strings[94], 
              makePlaceholders(usernames));
			PreparedStatementData pstmt = new PreparedStatementData();
			pstmt.setQueryStr(qry);
			pstmt.addParameter(0, accountId);
			pstmt.addParameters(1, usernames);

			String[][] rsdata = DBUtil.doQuery(pstmt, getDataSource());
			if(rsdata != null && rsdata.length > 0)
			{
				return Integer.parseInt(rsdata[0][0]);
			}
		}
		catch(Exception e)
		{
			throw new GWException(strings[114], Messages.getString(strings[114]), e);
		}
		
		return 0;
	}
	
	/**
	 * Builds "?" followed by strings[13] once for each further element. For three names that is
	 * "?" plus two copies of strings[13]. A null or empty list gives an empty string.
	 */
	private String makePlaceholders(List<String> list)
	{
		int len = (list != null) 
                  ? list.size() 
                  : 0;
		StringBuilder sb = new StringBuilder();
		for (int i=0; i < len; ++i)
		{
			if(i == 0)
				sb.append("?");
			else
				sb.append(strings[13]);
		}
		return sb.toString();
	}
	
	@Override
  @SuppressWarnings("unchecked") 
	public List<String> getAccountAdminEmails(String accountId)
	{
		try
		{
			List<String> emails = new ArrayList();
			
			PreparedStatementData pstmt = new PreparedStatementData(1);
			pstmt.setQueryStr(strings[250]);
			pstmt.addParameter(0, accountId);
			
			String[][] rsdata = DBUtil.doQuery(pstmt, getDataSource());
			// A null result gives an empty list.
			if(rsdata != null)
			{
				for (String[] rs : rsdata)
				{
					emails.add(rs[0]);
				}
			}
			return emails;
		}
		catch(Exception e)
		{
			throw new GWException(strings[249]+accountId, e);
		}
	}

  @Override
	public int getNumAccountGroups(String accountId)
	{
		try
		{
			PreparedStatementData pstmt = new PreparedStatementData(1);
			pstmt.setQueryStr(strings[468]);
			pstmt.addParameter(0, accountId);
			
			int out = 0;
			String[][] rsdata = DBUtil.doQuery(pstmt, getDataSource());
			if(rsdata != null && rsdata.length == 1)
				out = Integer.parseInt(rsdata[0][0]);
			
			return out;
		}
		catch(Exception e)
		{
			throw new GWException(strings[467], Messages.getMessage(strings[467], accountId), e);
		}
	}
  @Override
	public int getNumAccountItems(String accountId)
	{
		try
		{
			PreparedStatementData pstmt = new PreparedStatementData(1);
			pstmt.setQueryStr(strings[488]);
			pstmt.addParameter(0, accountId);
			
			int out = 0;
			String[][] rsdata = DBUtil.doQuery(pstmt, getDataSource());
			if(rsdata != null && rsdata.length == 1)
				out = Integer.parseInt(rsdata[0][0]);
			
			return out;
		}
		catch(Exception e)
		{
			throw new GWException(strings[467], Messages.getMessage(strings[467], accountId), e);
		}
	}
	
  @Override
	@SuppressWarnings("unchecked")
	public List<GWItem> getAllAccountContent(String accountId)
	{
		try
		{
			List<GWItem> items = new ArrayList();
			
			PreparedStatementData pstmt = new PreparedStatementData(2);
			pstmt.setQueryStr(strings[237]);
			pstmt.addParameter(0, accountId);
			
			String[][] rsdata = DBUtil.doQuery(pstmt, getDataSource());
			if(rsdata == null || rsdata.length <= 0)
				return items;
			
			// Items are all parsed first, then view counts are updated once for the whole list.
			for (String[] rs : rsdata)
			{
				GWItem item = parseItem(rs);
				items.add(item);
			}
			
			updateViewCounts(items);
			
			return items;
		}
		catch(Exception e)
		{
			// A GWException from parsing or view counts is rethrown as is, so its own message is
			// kept and not wrapped a second time.
			if(e instanceof GWException)
				throw (GWException)e;
			else
        throw new GWException(strings[236], Messages.getMessage(strings[236], accountId), e);
		}
	}
  
  @Override
	public boolean deleteAccount(String accountId)
	{
		try
		{
			PreparedStatementData pstmt = new PreparedStatementData(1);
			pstmt.setQueryStr(strings[396]);
			pstmt.addParameter(0, accountId);
			
			// True only when at least one row was changed.
			boolean didIt = DBUtil.doUpdate(pstmt, getDataSource()) > 0;
			
			// clear the account from the cache
			cache.delete(ACT_CACHE_PREFIX+accountId);
			return didIt;
		}
		catch(Exception e)
		{
      PortalLogger.debug(e);
			throw new GWException(strings[397], Messages.getMessage(strings[397], accountId), e);
		}
	}
	
	@Override
	public GWInvitation getInvitation(String invId)
	{
		GWInvitation invitation = null;
		try
		{
			PreparedStatementData pstmt = new PreparedStatementData(1);
			pstmt.setQueryStr(strings[424]);
			pstmt.addParameter(0, invId);
			String[][] rsdata = DBUtil.doQuery(pstmt, getDataSource());
			// Only the first row is used. With no rows the result is null.
			if(rsdata != null && rsdata.length != 0)
			{
				String[] fields = rsdata[0];
				invitation = new GWInvitation();
				invitation.setId(fields[0])
					.setUsername(fields[1])
					.setFromUsername(fields[2])
					.setTargetId(fields[3]);
				invitation.setEmail(fields[4]);
				// A null role is left unset. Type (11) and target type (12) have no null check, so
				// enum valueOf fails if they are missing.
				if(fields[5] != null) invitation.setRole(GWInvitation.GWInvitationRole.valueOf(fields[5]));
				// Created (6) must be present, since Timestamp.valueOf throws on null.
				invitation.setCreated(Timestamp.valueOf(fields[6]))
					.setMustApprove(GWUtil.bool(fields[7]));
				invitation.setAccepted(GWUtil.bool(fields[8]));
				if(fields[9] != null) invitation.setDateAccepted(Timestamp.valueOf(fields[9]));
				if(fields[10] != null) invitation.setExpiration(Timestamp.valueOf(fields[10]));
				invitation.setType(GWInvitation.GWInvitationType.valueOf(fields[11]))
					.setTargetType(GWInvitation.GWInvitationTargetType.valueOf(fields[12]));
			}
			return invitation;
		}
		catch(Exception e)
		{
			throw new GWException(strings[423], Messages.getMessage(strings[423], invId), e);
		}
	}
	
	@Override
	public GWInvitation getInvitationByUserAndTarget(String username, String targetId)
	{
		GWInvitation invitation = null;
		
		try
		{
			PreparedStatementData pstmt = new PreparedStatementData(1);
			pstmt.setQueryStr(strings[563]);
			pstmt.addParameter(0, username);
			pstmt.addParameter(1, targetId);
			String[][] rsdata = DBUtil.doQuery(pstmt, getDataSource());
			// Same column layout and null handling as getInvitation.
			if(rsdata != null && rsdata.length != 0)
			{
				String[] fields = rsdata[0];
				invitation = new GWInvitation();
				invitation.setId(fields[0])
					.setUsername(fields[1])
					.setFromUsername(fields[2])
					.setTargetId(fields[3]);
				invitation.setEmail(fields[4]);
				if(fields[5] != null) invitation.setRole(GWInvitation.GWInvitationRole.valueOf(fields[5]));
				invitation.setCreated(Timestamp.valueOf(fields[6]))
					.setMustApprove(GWUtil.bool(fields[7]));
				invitation.setAccepted(GWUtil.bool(fields[8]));
				if(fields[9] != null) invitation.setDateAccepted(Timestamp.valueOf(fields[9]));
				if(fields[10] != null) invitation.setExpiration(Timestamp.valueOf(fields[10]));
				invitation.setType(GWInvitation.GWInvitationType.valueOf(fields[11]))
					.setTargetType(GWInvitation.GWInvitationTargetType.valueOf(fields[12]));
			}
			return invitation;
		}
		catch(Exception e)
		{
			throw new GWException(strings[562], Messages.getMessage(strings[562], username, targetId), e);
		}
	}
	
	@Override
	public boolean createInvitation(GWInvitation invitation)
	{
		try
		{
			// Bind indexes must follow the placeholder order of the insert text.
			PreparedStatementData pstmt = new PreparedStatementData(12);
			pstmt.setQueryStr(strings[310]);
			pstmt.addParameter(0, invitation.getId());
			
			pstmt.addParameter(1, invitation.getUsername());
			pstmt.addParameter(2, invitation.getFromUsername());
			pstmt.addParameter(3, invitation.getTargetId());
			pstmt.addParameter(4, invitation.getEmail());
			// Role, type and target type are dereferenced directly, so all three must be non-null.
			// A null one ends up as a GWException.
			pstmt.addParameter(5, invitation.getRole().toString());
			pstmt.addParameter(6, PreparedStatementData.ParameterType.BOOLEAN, invitation.isMustApprove());
			pstmt.addParameter(7, PreparedStatementData.ParameterType.BOOLEAN, invitation.isAccepted());
			// Dates are converted to Timestamp for binding. A missing accepted date or expiration
			// is bound as null.
			pstmt.addParameter(8, PreparedStatementData.ParameterType.TIMESTAMP, invitation.getDateAccepted() != null ? new Timestamp(invitation.getDateAccepted().getTime()) : null);
			pstmt.addParameter(9, PreparedStatementData.ParameterType.TIMESTAMP, invitation.getExpiration() != null ? new Timestamp(invitation.getExpiration().getTime()) : null);
			pstmt.addParameter(10, invitation.getType().toString());
			pstmt.addParameter(11, invitation.getTargetType().toString());
			
			return DBUtil.doUpdate(pstmt, getDataSource()) > 0;
		}
		catch(Exception e)
		{
      PortalLogger.debug(e);
			throw new GWException(strings[311], Messages.getMessage(strings[311], invitation.getId()), e);
		}
	}

/*
 * JDBC-backed GWDatabase. Every query text and message key is looked up in the strings table by index,
 * and results arrive as String[][] rows whose columns are read by position.
 */
	
	/**
	 * Issues one single-column update per field, and only for fields that are set. An empty or
	 * null value leaves the stored column as it is, so this method cannot clear a field.
	 */
	@Override
	public boolean updateInvitation(GWInvitation invitation) {
		
		int rows = 0;
		
		try {
			
			List<PreparedStatementData> psds = new ArrayList<PreparedStatementData>();
			
			String id = invitation.getId();
			
			if (!GWUtil.isEmpty(invitation.getUsername()))
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[431], invitation.getUsername(), id));
			
			if (!GWUtil.isEmpty(invitation.getFromUsername()))
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[438], invitation.getFromUsername(), id));
			
			if (!GWUtil.isEmpty(invitation.getTargetId()))
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[435], invitation.getTargetId(), id));
			
			if (!GWUtil.isEmpty(invitation.getUsername()))
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[431], invitation.getUsername(), id));
			
			if (!GWUtil.isEmpty(invitation.getEmail()))
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[432], invitation.getEmail(), id));
			
			if (invitation.getRole() != null)
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[433], invitation.getRole().toString(), id));
			
			// Both boolean flags are always written, unlike the optional fields, so an invitation
			// passed with default flags overwrites the stored ones.
			psds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[430], PreparedStatementData.ParameterType.BOOLEAN, invitation.isMustApprove(), id));
			
			psds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[436], PreparedStatementData.ParameterType.BOOLEAN, invitation.isAccepted(), id));
			
			if (invitation.getDateAccepted() != null)
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[439], PreparedStatementData.ParameterType.TIMESTAMP, new java.sql.Timestamp(invitation.getDateAccepted().getTime()), id));
			
			if (invitation.getExpiration() != null)
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[434], PreparedStatementData.ParameterType.TIMESTAMP, new java.sql.Timestamp(invitation.getExpiration().getTime()), id));
			
			if (invitation.getTargetType() != null)
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[441], invitation.getTargetType().toString(), id));
			
			if (invitation.getType() != null)
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(strings[440], invitation.getType().toString(), id));

			
			// All collected updates go through one doUpdateTransaction call, so they are applied
			// together.
			return DBUtil.doUpdateTransaction(psds.toArray(new PreparedStatementData[psds.size()]), getDataSource());
			
		} catch (Exception e) {
			PortalLogger.debug(e);
			// Any failure is wrapped in a GWException carrying the message key and the invitation
			// id.
			throw new GWException(strings[437], Messages.getMessage(strings[437], invitation.getId()), e);
		}
	}
	
	@Override
	public boolean deleteInvitation(String invitationId) {
		
		int rows = 0;
		
		try {
			
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[110]);
			
			psd.addParameter(0, invitationId);
			
			// Returns true only if at least one row was removed. An unknown id gives false, not an
			// exception.
			return (DBUtil.doUpdate(psd, getDataSource()) > 0);
			
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[111], Messages.getMessage(strings[111], invitationId), e);
		}
	}
	
	@Override
	public boolean deleteInvitationsForTarget(String targetId, GWInvitation.GWInvitationTargetType targetType) {
		
		int rows = 0;
		
		try {
			
			PreparedStatementData psd = new PreparedStatementData(2);
			psd.setQueryStr(strings[25]);
			
			psd.addParameter(0, targetId);
			psd.addParameter(1, targetType.toString());
			
			return (DBUtil.doUpdate(psd, getDataSource()) > 0);
			
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[24], Messages.getMessage(strings[24], targetId), e);
		}
	}
	
	@Override
	public boolean cleanExpiredInvitations() {
		
		int rows = 0;
		
		try {
			
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[330]);
			
			return (DBUtil.doUpdate(psd, getDataSource()) > 0);
			
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[329], Messages.getString(strings[329]), e);
		}
	}
	
	@Override
	public List<GWInvitation> getInvitationsForTarget(String targetId, GWInvitation.GWInvitationTargetType targetType, int start, int num, String sortField, boolean desc) {
		
		List<GWInvitation> ret = null;
		
		try {
			// The incoming start is 1-based and is turned into a 0-based row offset here, so start
			// 1 gives offset 0 and start 11 gives offset 10; a start of 0 or below is clamped to
			// 0.
			if (--start < 0) {
				start = 0;
			}
			
			// A negative num means no limit, so every row from the offset on is returned.
			if (num < 0) {
				num = Integer.MAX_VALUE;
			}
			
			PreparedStatementData psd = new PreparedStatementData(2);
			psd.setQueryStr(strings[447]);
						
			psd.addParameter(0, targetId);
			psd.addParameter(1, targetType.toString());
			
			String[][] data = DBUtil.doQueryWithLimitAndOrderBy(psd, getDataSource(), start, num, sortField, desc);
			// No matching rows yield an empty list, never null.
			if (data == null || data.length == 0) return new ArrayList<GWInvitation>();
			
			ret = new ArrayList<GWInvitation>(data.length);
			
			for (String[] item : data) {
				GWInvitation inv = new GWInvitation();
				inv.
					setId(item[0]).
					setUsername(item[1]).
					setFromUsername(item[2]).
					setTargetId(item[3]);
				
				inv.setEmail(item[4]);
				
				// The role may be null. Type and target type are required, and valueOf throws for
				// a value that is not an enum constant name; that error surfaces as a GWException.
				if (item[5] != null)
					inv.setRole(GWInvitation.GWInvitationRole.valueOf(item[5]));
				
				inv.
					setCreated(Timestamp.valueOf(item[6])).
					setMustApprove(GWUtil.bool(item[7]));
				inv.setAccepted(GWUtil.bool(item[8]));
				
				if (item[9] != null)
					inv.setDateAccepted(Timestamp.valueOf(item[9]));
				
				if (item[10] != null)
					inv.setExpiration(Timestamp.valueOf(item[10]));
				
				inv.
					setType(GWInvitation.GWInvitationType.valueOf(item[11])).
					setTargetType(GWInvitation.GWInvitationTargetType.valueOf(item[12]));
				
				
				ret.add(inv);
			}
			
			return ret;
			
		} catch (Exception e) {
			throw new GWException(strings[446], Messages.getMessage(strings[446], targetId), e);
		}
	}
	
	@Override
	public List<GWInvitation> getInvitationsToUser(String username, int start, int num) {
		
		List<GWInvitation> ret = null;
		
		try {
			if (--start < 0) {
				start = 0;
			}
			
			if (num < 0) {
				num = Integer.MAX_VALUE;
			}
			
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[7]);
						
			psd.addParameter(0, username);
			
			String[][] data = DBUtil.doQueryWithLimit(psd, getDataSource(), start, num);
			if (data == null || data.length == 0) return new ArrayList<GWInvitation>();
			
			ret = new ArrayList<GWInvitation>(data.length);
			
			for (String[] item : data) {
				GWInvitation inv = new GWInvitation();
				inv.
					setId(item[0]).
					setUsername(item[1]).
					setFromUsername(item[2]).
					setTargetId(item[3]);
				
				inv.setEmail(item[4]);
				
				if (item[5] != null)
					inv.setRole(GWInvitation.GWInvitationRole.valueOf(item[5]));
				
				inv.
					setCreated(Timestamp.valueOf(item[6])).
					setMustApprove(GWUtil.bool(item[7]));
				inv.setAccepted(GWUtil.bool(item[8]));
				
				if (item[9] != null)
					inv.setDateAccepted(Timestamp.valueOf(item[9]));
				
				if (item[10] != null)
					inv.setExpiration(Timestamp.valueOf(item[10]));
				
				inv.
					setType(GWInvitation.GWInvitationType.valueOf(item[11])).
					setTargetType(GWInvitation.GWInvitationTargetType.valueOf(item[12]));
				
				
				ret.add(inv);
			}
			
			return ret;
			
		} catch (Exception e) {
			throw new GWException(strings[6], Messages.getMessage(strings[6], username), e);
		}
	}
	
	@Override
	public int getNumInvitationsForTarget(String targetId, GWInvitation.GWInvitationTargetType targetType) {
		
		int ret = 0;
		
		try {
			PreparedStatementData psd = new PreparedStatementData(2);
			psd.setQueryStr(strings[336]);
			
			psd.addParameter(0, targetId);
			psd.addParameter(1, targetType.toString());
			
			String[][] data = DBUtil.doQuery(psd, getDataSource());
			
			// Only a single-row count result is parsed; anything else leaves the count at 0.
			if (data != null && data.length == 1) {
				ret = Integer.parseInt(data[0][0]);
			}
			
		} catch (Exception e) {
			throw new GWException(strings[335], Messages.getMessage(strings[335], targetId), e);
		}
		
		return ret;
	}
	
	@Override
	public int getNumInvitationsToUser(String username) {
		
		int ret = 0;
		
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[490]);
			
			psd.addParameter(0, username);
			
			String[][] data = DBUtil.doQuery(psd, getDataSource());
			
			if (data != null && data.length == 1) {
				ret = Integer.parseInt(data[0][0]);
			}
			
		} catch (Exception e) {
			throw new GWException(strings[491], Messages.getMessage(strings[491], username), e);
		}
		
		return ret;
	}
	
	@Override
	public GWAccountFileResource getAccountFileResource(String key, String accountId) {
		
		GWAccountFileResource res = null;
		
		try {
			
			PreparedStatementData psd = new PreparedStatementData(2);
			psd.setQueryStr(strings[136]);
			
			psd.addParameter(0, key);
			psd.addParameter(1, accountId);
			
			String[][] data = DBUtil.doQuery(psd, getDataSource());
			// Returns null when no resource matches the key and account.
			if (data == null || data.length == 0) return null;
					
			String[] vals = data[0];
			res = new GWAccountFileResource();
			res.setKey(vals[0]).setAccountId(vals[1]).setSize(Long.parseLong(vals[2]));
			res.setCreated(Timestamp.valueOf(vals[3]));
			
		} catch (Exception e) {
			throw new GWException(strings[135], Messages.getMessage(strings[135], key, accountId), e);
		}
		
		return res;
	}
	
	@Override
	public List<GWAccountFileResource> getAccountFileResourcesForAccount(String accountId, int start, int num) {
				
		if (--start < 0) {
			start = 0;
		}
		
		if (num < 0) {
			num = Integer.MAX_VALUE;
		}
		
		List<GWAccountFileResource> ret = null;
		
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[571]);
			
			psd.addParameter(0, accountId);
			
			String[][] data = DBUtil.doQueryWithLimit(psd, getDataSource(), start, num);
			if (data == null || data.length == 0) return new ArrayList<GWAccountFileResource>();
			
			ret = new ArrayList<GWAccountFileResource>(data.length);
			
			for (String[] vals : data) {
				GWAccountFileResource res = new GWAccountFileResource();
				res.setKey(vals[0]).setAccountId(vals[1]).setSize(Long.parseLong(vals[2]));
				res.setCreated(Timestamp.valueOf(vals[3]));
			
				ret.add(res);
			}
			
		} catch (Exception e) {
			throw new GWException(strings[570], Messages.getMessage(strings[570], accountId), e);
		}
		
		return ret;
	}
	
	@Override
	public int getNumAccountFileResourcesForAccount(String accountId) {
		
		int ret = 0;
		
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[100]);
			
			psd.addParameter(0, accountId);
			
			String[][] data = DBUtil.doQuery(psd, getDataSource());
			
			if (data != null && data.length == 1) {
				ret = Integer.parseInt(data[0][0]);
			}
			
		} catch (Exception e) {
			throw new GWException(strings[99], Messages.getMessage(strings[99], accountId), e);
		}
		
		return ret;
	}
	
	@Override
	public boolean createAccountFileResource(GWAccountFileResource res) {
		
		// get account, verify that the account's storage quota is sufficient
		GWAccount account = getAccount(res.getAccountId());
		long storageUsage = account.getStorageUsage();
		long storageQuota = account.getStorageQuota();
		// A negative size is treated as 0, so it can never lower the computed usage, and the
		// clamped value is what gets stored.
		long size = Math.max(0L, res.getSize()); // if size is less than 0, use 0
		
		// A quota of -1 means unlimited. The check uses >=, so reaching the quota exactly is
		// refused: with usage 900, quota 1000 and size 100, the sum 1000 is rejected. This runs
		// outside the try, so the GWException reaches the caller unwrapped.
		if (storageQuota != -1L && (storageUsage + size) >= storageQuota) {
			throw new GWException(strings[267], Messages.getString(strings[267]));
		}
		
		try {
			PreparedStatementData psd = new PreparedStatementData(3);
			psd.setQueryStr(strings[265]);
			
			psd.addParameter(0, res.getKey());
			psd.addParameter(1, res.getAccountId());
			psd.addParameter(2, PreparedStatementData.ParameterType.LONG, Long.valueOf(size));
			
			int rows = DBUtil.doUpdate(psd, getDataSource());
			boolean b = rows > 0;
			
			// flush cache
			cache.delete(ACT_CACHE_PREFIX + res.getAccountId());
			
			return b;
			
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[266], Messages.getMessage(strings[266], res.getKey(), res.getAccountId()), e);
		}
	}
	
	@Override
	public boolean deleteAccountFileResource(String key, String accountId) {
		
		int rows = 0;
		
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[232]);
			
			psd.addParameter(0, key);
			psd.addParameter(1, accountId);
			
			int r = DBUtil.doUpdate(psd, getDataSource());
			boolean b = r > 0;
			
			// flush cache
			cache.delete(ACT_CACHE_PREFIX + accountId);
			
			return b;
			
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[233], Messages.getMessage(strings[233], key, accountId), e);
		}
	}
	
	/**
	 * Returns -1 both when no row comes back and when the first column is null. The caller cannot
	 * tell "no data" from a real usage figure by a zero value.
	 */
	public long getAccountFileResourceUsage(String accountId) {
		
		long ret = -1L;
		
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[590]);
			
			psd.addParameter(0, accountId);
			
			String[][] data = DBUtil.doQuery(psd, getDataSource());
			if (data == null || data.length == 0) return -1L;
			
			String[] vals = data[0];
			if (vals[0] != null) ret = Long.parseLong(vals[0]);
			
		} catch (Exception e) {
			throw new GWException(strings[589], Messages.getMessage(strings[589], accountId), e);
		}
		
		return ret;
	}
	
	@Override
	public GWAccountQuota getAccountQuota(String id) {
		
		GWAccountQuota aq = null;
		
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			
			psd.setQueryStr(strings[29]);
			
			psd.addParameter(0, id);
			
			String[][] data = DBUtil.doQuery(psd, getDataSource());
			
			// An account with no quota row, or with a null first column, yields null.
			if (data != null && data.length == 1 && data[0][0] != null) {
				aq = parseAccountQuota(data[0]);
			}
			
		} catch (Exception e) {
			PortalLogger.debug(e);
			
			// Failures are only logged as a warning and never thrown, so callers always get either
			// a quota or null.
			log.warn(Messages.getMessage(strings[30], id), e);
		} 
		
		return aq;
		
	}
	
	/**
	 * Maps one account row by fixed column position. Columns 11, 16, 17, 20 and 21 may be null.
	 * Columns 4, 24 and 28 are parsed as numbers and throw on null or on non-numeric text, so the
	 * query's column order must match these indexes.
	 */
	private GWAccount parseAccount(String[] data) {
		
		GWAccount account = new GWAccount();
		account.setId(data[0]).setName(data[1]).setDescription(data[2]);
		account.setFeaturedGroupsIds(data[3]).setStorageQuota(Long.parseLong(data[4]));
		account.setCanSharePublic(GWUtil.bool(data[5]));
		account.setCanSearchPublic(GWUtil.bool(data[6]));
		account.setThumbnail(data[7]).setUrlHostname(data[8]).setUrlKey(data[9]);
		
		account.setCreated(Timestamp.valueOf(data[10]));
		
		if (data[11] != null) {
			account.setModified(Timestamp.valueOf(data[11]));
		}
		
		account.setAccess(GWAccountAccess.fromString(data[12]));
		account.setAllSSL(GWUtil.bool(data[13]));
		account.setCulture(data[14]);
		account.setRegion(data[15]);
		
		// by default, we read credits from the value on the database
		// but if we have a credit provider implementation, we read the credits from that instance
		if (creditProvider != null) {
			account.setAvailableCredits(creditProvider.getAccountCredits(account.getId()));
		} else if (data[16] != null) { 
			account.setAvailableCredits(Double.parseDouble(data[16]));
		}
		
		if (data[17] != null) {
			account.setSubscriptionState(GWAccountSubscriptionState.fromString(data[17]));
		}
		
		account.setSubscriptionNotes(data[18]).setSubscriptionType(data[19]);
		
		if (data[20] != null) {
			account.setExpDate(Timestamp.valueOf(data[20]));
		}
		
		if (data[21] != null) {
			account.setMaxUsers(Integer.parseInt(data[21]));
		}
		
		account.setSubscriptionId(data[22]).setCommentsEnabled(GWUtil.bool(data[23]))
				.setMaxTokenExpirationMinutes(Integer.parseInt(data[24])).setUseStandardizedQuery(GWUtil.bool(data[25]))
				.setCanSignInIDP(GWUtil.bool(data[26])).setCanSignInArcGIS(GWUtil.bool(data[27]));
		
		account.setListTypes(Integer.parseInt(data[28]));
		account.setUnits(data[29]);
		account.setPortalProperties(data[30]);
		
		account.setMfaEnabled(GWUtil.bool(data[31]));
		
		return account;
	}
	
	/**
	 * Maps one item row by fixed column position. Only the modified column may be null; the
	 * numeric columns 7 to 11 throw if they are missing.
	 */
	private GWItem parseItem(String[] data) {
		GWItem item = new GWItem();
		item.setId(data[0]).setItem(data[1]).setItemType(GWUtil.itype(data[2])).setOwner(data[3]).setOwnerFolder(data[4]);
		item.setAccess(GWItemAccess.fromString(data[5])).setCreated(Timestamp.valueOf(data[6]))
				.setSize(Long.parseLong(data[7]));
		
		item.setNumComments(Integer.parseInt(data[8]));
		item.setNumRatings(Integer.parseInt(data[9])).setAvgRating(Float.parseFloat(data[10]));
		item.setNumViews(Integer.parseInt(data[11]));
		
		if (data[12] != null) {
			item.setModified(Timestamp.valueOf(data[12]));
		}
		
		item.setAccountId(data[13]);
		item.setListed(GWUtil.bool(data[14]));
		item.setProtected(GWUtil.bool(data[15]));
		
		return item;
	}
	
	/**
	 * Maps one quota row by position. Every column from 1 to 12 must be present, because the
	 * number and timestamp parsers throw on null.
	 */
	private GWAccountQuota parseAccountQuota(String[] data) {
		
		GWAccountQuota aq = new GWAccountQuota();
		aq.setAccountId(data[0]);
		aq.setEndDate(Timestamp.valueOf(data[1]));
		
		aq.setUserQuota(Integer.parseInt(data[2]));
		
		aq.setBandwidthQuota(Long.parseLong(data[3]));
		aq.setBandwidthMax(Long.parseLong(data[4]));
		
		aq.setGeocodesQuota(Integer.parseInt(data[5]));
		aq.setGeocodesMax(Integer.parseInt(data[6]));
		
		aq.setTileStorageQuota(Long.parseLong(data[7]));
		aq.setTileStorageMax(Long.parseLong(data[8]));
		
		aq.setFeatureStorageQuota(Long.parseLong(data[9]));
		aq.setFeatureStorageMax(Long.parseLong(data[10]));
		
		aq.setFileStorageQuota(Long.parseLong(data[11]));
		aq.setFileStorageMax(Long.parseLong(data[12]));
		
		return aq;
	}
	
	@Override
	public GWServer getServer(String accountId, String id) {
		
		GWServer server = null;
		
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			
			psd.setQueryStr(strings[28]);
			
			psd.addParameter(0, accountId);
			psd.addParameter(1, id);
			
			String[][] data = DBUtil.doQuery(psd, getDataSource());
			if (data == null || data.length == 0) return null;
			
			String[] strs = data[0];
			
			server = new GWServer();
			server.setId(strs[0]);
			server.setAccountId(strs[1]);
			server.setName(strs[2]);
			server.setUrl(strs[3]);
			server.setHosted(GWUtil.bool(strs[4]));
			server.setServerType(strs[6]);
			server.setAdminUrl(strs[7]);
			
		} catch (Exception e) {
			throw new GWException(strings[27], Messages.getMessage(strings[27], accountId), e);
		} 
		
		return server;
	}
	
	@Override
	public List<GWServer> getServers(String accountId) {
		
		List<GWServer> ret = null;
		
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			String query = strings[63];
			psd.setQueryStr(query);
			
			psd.addParameter(0, accountId);
			
			String[][] data = DBUtil.doQuery(psd, getDataSource());
			
			// The list is created before checking the rows, so callers get an empty list rather
			// than null when an account has no servers.
			ret = new ArrayList<GWServer>();
			
			if (data != null && data.length > 0) {
				for (String[] strs : data) {
					GWServer server = new GWServer();
					server.setId(strs[0]);
					server.setName(strs[2]);
					server.setUrl(strs[3]);
					server.setHosted(GWUtil.bool(strs[4]));
					server.setSecretKey(strs[5]);
					server.setServerType(strs[6]);
					server.setAdminUrl(strs[7]);
					
					ret.add(server);
				}
			}
			
		} catch (Exception e) {
			throw new GWException(strings[27], Messages.getMessage(strings[27], accountId), e);
		}
		
		return ret;
	}

/*
 * Database access for servers, item proxies, IdPs, registered apps and devices. Reads go through
 * the memory cache first; writes clear the matching cache keys. Every failure is rethrown as a
 * GWException that carries a message key and its arguments.
 */
	
	
	@Override
	public boolean registerServer(GWServer server)
	{
		try
		{
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[465]);
			psd.addParameter(0, server.getId());
			psd.addParameter(1, server.getAccountId());
			psd.addParameter(2,server.getName());
			psd.addParameter(3,server.getUrl());
			psd.addParameter(4, PreparedStatementData.ParameterType.BOOLEAN,server.isHosted());
			psd.addParameter(5, server.getSecretKey());
			psd.addParameter(6,server.getServerType());
			psd.addParameter(7, server.getAdminUrl());
			
			int insertCount = DBUtil.doUpdate(psd, getDataSource());
			// Eviction runs only after doUpdate returns; if the insert throws, the cached list is
			// left as it was.
			cache.delete(REGISTERED_SERVERS_CACHE_KEY+server.getAccountId());
			return (insertCount>0);
		}
		catch (Exception e)
		{
			PortalLogger.debug(e);
			throw new GWException(strings[464], Messages.getMessage(strings[464], server.getName(), server.getAccountId()), e);
		}
	}
	@Override
	public boolean updateServer(GWServer server)
	{
		try
		{
			List<PreparedStatementData> updates = new ArrayList<PreparedStatementData>();
			String gwServerId = server.getId();
			
			// Each non-null field becomes its own single-column update, all run together through
			// doUpdateTransaction. A server with only a name set produces two statements, name and
			// hosted.
			if(server.getName() != null)
				updates.add(DBUtil.getSingleUpdatePreparedStatementData(strings[577], server.getName(), gwServerId));
			
			if(server.getUrl() != null)
				updates.add(DBUtil.getSingleUpdatePreparedStatementData(strings[578], server.getUrl(), gwServerId));
			
			if(server.getServerType() != null)
				updates.add(DBUtil.getSingleUpdatePreparedStatementData(strings[580], server.getServerType(), gwServerId));
		
			// isHosted is a primitive and can never be null, so it is always written.
			updates.add(DBUtil.getSingleUpdatePreparedStatementData(strings[576], PreparedStatementData.ParameterType.BOOLEAN, server.isHosted(), gwServerId));
			
			if(server.getAdminUrl() != null)
				updates.add(DBUtil.getSingleUpdatePreparedStatementData(strings[579], server.getAdminUrl(), gwServerId));
			
			
			boolean updateSuccess = DBUtil.doUpdateTransaction(updates.toArray(new PreparedStatementData[updates.size()]), getDataSource());
			
			// The registered-servers list is cached per account, so clearing this one key covers
			// every server of that account.
			cache.delete(REGISTERED_SERVERS_CACHE_KEY+server.getAccountId());
			
			return updateSuccess;
		}
		catch (Exception e)
		{
			PortalLogger.debug(e);
			throw new GWException(strings[581], Messages.getMessage(strings[581], server.getName(), server.getAccountId()), e);
		}
	}
	
	@Override
	public boolean unRegisterServer(String accountId, String serverId)
	{
		try
		{
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[352]);
			psd.addParameter(0, accountId);
			psd.addParameter(1, serverId);
			
			int deleteCount = DBUtil.doUpdate(psd, getDataSource());
			// The delete is scoped by account id as well as server id, and the cache key uses the
			// same account id.
			cache.delete(REGISTERED_SERVERS_CACHE_KEY+accountId);
			return (deleteCount>0);
		}
		catch (Exception e)
		{
			PortalLogger.debug(e);
			throw new GWException(strings[351], Messages.getMessage(strings[351], serverId, accountId), e);
		}
	}
	
	
	
	@Override
	public GWItemProxy getItemProxy(String itemId)
	{
		GWItemProxy itemProxy = null;
		
		try
		{	
			// check the cache first
			itemProxy = (GWItemProxy) cache.get(ITM_PROXY_CACHE_PREFIX+itemId);
			if (itemProxy != null) return itemProxy;
			
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[161]);
			psd.addParameter(0, itemId);
			
			String[][] result = DBUtil.doQuery(psd, getDataSource());
			
			// Only an exact single-row result with a non-null first column counts as found. Zero
			// or several rows return null, and a null result is never cached, so every miss
			// queries the database again.
			if (result!=null && result.length==1 && result[0][0]!=null)
			{
				itemProxy = new GWItemProxy(result[0][0],result[0][1],result[0][2]);
				cache.set(ITM_PROXY_CACHE_PREFIX+itemId, itemProxy);
			}	
			
			return itemProxy;
		}
		catch (Exception e)
		{
			throw new GWException(strings[160], Messages.getMessage(strings[160], itemId), e);
		}
	}
	
	@Override
	public GWItemProxy getItemProxyByAppProxyId(String appProxyId)
	{
		GWItemProxy itemProxy = null;
		
		try
		{	
			// check the cache first
			itemProxy = (GWItemProxy) cache.get(APP_PROXY_CACHE_PREFIX+appProxyId);
			if (itemProxy != null) return itemProxy;
			
			
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[383]);
			psd.addParameter(0, appProxyId);
			
			String[][] result = DBUtil.doQuery(psd, getDataSource());
			
			if (result!=null && result.length==1 && result[0][0]!=null)
			{
				itemProxy = new GWItemProxy(result[0][0], result[0][1], result[0][2]);	// itemId, appProxyId, credentials
				cache.set(APP_PROXY_CACHE_PREFIX+appProxyId, itemProxy);
			}	
			
			return itemProxy;
		}
		catch (Exception e)
		{
			throw new GWException(strings[382], Messages.getString(strings[382]), e);
		}
	}

	@Override
	public GWAppItemProxies getAppItemProxies(String itemId)
	{	
		try
		{
			// check the cache first
			GWAppItemProxies appItemProxies = (GWAppItemProxies) cache.get(APP_ITM_PROXY_CACHE_PREFIX+itemId);
			if (appItemProxies != null) return appItemProxies;
			
			// With no rows this returns an empty container rather than null.
			appItemProxies = new GWAppItemProxies(itemId);
			
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[161]);
			psd.addParameter(0, itemId);
			
			String[][] result = DBUtil.doQuery(psd, getDataSource());
			
			// Every row becomes a proxy; the result here is not put back into the cache.
			if (result!=null)
			{
				for (String[] row : result)
					appItemProxies.addProxy(new GWItemProxy(row[0], row[1], row[2]));
			}
	
			return appItemProxies;
		}
		catch (Exception e)
		{
			throw new GWException(strings[473], Messages.getString(strings[473]), e);
		}
	}

	/** Clears the by-app-proxy cache entries of the item's current proxies. */
	private void deleteAppProxyCacheEntries(String itemId)
	{
		for (GWItemProxy appProxy : getAppItemProxies(itemId).getProxies().values())
			cache.delete(APP_PROXY_CACHE_PREFIX+appProxy.getAppProxyId());
	}

	@Override
	public boolean updateItemProxy(GWItemProxy itemProxy)
	{
		try
		{
			// The by-item entry and the by-app-proxy entries are cleared; the update binds
			// credentials at index 0 and the item id at index 1.
			cache.delete(ITM_PROXY_CACHE_PREFIX+itemProxy.getItemId());
			cache.delete(APP_PROXY_CACHE_PREFIX+itemProxy.getAppProxyId());
			deleteAppProxyCacheEntries(itemProxy.getItemId());
			
			PreparedStatementData psd = new PreparedStatementData(2);
			psd.setQueryStr(strings[234]);
			psd.addParameter(0, itemProxy.getCredentials());
			psd.addParameter(1, itemProxy.getItemId());
			
			int updateCount = DBUtil.doUpdate(psd, getDataSource());
								
			return (updateCount > 0);
		}
		catch (Exception e)
		{
			throw new GWException(strings[235], Messages.getMessage(strings[235], itemProxy.getItemId()), e);
		}
	}
	
	@Override
	public boolean createItemProxy(GWItemProxy itemProxy)
	{
		try
		{
			PreparedStatementData psd = new PreparedStatementData(2);
			psd.setQueryStr(strings[390]);
			psd.addParameter(0, itemProxy.getItemId());
			psd.addParameter(1, itemProxy.getAppProxyId());
			psd.addParameter(2, itemProxy.getCredentials());
			
			int insertCount = DBUtil.doUpdate(psd, getDataSource());
								
			return (insertCount > 0);
		}
		catch (Exception e)
		{
			throw new GWException(strings[391], Messages.getMessage(strings[391], itemProxy.getItemId()), e);
		}
	}

	@Override
	public boolean setAppItemProxies(GWAppItemProxies appItemProxies)
	{
		try
		{
			String itemId = appItemProxies.getItemId();
			
			// The cache entries are cleared before the database is touched, so a failed transaction
			// still forces the next read to reload.
			deleteAppProxyCacheEntries(itemId);
			cache.delete(APP_ITM_PROXY_CACHE_PREFIX+itemId);
			
			List<PreparedStatementData> updates = new ArrayList<PreparedStatementData>();
			
			PreparedStatementData psd = new PreparedStatementData();
			// The existing rows for the item are deleted before the inserts in the same batch.
			// Running the inserts first would let the delete remove them. With no proxies, the
			// batch holds only the delete and the item is left with no rows.
			psd.setQueryStr(strings[471]);
			psd.addParameter(0, itemId);
			updates.add(psd);
			
			for (GWItemProxy itemProxy : appItemProxies.getProxies().values())
			{	
				psd = new PreparedStatementData();
				psd.setQueryStr(strings[390]);
				// The container's item id is used for every row, not each proxy's own item id.
				psd.addParameter(0, itemId);
				psd.addParameter(1, itemProxy.getAppProxyId());
				psd.addParameter(2, itemProxy.getCredentials());
				updates.add(psd);
			}
			
			return DBUtil.doUpdateTransaction(updates.toArray(new PreparedStatementData[0]), getDataSource());
		}
		catch (Exception e)
		{
			throw new GWException(strings[501], Messages.getString(strings[501]), e);
		}
	}

	@Override
	public boolean deleteAppItemProxies(String itemId)
	{
		try
		{
			cache.delete(APP_ITM_PROXY_CACHE_PREFIX+itemId);
			
			List<PreparedStatementData> updates = new ArrayList<PreparedStatementData>();
			
			PreparedStatementData psd = new PreparedStatementData();
			psd.setQueryStr(strings[471]);
			psd.addParameter(0, itemId);
			updates.add(psd);
			
			return DBUtil.doUpdateTransaction(updates.toArray(new PreparedStatementData[0]), getDataSource());
		}
		catch (Exception e)
		{
			throw new GWException(strings[524], Messages.getString(strings[524]), e);
		}
	}

	@Override
	public boolean deleteItemProxy(String itemId)
	{		
		try
		{
			// Both cached views keyed by this item id are cleared before the delete, so neither
			// can outlive the row.
			cache.delete(ITM_PROXY_CACHE_PREFIX+itemId);
			cache.delete(APP_ITM_PROXY_CACHE_PREFIX+itemId);
			
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(strings[471]);
			psd.addParameter(0, itemId);
									
			return (DBUtil.doUpdate(psd, getDataSource()) > 0);
		}
		catch (Exception e)
		{
			throw new GWException(strings[472], Messages.getMessage(strings[472], itemId), e);
		}
	}

	@Override
	public GWIdp getIdp(String accountId)
	{

	    GWIdp idp = null;
	    PreparedStatementData psd = null;
        try
        {
            psd = new PreparedStatementData(1);
            psd.setQueryStr(strings[273]);
            psd.addParameter(0, accountId);
            String[][] rs = DBUtil.doQuery(psd, getDataSource());
            
            // only the first row is used
            if (rs != null && rs.length > 0) {
           
               String[] row = rs[0];
               idp = new GWIdp();
               
               idp.setId(row[0]);
               idp.setName(row[2]);
               idp.setIdpHttpPostUrl(row[3]);
               idp.setIdpHttpRedirectUrl(row[4]);
               idp.setIdpHttpLogoutUrl(row[5]);
               idp.setCertificate(row[6]);
               idp.setSignUpMode(GWIDPUserSignUpMode.fromString(row[7]));
               idp.setUserIdAttribute(row[8]);
               idp.setBindingType(row[9]);
               idp.setEncryptionSupported(GWUtil.bool(row[11]));
               idp.setEncryptionCertificate(row[12]);
               idp.setEntityId(row[13]);
               idp.setRoleId(row[14]);
            }
            	
        }
        catch (Exception e)
        {
            throw new GWException(strings[272], Messages.getMessage(strings[272], accountId), e);
        }
        
	    return idp;
	}

	@Override
	public boolean registerIdp(GWIdp idp)
	{
        try
        {
            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(strings[597]);
            psd.addParameter(0, idp.getId());
            psd.addParameter(1, idp.getAccountId());
            psd.addParameter(2, idp.getName());
            // A missing POST URL is stored as an empty string; every other null field is passed
            // through as null.
            psd.addParameter(3, idp.getIdpHttpPostUrl() == null ? "" : idp.getIdpHttpPostUrl());
            psd.addParameter(4, idp.getIdpHttpRedirectUrl());
            psd.addParameter(5, idp.getIdpHttpLogoutUrl());
            psd.addParameter(6, idp.getCertificate());
            // name() on a null sign-up mode throws; the catch turns that into a GWException naming
            // the IdP and account.
            psd.addParameter(7, idp.getSignUpMode().name());
            psd.addParameter(8, idp.getUserIdAttribute());
            psd.addParameter(9, idp.getBindingType());
            psd.addParameter(10, idp.getEncryptionCertificate());
            psd.addParameter(11, PreparedStatementData.ParameterType.BOOLEAN,idp.isEncryptionSupported());
            psd.addParameter(12, idp.getEntityId());
            psd.addParameter(13, idp.getRoleId());

            return DBUtil.doUpdate(psd, getDataSource()) > 0;            
        }
        catch (Exception e)
        {
            PortalLogger.debug(e);
            throw new GWException(strings[598], Messages.getMessage(strings[598],
                    idp.getName(), idp.getAccountId()),e);
        }
	}

	@Override
	public boolean updateIdp(GWIdp idp)
	{
        try
        {
            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(strings[129]);
            // The id is added first but bound at index 13, after the twelve fields at indexes 0 to
            // 12, so the values line up with the positions the indexes name.
            psd.addParameter(13, idp.getId());
            psd.addParameter(0, idp.getAccountId());
            psd.addParameter(1, idp.getName());
            psd.addParameter(2, idp.getIdpHttpPostUrl() == null ? "" : idp.getIdpHttpPostUrl());
            psd.addParameter(3, idp.getIdpHttpRedirectUrl());
            psd.addParameter(4, idp.getIdpHttpLogoutUrl());
            psd.addParameter(5, idp.getCertificate());
            psd.addParameter(6, idp.getSignUpMode().name());
            psd.addParameter(7, idp.getUserIdAttribute());
            psd.addParameter(8, idp.getBindingType());
            psd.addParameter(9, idp.getEncryptionCertificate());
            psd.addParameter(10, PreparedStatementData.ParameterType.BOOLEAN,idp.isEncryptionSupported());
            psd.addParameter(11, idp.getEntityId());
            psd.addParameter(12, idp.getRoleId());
            return DBUtil.doUpdate(psd, getDataSource()) > 0;            
        }
        catch (Exception e)
        {
            PortalLogger.debug(e);
            throw new GWException(strings[128], Messages.getMessage(strings[128],
                    idp.getName(), idp.getAccountId()),e);
        }
	}
 


	@Override
	public boolean unRegisterIdp(String accountId, String idpId)
	{
        try
        {
            PreparedStatementData psd = new PreparedStatementData(1);
            psd.setQueryStr(strings[402]);
            psd.addParameter(0, accountId);
            psd.addParameter(1, idpId);
            return DBUtil.doUpdate(psd, getDataSource()) > 0;            
        }
        catch (Exception e)
        {
            PortalLogger.debug(e);
            throw new GWException(strings[403], Messages.getMessage(strings[403],
                    idpId, accountId),e);
        }
	}
	


    @Override
    public boolean createRegisteredApp(GWRegisteredApp app)
    {
        try
        {
            PreparedStatementData psd = new PreparedStatementData();
            psd.setQueryStr(strings[583]);
            
            String clientSecret = app.getClientSecret();
            // Only the encrypted form of the secret is stored; a null secret stays null and
            // toRegisteredApp skips decryption for it.
            String encryptedSecret = clientSecret == null ? null : cryptographer.encrypt(clientSecret);
    
            // Values are bound in placeholder order through the running index, so adding or moving
            // a field shifts every later position.
            int i = 0;
            psd.addParameter(i++,app.getItemId());
            psd.addParameter(i++,app.getClientId());
            psd.addParameter(i++,encryptedSecret);
            psd.addParameter(i++,app.getAppType().getName());
            psd.addParameter(i++,JSONUtil.toStringJsonArray(app.getRedirectUris()).toString());
            psd.addParameter(i++,app.getApnsProdCert());
            psd.addParameter(i++,app.getApnsSandboxCert());
            psd.addParameter(i++,app.getGcmApiKey());
    
            return DBUtil.doUpdate(psd, getDataSource()) > 0;            
        }
        catch (Exception e)
        {
            throw new GWException(strings[584], Messages.getMessage(strings[584], app.getItemId()), e);
        }
    }

    @Override
    public boolean updateRegisteredApp(GWRegisteredApp app)
    {
        try
        {
            evictRegisteredApp(app);
            
            PreparedStatementData psd = new PreparedStatementData();
            psd.setQueryStr(strings[318]);
            
            int i = 0;
            psd.addParameter(i++,JSONUtil.toStringJsonArray(app.getRedirectUris()).toString());
            psd.addParameter(i++,app.getApnsProdCert());
            psd.addParameter(i++,app.getApnsSandboxCert());
            psd.addParameter(i++,app.getGcmApiKey());
            psd.addParameter(i++,app.getItemId());
    
            
            return DBUtil.doUpdate(psd, getDataSource()) > 0;
        }
        catch (Exception e)
        {
            throw new GWException(strings[317], Messages.getMessage(strings[317], app.getItemId()), e);
        }
    }
    
    @Override
    public boolean updateRegisteredAppSecret(GWRegisteredApp app)
    {
        try
        {
            // Eviction happens before the write. A failed update still leaves the cache empty, so
            // the next read reloads from the database instead of serving the old secret.
            evictRegisteredApp(app);
            
            String clientSecret = app.getClientSecret();
            String encryptedSecret = clientSecret == null ? null : cryptographer.encrypt(clientSecret);
            
            PreparedStatementData psd = new PreparedStatementData();
            psd.setQueryStr(strings[497]);
            
            int i = 0;
            psd.addParameter(i++,encryptedSecret);
            psd.addParameter(i++,app.getItemId());
    
            return DBUtil.doUpdate(psd, getDataSource()) > 0;
        }
        catch (Exception e)
        {
            throw new GWException(strings[498], Messages.getMessage(strings[498], app.getItemId()), e);
        }
    }
    
    @Override
    public boolean deleteRegisteredApp(String itemId)
    {
        try
        {
            // The app is loaded first only to learn its client id, so the entry under that id can
            // be evicted too. The load caches the app, which is then removed at once; if no app
            // exists, nothing is evicted and the delete still runs.
            evictRegisteredApp(getRegisteredApp(itemId));
            
            PreparedStatementData psd = new PreparedStatementData();
            psd.setQueryStr(strings[149]);
            
            int i = 0;
            psd.addParameter(i++,itemId);
    
            return DBUtil.doUpdate(psd, getDataSource()) > 0;
        }
        catch (Exception e)
        {
            throw new GWException(strings[150], Messages.getMessage(strings[150], itemId), e);
        }
    }
    
    @Override
    public GWRegisteredApp getRegisteredApp(String itemId)
    {
        try
        {
            // On a miss the app is loaded and cached under both item id and client id, so a later
            // lookup by either key is served from the cache.
            GWRegisteredApp rApp = (GWRegisteredApp)cache.get(ITM_REGISTERED_APP_CACHE_PREFIX+itemId);
            if (rApp!=null) return rApp;
            
            PreparedStatementData psd = new PreparedStatementData();
            psd.setQueryStr(strings[123]);
            
            int i = 0;
            psd.addParameter(i++,itemId);
    
            String[][] rs = DBUtil.doQuery(psd, getDataSource());
            // Only the first row is used; no rows returns null and nothing is cached.
            if (rs!=null && rs.length>0)
            {
                rApp = toRegisteredApp(rs[0]);
                cacheRegisteredApp(rApp);
                return rApp;
            }
            return null;
        }
        catch (Exception e)
        {
            throw new GWException(strings[122], Messages.getMessage(strings[122], itemId), e);
        }
    }
    
    
    @Override
    public GWRegisteredApp getRegisteredAppByClientId(String clientId)
    {
        try
        {
            GWRegisteredApp rApp = (GWRegisteredApp)cache.get(ITM_REGISTERED_APP_BY_CLIENT_ID_CACHE_PREFIX+clientId);
            if (rApp!=null) return rApp;
            
            PreparedStatementData psd = new PreparedStatementData();
            psd.setQueryStr(strings[247]);
            
            int i = 0;
            psd.addParameter(i++,clientId);
    
            String[][] rs = DBUtil.doQuery(psd, getDataSource());
            if (rs!=null && rs.length>0)
            {
                rApp = toRegisteredApp(rs[0]);
                cacheRegisteredApp(rApp);
                return rApp;
            }
            return null;
        }
        catch (Exception e)
        {
            throw new GWException(strings[248], Messages.getMessage(strings[248], clientId), e);
        }
    }
    /**
     * The same object is stored under two keys, by item id and by client id. Any change must clear
     * both, or a lookup by the other key keeps returning the stale app.
     */
    private void cacheRegisteredApp(GWRegisteredApp rApp)
    {
        cache.set(ITM_REGISTERED_APP_CACHE_PREFIX+rApp.getItemId(), rApp);
        cache.set(ITM_REGISTERED_APP_BY_CLIENT_ID_CACHE_PREFIX+rApp.getClientId(), rApp);
    }
    
    /**
     * A null app is ignored so callers can pass a lookup result that found nothing. Both keys come
     * from the passed object, so its client id must match the stored one for that entry to be
     * cleared.
     */
    private void evictRegisteredApp(GWRegisteredApp rApp)
    {
        if (rApp!=null)
        {
            cache.delete(ITM_REGISTERED_APP_CACHE_PREFIX+rApp.getItemId());
            cache.delete(ITM_REGISTERED_APP_BY_CLIENT_ID_CACHE_PREFIX+rApp.getClientId());
        }
    }

    private GWRegisteredApp toRegisteredApp(String[] rs) throws Exception
    {
        // The running index ties each field to a fixed column position. The row must hold at least
        // eleven columns in exactly this order, matching what both lookup queries select.
        int i = 0;
        GWRegisteredApp rApp = new GWRegisteredApp();
        rApp.setItemId(rs[i++]);
        rApp.setClientId(rs[i++]);
        
        String encryptedSecret = rs[i++];
        String clientSecret = encryptedSecret == null ? null : cryptographer.decrypt(encryptedSecret);
        rApp.setClientSecret(clientSecret);
        
        rApp.setAppType(GWRegisteredAppType.fromName(rs[i++]));
        // A LinkedHashSet keeps the stored order and drops repeats, so a stored array of
        // "a","b","a" becomes the set a, b.
        rApp.setRedirectUris(new LinkedHashSet<String>(JSONUtil.fromStringJsonArray(new JSONArray(rs[i++]))));
        // Timestamp.valueOf accepts only the yyyy-mm-dd hh:mm:ss[.fffffffff] form and throws on
        // null, so both date columns must always be filled.
        rApp.setRegistered(Timestamp.valueOf(rs[i++]));
        rApp.setModified(Timestamp.valueOf(rs[i++]));
        rApp.setApnsProdCert(rs[i++]);
        rApp.setApnsSandboxCert(rs[i++]);
        rApp.setGcmApiKey(rs[i++]);

        // Integer.parseInt throws on a null or non-numeric column, and callers wrap that in a
        // GWException, so one bad row makes the whole lookup fail rather than return a partial
        // app.
        rApp.setSessionGeneration(Integer.parseInt(rs[i++]));
        return rApp;
    }
    
    
    
    @Override
    public boolean createDevice(GWDevice device)
    {
        try
        {
            PreparedStatementData psd = new PreparedStatementData();
            psd.setQueryStr(strings[159]);
    
            int i = 0;
            // Values are bound in placeholder order; a reorder here must match the insert
            // statement.
            psd.addParameter(i++,device.getDeviceId());
            psd.addParameter(i++,device.getClientId());
            psd.addParameter(i++,device.getApnsProdToken());
            psd.addParameter(i++,device.getApnsSandboxToken());
            psd.addParameter(i++,device.getGcmRegistrationId());
            psd.addParameter(i++,device.getUsername());
    
            return DBUtil.doUpdate(psd, getDataSource()) > 0;            
        }
        catch (Exception e)
        {
            throw new GWException(strings[158], Messages.getMessage(strings[158], device.getDeviceId()), e);
        }
    }


  /**
   * Get a smart device by ID
   */
  @Override
  public GWDevice getDevice( String deviceId )
  {
    try
    {
      // The cache is checked first. A miss falls through to the database, and a found device is
      // cached for later calls.
      GWDevice device = (GWDevice) cache.get( ITM_DEVICE_CACHE_PREFIX + deviceId );

      if( device != null )
        return device;

      PreparedStatementData pData = new PreparedStatementData();
      pData.setQueryStr( strings[463] );
      pData.addParameter( 0, deviceId );
      String[][] results = DBUtil.doQuery( pData, getDataSource() );

      if( results != null && results.length > 0 )
      {
        device = parseDevice( results[0] );
        cacheDevice( device );
        return device;
      }

      // Not found is reported as null, never as an exception. Only query or parse failures throw.
      return null;  // if not found, return null
    }
    catch( Exception ex )
    {
      throw new GWException( strings[462], Messages.getMessage( strings[462], deviceId ), ex );
    }
  }

  /**
   * Update smart device tokens
   */
  @Override
  public boolean updateDevice( GWDevice device )
  {
    try
    {
      // Invalidate the stale device entry from the cache if it exists
      evictDevice( device );

      PreparedStatementData pData = new PreparedStatementData();
      pData.setQueryStr( strings[404] );
      pData.addParameter( 0, device.getApnsProdToken() );
      pData.addParameter( 1, device.getApnsSandboxToken() );
      pData.addParameter( 2, device.getGcmRegistrationId() );
      pData.addParameter( 3, device.getDeviceId() );
      int rows = DBUtil.doUpdate( pData, getDataSource() );

      // True only when the insert reports at least one affected row.
      return rows > 0;
    }
    catch( Exception ex )
    {
      throw new GWException( strings[405], Messages.getMessage( strings[405], device.getDeviceId() ), ex );
    }
  }

  /**
   * Delete the specified smart device
   */
  @Override
  public boolean deleteDevice( String deviceId )
  {
    try
    {
      // Invalidate the stale device from the cache if it exists
      evictDevice( getDevice( deviceId ) );

      PreparedStatementData pData = new PreparedStatementData();
      pData.setQueryStr( strings[523] );
      pData.addParameter( 0, deviceId );
      int rows = DBUtil.doUpdate( pData, getDataSource() );

      return rows > 0;
    }
    catch( Exception ex )
    {
      throw new GWException( strings[522], Messages.getMessage( strings[522], deviceId ), ex );
    }
  }

  private void cacheDevice( GWDevice device )
  {
    cache.set( ITM_DEVICE_CACHE_PREFIX + device.getDeviceId(), device );
  }

  private void evictDevice( GWDevice device )
  {
    if( device != null )
      cache.delete( ITM_DEVICE_CACHE_PREFIX + device.getDeviceId() );
  }

  /**
   * Maps one result row to a device by fixed column position, 0 through 7. The query must return
   * the columns in this order.
   */
  private static GWDevice parseDevice( String[] row )
  {
    GWDevice device = new GWDevice();
    device.setDeviceId( row[0] );
    device.setClientId( row[1] );
    device.setApnsProdToken( row[2] );
    device.setApnsSandboxToken( row[3] );
    device.setGcmRegistrationId( row[4] );
    // Timestamp.valueOf needs the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...]. A null or
    // differently formatted column throws IllegalArgumentException, which getDevice wraps in a
    // GWException.
    device.setRegistered( Timestamp.valueOf( row[5] ) );
    device.setLastAccessed( Timestamp.valueOf( row[6] ) );
    device.setUsername( row[7] );

    return device;
  }

  /**
   * Create a provision for this item.
   */
  @Override
  public boolean createItemProvision( GWItemProvision provision )
  {
    try
    {
      PreparedStatementData pData = new PreparedStatementData();
      pData.setQueryStr( strings[108] );
      pData.addParameter( 0, provision.getItemId() );
      pData.addParameter( 1, provision.getAccountId() );
      pData.addParameter( 2, provision.getPurchaserAccountId() );
      pData.addParameter( 3, provision.getPurchaserUsername() );
      // End date is bound as a TIMESTAMP. Parameters 0 to 12 must follow the column order of the
      // insert text.
      pData.addParameter( 4, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp( provision.getEndDate() ) );
      pData.addParameter( 5, provision.getPurchaserFullName() );
      pData.addParameter( 6, provision.getPurchaserEmail() );
      pData.addParameter( 7, provision.getPurchaserPhone() );
      // Flags are boxed and bound with an explicit BOOLEAN type rather than as strings.
      pData.addParameter( 8, PreparedStatementData.ParameterType.BOOLEAN, Boolean.valueOf( provision.isPurchased() ) );
      pData.addParameter( 9, PreparedStatementData.ParameterType.BOOLEAN, Boolean.valueOf( provision.isTrial() ) );
      pData.addParameter( 10, PreparedStatementData.ParameterType.BOOLEAN, Boolean.valueOf( provision.isInterested() ) );
      pData.addParameter( 11, PreparedStatementData.ParameterType.BOOLEAN, Boolean.valueOf( provision.isExpirationHandled() ) );
      pData.addParameter( 12, provision.getProvisionedItemId() );
      int rows = DBUtil.doUpdate( pData, getDataSource() );

      return rows > 0;
    }
    catch( Exception ex )
    {
      throw new GWException( strings[109], Messages.getMessage( strings[109], provision.getItemId() ), ex );
    }
  }

  /**
   * Get the item provision for an item GWUID and org account ID.
   */
  @Override
  public GWItemProvision getItemProvision( String itemId, String purchaserAccountId )
  {
    try
    {
      GWItemProvision provision = (GWItemProvision) cache.get( buildCacheKey( itemId, purchaserAccountId ) );

      if( provision != null )
        return provision;

      PreparedStatementData pData = new PreparedStatementData();
      pData.setQueryStr( strings[466] );
      pData.addParameter( 0, itemId );
      pData.addParameter( 1, purchaserAccountId );
      String[][] results = DBUtil.doQuery( pData, getDataSource() );

      if( results != null && results.length > 0 )
      {
        provision = toItemProvision( results[0] );
        // A provision loaded from the database is cached, so the next lookup for the same item and
        // purchaser is served from memory.
        cacheProvision( provision );
        return provision;
      }

      return null;  // if not found, return null
    }
    catch( Exception ex )
    {
      throw new GWException( strings[324], Messages.getMessage( strings[324], itemId ), ex );
    }
  }

  /**
   * Get the item provision for a provisioned item GWUID and org account ID.
   */
  @Override
  public GWItemProvision getItemProvisionByProvisionedItemId( String provisionedItemId, String purchaserAccountId )
  {
    try
    {
      GWItemProvision provision = (GWItemProvision) cache.get( buildCacheKey( provisionedItemId, purchaserAccountId ) );

      // The cache key is built from the provisioned item id, but the entry under it may be a
      // provision stored for a matching item id instead. So a hit only counts when its provisioned
      // item id equals the one asked for; otherwise the database is queried and the result
      // replaces the entry.
      if( provision != null && provisionedItemId.equals( provision.getProvisionedItemId() ) )
        return provision;

      PreparedStatementData pData = new PreparedStatementData();
      pData.setQueryStr( strings[323] );
      pData.addParameter( 0, provisionedItemId );
      pData.addParameter( 1, purchaserAccountId );
      String[][] results = DBUtil.doQuery( pData, getDataSource() );

      if( results != null && results.length > 0 )
      {
        provision = toItemProvision( results[0] );
        cacheProvision( provision );
        return provision;
      }

      return null;  // if not found, return null
    }
    catch( Exception ex )
    {
      throw new GWException( strings[324], Messages.getMessage( strings[324], provisionedItemId ), ex );
    }
  }

  /**
   * Get the item provisions for an item GWUID.
   */
  @Override
  public List<GWItemProvision> getItemProvisions( String itemId, GWItemProvisionStatus status )
  {
    List<GWItemProvision> provisions = new ArrayList<GWItemProvision>();

    try
    {
      PreparedStatementData pData = new PreparedStatementData();
      pData.setQueryStr( strings[23] );
      pData.addParameter( 0, itemId );
      // The status condition is added after parameter 0 is bound, so any parameters it adds follow
      // the item id.
      addStatusCondition( pData, status );

      String[][] results = DBUtil.doQuery( pData, getDataSource() );

      if( results != null && results.length > 0 )
      {
        for( String[] row : results )
        {
          GWItemProvision provision = toItemProvision( row );
          // Every listed provision is also cached. The returned list is never null and is empty
          // when no rows match.
          cacheProvision( provision );
          provisions.add( provision );
        }
      }

      return provisions;
    }
    catch( Exception ex )
    {
      throw new GWException( strings[22], Messages.getMessage( strings[22], itemId ), ex );
    }
  }

  /**
   * Get the item provisions for an org account ID.
   */
  @Override
  public List<GWItemProvision> getItemProvisionsByPurchaserAccountId( String purchaserAccountId,
                                                                      GWItemProvisionStatus status )
  {
    List<GWItemProvision> provisions = new ArrayList<GWItemProvision>();

    try
    {
      PreparedStatementData pData = new PreparedStatementData();
      pData.setQueryStr( strings[306] );
      pData.addParameter( 0, purchaserAccountId );
      addStatusCondition( pData, status );
      String[][] results = DBUtil.doQuery( pData, getDataSource() );

      if( results != null && results.length > 0 )
      {
        for( String[] row : results )
        {
          GWItemProvision provision = toItemProvision( row );
          cacheProvision( provision );
          provisions.add( provision );
        }
      }

      return provisions;
    }
    catch( Exception ex )
    {
      throw new GWException( strings[307], Messages.getMessage( strings[307], purchaserAccountId ), ex );
    }
  }

  /**
   * Get the item provisions for an item org account ID.
   */
  @Override
  public List<GWItemProvision> getItemProvisionsByAccountId( String accountId, GWItemProvisionStatus status )
  {
    List<GWItemProvision> provisions = new ArrayList<GWItemProvision>();

    try
    {
      PreparedStatementData pData = new PreparedStatementData();
      pData.setQueryStr( strings[428] );
      pData.addParameter( 0, accountId );
      addStatusCondition( pData, status );
      String[][] results = DBUtil.doQuery( pData, getDataSource() );

      if( results != null && results.length > 0 )
      {
        for( String[] row : results )
        {
          GWItemProvision provision = toItemProvision( row );
          cacheProvision( provision );
          provisions.add( provision );
        }
      }

      return provisions;
    }
    catch( Exception ex )
    {
      throw new GWException( strings[427], Messages.getMessage( strings[427], accountId ), ex );
    }
  }

  /**
   * Get the item org entitlements for an item GWUID and org account ID.
   */
  @Override
  public List<GWItemOrgEntitlement> getItemOrgEntitlements( String itemId, String purchaserAccountId )
  {
    List<GWItemOrgEntitlement> entitlements = new ArrayList<GWItemOrgEntitlement>();
    try
    {
      PreparedStatementData pData = new PreparedStatementData();
      pData.setQueryStr( strings[322] );
      pData.addParameter( 0, itemId );
      pData.addParameter( 1, purchaserAccountId );
      String[][] results = DBUtil.doQuery( pData, getDataSource() );
      if( results != null && results.length > 0 )
        for( String[] row : results )
          entitlements.add( toItemOrgEntitlement( row ) );

      return entitlements;
    }
    catch( Exception ex )
    {
      // Unlike the provision lookups, the message here takes no argument, so the ids are not part
      // of the error text.
      throw new GWException( strings[321], Messages.getString( strings[321] ), ex );
    }
  }

  /**
   * Get the item user entitlements for an item ID and account ID.
   */
  @Override
  public List<GWItemUserEntitlements> getItemUserEntitlements( GWItemProvision provision )
  {
    List<GWItemUserEntitlements> entitlements = new ArrayList<GWItemUserEntitlements>();

    try
    {
      Map<String, GWItemUserEntitlements> entitlementsMap = new HashMap<String, GWItemUserEntitlements>();

      // Add all of the users to the list and the map
      PreparedStatementData pData1 = new PreparedStatementData();
      pData1.setQueryStr( strings[567] );
      pData1.addParameter( 0, provision.getItemId() );
      pData1.addParameter( 1, provision.getPurchaserAccountId() );
      String[][] userResults = DBUtil.doQuery( pData1, getDataSource() );

      if( userResults != null && userResults.length > 0 )
      {
        for( String[] row : userResults )
        {
          GWItemUserEntitlements userEntitlements = buildUserEntitlements( row, provision.getItemId() );
          entitlements.add( userEntitlements );
          // Rows are matched to users by username. If a username repeats, the list keeps both
          // objects, but the map keeps only the last, and only that one receives entitlements.
          entitlementsMap.put( userEntitlements.getUsername(), userEntitlements );
        }
      }

      // Add all of the entitlements to the users
      PreparedStatementData pData2 = new PreparedStatementData();
      pData2.setQueryStr( strings[218] );
      pData2.addParameter( 0, provision.getItemId() );
      pData2.addParameter( 1, provision.getPurchaserAccountId() );
      String[][] entitlementResults = DBUtil.doQuery( pData2, getDataSource() );

      if( entitlementResults != null && entitlementResults.length > 0 )
      {
        for( String[] row : entitlementResults )
        {
          // Column 0 is the username and column 1 is the entitlement. Rows for usernames missing
          // from the first query are dropped.
          GWItemUserEntitlements userEntitlements = entitlementsMap.get( row[0] );
          if( userEntitlements != null )
            userEntitlements.addEntitlement( row[1] );
        }
      }

      return entitlements;
    }
    catch( Exception ex )
    {
      throw new GWException( strings[220], Messages.getString( strings[220] ), ex );
    }
  }

  /**
   * Get the item user entitlements for the provision and specified users.
   */
  @Override
  public List<GWItemUserEntitlements> getItemUserEntitlementsForUsers( GWItemProvision provision,
                                                                       List<String> usernames )
  {
    List<GWItemUserEntitlements> entitlements = new ArrayList<GWItemUserEntitlements>();
    // A null or empty list returns an empty result without querying, so no query is ever built
    // with zero username placeholders.
    if( usernames == null || usernames.size() == 0 )
      return entitlements;

    try
    {
      Map<String, GWItemUserEntitlements> entitlementsMap = new HashMap<String, GWItemUserEntitlements>();

      // Add all of the users to the list and the map
      String sql1 = strings[219];
      // The token in the query text is replaced by one placeholder per username before the query
      // is set. The usernames are bound from index 2 on, after the item id and purchaser account
      // id at 0 and 1.
      sql1 = sql1.replace( strings[94], makePlaceholders( usernames ) );
      PreparedStatementData pData1 = new PreparedStatementData();
      pData1.setQueryStr( sql1 );
      pData1.addParameter( 0, provision.getItemId() );
      pData1.addParameter( 1, provision.getPurchaserAccountId() );
      pData1.addParameters( 2, usernames );
      String[][] userResults = DBUtil.doQuery( pData1, getDataSource() );

      if( userResults != null && userResults.length > 0 )
      {
        for( String[] row : userResults )
        {
          GWItemUserEntitlements userEntitlements = buildUserEntitlements( row, provision.getItemId() );
          entitlements.add( userEntitlements );
          entitlementsMap.put( userEntitlements.getUsername(), userEntitlements );
        }
      }

      // Add all of the entitlements to the users
      PreparedStatementData pData2 = new PreparedStatementData();
      // This query is not limited to the given usernames. Only entitlements of users found by the
      // first query are kept, through the map lookup.
      pData2.setQueryStr( strings[218] );
      pData2.addParameter( 0, provision.getItemId() );
      pData2.addParameter( 1, provision.getPurchaserAccountId() );
      String[][] entitlementResults = DBUtil.doQuery( pData2, getDataSource() );

      if( entitlementResults != null && entitlementResults.length > 0 )
      {
        for( String[] row : entitlementResults )
        {
          GWItemUserEntitlements userEntitlements = entitlementsMap.get( row[0] );
          if( userEntitlements != null )
            userEntitlements.addEntitlement( row[1] );
        }
      }

      return entitlements;
    }
    catch( Exception ex )
    {
      throw new GWException( strings[220], Messages.getString( strings[220] ), ex );
    }
  }

  /**
   * Get the item usage of all entitlements for an item ID and org account ID.
   */
  @Override
  public GWItemEntitlementsUsage getItemEntitlementsUsage( GWItemProvision provision )
  {
    GWItemEntitlementsUsage usage = new GWItemEntitlementsUsage();
    try
    {
      PreparedStatementData pData1 = new PreparedStatementData();
      pData1.setQueryStr( strings[201] );
      pData1.addParameter( 0, provision.getItemId() );
      pData1.addParameter( 1, provision.getPurchaserAccountId() );
      String[][] userResults = DBUtil.doQuery( pData1, getDataSource() );
      if( userResults != null && userResults.length > 0 )
      {
        for( String[] userRow : userResults )
        {
          String entitlementName = userRow[0];
          // The count column must parse as an int, or the whole call fails with a wrapped
          // NumberFormatException. Each row is passed to addUsage under its entitlement name.
          int numUsed = Integer.parseInt( userRow[1] );

          usage.addUsage( entitlementName, numUsed );
        }
      }

      return usage;
    }
    catch( Exception ex )
    {
      throw new GWException( strings[202], Messages.getString( strings[202] ), ex );
    }
  }

  /**
   * Get the item usage of all entitlements for an item ID and org account ID,
   * limited to the specified users.
   */
  @Override
  public GWItemEntitlementsUsage getItemEntitlementsUsageForUsers( GWItemProvision provision,
                                                                   List<String> usernames )
  {
    GWItemEntitlementsUsage usage = new GWItemEntitlementsUsage();
    if( usernames == null || usernames.size() == 0 )
      return usage;

    try
    {
      String sql1 = strings[412];
      sql1 = sql1.replace( strings[94], makePlaceholders( usernames ) );
      PreparedStatementData pData1 = new PreparedStatementData();
      pData1.setQueryStr( sql1 );
      pData1.addParameter( 0, provision.getItemId() );
      pData1.addParameter( 1, provision.getPurchaserAccountId() );
      pData1.addParameters( 2, usernames );
      String[][] userResults = DBUtil.doQuery( pData1, getDataSource() );
      if( userResults != null && userResults.length > 0 )
      {
        for( String[] row : userResults )
        {
          String entitlementName = row[0];
          int numUsed = Integer.parseInt( row[1] );

          usage.addUsage( entitlementName, numUsed );
        }
      }

      return usage;
    }
    catch( Exception ex )
    {
      throw new GWException( strings[202], Messages.getString( strings[202] ), ex );
    }
  }

  /**
   * Get the number of users of an item, excluding the specified users
   *
   * @param provision provisioned item per account
   * @param usernames list of usernames to exclude
   * @return int number of users for this item
   */
  @Override
  public int getNumItemProvisionUsersExcluding( GWItemProvision provision, List<String> usernames )
  {
    // A null or empty username list returns 0 without querying the total.
    if( usernames == null || usernames.size() == 0 )
      return 0;

    try
    {
      PreparedStatementData pData1 = new PreparedStatementData();
      pData1.setQueryStr( strings[93] );
      pData1.addParameter( 0, provision.getItemId() );
      pData1.addParameter( 1, provision.getPurchaserAccountId() );
      String[][] userResults = DBUtil.doQuery( pData1, getDataSource() );
      // No row counts as 0 users. A non-numeric count throws NumberFormatException, which is
      // wrapped in a GWException.
      int totalUsers = ((userResults == null || userResults.length < 1) ? 0 : Integer.parseInt( userResults[0][0] ));

      // When the total is zero, the second count query is skipped.
      if( totalUsers == 0 )
        return 0;  // If there are no users, then the number of remaining users is zero

      // Count the specified users and subtract them from the total
      String sql2 = strings[95];
      sql2 = sql2.replace( strings[94], makePlaceholders( usernames ) );
      PreparedStatementData pData2 = new PreparedStatementData();
      pData2.setQueryStr( sql2 );
      pData2.addParameter( 0, provision.getItemId() );
      pData2.addParameter( 1, provision.getPurchaserAccountId() );
      pData2.addParameters( 2, usernames );
      String[][] usernameResults = DBUtil.doQuery( pData2, getDataSource() );
      int currentArcUsers = usernameResults == null || usernameResults.length < 1 ? 0 : Integer.parseInt( usernameResults[0][0] );

      // Example: 10 users in total, of whom 3 are in the list, gives 7. A listed name that has no
      // user row adds nothing to the subtracted count.
      return (totalUsers - currentArcUsers);
    }
    catch( Exception ex )
    {
      throw new GWException( strings[96], Messages.getString( strings[96] ), ex );
    }
  }

  /**
   * Get the number of the specified users disconnected from an item
   *
   * @param provision provisioned item per account
   * @param usernames list of usernames to check
   * @return int number of users for this item
   */
  @Override
  public int getNumItemProvisionUsersDisconnected( GWItemProvision provision, List<String> usernames )
  {
    if( usernames == null || usernames.size() == 0 )
      return 0;

    try
    {
      String sql2 = strings[245];
      sql2 = sql2.replace( strings[94], makePlaceholders( usernames ) );
      PreparedStatementData pData2 = new PreparedStatementData();
      pData2.setQueryStr( sql2 );
      pData2.addParameter( 0, provision.getItemId() );
      pData2.addParameter( 1, provision.getPurchaserAccountId() );
      pData2.addParameters( 2, usernames );
      String[][] usernameResults = DBUtil.doQuery( pData2, getDataSource() );
      // Single count over the listed users only. No row counts as 0.
      return usernameResults == null || usernameResults.length < 1 ? 0 : Integer.parseInt( usernameResults[0][0] );
    }
    catch( Exception ex )
    {
      throw new GWException( strings[246], Messages.getString( strings[246] ), ex );
    }
  }

  @Override
  public boolean createItemOrgLock( GWItemOrgLock lock )
  {
    try
    {
      PreparedStatementData pData = new PreparedStatementData();
      pData.setQueryStr( strings[217] );
      pData.addParameter( 0, lock.getLockId() );
      pData.addParameter( 1, lock.getItemId() );
      pData.addParameter( 2, lock.getAccountId() );
      pData.addParameter( 3, lock.getPurchaserAccountId() );
      // The lock time is bound as a TIMESTAMP. Parameters 0 to 4 follow the insert's column order.
      pData.addParameter( 4, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp( lock.getLockTimestamp() ) );
      int rows = DBUtil.doUpdate( pData, getDataSource() );

      return rows > 0;
    }
    catch( Exception ex )
    {
      throw new GWException( strings[216], Messages.getString( strings[216] ), ex );
    }
  }

  @Override
  public List<String> getItemOrgLockIdsSince( String itemId, String purchaserAccountId, Date timestamp )
  {
    List<String> lockIds = new ArrayList<String>();
    try
    {
      PreparedStatementData pData = new PreparedStatementData();
      pData.setQueryStr( strings[342] );
      pData.addParameter( 0, itemId );
      pData.addParameter( 1, purchaserAccountId );
      // Only locks matching the item, the purchaser and the given time bound are returned. Only
      // column 0, the lock id, is read from each row.
      pData.addParameter( 2, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp( timestamp ) );
      String[][] tableData = DBUtil.doQuery( pData, getDataSource() );

      if( tableData != null && tableData.length > 0 )
      {
        for( String[] row : tableData )
        {
          lockIds.add( row[0] );
        }
      }

      return lockIds;
    }
    catch( Exception ex )
    {
      throw new GWException( strings[343], Messages.getString( strings[343] ), ex );
    }
  }

  @Override
  public boolean deleteItemOrgLock( String lockId )
  {
    try
    {
      PreparedStatementData pData = new PreparedStatementData();
      pData.setQueryStr( strings[393] );
      pData.addParameter( 0, lockId );
      int rows = DBUtil.doUpdate( pData, getDataSource() );

      return rows > 0;
    }
    catch( Exception ex )
    {
      // This is the only method here that logs the cause at debug level before wrapping it.
      PortalLogger.debug( ex );
      throw new GWException( strings[392], Messages.getString( strings[392] ), ex );
    }
  }

  /**
   * Get the item user entitlements for an item ID and account ID and username.
   */
  @Override
  public GWItemUserEntitlements getItemUserEntitlementsForUser( GWItemProvision provision, String username )
  {
    try
    {
      // Look up the user
      PreparedStatementData pData1 = new PreparedStatementData();
      pData1.setQueryStr( strings[302] );
      pData1.addParameter( 0, provision.getItemId() );
      pData1.addParameter( 1, provision.getPurchaserAccountId() );
      pData1.addParameter( 2, username );
      String[][] userResults = DBUtil.doQuery( pData1, getDataSource() );
      GWItemUserEntitlements userEntitlements = null;

      if( userResults != null && userResults.length > 0 )
        userEntitlements = buildUserEntitlements( userResults[0], provision.getItemId() );
      else
        return null;

      // Add all of the entitlements to the user
      PreparedStatementData pData2 = new PreparedStatementData();
      pData2.setQueryStr( strings[303] );
      pData2.addParameter( 0, provision.getItemId() );
      pData2.addParameter( 1, provision.getPurchaserAccountId() );
      pData2.addParameter( 2, username );
      String[][] entitlementResults = DBUtil.doQuery( pData2, getDataSource() );

      if( entitlementResults != null && entitlementResults.length > 0 )
        for( String[] row : entitlementResults )
          userEntitlements.addEntitlement( row[1] );

      return userEntitlements;
    }
    catch( Exception ex )
    {
      throw new GWException( strings[301], Messages.getString( strings[301] ), ex );
    }
  }

  /**
   * Create a item user session.
   */
  @Override
  public boolean createItemUserSession( GWItemUserSession session )
  {
    try
    {
      PreparedStatementData pData = new PreparedStatementData();
      pData.setQueryStr( strings[208] );
      pData.addParameter( 0, session.getSessionId() );
      pData.addParameter( 1, session.getUsername() );
      pData.addParameter( 2, session.getItemId() );
      pData.addParameter( 3, session.getSessionName() );
      pData.addParameter( 4, session.getUserAccountId() );
      pData.addParameter( 5, session.getItemAccountId() );
      // Parameters 0 to 6 follow the insert's column order, with validity bound as a TIMESTAMP.
      pData.addParameter( 6, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp( session.getValidUntil() ) );
      int rows = DBUtil.doUpdate( pData, getDataSource() );

      return rows > 0;
    }
    catch( Exception ex )
    {
      throw new GWException( strings[209], Messages.getString( strings[209] ), ex );
    }
  }

/*
 * Database access for item provisions, entitlements and user sessions. Provisions read through the
 * list queries are cached by item and purchaser account, and updates evict them. Every failure is
 * rethrown as a GWException.
 */

     @Override
     public boolean updateItemUserSessionValidity(GWItemUserSession itemuserSession) {
         boolean success;
         try {
             PreparedStatementData statementData = new PreparedStatementData();
             statementData.setQueryStr(strings[71]);
             statementData.addParameter(0, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(itemuserSession.getValidUntil()));
             statementData.addParameter(1, itemuserSession.getSessionId());
             statementData.addParameter(2, itemuserSession.getUsername());
             statementData.addParameter(3, itemuserSession.getItemId());
             // Returns true when at least one row changed, and false when no session matches the
             // session, user and item triple.
             success = DBUtil.doUpdate(statementData, getDataSource()) > 0;
         } catch (Exception e) {
             throw new GWException(
                 strings[72],
                 Messages.getString(strings[72]), e);
         }
         return success;
     }   

    @Override
    public boolean terminateItemUserSession(GWItemUserSession itemuserSession) {
        boolean success;
        try {
            PreparedStatementData statementData = new PreparedStatementData();
            statementData.setQueryStr(strings[291]);
            statementData.addParameter(0, itemuserSession.getSessionId());
            statementData.addParameter(1, itemuserSession.getUsername());
            statementData.addParameter(2, itemuserSession.getItemId());

            // Returns false when no matching session row exists, rather than throwing.
            success = DBUtil.doUpdate(statementData, getDataSource()) > 0;
        } catch (Exception e) {
            throw new GWException(
                strings[290],
                Messages.getString(strings[290]), e);
        }
        return success;
    }

    @Override
    public GWItemUserSession getItemUserSession(String sessionId, String username, String itemId) {

        GWItemUserSession result = null;
        try {
            PreparedStatementData statementData = new PreparedStatementData();
            statementData.setQueryStr(strings[283]);
            statementData.addParameter(0, sessionId);
            statementData.addParameter(1, username);
            statementData.addParameter(2, itemId);

            String data[][] = DBUtil.doQuery(statementData, getDataSource());
            // Only the first row is mapped. Null is returned when nothing matches.
            if (data != null && data.length > 0) {
                result = toItemUserSession(data[0]);

            }
        } catch (Exception e) {
            throw new GWException(
                strings[284],
                Messages.getString(strings[284]), e);
        }
        return result;
    }

    @Override
    public Set<String> getItemUserSessionIdsWithValidityGreaterThan(
            String username, String itemId, Date validity) {
        // A set is used, so a session id that appears in several rows is returned once.
        Set<String> result = new HashSet<>();
        try {
            PreparedStatementData statementData = new PreparedStatementData();
            statementData.setQueryStr(strings[121]);
            statementData.addParameter(0, username);
            statementData.addParameter(1, itemId);
            statementData.addParameter(2, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(validity));

            String data[][] = DBUtil.doQuery(statementData, getDataSource());
            if (data != null && data.length > 0) {
                for (String[] row : data) {
                    result.add(row[0]);
                }
            }
        } catch (Exception e) {
            throw new GWException(
                strings[120],
                Messages.getString(strings[120]), e);
        }
        return result;
    }

    @Override
    public List<GWItemUserSession> getItemUserSessionsWithValidityGreaterThan(
            String username, String itemId, Date validity) {

        // Returns an empty list, never null, when no session qualifies.
        List<GWItemUserSession> result = new ArrayList<>();
        try {
            PreparedStatementData statementData = new PreparedStatementData();
            statementData.setQueryStr(strings[541]);
            statementData.addParameter(0, username);
            statementData.addParameter(1, itemId);
            statementData.addParameter(2, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(validity));

            String data[][] = DBUtil.doQuery(statementData, getDataSource());
            if (data != null && data.length > 0) {
                for (String[] row : data) {
                    result.add(toItemUserSession(row));
                }
            }
        } catch (Exception e) {
            throw new GWException(
                strings[540],
                Messages.getString(strings[540]), e);
        }
        return result;
    }


    /**
     * Columns 0 to 9 must come in this order: session, user, item, session name, the two account
     * ids, created, modified, valid-until and terminated. The timestamp columns may be null.
     * Non-null values must be in Timestamp.valueOf format, such as "2000-01-02 03:04:05".
     */
    private GWItemUserSession toItemUserSession(String[] rs) {
        GWItemUserSession uis = new GWItemUserSession();
        uis.setSessionId(rs[0]);
        uis.setUsername(rs[1]);
        uis.setItemId(rs[2]);
        uis.setSessionName(rs[3]);
        uis.setUserAccountId(rs[4]);
        uis.setItemAccountId(rs[5]);
        uis.setCreated(rs[6] == null ? null : Timestamp.valueOf(rs[6]));
        uis.setModified(rs[7] == null ? null : Timestamp.valueOf(rs[7]));
        uis.setValidUntil(rs[8] == null ? null : Timestamp.valueOf(rs[8]));
        uis.setTerminated(GWUtil.bool(rs[9]));
        return uis;
    }

    @Override
    public List<GWItemProvision> getExpiredUnhandledItemProvisions(Date expiration) {        
        List<GWItemProvision> result = new ArrayList<>();
        try {
            PreparedStatementData statementData = new PreparedStatementData();
            statementData.setQueryStr(strings[457]);            
            statementData.addParameter(0, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(expiration));           

            String data[][] = DBUtil.doQuery(statementData, getDataSource());
            if (data != null && data.length > 0) {
                for (String[] rs : data) {
                    // Every provision returned by this scan is also written to the cache under its
                    // item and purchaser-account key.
                    GWItemProvision pr = toItemProvision(rs);
                    cacheProvision(pr);
                    result.add(pr);
                }
            }
        } catch (Exception e) {
            throw new GWException(strings[456], e);
        }
        return result;
    }

    
    @Override
    public List<GWItemProvision> getItemProvisionsExpiringBetween(Date from, Date to) {        
        List<GWItemProvision> result = new ArrayList<>();
        try {
            PreparedStatementData statementData = new PreparedStatementData();
            statementData.setQueryStr(strings[484]);            
            statementData.addParameter(0, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(from));
            statementData.addParameter(1, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(to));

            String data[][] = DBUtil.doQuery(statementData, getDataSource());
            if (data != null && data.length > 0) {
                for (String[] rs : data) {
                    // Like the expired scan above, each result is cached as it is built.
                    GWItemProvision pr = toItemProvision(rs);
                    cacheProvision(pr);
                    result.add(pr);
                }
            }
        } catch (Exception e) {
            // The message is formatted with both bounds so the failing range shows in the error.
            throw new GWException(
                String.format(strings[485], from, to), e);
        }
        return result;
    }

    @Override
    public boolean updateItemProvision(GWItemProvision itemProvision) {

        boolean result = false;
        try {
            // The cache entry is evicted before the update runs, so it is gone even if the update
            // then fails or matches no row. The next read reloads it from the database.
            evictProvision(itemProvision);
            PreparedStatementData sd = new PreparedStatementData( );
            sd.setQueryStr( strings[34] );
            sd.addParameter( 0, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(itemProvision.getStartDate()) );
            sd.addParameter( 1, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(itemProvision.getEndDate()) );
            sd.addParameter( 2, itemProvision.getPurchaserFullName() );
            sd.addParameter( 3, itemProvision.getPurchaserEmail() );
            sd.addParameter( 4, itemProvision.getPurchaserPhone() );
            sd.addParameter( 5, PreparedStatementData.ParameterType.BOOLEAN, itemProvision.isPurchased() );
            sd.addParameter( 6, PreparedStatementData.ParameterType.BOOLEAN, itemProvision.isTrial() );
            sd.addParameter( 7, PreparedStatementData.ParameterType.BOOLEAN, itemProvision.isInterested() );
            sd.addParameter( 8, PreparedStatementData.ParameterType.BOOLEAN, itemProvision.isExpirationHandled() );
            // Parameters 0 to 9 are the new values. Parameters 10 and 11 identify the row by item
            // and purchaser account, which are the same fields the cache key is built from.
            sd.addParameter( 9, itemProvision.getProvisionedItemId() );

            sd.addParameter( 10, itemProvision.getItemId() );
            sd.addParameter( 11, itemProvision.getPurchaserAccountId() );

            result = DBUtil.doUpdate( sd, getDataSource() ) > 0;

        } catch ( Exception e ) {
            throw new GWException(
                strings[33],
                Messages.getMessage( strings[33], itemProvision.getItemId() ), e );
        }
        return result;
    }

    @Override
    public boolean updateItemProvisionOrgEntitlements(
            GWItemProvision provision, GWItemOrgEntitlements itemOrgEntitlements) {

        boolean result = false;
        try {
            // The cached provision is evicted first, so later reads pick up the new maxUsers and
            // entitlements instead of the stale cached copy.
            evictProvision(provision);
            // The maxUsers update and the entitlement statements are built up front and submitted
            // together, not run one by one.
            List<PreparedStatementData> statements = new ArrayList<>();

            PreparedStatementData sd1 = new PreparedStatementData();
            sd1.setQueryStr(strings[586]);
            sd1.addParameter(0, PreparedStatementData.ParameterType.INTEGER, itemOrgEntitlements.getMaxUsers());
            sd1.addParameter(1, provision.getItemId());
            sd1.addParameter(2, provision.getPurchaserAccountId());
            statements.add(sd1);

            PreparedStatementData sd2 = new PreparedStatementData();
            sd2.setQueryStr(strings[585]);
            sd2.addParameter(0, provision.getItemId());
            sd2.addParameter(1, provision.getPurchaserAccountId());
            statements.add(sd2);

            // one statement per org entitlement
            for (GWItemOrgEntitlement entitlement : itemOrgEntitlements.getEntitlements()) {
                PreparedStatementData sdi = new PreparedStatementData();
                sdi.setQueryStr(strings[588]);
                sdi.addParameter(0, provision.getItemId());
                sdi.addParameter(1, provision.getAccountId());
                sdi.addParameter(2, provision.getPurchaserAccountId());
                sdi.addParameter(3, entitlement.getEntitlement());
                sdi.addParameter(4, PreparedStatementData.ParameterType.INTEGER, entitlement.getNum());
                sdi.addParameter(5, entitlement.getLicense());
                statements.add(sdi);
            }
            // The statements are handed over in list order. The two account-wide statements come
            // before the per-entitlement ones, and the combined result is returned as a single
            // boolean.
            PreparedStatementData[] peps = statements.toArray(new PreparedStatementData[0]);
            result = DBUtil.doUpdateTransaction(peps, getDataSource());
        } catch (Exception e) {
            throw new GWException(
                strings[587],
                Messages.getString(strings[587]), e);
        }
        return result;
    }

    @Override
    public boolean updateItemProvisionUserEntitlements(
            GWItemProvision itemPro, List<GWItemUserEntitlements> userEnts) {

        boolean result = false;
        try {
            
            // This variable is reassigned for every user. Each user's statements use that user's
            // name.
            String username = null;
            List<PreparedStatementData> l = new ArrayList<>();
            for (GWItemUserEntitlements uent : userEnts ) {
                username = uent.getUsername();
                PreparedStatementData d = new PreparedStatementData();

                d.setQueryStr(strings[155]);
                d.addParameter(0, itemPro.getItemId());
                d.addParameter(1, itemPro.getPurchaserAccountId());
                d.addParameter(2, username);
                l.add(d);

                d = new PreparedStatementData();
                d.setQueryStr(strings[154]);
                d.addParameter(0, itemPro.getItemId());
                d.addParameter(1, itemPro.getPurchaserAccountId());
                d.addParameter(2, username);
                l.add(d);

                // A user with no entitlements gets only the two statements above. The per-user
                // details statement and the per-entitlement statements are added only when at
                // least one entitlement exists.
                if (!GWUtil.isEmptyCollection(uent.getEntitlements())) {
                    d = new PreparedStatementData();
                    d.setQueryStr(strings[152]);
                    d.addParameter(0, itemPro.getItemId());
                    d.addParameter(1, itemPro.getAccountId());
                    d.addParameter(2, itemPro.getPurchaserAccountId());
                    d.addParameter(3, uent.getUsername());
                    d.addParameter(4, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(uent.getLastLogin()));
                    d.addParameter(5, uent.getDisconnectedSessionId());
                    d.addParameter(6, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(uent.getDisconnectedSince()));
                    d.addParameter(7, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(uent.getDisconnectedUntil()));
                    l.add(d);

                    // one statement per entitlement of the user
                    for (String ent : uent.getEntitlements()) {
                        d = new PreparedStatementData();
                        d.setQueryStr(strings[151]);
                        d.addParameter(0, itemPro.getItemId());
                        d.addParameter(1, itemPro.getAccountId());
                        d.addParameter(2, itemPro.getPurchaserAccountId());
                        d.addParameter(3, uent.getUsername());
                        d.addParameter(4, ent);
                        l.add(d);
                    }
                }
            }

            // Statements for all users go into a single call. An empty user list passes an empty
            // array.
            PreparedStatementData[] peps = l.toArray(new PreparedStatementData[0]);
            result = DBUtil.doUpdateTransaction(peps, getDataSource());
        } catch (Exception e) {
            throw new GWException(
                strings[153],
                Messages.getString(strings[153]), e);
        }
        return result;
    }

    @Override
    public boolean updateItemProvisionUserLastLogin(
            GWItemProvision itemPro, String username, Date lastLogin) {
        boolean result = false;
        try {
            PreparedStatementData d = new PreparedStatementData();
            d.setQueryStr(strings[141]);
            d.addParameter(0, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(lastLogin));
            d.addParameter(1, itemPro.getItemId());
            d.addParameter(2, itemPro.getPurchaserAccountId());
            d.addParameter(3, username);
            // True only when a matching entitlement row for this item, purchaser account and user
            // was updated.
            result = DBUtil.doUpdate(d, getDataSource()) > 0;
        } catch (Exception e) {
            throw new GWException(
                strings[140],
                Messages.getString(strings[140]), e);
        }
        return result;
    }


    @Override
    public boolean updateItemProvisionUserDisconnectedInfo(
            GWItemProvision itemPro, String username,
            String disconnectedSessionId, Date disconnectedSince, Date disconnectedUntil) {
        boolean result = false;
        try {
            PreparedStatementData d = new PreparedStatementData();
            d.setQueryStr(strings[483]);
            d.addParameter(0, disconnectedSessionId);
            d.addParameter(1, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(disconnectedSince));
            d.addParameter(2, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(disconnectedUntil));

            d.addParameter(3, itemPro.getItemId());
            d.addParameter(4, itemPro.getPurchaserAccountId());
            d.addParameter(5, username);
            // True only when a row for this item, purchaser account and user changed.
            result = DBUtil.doUpdate(d, getDataSource()) > 0;

        } catch (Exception e) {
            throw new GWException(
                strings[289],
                Messages.getString(strings[289]), e);
        }
        return result;
    }

    @Override
    public boolean deleteItemProvision(String itemId, String purchaserAccountId) {
        boolean result = false;
        try {
            // The provision is read before the delete so its cache entry can be evicted. If no
            // provision is found, evictProvision ignores the null and the delete still runs.
            GWItemProvision itemPro = getItemProvision(itemId, purchaserAccountId);
            evictProvision(itemPro);

            PreparedStatementData d = new PreparedStatementData();
            d.setQueryStr(strings[308]);
            d.addParameter(0, itemId);
            d.addParameter(1, purchaserAccountId);
            result = DBUtil.doUpdate(d, getDataSource()) > 0;
        } catch (Exception e) {
            throw new GWException(
                strings[309],
                Messages.getMessage(strings[309], itemId), e);
        }
        return result;
    }


    @Override
    public List<String> getItemAccountGroupIds( String itemId, String accountId ) {
        List<String> accountGroups = new ArrayList<>( );
        try {
            PreparedStatementData sd = new PreparedStatementData(1);
            sd.setQueryStr( strings[280] );
            sd.addParameter( 0, itemId );
            sd.addParameter( 1, accountId );
            String data[][] = DBUtil.doQuery( sd, getDataSource() );
            if (data != null && data.length > 0) {
                for (String[] rs : data) {
                    // Only the first column of each row is collected. Returns an empty list when
                    // nothing matches.
                    accountGroups.add(rs[0]);
                }
            }
        } catch ( Exception e ) {
            throw new GWException(
                strings[279],
                Messages.getMessage(
                    strings[279], itemId, accountId), e );
        }
        return accountGroups;
    }


    private PreparedStatementData addStatusCondition(
            PreparedStatementData sd, GWItemProvisionStatus status) {
        // A null status, or any value other than ACTIVE or EXPIRED, leaves the query and its
        // parameters unchanged. The cutoff for both cases is the end of yesterday, not the current
        // instant.
        if (status != null) {
            switch (status) {
            case ACTIVE:
                sd.setQueryStr(sd.getQueryStr()
                    + strings[61]);
                // The timestamp is bound at the index equal to the current parameter count, so it
                // always lands after every parameter added so far. Call this only once all other
                // parameters are in place, and keep the appended fragment's single placeholder at
                // the end of the query.
                sd.addParameter(
                    sd.getParameters().size(), PreparedStatementData.ParameterType.TIMESTAMP,
                    toTimestamp(GWUtil.getEndOfDayYesterday()));
                break;
            case EXPIRED:
                sd.setQueryStr(sd.getQueryStr()
                    + strings[62]);
                sd.addParameter(
                    sd.getParameters().size(), PreparedStatementData.ParameterType.TIMESTAMP,
                    toTimestamp(GWUtil.getEndOfDayYesterday()));
                break;
            default:
            }
        }
        return sd;
    }

    @Override
    public int getNumUserDisconnectedSessions(String username) {
        int iUserDisconnectedSession = 0;
        try {
            PreparedStatementData sd = new PreparedStatementData(1);
            sd.setQueryStr(strings[134]);
            sd.addParameter(0, username);
            String data[][] = DBUtil.doQuery(sd, getDataSource());
            // The count is read only when exactly one row comes back. No rows, or more than one,
            // yields 0. A non-numeric value is wrapped in a GWException along with the username.
            if (data != null && data.length == 1) {
                iUserDisconnectedSession = Integer.parseInt(data[0][0]);
            }
        } catch (Exception e) {
            throw new GWException(
                strings[133],
                Messages.getMessage(
                    strings[133], username),
                e);
        }
        return iUserDisconnectedSession;
    }

    @Override
    public boolean updateItemProvisionDisconnectedInfoForAUser(
            String username, String disconnectedSessionId, Date disconnectedSince, Date disconnectedUntil) {
        boolean result = false;
        try {
            PreparedStatementData d = new PreparedStatementData();
            d.setQueryStr(strings[288]);
            d.addParameter(0, disconnectedSessionId);
            d.addParameter(1, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(disconnectedSince));
            d.addParameter(2, PreparedStatementData.ParameterType.TIMESTAMP, toTimestamp(disconnectedUntil));

            d.addParameter(3, username);
            // Applies to rows matching the username alone, across all items and accounts.
            result = DBUtil.doUpdate(d, getDataSource()) > 0;

        } catch (Exception e) {
            throw new GWException(
                strings[289],
                Messages.getString(strings[289]), e);
        }
        return result;
    }

    @Override
    public int getItemUserEntitlementsCountForUser(String username) {
        int lineCount = 0;
        try {
            PreparedStatementData sd = new PreparedStatementData(1);
            sd.setQueryStr(strings[213]);
            sd.addParameter(0, username);
            String data[][] = DBUtil.doQuery(sd, getDataSource());
            // The value is taken only when exactly one row is returned, and is otherwise 0. A
            // parse failure surfaces as a GWException.
            if (data != null && data.length == 1) {
                lineCount = Integer.parseInt(data[0][0]);
            }
        } catch (Exception e) {
            throw new GWException(
                strings[212],
                Messages.getMessage(
                    strings[212], username),
                e);
        }
        return lineCount;
    }


    @Override
    public boolean deleteItemProvisionUserEntitlements(String username) {
        boolean result = false;
        try {
            List<PreparedStatementData> statements = new ArrayList<>();

            PreparedStatementData sd1 = new PreparedStatementData();
            sd1.setQueryStr(strings[92]);
            sd1.addParameter(0, username);
            statements.add(sd1);

            PreparedStatementData sd2 = new PreparedStatementData();
            sd2.setQueryStr(strings[91]);
            sd2.addParameter(0, username);
            statements.add(sd2);

            // Both username-keyed statements are submitted together, in this order.
            PreparedStatementData[] peps = statements.toArray(new PreparedStatementData[0]);
            result = DBUtil.doUpdateTransaction(peps, getDataSource());
        } catch (Exception e) {
            throw new GWException(
                strings[90],
                Messages.getString(strings[90]), e);
        }
        return result;
    }
    
    private String buildCacheKey(String itemId, String accountId) {
        // The key uses the purchaser account, not the owning account. For example, item "a1"
        // bought by account "p9" maps to the prefix followed by "a1_p9". Every lookup, store and
        // evict must pass the purchaser account here or entries will be missed.
        return ITM_PROVISION_CACHE_PREFIX+itemId+"_"+accountId;
    }
    
    private void cacheProvision(GWItemProvision pr) {
        // Overwrites any existing entry under the same item and purchaser key.
        cache.set(buildCacheKey(pr.getItemId(), pr.getPurchaserAccountId()), pr);
    }
    
    private void evictProvision(GWItemProvision pr) {
        // Tolerates null so callers may pass the result of a lookup that found nothing.
        if (pr != null) {
            cache.delete(buildCacheKey(pr.getItemId(), pr.getPurchaserAccountId()));
        }
    }

    /**
     * Expects at least 18 columns in a fixed order. Column 17 is read only when maxUsers is
     * positive.
     */
    private GWItemProvision toItemProvision(String[] rs) {
        GWItemProvision op = new GWItemProvision();
        op.setItemId(rs[0]);
        op.setAccountId(rs[1]);
        op.setPurchaserAccountId(rs[2]);
        op.setPurchaserUsername(rs[3]);
        // The start, created and modified columns are parsed without a null check, so a null in
        // any of them fails the read. Only the end date is allowed to be null.
        op.setStartDate(Timestamp.valueOf(rs[4]));
        op.setEndDate(rs[5] == null ? null : Timestamp.valueOf(rs[5]));
        op.setCreated(Timestamp.valueOf(rs[6]));
        op.setModified(Timestamp.valueOf(rs[7]));
        op.setPurchaserFullName(rs[8]);
        op.setPurchaserEmail(rs[9]);
        op.setPurchaserPhone(rs[10]);
        op.setPurchased(GWUtil.bool(rs[11]));
        op.setTrial(GWUtil.bool(rs[12]));
        op.setInterested(GWUtil.bool(rs[13]));
        op.setExpirationHandled(GWUtil.bool(rs[14]));
        op.setProvisionedItemId(rs[15]);
        // Column 16 must hold an integer string; a null or non-numeric value makes the whole read
        // fail. Only a positive maxUsers attaches org entitlements. A value of zero or less leaves
        // them unset, and no entitlement lookup is made for that row.
        int maxUsers = Integer.parseInt(rs[16]);
        if (maxUsers > 0) {
            GWItemOrgEntitlements entitlements = new GWItemOrgEntitlements();
            entitlements.setMaxUsers(maxUsers);
            entitlements.setEntitlementsModified(rs[17] == null ? null : Timestamp.valueOf(rs[17]));
            // This runs once for every provision row that has a positive maxUsers, so a large
            // result list triggers one extra lookup per such row.
            entitlements.setEntitlements(getItemOrgEntitlements(op.getItemId(), op.getPurchaserAccountId()));
            op.setOrgEntitlements(entitlements);
        }
        return op;
    }
   
    /**
     * Columns are entitlement, count and license. The count must parse as an int.
     */
    private static GWItemOrgEntitlement toItemOrgEntitlement(String[] rs) {
        GWItemOrgEntitlement eg = new GWItemOrgEntitlement();
        eg.setEntitlement(rs[0]);
        eg.setNum(Integer.parseInt(rs[1]));
        eg.setLicense(rs[2]);
        return eg;
    }

/*
 * This class provides database access through the configured DataSource. Several lookups are
 * backed by MemoryCache entries that live 3600 seconds, and any database failure is rethrown as a
 * GWException.
 */

	/**
	 * Columns are expected in this order: username, last login, disconnected session id,
	 * disconnected since, disconnected until. Null timestamps stay null.
	 */
	private GWItemUserEntitlements buildUserEntitlements (String[] res,
		String itemId) {
		GWItemUserEntitlements entitlements = new GWItemUserEntitlements();
		entitlements.setUsername(res[0]);
		entitlements.setLastLogin(
			(res[1]==null)?null:Timestamp.valueOf(res[1]));
		entitlements.setDisconnectedSessionId(res[2]);
		entitlements.setDisconnectedSince(
			(res[3]==null)?null:Timestamp.valueOf(res[3]));
		entitlements.setDisconnectedUntil(
			(res[4]==null)?null:Timestamp.valueOf(res[4]));
		// Looking up the session name is best effort. Any failure leaves the name unset, and the
		// entitlements are still returned.
		if (entitlements.isDisconnected()) {
			//get the session using the session id
			try {
				GWItemUserSession session = this.getItemUserSession(
					entitlements.getDisconnectedSessionId(), 
					entitlements.getUsername(),
					itemId);
				if (session != null) {
					entitlements.setDisconnectedSessionName(
						session.getSessionName());
				}
			} catch (Exception ex) {
				//ignore
			}
		}
		return entitlements;
	}

	@Override
	public List<CronJob> getCronJobsToRun() {
		List<CronJob> list = new ArrayList<>();
		try {
			PreparedStatementData pStmtData = new PreparedStatementData();
			pStmtData.setQueryStr(strings[482]);

			String[][] results = DBUtil.doQuery(pStmtData, 
				this.getDataSource());
			if (results != null && results.length>0) {
				// One row that fails to convert aborts the whole list with a GWException.
				for (String[] res : results) {
					list.add(toCronJob(res));
				}
			}
		} catch (Exception ex) {
			throw new GWException(strings[481], ex);
		}
		return list;
	}

	@Override
	public CronJob getCronJobById(String cronJobId) {
		CronJob rs = null;
		try {
			int len = 1;
			int index = 0;
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[299]);
			pStmtData.addParameter(index++, cronJobId);

			String[][] results = DBUtil.doQuery(pStmtData, 
				this.getDataSource());

			if (results != null && results.length>0) {
				rs = toCronJob(results[0]);
			}
		} catch (Exception ex) {
			throw new GWException(strings[300] + cronJobId, ex);
		}
		return rs;
	}

	@Override
	public boolean updateCronJobLastStartWithGeneration(
		CronJob crnobj, Date lastStart) {
		int index = 0;

		boolean result = false;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData();
			pStmtData.setQueryStr(strings[221]);
			pStmtData.addParameter(index++, PreparedStatementData.ParameterType.TIMESTAMP,
				toTimestamp(lastStart));
			pStmtData.addParameter(index++, crnobj.getId());
			pStmtData.addParameter(index++, PreparedStatementData.ParameterType.INTEGER,
				Integer.valueOf(crnobj.getGeneration()));

			result = DBUtil.doUpdate(pStmtData, getDataSource()) > 0;
		} catch (Exception ex) {
			throw new GWException(strings[222] + 
				crnobj, ex);
		}
		
		return result;
	}

	@Override
	public boolean updateCronJobLastStart(CronJob crnobj, Date lastStart) {
		int index = 0;

		boolean result = false;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData();
			pStmtData.setQueryStr(strings[444]);
			pStmtData.addParameter(index++, PreparedStatementData.ParameterType.TIMESTAMP,
				toTimestamp(lastStart));
			pStmtData.addParameter(index++, crnobj.getId());

			result = DBUtil.doUpdate(pStmtData, getDataSource()) > 0;
		} catch (Exception ex) {
			throw new GWException(strings[445] + 
				crnobj, ex);
		}
		
		return result;
	}
	
	private static CronJob toCronJob(String[] res) {
		CronJob job = new CronJob();
		job.setId(res[0]);
		job.setType(JobMessageType.fromName(res[1]));
		// A null or malformed body becomes an empty JSON object instead of failing the row.
		// Columns 3 and 5 must be integers, or parsing throws.
		try {
			job.setBody(new JSONObject(res[2]));
		} catch (Exception ex) {
            job.setBody(new JSONObject());
		}
		job.setRunIntervalSeconds(Integer.parseInt(res[3]));
		job.setLastStart((res[4]==null)?null:Timestamp.valueOf(res[4]));
		job.setGeneration(Integer.parseInt(res[5]));
		return job;
	}

	
	@Override
	public List<AmazonHiveInfo> retrieveAllAmazonHives() {
		String[][] results = null;
		try {
			// The list is cached for 3600 seconds even when empty, so hives added later are not
			// seen until the entry expires.
			List<AmazonHiveInfo> hiveinfo = (List<AmazonHiveInfo>) cache.get(ALL_AMZ_HIVES_CACHE_PREFIX);
			if(hiveinfo!=null) {
				return hiveinfo;
			}
			PreparedStatementData pStmtData = new PreparedStatementData(0);
			pStmtData.setQueryStr(strings[88]);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			hiveinfo = new ArrayList<AmazonHiveInfo>();
			if(results != null && results.length > 0){
				for(String[] res : results){
					hiveinfo.add(this.toAmazonHiveInfo(res));
				}
			}
			cache.set(ALL_AMZ_HIVES_CACHE_PREFIX, 3600, hiveinfo);
			return hiveinfo;
		} catch (Exception e) {
			throw new GWException(strings[87], e);
		}
	}
	
	@Override
	public List<AzureHiveInfo> retrieveAllAzureHives() {
		String[][] results = null;
		try {
			// The list is cached for 3600 seconds even when empty, so hives added later are not
			// seen until the entry expires.
			List<AzureHiveInfo> hiveinfo = (List<AzureHiveInfo>) cache.get(ALL_AZR_HIVES_CACHE_PREFIX);
			if(hiveinfo!=null) {
				return hiveinfo;
			}
			PreparedStatementData pStmtData = new PreparedStatementData(0);
			pStmtData.setQueryStr(strings[227]);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			hiveinfo = new ArrayList<AzureHiveInfo>();
			if(results != null && results.length > 0){
				for(String[] res : results){
					hiveinfo.add(this.toAzureHiveInfo(res));
				}
			}
			cache.set(ALL_AZR_HIVES_CACHE_PREFIX, 3600, hiveinfo);
			return hiveinfo;
		} catch (Exception e) {
			throw new GWException(strings[226], e);
		}
	}

	@Override
	public int retrieveAvailableHiveId(HiveType type) {
		int len = 1;
		String[][] results = null;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[205]);
			pStmtData.addParameter(0, type.getDbValue());
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			if(results==null || results.length==0)
				return -1;
			return Integer.valueOf(results[0][0]);
		} catch (Exception e) {
			throw new GWException(strings[204] +
				type.getDbValue() +
				"\"", e);
		}
	}

	@Override
	public boolean assignHiveToTenant(String accountId, int id) {
		// Ids below 1 are rejected before any database work. This includes the -1 that
		// retrieveAvailableHiveId returns when no hive is available.
		if(id < 1) return false;
		int len = 2;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[263]);
			pStmtData.addParameter(0, accountId);
			pStmtData.addParameter(1, String.valueOf(id));
			boolean saved = DBUtil.doUpdate(pStmtData, this.getDataSource()) > 0;
			// The account's hive id is cached whenever the update does not throw. The next
			// retrieveServiceTypeToProviderHive call then skips the account lookup query.
			cache.set(TENANTID_HIVEID_CACHE_PREFIX + accountId, 3600, String.valueOf(id));
			return saved;
		} catch (Exception e) {
			throw new GWException(strings[264] +
				accountId + strings[262] + id + strings[8], e);
		}
	}

	@Override
	public boolean divestHiveToTenant(String accountId) {
		int len = 2;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[10]);
			pStmtData.addParameter(0, accountId);
			boolean deleted = DBUtil.doUpdate(pStmtData, this.getDataSource()) > 0;
			// Only the account-to-hive entry is dropped. Hive-to-service entries are keyed by hive
			// id and stay until they expire.
			if(cache.get(TENANTID_HIVEID_CACHE_PREFIX + accountId) != null){
				cache.delete(TENANTID_HIVEID_CACHE_PREFIX + accountId);
			}
			return deleted;
		} catch (Exception e) {
			throw new GWException(strings[9] +
				accountId + strings[8], e);
		}
	}

	@Override
	public ServiceTypeToProviderHive retrieveServiceTypeToProviderHive(String accountId) {
		int len = 1;
		String[][] results = null;
		try {
			// This is a two-step cache lookup: account id to hive id, then hive id to the resolved
			// service. Each entry lives 3600 seconds. A missing row at either step returns null
			// without caching anything, so the next call queries the database again.
			String hiveId = (String) cache.get(TENANTID_HIVEID_CACHE_PREFIX + accountId);
			if(hiveId == null){
				PreparedStatementData pStmtData = new PreparedStatementData(len);
				pStmtData.setQueryStr(strings[102]);
				pStmtData.addParameter(0, accountId);
				results = DBUtil.doQuery(pStmtData, this.getDataSource());
				if(results == null || results.length == 0)
					return null;
				hiveId = results[0][0];
				cache.set(TENANTID_HIVEID_CACHE_PREFIX + accountId, 3600, hiveId);
			}
			ServiceTypeToProviderHive service = (ServiceTypeToProviderHive) cache.get(HIVEID_SRVTYPE_PRVDHIVE_CACHE_PREFIX + hiveId);
			if(service != null)
				return service;
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[103]);
			pStmtData.addParameter(0, hiveId);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			if(results == null || results.length == 0)
				return null;
			service = new ServiceTypeToProviderHive();
			// The tiles provider type in column 0 decides which table the tiles hive is read from,
			// using the id in column 2. When the features provider type in column 1 matches it,
			// the features hive reuses the tiles object and column 3 is not read. If column 0
			// matches neither type, the returned and cached object has neither tiles nor features
			// set.
			final String[] res = results[0];{
				if(ProviderHiveType.AMAZON.equals(ProviderHiveType.getProviderHiveType(res[0]))){
					service.setTiles(this.retrieveAmazonHiveById(res[2]));
					if(ProviderHiveType.AMAZON.equals(ProviderHiveType.getProviderHiveType(res[1])))
						service.setFeatures(service.getTiles());
					else if(ProviderHiveType.AZURE.equals(ProviderHiveType.getProviderHiveType(res[1])))
						service.setFeatures(this.retrieveAzureHiveById(res[3]));
				}else if(ProviderHiveType.AZURE.equals(ProviderHiveType.getProviderHiveType(res[0]))){
					service.setTiles(this.retrieveAzureHiveById(res[2]));
					if(ProviderHiveType.AMAZON.equals(ProviderHiveType.getProviderHiveType(res[1])))
						service.setFeatures(this.retrieveAmazonHiveById(res[3]));
					else if(ProviderHiveType.AZURE.equals(ProviderHiveType.getProviderHiveType(res[1])))
						service.setFeatures(service.getTiles());
				}
			}
			cache.set(HIVEID_SRVTYPE_PRVDHIVE_CACHE_PREFIX + hiveId, 3600, service);
			return service;
		} catch (Exception e) {
			e.printStackTrace();
			throw new GWException(strings[101] +
				accountId, e);
		}
	}
	
	private AmazonHiveInfo retrieveAmazonHiveById(String id) {
		int len = 1;
		String[][] results = null;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[106]);
			pStmtData.addParameter(0, id);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			if(results==null || results.length==0)
				return null;
			return toAmazonHiveInfo(results[0]);
		} catch (Exception e) {
			throw new GWException(strings[107] + id, e);
		}
	}
	
	private AzureHiveInfo retrieveAzureHiveById(String id) {
		int len = 1;
		String[][] results = null;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[281]);
			pStmtData.addParameter(0, id);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			if(results==null || results.length==0)
				return null;
			return toAzureHiveInfo(results[0]);
		} catch (Exception e) {
			throw new GWException(strings[282] + id, e);
		}
	}
	
	/**
	 * Columns are read as id, public URL, tiles URL, features URL, and max tenant. The id and max
	 * tenant must parse as integers.
	 */
	private AmazonHiveInfo toAmazonHiveInfo(String[] res){
		AmazonHiveInfo tenant = new AmazonHiveInfo();
		tenant.setId(Integer.parseInt(res[0]));
		tenant.setPubUrl(res[1]);
		tenant.setTilesUrl(res[2]);
		tenant.setFeaturesUrl(res[3]);
		tenant.setMaxTenant(Integer.parseInt(res[4]));
        return tenant;
	}
	
	/**
	 * Columns are read as id, public URL, CSM URL, tiles URL, features URL, five security fields,
	 * and max tenant at index 10.
	 */
	private AzureHiveInfo toAzureHiveInfo(String[] res){
		AzureHiveInfo tenant = new AzureHiveInfo();
		tenant.setId(Integer.parseInt(res[0]));
		tenant.setPubUrl(res[1]);
		tenant.setCsmUrl(res[2]);
		tenant.setTilesUrl(res[3]);
		tenant.setFeaturesUrl(res[4]);
		tenant.setSecEnabled(GWUtil.bool(res[5]));
		tenant.setSecNamespace(res[6]);
		tenant.setSecScope(res[7]);
		tenant.setSecUsername(res[8]);
		tenant.setSecPassword(res[9]);
		tenant.setMaxTenant(Integer.parseInt(res[10]));
        return tenant;
	}
	
	/**
	 * Null stays null. Otherwise the millisecond value is carried over unchanged.
	 */
	private static Timestamp toTimestamp(Date date) {
		return (date==null)?null:(new Timestamp(date.getTime()));
	}

	/**
	 * The result list, including an empty one, is cached for 3600 seconds. A query failure caches
	 * nothing and throws.
	 */
	@Override
	public List<GWServer> getRootRegisteredServers() {
		List<GWServer> rtn = (List<GWServer>) cache.get(ROOT_REGISTERED_SERVERS_CACHE_KEY);
		if(rtn != null) return rtn;
		String[][] results = null;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData();
			pStmtData.setQueryStr(strings[359]);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			rtn = new ArrayList<GWServer>();
			if (results != null && results.length > 0) {
				for (String[] res : results) {
					GWServer server = new GWServer();
					server.setId(res[0]);
					server.setAccountId(res[1]);
					server.setName(res[2]);
					server.setUrl(res[3]);
					server.setDomain(res[4]);
					server.setHosted(GWUtil.bool(res[5]));
					server.setSecretKey(res[6]);
					server.setServerType(res[7]);
					server.setAdminUrl(res[8]);
					// Column 9 is not read; the previous secret key comes from column 10.
					server.setPreviousSecretKey(res[10]);
					rtn.add(server);
				}
			}
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[360], e);
		}
		cache.set(ROOT_REGISTERED_SERVERS_CACHE_KEY, 3600, rtn);
		return rtn;
	}


	@Override
	public boolean createRole(GWCustomRole role) {
		boolean rtn = false;
		int len = 3;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[400]);
			pStmtData.addParameter(0, role.getId());
			pStmtData.addParameter(1, role.getName());
			pStmtData.addParameter(2, role.getDescription());
			pStmtData.addParameter(3, role.getAccountId());
			rtn = DBUtil.doUpdate(pStmtData, this.getDataSource()) > 0;
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[401], Messages.getMessage(strings[401], role.getId()),
					e);
		}
		return rtn;
	}

	@Override
	public List<GWCustomRole> getAccountRoles(String accountId, int start,
			int num) {
		List<GWCustomRole> rtn = null;

		String[][] results = null;
		int len = 1;
		// The incoming start is 1-based and is turned into a 0-based row offset, with 0 or
		// negative values clamped to 0; a negative num means no limit. For example, start=11 and
		// num=10 skip 10 rows and return at most 10, while start=0 and num=-1 return every role
		// from the first row.
		try {
			// make sure start is valid
			start = --start < 0 ? 0 : start;

			// make sure num is valid
			num = num < 0 ? Integer.MAX_VALUE : num;

			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[89]);
			pStmtData.addParameter(0, accountId);
			results = DBUtil.doQueryWithLimit(pStmtData, this.getDataSource(),
					start, num);
			if (results != null && results.length != 0) {

				rtn = new ArrayList<GWCustomRole>(results.length);

				for (String[] res : results) {

					GWCustomRole role = new GWCustomRole();
					role.setId(res[0]);
					role.setName(res[1]);
					role.setDescription(res[2]);
					role.setAccountId(res[3]);
					// Timestamp.valueOf throws on null or badly formatted text, so both the
					// created and modified columns must hold timestamps.
					role.setCreated(Timestamp.valueOf(res[4]));
					role.setModified(Timestamp.valueOf(res[5]));

					rtn.add(role);
				}
			} else {
				rtn = new ArrayList<GWCustomRole>();
			}
		} catch (Exception e) {
			throw new GWException(strings[32], Messages.getMessage(
					strings[32], accountId), e);
		}
		return rtn;
	}

	@Override
	public int getNumAccountRoles(String accountId) {
		int rtn = 0;

		String[][] results = null;
		int len = 1;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[489]);
			pStmtData.addParameter(0, accountId);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			if (results != null && results.length == 1) {
				final String[] res = results[0];
				rtn = Integer.parseInt(res[0]);
			}
		} catch (Exception e) {
			throw new GWException(strings[32], Messages.getMessage(
					strings[32], accountId), e);
		}
		return rtn;
	}

	/**
	 * The cache is keyed by role id alone, so on a hit the account id is not consulted.
	 */
	@Override
	public GWCustomRole getRole(String roleId, String accountId) {
		GWCustomRole role = null;

		String[][] results = null;

		try {
			role = (GWCustomRole) cache.get(ROLE_CACHE_PREFIX + roleId);

			if (role != null) {
				return role;
			}
			int len = 1;
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[199]);
			pStmtData.addParameter(0, roleId);
			pStmtData.addParameter(1, accountId);

			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			if (results == null || results.length == 0) {
				return null;
			}

			final String[] res = results[0];
			role = new GWCustomRole();
			role.setId(res[0]);
			role.setName(res[1]);
			role.setDescription(res[2]);
			role.setAccountId(res[3]);
			// Timestamp.valueOf throws on null or badly formatted text, so both the created and
			// modified columns must hold timestamps.
			role.setCreated(Timestamp.valueOf(res[4]));
			role.setModified(Timestamp.valueOf(res[5]));

			// cache for quick retrieval later
			this.cache.set(ROLE_CACHE_PREFIX + roleId, role);
			return role;
		} catch (Exception e) {
            throw new GWException(strings[198], Messages.getMessage(strings[198],
				roleId), e);
		}
	}

	@Override
	public boolean updateRole(GWCustomRole role, String accountId) {
		boolean rtn = false;
		int len = 4;
		try {

			// clear the cached role since it is changing
			cache.delete(ROLE_CACHE_PREFIX + role.getId());

			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[573]);
			pStmtData.addParameter(0, role.getName());
			pStmtData.addParameter(1, role.getDescription());
			pStmtData.addParameter(2, role.getAccountId());
			pStmtData.addParameter(3, role.getId());
			pStmtData.addParameter(4, accountId);
			rtn = DBUtil.doUpdate(pStmtData, this.getDataSource()) > 0;
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[572], Messages.getMessage(
					strings[572], role.getId()), e);
		}
		return rtn;
	}

	@Override
	public boolean deleteRole(String roleId, String accountId) {
		boolean rtn = false;
		int len = 1;
		try {
			// The cache entry is dropped before the delete, so it is gone even if the delete
			// throws or matches no row.
			cache.delete(ROLE_CACHE_PREFIX + roleId);

			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[496]);
			pStmtData.addParameter(0, roleId);
			pStmtData.addParameter(1, accountId);
			rtn = DBUtil.doUpdate(pStmtData, this.getDataSource()) > 0;
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(strings[495], Messages.getMessage(
					strings[495], roleId), e);
		}
		return rtn;
	}

	@Override
	public int getNumUsersInRole(String roleId, String accountId) {
		int rtn = 0;

		String[][] results = null;
		int len = 1;
		try {
			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[31]);
			pStmtData.addParameter(0, roleId);
			pStmtData.addParameter(1, accountId);
			results = DBUtil.doQuery(pStmtData, this.getDataSource());
			if (results != null && results.length == 1) {
				final String[] res = results[0];
				rtn = Integer.parseInt(res[0]);
			}
		} catch (Exception e) {
			throw new GWException(strings[32], Messages.getMessage(
					strings[32], accountId), e);
		}
		return rtn;
	}

	@Override
	public List<String> getUsersInRole(String roleId, String accountId) {
		List<String> rtn = new ArrayList<>();

		String[][] results = null;
		int len = 1;
		try {

			PreparedStatementData pStmtData = new PreparedStatementData(len);
			pStmtData.setQueryStr(strings[512]);
			pStmtData.addParameter(0, roleId);
			pStmtData.addParameter(1, accountId);

			results = DBUtil.doQuery(pStmtData, this.getDataSource());

			if (results != null && results.length > 0) {
				for (String[] res : results) {
					rtn.add(res[0]);
				}
			}
		} catch (Exception e) {
			throw new GWException(strings[511], Messages.getMessage(
					strings[511], roleId), e);
		}
		return rtn;
	}

/*
 * GWDatabase backed by a DataSource, with a MemoryCache in front of role privileges and security
 * policies. Database failures are rethrown as GWException carrying the affected id.
 */

  @Override
  public GWRolePrivileges getRolePrivileges(String roleId)
  {
    GWRolePrivileges priv = null;
    try {
      // Only found rows are cached, so a role with no row is queried again on every call.
      priv = (GWRolePrivileges)this.cache.get(ROLEPRIV_CACHE_PREFIX + roleId);
      if (priv != null) {
        return priv;
      }
      PreparedStatementData qData = new PreparedStatementData(1);
      qData.setQueryStr(strings[296]);

      qData.addParameter(0, roleId);

      String[][] data = DBUtil.doQuery(qData, getDataSource());
      if ((data == null) || (data.length == 0)) {
        return null;
      }

      String[] row = data[0];

      priv = new GWRolePrivileges();
      priv.setId(row[0]);
      priv.fromJsonString(row[1]);

      this.cache.set(ROLEPRIV_CACHE_PREFIX + roleId, priv);

      return priv;
    } catch (Exception e) {
      throw new GWException(strings[295], Messages.getMessage(strings[295], new Object[] { roleId }), e);
    }
  }

  @Override
  public boolean createRolePrivileges(GWRolePrivileges priv)
  {
    int r = 0;
    try {
      PreparedStatementData qData = new PreparedStatementData(3);

      qData.setQueryStr(strings[85]);

      qData.addParameter(0, priv.getId());
      // Stored in the internal JSON form, which getRolePrivileges parses back with fromJsonString.
      qData.addParameter(1, priv.toInternalJsonString());

      r = DBUtil.doUpdate(qData, getDataSource());
      return r > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[84], Messages.getMessage(strings[84], new Object[] { priv.getId() }), e);
    }
  }

  @Override
  public boolean updateRolePrivileges(GWRolePrivileges priv)
  {
    int r = 0;
    try {
      // Evicting before the write makes the next read reload from the database. The entry is
      // evicted even if the update then fails.
      this.cache.delete(ROLEPRIV_CACHE_PREFIX + priv.getId());

      PreparedStatementData qData = new PreparedStatementData(4);

      qData.setQueryStr(strings[334]);

      qData.addParameter(0, priv.toInternalJsonString());

      qData.addParameter(1, priv.getId());

      r = DBUtil.doUpdate(qData, getDataSource());
      return r > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[333], Messages.getMessage(strings[333], new Object[] { priv.getId() }), e);
    }
  }

  @Override
  public boolean deleteRolePrivileges(String roleId)
  {
    int r = 0;
    try {
      // As with the update, the entry is evicted before the delete and regardless of its outcome.
      this.cache.delete(ROLEPRIV_CACHE_PREFIX + roleId);

      PreparedStatementData qData = new PreparedStatementData(1);

      qData.setQueryStr(strings[210]);

      qData.addParameter(0, roleId);

      r = DBUtil.doUpdate(qData, getDataSource());
      return r > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[211], Messages.getMessage(strings[211], new Object[] { roleId }), e);
    }
  }

  @Override
  public GWUser getUserForIdpUsername(String idpUsername, String accountId)
  {
    if ((GWUtil.isEmpty(idpUsername)) || (GWUtil.isEmpty(accountId))) {
      return null;
    }
    try
    {
      PreparedStatementData qData = new PreparedStatementData(2);
      qData.setQueryStr(strings[76]);

      qData.addParameter(0, idpUsername);
      qData.addParameter(1, accountId);

      String[][] data = DBUtil.doQuery(qData, getDataSource());
      if ((data == null) || (data.length == 0)) {
        return null;
      }

      // Several rows for the same IdP username and account count as no match, rather than picking
      // one of them.
      if (data.length > 1)
      {
        return null;
      }

      String[] record = data[0];
      GWUser user = new GWUser();
      user.setUsername(record[0]).setEmail(record[1]).setOrganization(record[2]);

      user.setFullName(record[3]).setAccess(GWUserAccess.fromString(record[4])).setCreated(Timestamp.valueOf(record[5]));

      if (record[6] != null)
        user.setModified(Timestamp.valueOf(record[6]));
      user.setAccountId(record[7]);
      // The column must hold a GWUserRole constant name exactly, since valueOf is case-sensitive.
      // An unknown name makes the whole lookup fail.
      if (record[8] != null)
        user.setRole(GWUserRole.valueOf(record[8]));
      user.setProvider(record[9]).setDisabled(GWUtil.bool(record[10]));

      if (record[11] != null)
        user.setCulture(record[11]);
      if (record[12] != null)
        user.setRegion(record[12]);
      if (record[13] != null)
        user.setIdpUsername(record[13]);

      return user;
    }
    catch (Exception e)
    {
      throw new GWException(Messages.getMessage(strings[517], new Object[] { idpUsername }), e);
    }
  }

  private Map<String, Integer> getItemViewCounts(Collection<GWItem> items)
  {
    // Ids are passed in the iteration order of items, which must be non-null.
    List itemIds = getItemIds(items);
    return this.itemViewProvider.getViewCounts(itemIds);
  }

  private List<String> getItemIds(Collection<GWItem> items) {
    List ids = new ArrayList();
    for (GWItem item : items) {
      ids.add(item.getId());
    }
    return ids;
  }

  @Override
  public String getMultiFactorAuthSecretKey(String username)
  {
    String secretKey = null;
    try {
      PreparedStatementData qData = new PreparedStatementData(1);
      qData.setQueryStr(strings[582]);

      qData.addParameter(0, username);

      String[][] results = DBUtil.doQuery(qData, getDataSource());
      if (results != null) {
        if (results.length > 0) {
          String encrypted = results[0][0];
          // Decrypted with the MFA cryptographer, which must be the same one
          // saveMultiFactorAuthCredentials encrypts with. Only the first row is used, and no row
          // gives null.
          secretKey = this.altCryptographer.decrypt(encrypted);
        }
      }
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(strings[517], new Object[] { username }), e);
    }

    return secretKey;
  }

  @Override
  public boolean saveMultiFactorAuthCredentials(String username, String secretKey)
  {
    int r = 0;
    boolean updated = false;
    try {
      // A null key is stored as null, which clears the saved secret.
      String encryptedKey = secretKey != null ? this.altCryptographer.encrypt(secretKey) : null;

      PreparedStatementData qData = new PreparedStatementData(2);
      qData.setQueryStr(strings[409]);

      qData.addParameter(0, encryptedKey);
      qData.addParameter(1, username);

      r = DBUtil.doUpdate(qData, getDataSource());
      updated = r > 0;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(strings[408], new Object[] { username }), e);
    }

    // Eviction runs only if the update did not throw, and also when no row matched.
    this.cache.delete(getUserCacheKey(username));

    return updated;
  }

  @Override
  public boolean enableMultiFactorAuth(String username, boolean enable)
  {
    int r = 0;
    boolean updated = false;
    try {
      // The flag is stored here as the string "1" or "0", while disableMultiFactorAuth binds a
      // BOOLEAN false.
      String enabled_value = enable ? "1" : "0";

      PreparedStatementData qData = new PreparedStatementData(2);
      qData.setQueryStr(strings[298]);

      qData.addParameter(0, enabled_value);
      qData.addParameter(1, username);

      r = DBUtil.doUpdate(qData, getDataSource());
      updated = r > 0;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(strings[297], new Object[] { username }), e);
    }

    this.cache.delete(getUserCacheKey(username));

    return updated;
  }

  private List<String> getAccountUsernames(String accountId)
  {
    // Returns null, not an empty list, for an empty id or no rows, unlike getMultiFactorUsers.
    if (GWUtil.isEmpty(accountId)) {
      return null;
    }
    try
    {
      PreparedStatementData qData = new PreparedStatementData(1);
      qData.setQueryStr(strings[257]);

      qData.addParameter(0, accountId);

      String[][] results = DBUtil.doQuery(qData, getDataSource());
      if ((results == null) || (results.length == 0)) {
        return null;
      }

      List usernames = new ArrayList(results.length);
      for (String[] row : results) {
        usernames.add(row[0]);
      }

      return usernames;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(strings[98], new Object[] { accountId }), e);
    }
  }

  @Override
  public List<String> getMultiFactorUsers(String accountId)
  {
    if (GWUtil.isEmpty(accountId)) {
      // Callers always get a list, which is empty when the id is empty or no user matches.
      return Collections.emptyList();
    }
    try
    {
      PreparedStatementData qData = new PreparedStatementData(1);
      qData.setQueryStr(strings[97]);

      qData.addParameter(0, accountId);

      String[][] results = DBUtil.doQuery(qData, getDataSource());
      if ((results == null) || (results.length == 0)) {
        return Collections.emptyList();
      }

      List usernames = new ArrayList(results.length);
      for (String[] row : results) {
        usernames.add(row[0]);
      }

      return usernames;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(strings[98], new Object[] { accountId }), e);
    }
  }

  @Override
  public boolean disableMultiFactorAuth(String accountId, List<String> usernames)
  {
    // An empty account id changes nothing and reports false.
    if (GWUtil.isEmpty(accountId)) {
      return false;
    }
    try
    {
      List qDatas = new ArrayList();

      PreparedStatementData qData = new PreparedStatementData(2);
      qData.setQueryStr(strings[521]);

      qData.addParameter(0, PreparedStatementData.ParameterType.BOOLEAN, Boolean.valueOf(false));
      qData.addParameter(1, accountId);
      qDatas.add(qData);

      qData = new PreparedStatementData(2);
      qData.setQueryStr(strings[520]);

      qData.addParameter(0, null);
      qData.addParameter(1, accountId);
      qDatas.add(qData);

      // Turning the flag off and nulling the stored secret for the whole account go in one
      // transaction, so both apply or neither does.
      boolean rc = DBUtil.doUpdateTransaction((PreparedStatementData[])qDatas.toArray(new PreparedStatementData[0]), getDataSource());

      // Only the listed users are evicted from the user cache. usernames must be non-null; a null
      // list throws here after the transaction has already run.
      for (String username : usernames) {
        this.cache.delete(getUserCacheKey(username));
      }

      return rc;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(strings[98], new Object[] { accountId }), e);
    }
  }

  @Override
  public boolean updateSecurityPolicy(String accountId, GWSecurityPolicy oldSecurityPolicy, GWSecurityPolicy newSecurityPolicy)
  {
    try
    {
      List qDatas = new ArrayList();

      GWPasswordPolicy policy = newSecurityPolicy.getPasswordPolicy();
      if (policy != null) {
        if (policy.getCreated() == null)
        {
          qDatas.add(buildInsertPasswordPolicy(policy));
        }
        else
        {
          qDatas.add(buildUpdatePasswordPolicy(policy));
        }

      }

      GWPasswordPolicy cPolicy = oldSecurityPolicy.getPasswordPolicy();
      GWPasswordPolicy nPolicy = newSecurityPolicy.getPasswordPolicy();
      if (isExpirationChanged(cPolicy, nPolicy)) {
        qDatas.add(buildPasswordExpirationData(accountId, policy.getExpirationInDays()));
      }

      // The policy write and any expiration update are submitted as one transaction, so they
      // commit or fail together.
      boolean r = DBUtil.doUpdateTransaction((PreparedStatementData[])qDatas.toArray(new PreparedStatementData[0]), getDataSource());

      // The cached policy is evicted only once the transaction call returns, including when it
      // returns false. If it throws, the old entry stays cached.
      this.cache.delete(SEC_POLICY_CACHE_PREFIX + accountId);

      return r;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(strings[454], new Object[] { accountId }), e);
    }
  }

  /**
   * True when exactly one side is null or the two hold different day counts. Both policies must be
   * non-null, since both are dereferenced.
   */
  private boolean isExpirationChanged(GWPasswordPolicy cPolicy, GWPasswordPolicy nPolicy) {
    // The reference test catches both values being null or the same boxed instance. Distinct
    // Integer objects with equal values fall through to equals below.
    if (cPolicy.getExpirationInDays() == nPolicy.getExpirationInDays()) {
      return false;
    }
    if ((cPolicy.getExpirationInDays() == null) || (nPolicy.getExpirationInDays() == null)) {
      return true;
    }
    return !cPolicy.getExpirationInDays().equals(nPolicy.getExpirationInDays());
  }

  private PreparedStatementData buildUpdatePasswordPolicy(GWPasswordPolicy policy)
  {
    PreparedStatementData qData = new PreparedStatementData(9);

    qData.setQueryStr(strings[564]);

    qData.addParameter(0, policy.getAccountId());
    qData.addParameter(1, PreparedStatementData.ParameterType.OBJECT, policy.getMinLength());

    qData.addParameter(2, PreparedStatementData.ParameterType.OBJECT, policy.getMinUpper());

    qData.addParameter(3, PreparedStatementData.ParameterType.OBJECT, policy.getMinLower());

    qData.addParameter(4, PreparedStatementData.ParameterType.OBJECT, policy.getMinLetter());

    qData.addParameter(5, PreparedStatementData.ParameterType.OBJECT, policy.getMinDigit());

    qData.addParameter(6, PreparedStatementData.ParameterType.OBJECT, policy.getMinOther());

    qData.addParameter(7, PreparedStatementData.ParameterType.OBJECT, policy.getExpirationInDays());

    qData.addParameter(8, PreparedStatementData.ParameterType.OBJECT, policy.getHistorySize());

    return qData;
  }

  private PreparedStatementData buildInsertPasswordPolicy(GWPasswordPolicy policy) {
    PreparedStatementData qData = new PreparedStatementData(9);

    qData.setQueryStr(strings[417]);

    qData.addParameter(0, PreparedStatementData.ParameterType.OBJECT, policy.getMinLength());

    qData.addParameter(1, PreparedStatementData.ParameterType.OBJECT, policy.getMinUpper());

    qData.addParameter(2, PreparedStatementData.ParameterType.OBJECT, policy.getMinLower());

    qData.addParameter(3, PreparedStatementData.ParameterType.OBJECT, policy.getMinLetter());

    qData.addParameter(4, PreparedStatementData.ParameterType.OBJECT, policy.getMinDigit());

    qData.addParameter(5, PreparedStatementData.ParameterType.OBJECT, policy.getMinOther());

    qData.addParameter(6, PreparedStatementData.ParameterType.OBJECT, policy.getExpirationInDays());

    qData.addParameter(7, PreparedStatementData.ParameterType.OBJECT, policy.getHistorySize());

    qData.addParameter(8, policy.getAccountId());
    return qData;
  }

  private PreparedStatementData buildPasswordExpirationData(String accountId, Integer newExpInDays) {
    // A null day count leaves the date null, so the statement clears the account's password
    // expiration. deletePasswordPolicy relies on this.
    Date exp = null;
    if (newExpInDays != null) {
      Date now = new Date();
      // Adding 12 hours before truncating to the day (Calendar.DATE is 5) rounds to the nearest
      // midnight. Example: 90 days from 10:00 gives 22:00 on day 90, truncated to midnight of day
      // 90. From 14:00 it gives 02:00 on day 91, truncated to midnight of day 91.
      exp = DateUtils.addHours(now, newExpInDays.intValue() * 24 + 12);

      exp = DateUtils.truncate(exp, 5);
    }

    PreparedStatementData eData = new PreparedStatementData(2);
    eData.setQueryStr(strings[244]);

    eData.addParameter(0, PreparedStatementData.ParameterType.DATE, exp == null ? null : new java.sql.Date(exp.getTime()));

    eData.addParameter(1, accountId);

    return eData;
  }

  @Override
  public boolean deletePasswordPolicy(String accountId)
  {
    try {
      List qDatas = new ArrayList();

      PreparedStatementData qData = buildDeletePolicyStatement(accountId);

      qDatas.add(qData);

      qDatas.add(buildPasswordExpirationData(accountId, null));

      boolean r = DBUtil.doUpdateTransaction((PreparedStatementData[])qDatas.toArray(new PreparedStatementData[0]), getDataSource());

      this.cache.delete(SEC_POLICY_CACHE_PREFIX + accountId);

      return r;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(strings[454], new Object[] { accountId }), e);
    }
  }

  private PreparedStatementData buildDeletePolicyStatement(String accountId)
  {
    PreparedStatementData qData = new PreparedStatementData(1);
    qData.setQueryStr(strings[70]);
    qData.addParameter(0, accountId);

    return qData;
  }

  @Override
  public GWSecurityPolicy getSecurityPolicy(String accountId)
  {
    // With no account id, a new policy built from the default is returned and nothing is cached.
    if (GWUtil.isEmpty(accountId)) {
      return new GWSecurityPolicy(new GWPasswordPolicy(this.defaultPasswordPolicy));
    }

    GWSecurityPolicy policy = null;
    policy = (GWSecurityPolicy)this.cache.get(SEC_POLICY_CACHE_PREFIX + accountId);
    if (policy != null) {
      return policy;
    }
    try
    {
      PreparedStatementData qData = new PreparedStatementData(1);
      qData.setQueryStr(strings[398]);

      qData.addParameter(0, accountId);

      String[][] data = DBUtil.doQuery(qData, getDataSource());
      if ((data == null) || (data.length == 0)) {
        // When the account has no policy row, this result is not cached, so each call queries
        // again.
        return new GWSecurityPolicy(new GWPasswordPolicy(this.defaultPasswordPolicy));
      }

      GWPasswordPolicy internalPolicy = new GWPasswordPolicy();
      policy = new GWSecurityPolicy(internalPolicy);

      String[] record = data[0];
      internalPolicy.setAccountId(record[0]);
      // Columns 1 to 8 are optional integers. A non-numeric value throws NumberFormatException,
      // which is reported as a load failure.
      internalPolicy.setMinLength(record[1] == null ? null : Integer.valueOf(Integer.parseInt(record[1])));

      internalPolicy.setMinUpper(record[2] == null ? null : Integer.valueOf(Integer.parseInt(record[2])));

      internalPolicy.setMinLower(record[3] == null ? null : Integer.valueOf(Integer.parseInt(record[3])));

      internalPolicy.setMinLetter(record[4] == null ? null : Integer.valueOf(Integer.parseInt(record[4])));

      internalPolicy.setMinDigit(record[5] == null ? null : Integer.valueOf(Integer.parseInt(record[5])));

      internalPolicy.setMinOther(record[6] == null ? null : Integer.valueOf(Integer.parseInt(record[6])));

      internalPolicy.setExpirationInDays(record[7] == null ? null : Integer.valueOf(Integer.parseInt(record[7])));

      internalPolicy.setHistorySize(record[8] == null ? null : Integer.valueOf(Integer.parseInt(record[8])));

      internalPolicy.setCreated(record[9] == null ? null : Timestamp.valueOf(record[9]));

      internalPolicy.setModified(record[10] == null ? null : Timestamp.valueOf(record[10]));

      // Any policy loaded from a row is marked CUSTOM.
      internalPolicy.setType(GWPasswordPolicyType.CUSTOM);

      // The cached object itself is handed to later callers, so changes made to it are seen by all
      // of them until the entry is evicted.
      this.cache.set(SEC_POLICY_CACHE_PREFIX + accountId, policy);

      return policy;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(strings[399], new Object[] { accountId }), e);
    }
  }

  @Override
  public boolean isPreviousPassword(String username, String password, Integer historySize)
  {
    try
    {
      // historySize must be non-null, and only that many history rows are compared.
      List<String> prevPwds = getPasswordHistoryHashes(username, historySize.intValue());
      if (GWUtil.isEmptyCollection(prevPwds)) {
        return false;
      }

      List hashedPwds = new ArrayList(prevPwds.size());
      for (String prev : prevPwds) {
        // Each history value is hex-decoded and used as the salt for hashing the candidate
        // password, giving one hash per stored entry. Malformed hex throws and is reported as a
        // history lookup failure.
        String hashed = HashUtil.getSHAHashWithSalt(password, Hex.decodeHex(prev.toCharArray()));
        hashedPwds.add(hashed);
      }

      String query = strings[442];

      // The marker in the query is replaced with placeholders for the hash list. The username
      // binds at index 0 and the hashes from index 1, so 3 history entries give a query with 4
      // parameters.
      query = query.replace(strings[443], makePlaceholders(hashedPwds));

      PreparedStatementData qData = new PreparedStatementData(1);
      qData.setQueryStr(query);

      qData.addParameter(0, username);
      qData.addParameters(1, hashedPwds);

      String[][] data = DBUtil.doQuery(qData, getDataSource());

      return data.length > 0;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(strings[139], new Object[] { username }), e);
    }
  }

  private List<String> getPasswordHistoryHashes(String username, int historySize)
  {
    PreparedStatementData qData = new PreparedStatementData(1);
    qData.setQueryStr(strings[137]);

    qData.addParameter(0, username);
    try {
      // Rows are read from offset 0 up to historySize in the order of the given column, so entries
      // beyond that limit are never compared.
      String[][] data = DBUtil.doQueryWithLimitAndOrderBy(qData, getDataSource(), 0, historySize, strings[138], true);
      if ((data == null) || (data.length == 0)) {
        return Collections.emptyList();
      }

      List history = new ArrayList(data.length);
      for (String[] row : data) {
        history.add(row[0]);
      }

      return history;
    }
    catch (Exception e) {
      throw new GWException(Messages.getMessage(strings[139], new Object[] { username }), e);
    }
  }

  @Override
  public boolean copyPasswordToHistory(String username)
  {
    int r = 0;
    try {
      PreparedStatementData qData = new PreparedStatementData(1);
      qData.setQueryStr(strings[116]);

      qData.addParameter(0, username);

      r = DBUtil.doUpdate(qData, getDataSource());
      // True when the statement affected at least one row.
      return r > 0;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(strings[117], new Object[] { username }), e);
    }
  }

  @Override
  public boolean deleteOldPasswordHistory(String username, Integer nbToKeep)
  {
    int r = 0;
    try {
      PreparedStatementData qData = new PreparedStatementData(1);
      qData.setQueryStr(strings[455]);

      qData.addParameter(0, username);

      qData.addParameter(1, username);

      // A null nbToKeep is bound as 0 in both positions, and the username is likewise bound twice.
      qData.addParameter(2, PreparedStatementData.ParameterType.INTEGER, Integer.valueOf(nbToKeep == null ? 0 : nbToKeep.intValue()));

      qData.addParameter(3, PreparedStatementData.ParameterType.INTEGER, Integer.valueOf(nbToKeep == null ? 0 : nbToKeep.intValue()));

      r = DBUtil.doUpdate(qData, getDataSource());

      return r > 0;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(strings[454], new Object[] { username }), e);
    }
  }

  private String getUserCacheKey(String username) {
    // Lowercasing makes the user cache key case-insensitive. A null username yields the prefix
    // followed by "null".
    return USR_CACHE_PREFIX + (username == null ? null : username.toLowerCase());
  }

  @Override
  public DataSource getDataSource() {
    return this.dataSource;
  }

  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  public MemoryCache getCache() {
    return this.cache;
  }

  public void setCache(MemoryCache cache) {
    this.cache = cache;
  }

  public AESCryptographer getCrypto() {
    return this.cryptographer;
  }

  public void setCrypto(AESCryptographer crypto) {
    this.cryptographer = crypto;
  }

  public AESCryptographer getMfaCrypto() {
    return this.altCryptographer;
  }

  public void setMfaCrypto(AESCryptographer mfaCrypto) {
    this.altCryptographer = mfaCrypto;
  }

  public CreditProvider getCreditProvider() {
    return this.creditProvider;
  }

  public void setCreditProvider(CreditProvider creditProvider) {
    this.creditProvider = creditProvider;
  }

  public ItemViewProvider getItemViewProvider() {
    return this.itemViewProvider;
  }

  public void setItemViewProvider(ItemViewProvider itemViewProvider) {
    this.itemViewProvider = itemViewProvider;
  }

  public GWPasswordPolicy getDefaultPasswordPolicy() {
    return this.defaultPasswordPolicy;
  }

  public void setDefaultPasswordPolicy(GWPasswordPolicy defaultPasswordPolicy) {
    this.defaultPasswordPolicy = defaultPasswordPolicy;
  }

	// Item file resources, account file resource updates and licensed items: the statements of
	// these members are those of DbConstants.

	@Override
	public boolean createItemFileResource(GWItemFileResource res) {
		try {
			PreparedStatementData psd = new PreparedStatementData(3);
			psd.setQueryStr(DbConstants.CREATE_ITEM_RES_STM);
			psd.addParameter(0, res.getKey());
			psd.addParameter(1, res.getItemId());
			psd.addParameter(2, PreparedStatementData.ParameterType.LONG, Long.valueOf(Math.max(0L, res.getSize())));
			return DBUtil.doUpdate(psd, getDataSource()) > 0;
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(ITEM_RESOURCE_ERROR, Messages.getMessage(ITEM_RESOURCE_ERROR, res.getKey(), res.getItemId()), e);
		}
	}

	@Override
	public GWItemFileResource getItemFileResource(String key, String itemId) {
		try {
			PreparedStatementData psd = new PreparedStatementData(2);
			psd.setQueryStr(DbConstants.GET_ITEM_RES_STM);
			psd.addParameter(0, key);
			psd.addParameter(1, itemId);
			String[][] data = DBUtil.doQuery(psd, getDataSource());
			// Returns null when no resource matches the key and item.
			if (data == null || data.length == 0) return null;
			return toItemFileResource(data[0]);
		} catch (Exception e) {
			throw new GWException(ITEM_RESOURCE_ERROR, Messages.getMessage(ITEM_RESOURCE_ERROR, key, itemId), e);
		}
	}

	@Override
	public List<GWItemFileResource> getItemFileResources(String itemId, int start, int num) {
		if (--start < 0) {
			start = 0;
		}
		if (num < 0) {
			num = Integer.MAX_VALUE;
		}
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(DbConstants.GET_ALL_ITEM_RES_STM);
			psd.addParameter(0, itemId);
			String[][] data = DBUtil.doQueryWithLimit(psd, getDataSource(), start, num);
			List<GWItemFileResource> ret = new ArrayList<GWItemFileResource>();
			if (data != null) {
				for (String[] vals : data) {
					ret.add(toItemFileResource(vals));
				}
			}
			return ret;
		} catch (Exception e) {
			throw new GWException(ITEM_RESOURCE_ERROR, Messages.getMessage(ITEM_RESOURCE_ERROR, itemId), e);
		}
	}

	private GWItemFileResource toItemFileResource(String[] vals) {
		GWItemFileResource res = new GWItemFileResource();
		res.setKey(vals[0]);
		res.setItemId(vals[1]);
		res.setSize(Long.parseLong(vals[2]));
		res.setCreated(Timestamp.valueOf(vals[3]));
		return res;
	}

	@Override
	public int getNumItemFileResources(String itemId) {
		return (int) itemResourcesAggregate(DbConstants.GET_ITEM_NUM_RES_STM, itemId);
	}

	@Override
	public long getItemFileResourcesSize(String itemId) {
		return itemResourcesAggregate(DbConstants.GET_ITEM_RES_SIZE_STM, itemId);
	}

	// The one value of a count or sum over the item's resources; a sum over none is 0.
	private long itemResourcesAggregate(String query, String itemId) {
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(query);
			psd.addParameter(0, itemId);
			String[][] data = DBUtil.doQuery(psd, getDataSource());
			return (data != null && data.length == 1 && data[0][0] != null) ? Long.parseLong(data[0][0]) : 0L;
		} catch (Exception e) {
			throw new GWException(ITEM_RESOURCE_ERROR, Messages.getMessage(ITEM_RESOURCE_ERROR, itemId), e);
		}
	}

	@Override
	public boolean deleteItemFileResource(String key, String itemId) {
		try {
			PreparedStatementData psd = new PreparedStatementData(2);
			psd.setQueryStr(DbConstants.DEL_ITEM_RES_STM);
			psd.addParameter(0, key);
			psd.addParameter(1, itemId);
			return DBUtil.doUpdate(psd, getDataSource()) > 0;
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(ITEM_RESOURCE_ERROR, Messages.getMessage(ITEM_RESOURCE_ERROR, key, itemId), e);
		}
	}

	@Override
	public boolean deleteAllItemFileResources(String itemId) {
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(DbConstants.DEL_ALL_ITEM_RES_STM);
			psd.addParameter(0, itemId);
			return DBUtil.doUpdate(psd, getDataSource()) > 0;
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(ITEM_RESOURCE_ERROR, Messages.getMessage(ITEM_RESOURCE_ERROR, itemId), e);
		}
	}

	@Override
	public boolean updateItemResourcesSize(String itemId, long size) {
		try {
			PreparedStatementData psd = DBUtil.getSingleUpdatePreparedStatementData(DbConstants.UPD_ITEM_RES_SIZE_STM,
					PreparedStatementData.ParameterType.LONG, Long.valueOf(size), itemId);
			boolean updated = DBUtil.doUpdate(psd, getDataSource()) > 0;
			// flush cache
			cache.delete(ITM_CACHE_PREFIX + itemId);
			return updated;
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(ITEM_RESOURCE_ERROR, Messages.getMessage(ITEM_RESOURCE_ERROR, itemId), e);
		}
	}

	/**
	 * Only the access of an account file resource changes.
	 */
	@Override
	public boolean updateAccountFileResource(GWAccountFileResource res) {
		try {
			PreparedStatementData psd = new PreparedStatementData(3);
			psd.setQueryStr(DbConstants.UPDATE_ACT_RES_ACCESS_STM);
			psd.addParameter(0, res.getFileResAccess() == null ? null : res.getFileResAccess().toString());
			psd.addParameter(1, res.getAccountId());
			psd.addParameter(2, res.getKey());
			return DBUtil.doUpdate(psd, getDataSource()) > 0;
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(ACCOUNT_RESOURCE_ERROR, Messages.getMessage(ACCOUNT_RESOURCE_ERROR, res.getKey(), res.getAccountId()), e);
		}
	}

	@Override
	public boolean updateActHasCategorySchema(String accountId, boolean hasCategorySchema) {
		try {
			PreparedStatementData psd = DBUtil.getSingleUpdatePreparedStatementData(DbConstants.UPD_ACT_HAS_CATEGEORY_SCHEMA_STM,
					PreparedStatementData.ParameterType.BOOLEAN, Boolean.valueOf(hasCategorySchema), accountId);
			boolean updated = DBUtil.doUpdate(psd, getDataSource()) > 0;
			// flush cache
			cache.delete(ACT_CACHE_PREFIX + accountId);
			return updated;
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(ACCOUNT_RESOURCE_ERROR, Messages.getMessage(ACCOUNT_RESOURCE_ERROR, accountId), e);
		}
	}

	/**
	 * A page of the account's items, by the same query as getAllAccountContent(accountId); start
	 * counts from 1 and a negative num means no limit.
	 */
	@Override
	public List<GWItem> getAllAccountContent(String accountId, int start, int num) {
		start = (--start < 0) ? 0 : start;
		num = (num < 0) ? Integer.MAX_VALUE : num;
		try {
			PreparedStatementData pstmt = new PreparedStatementData(2);
			pstmt.setQueryStr(strings[237]);
			pstmt.addParameter(0, accountId);
			String[][] rsdata = DBUtil.doQueryWithLimit(pstmt, getDataSource(), start, num);
			List<GWItem> items = new ArrayList<GWItem>();
			if (rsdata != null) {
				for (String[] rs : rsdata) {
					items.add(parseItem(rs));
				}
			}
			updateViewCounts(items);
			return items;
		} catch (Exception e) {
			throw new GWException(strings[236], Messages.getMessage(strings[236], accountId), e);
		}
	}

	/**
	 * A page of the group's items, by the same query as getGroupItems(groupId), ordered by the
	 * field when one is given; start counts from 1 and a negative num means no limit. With an
	 * owner, only the items of that page that the owner holds are kept.
	 */
	@Override
	public List<GWItem> getGroupItems(String groupId, int start, int num, String field, boolean asc, String owner) {
		start = (--start < 0) ? 0 : start;
		num = (num < 0) ? Integer.MAX_VALUE : num;
		try {
			PreparedStatementData psData = new PreparedStatementData(2);
			psData.setQueryStr(strings[407]);
			psData.addParameter(0, groupId);
			psData.addParameter(1, groupId);
			String[][] rows = (field != null) ? DBUtil.doQueryWithLimitAndOrderBy(psData, getDataSource(), start, num, field, asc)
					: DBUtil.doQueryWithLimit(psData, getDataSource(), start, num);
			List<GWItem> list = new ArrayList<GWItem>();
			if (rows != null) {
				for (String[] row : rows) {
					GWItem item = parseItem(row);
					if (owner == null || owner.equals(item.getOwner())) {
						list.add(item);
					}
				}
			}
			updateViewCounts(list);
			return list;
		} catch (Exception e) {
			throw new GWException(strings[406], Messages.getMessage(strings[406], groupId), e);
		}
	}

	/**
	 * The ids of the items whose provisions license the user: through the user's own entitlement
	 * (LICENSE_BY_USER), or, with no licence type, also through the groups of the purchasing
	 * account. Expired provisions count only when asked for; a type keyword and item types, when
	 * given, narrow the items. Start counts from 1 and a negative num means no limit.
	 */
	@Override
	public List<String> getUserLicensedItemIds(String username, GWListingLicenseByType licenseBy, boolean includeExpired,
			String typeKeyword, List<String> itemTypes, int start, int num) {
		start = (--start < 0) ? 0 : start;
		num = (num < 0) ? Integer.MAX_VALUE : num;
		try {
			boolean anyType = itemTypes == null || itemTypes.isEmpty();
			// The $types marker takes one placeholder per type; with none, one that binds null.
			List<String> types = anyType ? Collections.<String>singletonList(null) : itemTypes;
			String query = (licenseBy == GWListingLicenseByType.LICENSE_BY_USER) ? DbConstants.GET_LBU_USER_LICENSED_ITEM_IDS
					: DbConstants.GET_ALL_USER_LICENSED_ITEM_IDS;
			PreparedStatementData psd = new PreparedStatementData();
			psd.setQueryStr(query.replace("$types", makePlaceholders(types)));
			// The union query repeats the user's conditions, so they are bound once per part.
			int parts = (licenseBy == GWListingLicenseByType.LICENSE_BY_USER) ? 1 : 2;
			int index = 0;
			for (int part = 0; part < parts; part++) {
				psd.addParameter(index++, username);
				psd.addParameter(index++, PreparedStatementData.ParameterType.INTEGER, Integer.valueOf(includeExpired ? 1 : 0));
				psd.addParameter(index++, PreparedStatementData.ParameterType.INTEGER, Integer.valueOf(typeKeyword == null ? 1 : 0));
				psd.addParameter(index++, typeKeyword == null ? null : "%" + typeKeyword + "%");
				psd.addParameter(index++, PreparedStatementData.ParameterType.INTEGER, Integer.valueOf(anyType ? 1 : 0));
				psd.addParameters(index, types);
				index += types.size();
			}
			String[][] data = DBUtil.doQueryWithLimit(psd, getDataSource(), start, num);
			List<String> ret = new ArrayList<String>();
			if (data != null) {
				for (String[] vals : data) {
					ret.add(vals[0]);
				}
			}
			return ret;
		} catch (Exception e) {
			throw new GWException(LICENSED_ITEMS_ERROR, Messages.getMessage(LICENSED_ITEMS_ERROR, username), e);
		}
	}

	private static final String[] strings =
	{
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
		,decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * The encoded text of this table is not in the source: an entry stays as given.
	 */
	private static String decode(final String encoded)
	{
		return encoded.intern();
	}

}
