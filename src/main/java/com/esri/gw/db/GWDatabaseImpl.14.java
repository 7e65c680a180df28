package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWPasswordPolicy;
import com.esri.gw.data.GWPasswordPolicyType;
import com.esri.gw.data.GWRolePrivileges;
import com.esri.gw.data.GWSecurityPolicy;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserAccess;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.util.GWUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;

/**
 * GWDatabase backed by a DataSource, with a MemoryCache in front of role privileges and security
 * policies. Database failures are rethrown as GWException carrying the affected id.
 */
public class GWDatabaseImpl
  implements GWDatabase
{
  private static final Log log;

  protected static final String USR_CACHE_PREFIX;
  protected static final String SEC_POLICY_CACHE_PREFIX;
  protected static final String ROLEPRIV_CACHE_PREFIX;
  private static final int DEFAULT_LIMIT = 32;
  private static final long MILLIS_PER_SECOND = 1000L;
  private static final String MFA_CACHE_PREFIX;

  protected MemoryCache cache;
  private DataSource dataSource;
  private AESCryptographer cryptographer;
  private AESCryptographer altCryptographer;
  private CreditProvider creditProvider;
  private ItemViewProvider itemViewProvider;
  private GWPasswordPolicy defaultPasswordPolicy;
  private static final String[] STRING_TABLE;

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
      qData.setQueryStr(STRING_TABLE[296]);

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
      throw new GWException(STRING_TABLE[295], Messages.getMessage(STRING_TABLE[295], new Object[] { roleId }), e);
    }
  }

  @Override
  public boolean createRolePrivileges(GWRolePrivileges priv)
  {
    int r = 0;
    try {
      PreparedStatementData qData = new PreparedStatementData(3);

      qData.setQueryStr(STRING_TABLE[85]);

      qData.addParameter(0, priv.getId());
      // Stored in the internal JSON form, which getRolePrivileges parses back with fromJsonString.
      qData.addParameter(1, priv.toInternalJsonString());

      r = DBUtil.doUpdate(qData, getDataSource());
      return r > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(STRING_TABLE[84], Messages.getMessage(STRING_TABLE[84], new Object[] { priv.getId() }), e);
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

      qData.setQueryStr(STRING_TABLE[334]);

      qData.addParameter(0, priv.toInternalJsonString());

      qData.addParameter(1, priv.getId());

      r = DBUtil.doUpdate(qData, getDataSource());
      return r > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(STRING_TABLE[333], Messages.getMessage(STRING_TABLE[333], new Object[] { priv.getId() }), e);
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

      qData.setQueryStr(STRING_TABLE[210]);

      qData.addParameter(0, roleId);

      r = DBUtil.doUpdate(qData, getDataSource());
      return r > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(STRING_TABLE[211], Messages.getMessage(STRING_TABLE[211], new Object[] { roleId }), e);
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
      qData.setQueryStr(STRING_TABLE[76]);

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
      // An unknown name makes the whole lookup return null.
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
    }
    // Any failure ends here, including a null or malformed created timestamp. Callers therefore
    // cannot tell a database error from a missing user.
    return null;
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
      qData.setQueryStr(STRING_TABLE[582]);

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
      throw new GWException(Messages.getMessage(STRING_TABLE[517], new Object[] { username }), e);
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
      qData.setQueryStr(STRING_TABLE[409]);

      qData.addParameter(0, encryptedKey);
      qData.addParameter(1, username);

      r = DBUtil.doUpdate(qData, getDataSource());
      updated = r > 0;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(STRING_TABLE[408], new Object[] { username }), e);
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
      qData.setQueryStr(STRING_TABLE[298]);

      qData.addParameter(0, enabled_value);
      qData.addParameter(1, username);

      r = DBUtil.doUpdate(qData, getDataSource());
      updated = r > 0;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(STRING_TABLE[297], new Object[] { username }), e);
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
      qData.setQueryStr(STRING_TABLE[257]);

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
      throw new GWException(Messages.getMessage(STRING_TABLE[98], new Object[] { accountId }), e);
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
      qData.setQueryStr(STRING_TABLE[97]);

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
      throw new GWException(Messages.getMessage(STRING_TABLE[98], new Object[] { accountId }), e);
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
      qData.setQueryStr(STRING_TABLE[521]);

      qData.addParameter(0, PreparedStatementData.ParameterType.BOOLEAN, Boolean.valueOf(false));
      qData.addParameter(1, accountId);
      qDatas.add(qData);

      qData = new PreparedStatementData(2);
      qData.setQueryStr(STRING_TABLE[520]);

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
      throw new GWException(Messages.getMessage(STRING_TABLE[98], new Object[] { accountId }), e);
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
        if (policy.getCreated() != null)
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
      throw new GWException(Messages.getMessage(STRING_TABLE[454], new Object[] { accountId }), e);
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

    qData.setQueryStr(STRING_TABLE[564]);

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

    qData.setQueryStr(STRING_TABLE[417]);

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
    eData.setQueryStr(STRING_TABLE[244]);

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
      throw new GWException(Messages.getMessage(STRING_TABLE[454], new Object[] { accountId }), e);
    }
  }

  private PreparedStatementData buildDeletePolicyStatement(String accountId)
  {
    PreparedStatementData qData = new PreparedStatementData(1);
    qData.setQueryStr(STRING_TABLE[70]);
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
      qData.setQueryStr(STRING_TABLE[398]);

      qData.addParameter(0, accountId);

      String[][] data = DBUtil.doQuery(qData, getDataSource());
      if ((data == null) || (data.length == 0)) {
        // When the account has no policy row, this result is not cached, so each call queries
        // again.
        return new GWSecurityPolicy(this.defaultPasswordPolicy);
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
      throw new GWException(Messages.getMessage(STRING_TABLE[399], new Object[] { accountId }), e);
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

      String query = STRING_TABLE[442];

      // The marker in the query is replaced with placeholders for the hash list. The username
      // binds at index 0 and the hashes from index 1, so 3 history entries give a query with 4
      // parameters.
      query = query.replace(STRING_TABLE[443], makePlaceholders(hashedPwds));

      PreparedStatementData qData = new PreparedStatementData(1);
      qData.setQueryStr(query);

      qData.addParameter(0, username);
      qData.addParameters(1, hashedPwds);

      String[][] data = DBUtil.doQuery(qData, getDataSource());

      return data.length > 0;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(STRING_TABLE[139], new Object[] { username }), e);
    }
  }

  private List<String> getPasswordHistoryHashes(String username, int historySize)
  {
    PreparedStatementData qData = new PreparedStatementData(1);
    qData.setQueryStr(STRING_TABLE[137]);

    qData.addParameter(0, username);
    try {
      // Rows are read from offset 0 up to historySize in the order of the given column, so entries
      // beyond that limit are never compared.
      String[][] data = DBUtil.doQueryWithLimitAndOrderBy(qData, getDataSource(), 0, historySize, STRING_TABLE[138], true);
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
      throw new GWException(Messages.getMessage(STRING_TABLE[139], new Object[] { username }), e);
    }
  }

  @Override
  public boolean copyPasswordToHistory(String username)
  {
    int r = 0;
    try {
      PreparedStatementData qData = new PreparedStatementData(1);
      qData.setQueryStr(STRING_TABLE[116]);

      qData.addParameter(0, username);

      r = DBUtil.doUpdate(qData, getDataSource());
      // True when the statement affected at least one row.
      return r > 0;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(STRING_TABLE[117], new Object[] { username }), e);
    }
  }

  @Override
  public boolean deleteOldPasswordHistory(String username, Integer nbToKeep)
  {
    int r = 0;
    try {
      PreparedStatementData qData = new PreparedStatementData(1);
      qData.setQueryStr(STRING_TABLE[455]);

      qData.addParameter(0, username);

      qData.addParameter(1, username);

      // A null nbToKeep is bound as 0 in both positions, and the username is likewise bound twice.
      qData.addParameter(2, PreparedStatementData.ParameterType.INTEGER, Integer.valueOf(nbToKeep == null ? 0 : nbToKeep.intValue()));

      qData.addParameter(3, PreparedStatementData.ParameterType.INTEGER, Integer.valueOf(nbToKeep == null ? 0 : nbToKeep.intValue()));

      r = DBUtil.doUpdate(qData, getDataSource());

      return r > 0;
    } catch (Exception e) {
      throw new GWException(Messages.getMessage(STRING_TABLE[454], new Object[] { username }), e);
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
}
