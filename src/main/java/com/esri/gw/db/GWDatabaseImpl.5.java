package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWGroupAccess;
import com.esri.gw.data.GWGroupMemberType;
import com.esri.gw.data.GWGroupUserMembership;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWUserFolder;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.util.GWUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;

/**
 * Database-backed item, group and folder queries. Rows come back as string arrays, and any failure
 * is rethrown as a GWException carrying a message key.
 */
public class GWDatabaseImpl implements GWDatabase {

    private static final Log log;
    private static final int DEFAULT_LIMIT = 32;
    private static final long MILLIS_PER_SECOND = 1000L;
    private DataSource dataSource;
    /**
     * When null, view counts come only from the database and are never pushed anywhere.
     */
    private ItemViewProvider itemViewProvider;
    private static final String[] strings;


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

}
