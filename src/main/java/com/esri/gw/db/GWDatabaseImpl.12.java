package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.data.GWItemOrgEntitlement;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWItemProvisionStatus;
import com.esri.gw.data.GWItemUserEntitlements;
import com.esri.gw.data.GWItemUserSession;
import com.esri.gw.resource.Messages;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.util.GWUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;

/**
 * Database access for item provisions, entitlements and user sessions. Provisions read through the
 * list queries are cached by item and purchaser account, and updates evict them. Every failure is
 * rethrown as a GWException.
 */
public class GWDatabaseImpl implements GWDatabase {
    /** Logging. */
    private static final Log log;

    /** Item Provision cache prefix */
    protected static final String ITM_PROVISION_CACHE_PREFIX;
    private static final int DEFAULT_LIMIT = 32;

    /** Cache implementation. */
    protected MemoryCache cache;
    /** DataSource */
    private DataSource dataSource;
    /** Cryptographer */
    private AESCryptographer cryptographer;
    /** Alternative Cryptographer */
    private AESCryptographer altCryptographer;
    /** Credit provider. */
    private CreditProvider creditProvider;
    /** View provider. */
    private ItemViewProvider itemViewProvider;

    /** Queries and message keys. */
    private static final String[] strings;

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
}
