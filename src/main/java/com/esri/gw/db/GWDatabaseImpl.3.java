package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWGroupAccess;
import com.esri.gw.data.GWGroupMemberType;
import com.esri.gw.data.GWGroupUserMembership;
import com.esri.gw.data.GWSortOrder;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.util.GWUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Database implementation.
 * 
 */
public class GWDatabaseImpl implements GWDatabase {

    /**
     * Cache keys for groups are this prefix followed by the group id. Update, delete and account
     * removal drop that key.
     */
    protected static final String GRP_CACHE_PREFIX;

    /**
     * Holds group entries under GRP_CACHE_PREFIX + group id. This class only removes entries.
     */
    protected MemoryCache cache;

    private DataSource dataSource;

    private ItemViewProvider itemViewProvider;

    private static final String[] strings;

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
}
