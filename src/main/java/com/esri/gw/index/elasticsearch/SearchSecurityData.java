/*
 * Serializable holder of one user's security inputs, filled through setters by
 * ElasticSearchSecurity and stored in its cache. toSecurityFilter turns them into one
 * BoolQueryBuilder whose top-level clauses are all should clauses, so a document passes if it
 * matches any one rule: the public access term, the account rule, the user-name term, a group, or
 * a licensed item. Any input left null or empty simply drops its rule.
 */
package com.esri.gw.index.elasticsearch;

import com.esri.gw.config.IndexType;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.index.common.IndexTerm;
import com.esri.gw.index.common.UserRoleType;
import com.esri.gw.util.GWUtil;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;

/**
 * POJO to hold search security related data and to turn it into a search filter.
 */
public class SearchSecurityData implements Serializable {

  private static final long serialVersionUID = 1L;

  private IndexTerm publicAccessTerm;

  private String accountId;
  private String userName;
  private GWUserRole userRole;
  private List<String> groupIds;
  private List<String> licensedItemIds;
  private IndexType indexType;
  private String securityGroupDiscriminator;
  private String securityLicensedItemDiscriminator;

  /**
   * Used by position: [3] is the account field name, [2] and [4] are the user field names for
   * USERS and other indexes, and [0] and [1] are values tested on the public access field.
   */
  private static final String[] termKeys = {
      decode(""), decode(""), decode(""), decode(""), decode("")
  };

  /**
   * Reverses the XOR encoding of the embedded string constants.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 45;
          break;
        case 1:
          mask = 104;
          break;
        case 2:
          mask = 10;
          break;
        case 3:
          mask = 34;
          break;
        default:
          mask = 54;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  /**
   * With nothing set, returns a builder with no clauses, which ElasticSearchSecurity checks
   * through hasClauses.
   */
  public BoolQueryBuilder toSecurityFilter(UserRoleType userViewType) {
    BoolQueryBuilder allBooleanFilter = new BoolQueryBuilder();

    // public searching
    if (getPublicAccessTerm() != null) {
      TermQueryBuilder termFilter = new TermQueryBuilder(getPublicAccessTerm().getFieldName(),getPublicAccessTerm().getFieldValue());
      allBooleanFilter.should(termFilter);
    }

    // A null or empty account id, as set for unknown users, leaves out the whole account rule.
    if (StringUtils.isNotEmpty(accountId)) {
      BoolQueryBuilder accountBooleanFilter = new BoolQueryBuilder();
      TermQueryBuilder accountTermFilter = new TermQueryBuilder(termKeys[3], accountId);
      accountBooleanFilter.must(accountTermFilter);
      // Account admins, by stored role or by view type, match every document of their account;
      // others also need the public field to hold termKeys[1] or termKeys[0].
      if (getPublicAccessTerm() != null && !GWUserRole.account_admin.equals(userRole) && !UserRoleType.ACCOUNT_ADMIN.equals(userViewType)) { // accounts filtered case
        BoolQueryBuilder publicBoolFilter = new BoolQueryBuilder();
        // Example: a non-admin with view type NONE matches account documents only when the public
        // field equals termKeys[0].
        if (!UserRoleType.NONE.equals(userViewType)) {
          TermQueryBuilder myItemsTermFilter = new TermQueryBuilder(getPublicAccessTerm().getFieldName(), termKeys[1]);
          publicBoolFilter.should(myItemsTermFilter);
        }
        TermQueryBuilder anonymousFilter = new TermQueryBuilder(getPublicAccessTerm().getFieldName(), termKeys[0]);
        publicBoolFilter.should(anonymousFilter);
        accountBooleanFilter.must(publicBoolFilter);
      }
      allBooleanFilter.should(accountBooleanFilter);
    }

    if (getUserName() != null) {
      TermQueryBuilder termFilter = null;
      // A USERS index matches the user name on termKeys[2]; every other index type, including a
      // null one, uses termKeys[4].
      if (getIndexType() == IndexType.USERS) {
        termFilter = new TermQueryBuilder(termKeys[2], getUserName());
      } else {
        termFilter = new TermQueryBuilder(termKeys[4], getUserName());
      }
      allBooleanFilter.should(termFilter);
    }

    // groups community search 
    if (groupIds != null && groupIds.size() > 0 && getSecurityGroupDiscriminator() != null && getSecurityGroupDiscriminator().compareTo("") != 0) {
      BoolQueryBuilder groupsBooleanFilter = new BoolQueryBuilder();
      for (String groupId : groupIds) {
        TermQueryBuilder termFilter = new TermQueryBuilder(getSecurityGroupDiscriminator(), groupId);
        groupsBooleanFilter.should(termFilter);
      }
      allBooleanFilter.should(groupsBooleanFilter);
    }

    // licensedItem search
    if (!GWUtil.isEmptyCollection(licensedItemIds) && !GWUtil.isEmpty(getSecurityLicensedItemDiscriminator())) {
      BoolQueryBuilder licensedItemsBooleanFilter = new BoolQueryBuilder();
      for (String itemId : licensedItemIds) {
        TermQueryBuilder termFilter = new TermQueryBuilder(getSecurityLicensedItemDiscriminator(), itemId);
        licensedItemsBooleanFilter.should(termFilter);
      }
      allBooleanFilter.should(licensedItemsBooleanFilter);
    }
    return allBooleanFilter;
  }

  public String getAccountId() {
    return accountId;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public GWUserRole getUserRole() {
    return userRole;
  }

  public void setUserRole(GWUserRole userRole) {
    this.userRole = userRole;
  }


  public List<String> getGroupIds() {
    return groupIds;
  }

  /**
   * Stores the caller's list by reference, so later changes to it show up in the next filter
   * built.
   */
  public void setGroupIds(List<String> groupIds) {
    this.groupIds = groupIds;
  }

  public List<String> getLicensedItemIds() {
    return licensedItemIds;
  }

  public void setLicensedItemIds(List<String> licensedItemIds) {
    this.licensedItemIds = licensedItemIds;
  }

  public IndexTerm getPublicAccessTerm() {
    return publicAccessTerm;
  }

  public void setPublicAccessTerm(IndexTerm publicAccessTerm) {
    this.publicAccessTerm = publicAccessTerm;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }
  
  public IndexType getIndexType() {
    return indexType;
  }

  public void setIndexType(IndexType indexType) {
    this.indexType = indexType;
  }

  public String getSecurityGroupDiscriminator() {
    return securityGroupDiscriminator;
  }

  public void setSecurityGroupDiscriminator(String securityGroupDiscriminator) {
    this.securityGroupDiscriminator = securityGroupDiscriminator;
  }

  public String getSecurityLicensedItemDiscriminator() {
    return securityLicensedItemDiscriminator;
  }

  public void setSecurityLicensedItemDiscriminator(String securityLicensedItemDiscriminator) {
    this.securityLicensedItemDiscriminator = securityLicensedItemDiscriminator;
  }
  
}
