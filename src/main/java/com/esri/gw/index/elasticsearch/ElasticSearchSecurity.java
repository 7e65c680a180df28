/*
 * Keeps per-user search security data for an Elasticsearch client under one of two models chosen
 * by searchSecurityModel. Under MEMCACHED, SearchSecurityData objects sit in a MemoryCache keyed
 * by client name and user; under ALIASES, a per-user index alias carries the filter.
 * updateSecurity rewrites or drops a user's entry, while getSecurityFilter reads the cache,
 * loading from the database on a miss, and converts the data into a BoolQueryBuilder. Both setters
 * must run first: a switch on a null model throws NullPointerException, and the MEMCACHED paths
 * dereference cache.
 */
package com.esri.gw.index.elasticsearch;

import com.esri.gw.cache.MemoryCache;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWListingLicenseByType;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.index.common.IndexTerm;
import com.esri.gw.index.common.UserRoleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;

public class ElasticSearchSecurity {

  private static final Log log = LogFactory.getLog(ElasticSearchSecurity.class);
  protected static final String SECURITY_FILTERS_CACHE_PREFIX = decode("");

  // error messages, cache key prefix and alias suffix
  private static final String[] STRINGS = {
      decode(""), decode(""), decode(""), decode(""), decode("")
  };

  /**
   * Picks the branch in every switch below; stays null until setSearchSecurityModel is called.
   */
  private SearchSecurityModel searchSecurityModel;

  /**
   * Read and written only on the MEMCACHED paths, so it may stay unset under ALIASES.
   */
  private MemoryCache cache;

  /**
   * Reverses the XOR encoding of the embedded string constants.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The mask repeats every five characters, so positions 0, 5 and 10 share one mask; XOR with
      // the same cycle undoes itself.
      switch (i % 5) {
        case 0:
          mask = 88;
          break;
        case 1:
          mask = 126;
          break;
        case 2:
          mask = 108;
          break;
        case 3:
          mask = 13;
          break;
        default:
          mask = 123;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interning returns the canonical pooled instance for the decoded text.
    return new String(chars).intern();
  }

  /**
   * With memberRemoved set, the user's entry is dropped rather than rewritten; any other model
   * only logs STRINGS[0] and changes nothing.
   */
  void updateSecurity(ElasticSearchClient client, String userId, List<String> groupIds, List<String> licensedItemIds, boolean memberRemoved) {
    switch (searchSecurityModel) {
      case MEMCACHED:
        updateCache(client, userId, groupIds, licensedItemIds, memberRemoved);
        break;
      case ALIASES:
        updateAliases(client, userId, groupIds, licensedItemIds, memberRemoved);
        break;
      default:
        log.error(STRINGS[0]);
    }
  }

  private void updateAliases(ElasticSearchClient client, String userId, List<String> groupIds, List<String> licensedItemIds, boolean memberRemoved) {
    String baseName = client.getName().toLowerCase();
    String aliasName = ElasticSearchUtil.getAliasName(client.getName(), userId);
    SearchSecurityData securityData = buildSecurityData(client, userId, groupIds, licensedItemIds);
    // A null view type matches neither ACCOUNT_ADMIN nor NONE in toSecurityFilter, so the alias
    // filter keeps both public-field values for non-admin accounts.
    BoolQueryBuilder securityFilters = securityData.toSecurityFilter(null);
    // buildSecurityData always sets the user name, so any non-null userId yields a clause; with no
    // clauses at all, the alias is neither added nor removed.
    if (securityFilters.hasClauses()) {
      if (memberRemoved) {
        // actionGet blocks until the alias request returns, so the change is applied before this
        // method exits.
        client.getClient().admin().indices().prepareAliases().removeAlias(baseName, aliasName).execute().actionGet();
      } else {
        client.getClient().admin().indices().prepareAliases().addAlias(baseName, aliasName, securityFilters).execute().actionGet();
      }
    }
  }

  /**
   * Uses the same key as getSecurityFilter, so a delete forces the next lookup to reload the user
   * from the database.
   */
  private void updateCache(ElasticSearchClient client, String userId, List<String> groupIds, List<String> licensedItemIds, boolean memberRemoved) {
    SearchSecurityData securityData = buildSecurityData(client, userId, groupIds, licensedItemIds);
    if (memberRemoved) {
      cache.delete(getCacheKey(client, userId));
    } else {
      cache.set(getCacheKey(client, userId), securityData);
    }
  }

