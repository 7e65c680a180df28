/*
 * Holds search-time identity data (account, user name, role, groups, index type and a
 * public-access term) and turns it into an Elasticsearch bool query. Each SHOULD clause grants
 * visibility on one path: the public-access term, the account (possibly narrowed to certain access
 * values), the user name, or membership in any listed group. Field names come from a static table
 * decoded once at class load, while the group field name comes from a settable discriminator.
 * Callers fill the object through setters and then call toSecurityFilter; the licensed-item list
 * and its discriminator are stored but not read by the filter.
 */
package com.esri.gw.index.elasticsearch.portal;

import com.esri.gw.config.IndexType;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.index.common.IndexTerm;
import com.esri.gw.index.common.UserRoleType;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;

public class SearchSecurityData implements Serializable{

	private static final long serialVersionUID = 1L;

	private IndexTerm publicAccessTerm;
	private String accountId;
	private String userName;
	private GWUserRole userRole;
	private List<String> groupIds;
	private List<String> licensedItemIds;
	private IndexType indexType;
	
	/**
	 * Field name used to filter results by group id.
	 */
	private String securityGroupDiscriminator;

	private String securityLicensedItemDiscriminator;

	/**
	 * By use in toSecurityFilter: index 0 is the account field, 1 the user-name field on non-USERS
	 * indexes, 4 the user-name field on USERS indexes, and 2 and 3 are values matched against the
	 * public-access field.
	 */
	private static final String[] fieldNames = {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
	};

	// XOR-decodes a stored string with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 18;
					break;
				case 1:
					mask = 98;
					break;
				case 2:
					mask = 17;
					break;
				case 3:
					mask = 52;
					break;
				default:
					mask = 6;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * The parameter has the same name as the userRole field but a different type; the account
	 * branch checks both.
	 */
	public BoolQueryBuilder toSecurityFilter(UserRoleType userRole){
		// If no branch below adds a clause, this bool query is returned with no clauses, which
		// Elasticsearch treats as matching all documents.
		BoolQueryBuilder luceneQB = new BoolQueryBuilder();
		if (this.getPublicAccessTerm() != null) {
			TermQueryBuilder publiQ = QueryBuilders.termQuery(this.getPublicAccessTerm().getFieldName(), this.getPublicAccessTerm().getFieldValue());
			luceneQB.should(publiQ);
		}
		if(StringUtils.isNotEmpty(this.accountId)){
			BoolQueryBuilder acc = new BoolQueryBuilder();
			TermQueryBuilder q = QueryBuilders.termQuery(fieldNames[0], this.accountId);
			acc.must(q);

			// The account clause is narrowed only when a public-access term exists and neither
			// role is account admin; admins get every document of their account.
			if (this.getPublicAccessTerm() != null &&
					(!GWUserRole.account_admin.equals(this.userRole)) &&
					(!UserRoleType.ACCOUNT_ADMIN.equals(userRole))) {
				BoolQueryBuilder subAcc = new BoolQueryBuilder();
				// Example: with role NONE and account a1, the clause becomes account = a1 AND
				// public-access = fieldNames[3]; any other non-admin role may also match
				// fieldNames[2].
				if(!UserRoleType.NONE.equals(userRole) ){
					TermQueryBuilder q2 = QueryBuilders.termQuery(this.getPublicAccessTerm().getFieldName(),fieldNames[2]);
					subAcc.should(q2);
				}
				TermQueryBuilder q3 = QueryBuilders.termQuery(this.getPublicAccessTerm().getFieldName(), fieldNames[3]);
				subAcc.should(q3);
				acc.must(subAcc);
			}
			luceneQB.should(acc);
		}
		if(this.getUserName() != null){
			// A null index type also takes this first branch.
			if(this.getIndexType() != IndexType.USERS){
				TermQueryBuilder q = QueryBuilders.termQuery(fieldNames[1], this.getUserName());
				luceneQB.should(q);
			}else{
				TermQueryBuilder q2 = QueryBuilders.termQuery(fieldNames[4], this.getUserName());
				luceneQB.should(q2);
			}
		}
		// Without a non-empty group discriminator the group list is ignored, and the early return
		// gives the same query as the final return.
		if ( this.groupIds != null && this.groupIds.size() > 0 ){
			if (this.getSecurityGroupDiscriminator() != null && !this.getSecurityGroupDiscriminator().equals("") ){
				// an extra clause matching any of the groups
				BoolQueryBuilder grps = new BoolQueryBuilder();
				// Each group id adds one term clause, so a duplicate id adds a duplicate clause.
				for(String grp:groupIds){
					TermQueryBuilder c = QueryBuilders.termQuery(this.getSecurityGroupDiscriminator(), grp);
					grps.should(c);
				}
				luceneQB.should(grps);
			}else{
				return luceneQB;
			}
		}
		
		return luceneQB;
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

	public void setSecurityGroupDiscriminator(String securityStringDiscriminator) {
		this.securityGroupDiscriminator = securityStringDiscriminator;
	}

	public String getSecurityLicensedItemDiscriminator() {
		return securityLicensedItemDiscriminator;
	}

	public void setSecurityLicensedItemDiscriminator(
			String securityStringDiscriminator) {
		this.securityLicensedItemDiscriminator = securityStringDiscriminator;
	}
	
}
