/*
 * Carries one group's settings and metadata: its ownership and account, display text, sort
 * preferences, access level, the caller's membership and a set of boolean switches. Every field
 * has a chained setter that returns this, and every field except the creation date also has a
 * getter. No setter checks its argument or links one field to another, so, for example, access and
 * the openData flag can be set independently.
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.Date;

public class GWGroup implements Serializable {
  private static final long serialVersionUID = 1L;
  private String accountId;
  private Date created;
  /**
   * Boolean fields default to false, so a newly built group answers false to every is-method until
   * the matching setter is called.
   */
  private boolean fav;
  /**
   * Stored as an opaque string; nothing here looks it up.
   */
  private String featuredItemsId;
  private String groupId;
  private Date modified;
  private String owner;
  /**
   * provider and providerGroupName are free text kept side by side, and neither setter requires
   * the other.
   */
  private String provider;
  private String providerGroupName;
  /**
   * Works together with sortOrder, but the two are set separately and neither has a default, so
   * either one may be null.
   */
  private String sortField;
  private String thumbnail;
  private String title;
  /**
   * Held by reference: getUserMembership returns the same instance, so changes made through it
   * show up on this group.
   */
  private GWGroupUserMembership userMembership;
  /**
   * Null until setAccess is called. GWGroupAccess.fromString also returns null for text it does
   * not recognise, and that null can be passed straight in.
   */
  private GWGroupAccess access;
  private String description;
  private String phone;
  private String snippet;
  private GWSortOrder sortOrder;
  /**
   * The tags are one string, not a list; any splitting is left to callers.
   */
  private String tags;
  /**
   * This flag and the ones after it are independent booleans; no setter changes another flag.
   */
  private boolean invitationOnly;
  private boolean openData;
  private boolean organization;
  private boolean readOnly;
  private boolean viewOnly;

  public GWGroupAccess getAccess() {
    return access;
  }

  public String getAccountId() {
    return accountId;
  }

  public String getDescription() {
    return description;
  }

  public String getFeaturedItemsId() {
    return featuredItemsId;
  }

  public String getGroupId() {
    return groupId;
  }

  /**
   * Returns the stored Date itself, so a caller that modifies it changes the group.
   */
  public Date getModified() {
    return modified;
  }

  public String getOwner() {
    return owner;
  }

  public String getPhone() {
    return phone;
  }

  public String getProvider() {
    return provider;
  }

  public String getProviderGroupName() {
    return providerGroupName;
  }

  public String getSnippet() {
    return snippet;
  }

  public String getSortField() {
    return sortField;
  }

  public GWSortOrder getSortOrder() {
    return sortOrder;
  }

  public String getTags() {
    return tags;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public String getTitle() {
    return title;
  }

  public GWGroupUserMembership getUserMembership() {
    return userMembership;
  }

  public boolean isFav() {
    return fav;
  }

  public boolean isInvitationOnly() {
    return invitationOnly;
  }

  public boolean isOpenData() {
    return openData;
  }

  public boolean isOrganization() {
    return organization;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public boolean isViewOnly() {
    return viewOnly;
  }

  public GWGroup setAccountId(String accountId) {
    this.accountId = accountId;
    return this;
  }

  /**
   * created is write-only here: it has a setter but no getter.
   */
  public GWGroup setCreated(Date created) {
    this.created = created;
    return this;
  }

  public GWGroup setFav(boolean fav) {
    this.fav = fav;
    return this;
  }

  public GWGroup setFeaturedItemsId(String featuredItemsId) {
    this.featuredItemsId = featuredItemsId;
    return this;
  }

  public GWGroup setGroupId(String groupId) {
    this.groupId = groupId;
    return this;
  }

  public GWGroup setModified(Date modified) {
    this.modified = modified;
    return this;
  }

  public GWGroup setOwner(String owner) {
    this.owner = owner;
    return this;
  }

  public GWGroup setProvider(String provider) {
    this.provider = provider;
    return this;
  }

  public GWGroup setProviderGroupName(String providerGroupName) {
    this.providerGroupName = providerGroupName;
    return this;
  }

  public GWGroup setSortField(String sortField) {
    this.sortField = sortField;
    return this;
  }

  public GWGroup setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
    return this;
  }

  public GWGroup setTitle(String title) {
    this.title = title;
    return this;
  }

  public GWGroup setUserMembership(GWGroupUserMembership userMembership) {
    this.userMembership = userMembership;
    return this;
  }

  public GWGroup setAccess(GWGroupAccess access) {
    this.access = access;
    return this;
  }

  public GWGroup setDescription(String description) {
    this.description = description;
    return this;
  }

  public GWGroup setSortOrder(GWSortOrder sortOrder) {
    this.sortOrder = sortOrder;
    return this;
  }

  public GWGroup setSnippet(String snippet) {
    this.snippet = snippet;
    return this;
  }

  public GWGroup setTags(String tags) {
    this.tags = tags;
    return this;
  }

  public GWGroup setPhone(String phone) {
    this.phone = phone;
    return this;
  }

  public GWGroup setOpenData(boolean openData) {
    this.openData = openData;
    return this;
  }

  public GWGroup setOrganization(boolean organization) {
    this.organization = organization;
    return this;
  }

  public GWGroup setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    return this;
  }

  public GWGroup setViewOnly(boolean viewOnly) {
    this.viewOnly = viewOnly;
    return this;
  }

  public GWGroup setInvitationOnly(boolean invitationOnly) {
    this.invitationOnly = invitationOnly;
    return this;
  }
}
