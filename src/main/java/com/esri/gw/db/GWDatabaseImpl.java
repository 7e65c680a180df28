package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.community.dp.DpStatus;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWGroupAccess;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserAccess;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.data.GWUserType;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.util.GWUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;

public class GWDatabaseImpl implements GWDatabase {
	private static final Log log;
	private static final long MILLIS_PER_SECOND = 1000L;
	// Inserted between username and password in the legacy MD5 password hash
	private static final String LEGACY_HASH_SEPARATOR;

	protected MemoryCache cache;
	private DataSource dataSource;
	private AESCryptographer cryptographer;
	private ItemViewProvider itemViewProvider;
	private static final String[] STRINGS;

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
			stmt.setQueryStr(STRINGS[353]);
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
			stmt.setQueryStr(STRINGS[355]);
			stmt.addParameter(0, user.getUsername());
			statements[1] = stmt;

			stmt = new PreparedStatementData(1);
			stmt.setQueryStr(STRINGS[354]);
			stmt.addParameter(0, user.getUsername());
			stmt.addParameter(1, user.getFirstName());
			stmt.addParameter(2, user.getLastName());
			stmt.addParameter(3, user.getUserType().toString());
			stmt.addParameter(4, user.getDeniedPartyStatus() == null ? null : user.getDeniedPartyStatus().toString());
			stmt.addParameter(5, PreparedStatementData.ParameterType.TIMESTAMP, user.getDeniedPartyDate() != null
					? new Timestamp(user.getDeniedPartyDate().getTime()) : new Timestamp(new Date().getTime()));
			statements[2] = stmt;

			stmt = new PreparedStatementData(1);
			stmt.setQueryStr(STRINGS[356]);
			stmt.addParameter(0, user.getUsername());
			statements[3] = stmt;

