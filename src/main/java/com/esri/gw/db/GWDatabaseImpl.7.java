package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWAccountQuota;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemType;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.util.GWUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;

/**
 * Database layer backed by a data source, with a memory cache for accounts.
 */
  
public class GWDatabaseImpl implements GWDatabase
{
  
  private static final Log log;
  
  /**
   * The prefixes keep id, urlKey and subscription keys apart in the one shared cache.
   */
  protected static final String ACT_CACHE_PREFIX;
  protected static final String ACTKEY_CACHE_PREFIX;
  protected static final String ACT_SUB_ID_CACHE_PREFIX;
  private static final String MFA_CACHE_PREFIX;

  /**
   * Holds accounts keyed by id, and urlKey or subscription id entries that map to an account id
   * string.
   */
  protected MemoryCache cache;
  private DataSource dataSource;
  private CreditProvider creditProvider;
  private ItemViewProvider itemViewProvider;
  /**
   * Query texts and message keys are looked up by index, so every index used below must match this
   * table.
   */
  private static final String[] strings;
  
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
      pd.addParameter(6, PreparedStatementData.ParameterType.LONG, quota.getGeocodesQuota());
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
      pd.addParameter(5, PreparedStatementData.ParameterType.LONG, quota.getGeocodesQuota());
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
}
