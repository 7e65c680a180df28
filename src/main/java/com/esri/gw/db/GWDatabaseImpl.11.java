package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.data.GWDevice;
import com.esri.gw.data.GWItemEntitlementsUsage;
import com.esri.gw.data.GWItemOrgEntitlement;
import com.esri.gw.data.GWItemOrgLock;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWItemProvisionStatus;
import com.esri.gw.data.GWItemUserEntitlements;
import com.esri.gw.data.GWItemUserSession;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.security.AESCryptographer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;

// This file shows one part of the GWDatabaseImpl class, covering device records, item provisions,
// user and organisation entitlements, usage counts and org locks, plus user sessions. Members used
// here but declared in other parts of the class:
//   private String makePlaceholders(List<String> list)
//   private GWItemProvision toItemProvision(String[] ss)
//   private static GWItemOrgEntitlement toItemOrgEntitlement(String[] ss)
//   private void cacheProvision(GWItemProvision provision)
//   private void addStatusCondition(PreparedStatementData data, GWItemProvisionStatus status)
//   private GWItemUserEntitlements buildUserEntitlements(String[] ss, String itemId)
//   private String buildCacheKey(String itemId, String purchaserAccountId)
//   private Timestamp toTimestamp(Date date)
//   public DataSource getDataSource()
public class GWDatabaseImpl implements GWDatabase
{
  private static final Log log_;

  /**
   * Device entries in the shared cache are keyed as this prefix plus the device id. getDevice,
   * cacheDevice and evictDevice must all build the key the same way, or evictions miss.
   */
  protected static final String ITM_DEVICE_CACHE_PREFIX;

  private static final int DEFAULT_LIMIT = 32;

  /**
   * A single cache holds both devices and provisions. Entries are read back by cast, so a key must
   * only ever hold one type.
   */
  protected MemoryCache cache;

  private DataSource dataSource_;

  private AESCryptographer altCryptographer_;

  private CreditProvider creditProvider_;

  private ItemViewProvider itemViewProvider_;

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
   * the columns in this order. The parameter shadows the static strings array.
   */
  private static GWDevice parseDevice( String[] strings )
  {
    GWDevice device = new GWDevice();
    device.setDeviceId( strings[0] );
    device.setClientId( strings[1] );
    device.setApnsProdToken( strings[2] );
    device.setApnsSandboxToken( strings[3] );
    device.setGcmRegistrationId( strings[4] );
    // Timestamp.valueOf needs the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...]. A null or
    // differently formatted column throws IllegalArgumentException, which getDevice wraps in a
    // GWException.
    device.setRegistered( Timestamp.valueOf( strings[5] ) );
    device.setLastAccessed( Timestamp.valueOf( strings[6] ) );
    device.setUsername( strings[7] );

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
        // The loop variable shadows the static strings array, so inside the loop strings[n] is a
        // column of the current row. Outside the loop, including in the catch block, it is still
        // the query and message table.
        for( String[] strings : results )
        {
          GWItemProvision provision = toItemProvision( strings );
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
        for( String[] strings : results )
        {
          GWItemProvision provision = toItemProvision( strings );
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
        for( String[] strings : results )
        {
          GWItemProvision provision = toItemProvision( strings );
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
        for( String[] strings : results )
          entitlements.add( toItemOrgEntitlement( strings ) );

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
        for( String[] strings : userResults )
        {
          GWItemUserEntitlements userEntitlements = buildUserEntitlements( strings, provision.getItemId() );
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
        for( String[] strings : entitlementResults )
        {
          // Column 0 is the username and column 1 is the entitlement. Rows for usernames missing
          // from the first query are dropped.
          GWItemUserEntitlements userEntitlements = entitlementsMap.get( strings[0] );
          if( userEntitlements != null )
            userEntitlements.addEntitlement( strings[1] );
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
        for( String[] strings : userResults )
        {
          GWItemUserEntitlements userEntitlements = buildUserEntitlements( strings, provision.getItemId() );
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
        for( String[] strings : entitlementResults )
        {
          GWItemUserEntitlements userEntitlements = entitlementsMap.get( strings[0] );
          if( userEntitlements != null )
            userEntitlements.addEntitlement( strings[1] );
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
        for( String[] strings : userResults )
        {
          String entitlementName = strings[0];
          // The count column must parse as an int, or the whole call fails with a wrapped
          // NumberFormatException. Each row is passed to addUsage under its entitlement name.
          int numUsed = Integer.parseInt( strings[1] );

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
        for( String[] strings : userResults )
        {
          String entitlementName = strings[0];
          int numUsed = Integer.parseInt( strings[1] );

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
        for( String[] strings : tableData )
        {
          lockIds.add( strings[0] );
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
        for( String[] strings : entitlementResults )
          userEntitlements.addEntitlement( strings[1] );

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

  /**
   * Query texts and message keys are looked up here by index. Each method's query index and error
   * key must stay paired with the parameters it binds.
   */
  private static final String[] strings;
}