			boolean updated = DBUtil.doUpdateTransaction(statements, getDataSource());
			return updated;
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(STRINGS[357],
					Messages.getMessage(STRINGS[357], user.getUsername()), e);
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
				stmt.setQueryStr(STRINGS[516]);
				stmt.addParameter(0, username);
			} else {
				stmt.setQueryStr(STRINGS[515]);
				stmt.addParameter(0, username.toLowerCase());
			}
			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			if (rows == null || rows.length == 0) {
				return user;
			}
			if (rows.length > 1) {
				throw new GWException(STRINGS[105], username);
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
			throw new GWException(STRINGS[517],
					Messages.getMessage(STRINGS[517], username), e);
		}
	}

	private GWGroup createFavoritesGroup(GWUser user) {
		try {
			GWGroup group = new GWGroup();
			group.setGroupId(GWUtil.getUniqueId());
			group.setFav(true);
			group.setTitle(STRINGS[261] + user.getFullName());
			group.setOwner(user.getUsername());
			group.setAccountId(user.getAccountId());
			group.setAccess(GWGroupAccess.Private);
			group.setCreated(new Date());

			boolean created = createGroup(group);
			if (!created) {
				throw new GWException(STRINGS[260]);
			}
			return getGroup(group.getGroupId());
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(STRINGS[260], e);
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
			throw new GWException(STRINGS[574], e);
		}
	}

	@Override
	public List<String> getUsernamesForEmail(String email) {
		String[][] rows = null;

		try {
			PreparedStatementData stmt = new PreparedStatementData(1);
			stmt.setQueryStr(STRINGS[452]);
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
			throw new GWException(STRINGS[453],
					Messages.getMessage(STRINGS[453], email), e);
		}
	}

	@Override
	public final boolean validateUser(String username, String password) {
		PreparedStatementData stmt;
		boolean foundUser = false;

		try {
			stmt = new PreparedStatementData(2);
			stmt.setQueryStr(STRINGS[527]);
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
				stmt.setQueryStr(STRINGS[527]);
				stmt.addParameter(0, username);
				stmt.addParameter(1, HashUtil.getMD5Hash(password.toLowerCase()));

				rows = DBUtil.doQuery(stmt, getDataSource());

				if (rows != null && rows.length > 0) {
					foundUser = true;
				}
			}
			if (!foundUser) {
				stmt = new PreparedStatementData(2);
				stmt.setQueryStr(STRINGS[527]);
				stmt.addParameter(0, username);
				stmt.addParameter(1, HashUtil.getMD5Hash(username + LEGACY_HASH_SEPARATOR + password));

				rows = DBUtil.doQuery(stmt, getDataSource());

				if (rows != null && rows.length > 0) {
					foundUser = true;
				}
			}
		} catch (Exception e) {
			PortalLogger.debug(e);
			log.error(Messages.getMessage(STRINGS[313], username), e);
		}

		return foundUser;
	}

	private String getPasswordSalt(String username) {
		String saltedHash = "";
		try {
			PreparedStatementData stmt = new PreparedStatementData(1);
			stmt.setQueryStr(STRINGS[312]);
			stmt.addParameter(0, username);
			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			if (rows != null && rows.length > 0) {
				saltedHash = rows[0][0];
			}
		} catch (Exception e) {
			PortalLogger.debug(e);
			log.error(Messages.getMessage(STRINGS[313], username), e);
		}
		return saltedHash;
	}

	@Override
	public boolean validateUserSecurityAnswer(String username, String secAnswer) {
		PreparedStatementData stmt;
		boolean foundUser = false;

		try {
			stmt = new PreparedStatementData(2);
			stmt.setQueryStr(STRINGS[278]);
			stmt.addParameter(0, username);
			stmt.addParameter(1, secAnswer);
			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			if (rows != null && rows.length > 0) {
				foundUser = username.equals(rows[0][0]);
			}
		} catch (Exception e) {
			PortalLogger.debug(e);
			log.error(Messages.getMessage(STRINGS[277], username), e);
		}

		return foundUser;
	}

	public boolean validateSecurityQuestion(String username, String answer) {
		boolean result = false;
		try {
			PreparedStatementData stmt = new PreparedStatementData(2);
			stmt.setQueryStr(STRINGS[278]);
			stmt.addParameter(0, username);
			stmt.addParameter(1, answer);
			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			if ((rows != null) && (rows.length > 0)) {
				result = username.equals(rows[0][0]);
			}
		} catch (Exception e) {
			PortalLogger.debug(e);
			log.error(Messages.getMessage(STRINGS[313], username), e);
		}

		return result;
	}

	@Override
	public boolean isUserPasswordExpired(String username) {
		try {
			PreparedStatementData stmt = new PreparedStatementData(1);
			stmt.setQueryStr(STRINGS[271]);
			stmt.addParameter(0, username);

			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			return rows != null && Integer.parseInt(rows[0][0]) > 0;
		} catch (Exception e) {
			throw new GWException(STRINGS[270],
					Messages.getMessage(STRINGS[270], username), e);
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
			stmt.setQueryStr(STRINGS[386]);
			stmt.addParameter(0, username);

			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			return rows != null && Integer.parseInt(rows[0][0]) > 0;
		} catch (Exception e) {
			throw new GWException(STRINGS[270],
					Messages.getMessage(STRINGS[270], username), e);
		}
	}

	@Override
	public boolean doesUserExist(String username, boolean mustMatchCase) {
		try {
			PreparedStatementData stmt = new PreparedStatementData(1);
			if (mustMatchCase) {
				stmt.setQueryStr(STRINGS[386]);
				stmt.addParameter(0, username);
			} else {
				stmt.setQueryStr(STRINGS[387]);
				stmt.addParameter(0, username.toLowerCase());
			}

			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			return rows != null && Integer.parseInt(rows[0][0]) > 0;
		} catch (Exception e) {
			throw new GWException(STRINGS[270],
					Messages.getMessage(STRINGS[270], username), e);
		}
	}

	@Override
	public boolean doesEmailExist(String email) {
		try {
			PreparedStatementData stmt = new PreparedStatementData(1);
			stmt.setQueryStr(STRINGS[340]);
			stmt.addParameter(0, email);

			String[][] rows = DBUtil.doQuery(stmt, getDataSource());
			return rows != null && Integer.parseInt(rows[0][0]) > 0;
		} catch (Exception e) {
			throw new GWException(STRINGS[341],
					Messages.getMessage(STRINGS[341], email), e);
		}
	}

}
