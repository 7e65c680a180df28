package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.community.dp.DpStatus;
import com.esri.gw.data.GWInvitation;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserAccess;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.data.GWUserType;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.util.GWUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;

/**
 * Database access for accounts, account users, account content and invitations. Every method wraps
 * any failure, including parse errors on row values, in a GWException.
 */
public class GWDatabaseImpl implements GWDatabase
{
	private static final Log log;
  
	/** The prefix of the cache key used for each individual account. */
	protected static final String ACT_CACHE_PREFIX;
  
	private static final int DEFAULT_LIMIT = 32;
	
	/** The cache for frequently sought information. */
	protected MemoryCache cache;
	
	/** The data source used for accessing the db. */
	private DataSource dataSource;
	
	/** The ItemViewProvider. */
	private ItemViewProvider itemViewProvider;
	
	/**
	 * Each entry is used either as query text or as a message key, looked up by fixed index, so
	 * entries must keep their positions.
	 */
	private static final String[] strings;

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
}