  /**
   * An unknown user gets an empty account id and a null role, so toSecurityFilter skips the
   * account clause for them.
   */
  private SearchSecurityData buildSecurityData(ElasticSearchClient client, String userId, List<String> groupIds, List<String> licensedItemIds) {
    SearchSecurityData securityData = new SearchSecurityData();
    GWUser user = client.getDatabase().getUser(userId);
    String accountId = user != null ? user.getAccountId() : "";
    GWUserRole role = user != null ? user.getRole() : null;
    securityData.setAccountId(accountId);
    securityData.setGroupIds(groupIds);
    securityData.setLicensedItemIds(licensedItemIds);
    securityData.setIndexType(client.getIndexType());
    if (client.getPublicAccessTerm() != null) {
      // Copies the client's term into a new IndexTerm instead of keeping the client's instance in
      // the cached data.
      securityData.setPublicAccessTerm(new IndexTerm(client.getPublicAccessTerm().getFieldName(), client.getPublicAccessTerm().getFieldValue()));
    }
    securityData.setSecurityGroupDiscriminator(client.getSecurityGroupDiscriminator());
    securityData.setSecurityLicensedItemDiscriminator(client.getSecurityLicensedItemDiscriminator());
    securityData.setUserName(userId);
    securityData.setUserRole(role);
    return securityData;
  }

  /**
   * Returns null under ALIASES or an unrecognised model, so callers must handle a missing filter.
   */
  BoolQueryBuilder getSecurityFilter(ElasticSearchClient client, String userId, UserRoleType roleType) {
    BoolQueryBuilder securityFilters = null;
    SearchSecurityData securityData = null;
    switch (searchSecurityModel) {
      case MEMCACHED:
        securityData = (SearchSecurityData) cache.get(getCacheKey(client, userId));
        if (securityData == null) {
          List<GWGroup> userGroups = client.getDatabase().getUserGroups(userId);
          List<String> groupIds = null;
          // With no groups, groupIds stays null, and toSecurityFilter then adds no group clause.
          if (userGroups != null && !userGroups.isEmpty()) {
            groupIds = new ArrayList<String>();
            for (GWGroup group : userGroups) {
              groupIds.add(group.getGroupId());
            }
          }
          List<String> itemIds = client.getDatabase().getUserLicensedItemIds(userId, GWListingLicenseByType.LICENSE_BY_USER, false, null, null, 0, -1);
          securityData = buildSecurityData(client, userId, groupIds, itemIds);
          // Stores the freshly built data so later calls for this user skip the database until
          // updateSecurity replaces or deletes it.
          cache.set(getCacheKey(client, userId), securityData);
        }
        // The caller's role type is applied here, whereas aliases are built with a null view type.
        securityFilters = securityData.toSecurityFilter(roleType);
        break;
      case ALIASES:
        break;
      default:
        log.error(STRINGS[2]);
    }
    return securityFilters;
  }

  /**
   * Only ALIASES extends the name; MEMCACHED returns rootName unchanged.
   */
  String buildAliasName(String rootName, String secName) {
    String aliasName = rootName;
    switch (searchSecurityModel) {
      case ALIASES:
        aliasName = rootName + "" + secName + STRINGS[3];
        break;
      case MEMCACHED:
        break;
      default:
        log.error(STRINGS[4]);
    }
    return aliasName;
  }

  /**
   * Key is STRINGS[1], then the client name, then the user id, so two clients never share a user's
   * entry.
   */
  private String getCacheKey(ElasticSearchClient client, String userId) {
    StringBuilder sb = new StringBuilder();
    sb.append(STRINGS[1]);
    sb.append(client.getName()).append("");
    sb.append(userId);
    return sb.toString();
  }

  public void setSearchSecurityModel(SearchSecurityModel searchSecurityModel) {
    this.searchSecurityModel = searchSecurityModel;
  }

  public void setCache(MemoryCache cache) {
    this.cache = cache;
  }

  public SearchSecurityModel getSearchSecurityModel() {
    return searchSecurityModel;
  }
}
