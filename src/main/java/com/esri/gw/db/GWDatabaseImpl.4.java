package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWGroupAccess;
import com.esri.gw.data.GWGroupApplication;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemStatus;
import com.esri.gw.data.GWItemStatusType;
import com.esri.gw.data.GWUser;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.util.GWUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;

/**
 * Database-backed store for items, item status and group applications. Each read or write is
 * reflected in the in-memory cache, with entries keyed by prefix plus id.
 */
public class GWDatabaseImpl implements GWDatabase {

  private static final Log log;

  protected static final String ACT_CACHE_PREFIX;

  protected static final String ITM_CACHE_PREFIX;

  private static final int DEFAULT_LIMIT = 32;

  protected MemoryCache cache;
  private DataSource dataSource;
  private AESCryptographer cryptographer;
  private ItemViewProvider itemViewProvider;

  // SQL statements and message keys, looked up by index
  private static final String[] strings;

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
      String[][] strings = DBUtil.doQuery(psd, getDataSource());
      if (strings != null && strings.length != 0) {
        String[] value = strings[0];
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
      long available = 0L;
      long max = 0L;
      GWUser u = this.getUser(item.getOwner());
      // Users with an account share the account's usage and quota. Otherwise their own usage and
      // quota apply.
      if (u.getAccountId() != null) {
        GWAccount a = this.getAccount(u.getAccountId());
        available = a.getStorageUsage();
        max = a.getStorageQuota();
      } else {
        available = u.getStorageUsage();
        max = u.getStorageQuota();
      }
      log.info(Messages.getMessage(strings[480], new String[] { item.getOwner(), String.valueOf(available), String.valueOf(max) }));
      // A negative size is stored and counted as 0.
      long size = Math.max(0, item.getSize());
      // A quota of -1 means unlimited. Reaching the quota exactly is rejected: usage 90 plus size
      // 10 against quota 100 gives 100 >= 100, so the item is refused.
      if (max != -1 && available + item.getSize() >= max) {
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
      // This local array hides the strings field inside the try block. The catch block sees the
      // field again.
      String[][] strings = DBUtil.doQuery(psd, getDataSource());
      // An empty result returns null and caches nothing, so a later call queries again.
      if (strings != null) {
        if (strings.length == 0) {
          return item;
        }
        item = parseItem(strings[0]);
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
        GWItem i = getItem(item.getId());
        PreparedStatementData psd1 = new PreparedStatementData(1);
        psd1.setQueryStr(strings[79]);
        psd1.addParameter(0, PreparedStatementData.ParameterType.LONG, Long.valueOf(i.getSize()));
        psd1.addParameter(1, i.getOwner());
        // Runs the same statement deleteItem pairs with the row delete, using the stored size and
        // owner. If no row is affected, the update is aborted before any field changes.
        boolean res1 = DBUtil.doUpdate(psd1, getDataSource()) > 0;
        if (res1) {
          long available = 0L;
          long max = 0L;

          GWUser u = getUser(item.getOwner());
          if (u.getAccountId() != null) {
            GWAccount a = getAccount(u.getAccountId());
            available = a.getStorageUsage();
            max = a.getStorageQuota();
          } else {
            available = u.getStorageUsage();
            max = u.getStorageQuota();
          }
          log.info(Messages.getMessage(strings[374], new String[] { item.getOwner(), String.valueOf(available), String.valueOf(max) }));
          // Here the limit is reached only when usage strictly exceeds the quota, so filling it
          // exactly is allowed. For example, usage 90 plus size 10 against quota 100 passes.
          if ((max != -1L) && (available + item.getSize() > max)) {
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
      String access = item.getAccess().toString();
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

      PreparedStatementData[] psdAll = (PreparedStatementData[]) psds.toArray(new PreparedStatementData[psds.size()]);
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
      String[][] strings = DBUtil.doQuery(psd, getDataSource());
      // Exactly one row with a non-null first column is required. Otherwise there is no status and
      // null is returned.
      if (strings == null || strings.length != 1 || strings[0][0] == null) {
        return null;
      }
      // An unknown status name makes valueOf throw, which is reported as a GWException.
      GWItemStatus status = new GWItemStatus(strings[0][0], GWItemStatusType.valueOf(strings[0][1]), strings[0][2], strings[0][3], strings[0][4]);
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
      String[][] strings = DBUtil.doQuery(psd, getDataSource());
      if ((strings == null) || (strings.length == 0)) {
        return new ArrayList<String>();
      }
      List<String> lst = new ArrayList<String>(strings.length);
      for (String[] strings2 : strings) {
        lst.add(strings2[0]);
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
      String[][] strings = DBUtil.doQuery(psd, getDataSource());
      if ((strings == null) || (strings.length == 0)) {
        return new ArrayList<GWGroup>();
      }
      List<GWGroup> lst = new ArrayList<GWGroup>(strings.length);
      for (String[] strings2 : strings) {
        GWGroup group = new GWGroup();
        group
            .setGroupId(strings2[0])
            .setTitle(strings2[1])
            .setOwner(strings2[2])
            .setDescription(strings2[3])
            .setSnippet(strings2[4])
            .setTags(strings2[5])
            .setPhone(strings2[6])
            .setThumbnail(strings2[7]);
        // Columns 8 to 11 are access, organization, invitation-only and created. Created must be
        // non-null, or Timestamp.valueOf throws.
        group
            .setAccess(GWGroupAccess.fromString(strings2[8]))
            .setOrganization(GWUtil.bool(strings2[9]))
            .setInvitationOnly(GWUtil.bool(strings2[10]))
            .setCreated(Timestamp.valueOf(strings2[11]));
        group.setFeaturedItemsId(strings2[12]);
        // Modified may be null, and is then left unset.
        if (strings2[13] != null) {
          group.setModified(Timestamp.valueOf(strings2[13]));
        }
        group.setAccountId(strings2[14]);
        group.setOpenData(GWUtil.bool(strings2[15]));
        lst.add(group);
      }
      return lst;
    } catch (Exception ex) {
      throw new GWException(strings[142], Messages.getMessage(strings[142], itemId), ex);
    }
  }

}
