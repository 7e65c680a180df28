package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWAccountAccess;
import com.esri.gw.data.GWAccountFileResource;
import com.esri.gw.data.GWAccountQuota;
import com.esri.gw.data.GWAccountSubscriptionState;
import com.esri.gw.data.GWInvitation;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemAccess;
import com.esri.gw.data.GWServer;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.util.GWUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;

/**
 * JDBC-backed GWDatabase. Every query text and message key is looked up in the str table by index,
 * and results arrive as String[][] rows whose columns are read by position.
 */
public class GWDatabaseImpl implements GWDatabase {
	
	private static final Log log;
	
	protected static final String ACT_CACHE_PREFIX;

	private static final int DEFAULT_LIMIT = 32;
	
	private static final long MILLIS_PER_SECOND = 1000L;
	
	// cache, used among others for account data
	protected MemoryCache cache;
	
	private DataSource dataSource;
	
	// provider of credits information
	private CreditProvider creditProvider;
	
	// item view provider
	private ItemViewProvider itemViewProvider;
	
	// table of encoded query strings and message keys
	private static final String[] str;
	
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
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(str[431], invitation.getUsername(), id));
			
			if (!GWUtil.isEmpty(invitation.getFromUsername()))
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(str[438], invitation.getFromUsername(), id));
			
			if (!GWUtil.isEmpty(invitation.getTargetId()))
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(str[435], invitation.getTargetId(), id));
			
			if (!GWUtil.isEmpty(invitation.getUsername()))
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(str[431], invitation.getUsername(), id));
			
			if (!GWUtil.isEmpty(invitation.getEmail()))
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(str[432], invitation.getEmail(), id));
			
			if (invitation.getRole() != null)
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(str[433], invitation.getRole().toString(), id));
			
			// Both boolean flags are always written, unlike the optional fields, so an invitation
			// passed with default flags overwrites the stored ones.
			psds.add(DBUtil.getSingleUpdatePreparedStatementData(str[430], PreparedStatementData.ParameterType.BOOLEAN, invitation.isMustApprove(), id));
			
			psds.add(DBUtil.getSingleUpdatePreparedStatementData(str[436], PreparedStatementData.ParameterType.BOOLEAN, invitation.isAccepted(), id));
			
			if (invitation.getDateAccepted() != null)
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(str[439], PreparedStatementData.ParameterType.TIMESTAMP, new java.sql.Timestamp(invitation.getDateAccepted().getTime()), id));
			
			if (invitation.getExpiration() != null)
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(str[434], PreparedStatementData.ParameterType.TIMESTAMP, new java.sql.Timestamp(invitation.getExpiration().getTime()), id));
			
			if (invitation.getTargetType() != null)
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(str[441], invitation.getTargetType().toString(), id));
			
			if (invitation.getType() != null)
				psds.add(DBUtil.getSingleUpdatePreparedStatementData(str[440], invitation.getType().toString(), id));

			
			// All collected updates go through one doUpdateTransaction call, so they are applied
			// together.
			return DBUtil.doUpdateTransaction(psds.toArray(new PreparedStatementData[psds.size()]), getDataSource());
			
		} catch (Exception e) {
			PortalLogger.debug(e);
			// Any failure is wrapped in a GWException carrying the message key and the invitation
			// id.
			throw new GWException(str[437], Messages.getMessage(str[437], invitation.getId()), e);
		}
	}
	
	@Override
	public boolean deleteInvitation(String invitationId) {
		
		int rows = 0;
		
		try {
			
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(str[110]);
			
			psd.addParameter(0, invitationId);
			
			// Returns true only if at least one row was removed. An unknown id gives false, not an
			// exception.
			return (DBUtil.doUpdate(psd, getDataSource()) > 0);
			
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(str[111], Messages.getMessage(str[111], invitationId), e);
		}
	}
	
	@Override
	public boolean deleteInvitationsForTarget(String targetId, GWInvitation.GWInvitationTargetType targetType) {
		
		int rows = 0;
		
		try {
			
			PreparedStatementData psd = new PreparedStatementData(2);
			psd.setQueryStr(str[25]);
			
			psd.addParameter(0, targetId);
			psd.addParameter(1, targetType.toString());
			
			return (DBUtil.doUpdate(psd, getDataSource()) > 0);
			
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(str[24], Messages.getMessage(str[24], targetId), e);
		}
	}
	
	@Override
	public boolean cleanExpiredInvitations() {
		
		int rows = 0;
		
		try {
			
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(str[330]);
			
			return (DBUtil.doUpdate(psd, getDataSource()) > 0);
			
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(str[329], Messages.getString(str[329]), e);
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
			psd.setQueryStr(str[447]);
						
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
			throw new GWException(str[446], Messages.getMessage(str[446], targetId), e);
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
			psd.setQueryStr(str[7]);
						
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
			throw new GWException(str[6], Messages.getMessage(str[6], username), e);
		}
	}
	
	@Override
	public int getNumInvitationsForTarget(String targetId, GWInvitation.GWInvitationTargetType targetType) {
		
		int ret = 0;
		
		try {
			PreparedStatementData psd = new PreparedStatementData(2);
			psd.setQueryStr(str[336]);
			
			psd.addParameter(0, targetId);
			psd.addParameter(1, targetType.toString());
			
			String[][] data = DBUtil.doQuery(psd, getDataSource());
			
			// Only a single-row count result is parsed; anything else leaves the count at 0.
			if (data != null && data.length == 1) {
				ret = Integer.parseInt(data[0][0]);
			}
			
		} catch (Exception e) {
			throw new GWException(str[335], Messages.getMessage(str[335], targetId), e);
		}
		
		return ret;
	}
	
	@Override
	public int getNumInvitationsToUser(String username) {
		
		int ret = 0;
		
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(str[490]);
			
			psd.addParameter(0, username);
			
			String[][] data = DBUtil.doQuery(psd, getDataSource());
			
			if (data != null && data.length == 1) {
				ret = Integer.parseInt(data[0][0]);
			}
			
		} catch (Exception e) {
			throw new GWException(str[491], Messages.getMessage(str[491], username), e);
		}
		
		return ret;
	}
	
	@Override
	public GWAccountFileResource getAccountFileResource(String key, String accountId) {
		
		GWAccountFileResource res = null;
		
		try {
			
			PreparedStatementData psd = new PreparedStatementData(2);
			psd.setQueryStr(str[136]);
			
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
			throw new GWException(str[135], Messages.getMessage(str[135], key, accountId), e);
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
			psd.setQueryStr(str[571]);
			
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
			throw new GWException(str[570], Messages.getMessage(str[570], accountId), e);
		}
		
		return ret;
	}
	
	@Override
	public int getNumAccountFileResourcesForAccount(String accountId) {
		
		int ret = 0;
		
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(str[100]);
			
			psd.addParameter(0, accountId);
			
			String[][] data = DBUtil.doQuery(psd, getDataSource());
			
			if (data != null && data.length == 1) {
				ret = Integer.parseInt(data[0][0]);
			}
			
		} catch (Exception e) {
			throw new GWException(str[99], Messages.getMessage(str[99], accountId), e);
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
			throw new GWException(str[267], Messages.getString(str[267]));
		}
		
		try {
			PreparedStatementData psd = new PreparedStatementData(3);
			psd.setQueryStr(str[265]);
			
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
			throw new GWException(str[266], Messages.getMessage(str[266], res.getKey(), res.getAccountId()), e);
		}
	}
	
	@Override
	public boolean deleteAccountFileResource(String key, String accountId) {
		
		int rows = 0;
		
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			psd.setQueryStr(str[232]);
			
			psd.addParameter(0, key);
			psd.addParameter(1, accountId);
			
			int r = DBUtil.doUpdate(psd, getDataSource());
			boolean b = r > 0;
			
			// flush cache
			cache.delete(ACT_CACHE_PREFIX + accountId);
			
			return b;
			
		} catch (Exception e) {
			PortalLogger.debug(e);
			throw new GWException(str[233], Messages.getMessage(str[233], key, accountId), e);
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
			psd.setQueryStr(str[590]);
			
			psd.addParameter(0, accountId);
			
			String[][] data = DBUtil.doQuery(psd, getDataSource());
			if (data == null || data.length == 0) return -1L;
			
			String[] vals = data[0];
			if (vals[0] != null) ret = Long.parseLong(vals[0]);
			
		} catch (Exception e) {
			throw new GWException(str[589], Messages.getMessage(str[589], accountId), e);
		}
		
		return ret;
	}
	
	@Override
	public GWAccountQuota getAccountQuota(String id) {
		
		GWAccountQuota aq = null;
		
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			
			psd.setQueryStr(str[29]);
			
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
			log.warn(Messages.getMessage(str[30], id), e);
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
			
			psd.setQueryStr(str[28]);
			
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
			throw new GWException(str[27], Messages.getMessage(str[27], accountId), e);
		} 
		
		return server;
	}
	
	@Override
	public List<GWServer> getServers(String accountId) {
		
		List<GWServer> ret = null;
		
		try {
			PreparedStatementData psd = new PreparedStatementData(1);
			String query = str[63];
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
			throw new GWException(str[27], Messages.getMessage(str[27], accountId), e);
		}
		
		return ret;
	}
	
}
