/*
 * Serializable record of one user: names and identity, profile settings, role, user type and
 * access level, storage quota and usage, login and change dates, security question data and four
 * separate disable flags. Every setter assigns one field and returns this, so a user is built by
 * chaining calls. Getters hand back the stored values with no copying or checks, and isAnyDisabled
 * is the only value derived from other fields. The fields are plain mutable state with no
 * synchronization, so an instance shared between threads needs outside coordination.
 */
package com.esri.gw.data;

import com.esri.gw.community.dp.DpStatus;

import java.io.Serializable;
import java.util.Date;

public class GWUser implements Serializable {
  private static final long serialVersionUID = 1L;
  private String accountId;
  /**
   * Date fields such as this one, lastLogin and modified hold the very object passed to their
   * setter, so changing that Date afterwards changes this user as well.
   */
  private Date created;
  private String culture;
  /**
   * One of four disable flags that are set on their own; isAnyDisabled counts the user as disabled
   * when any one of them is true.
   */
  private boolean disabled;
  private String favGroupId;
  private String firstName;
  private String fullName;
  private String idpUsername;
  private Date lastLogin;
  private boolean mfaEnabled;
  private Date modified;
  private String organization;
  /**
   * Stored exactly as given to setPassword; this class neither transforms nor checks the text.
   */
  private String password;
  private String preferredView;
  private String provider;
  private String region;
  /**
   * Either one of the shared built-in GWUserRole constants or a custom role, which
   * GWUserRole.fromString creates as a new object on each call, so compare roles with equals,
   * which matches on the name, rather than ==.
   */
  private GWUserRole role;
  private String securityAnswer;
  /**
   * Starts at -1 instead of Java's default 0, so a user whose index was never set reads as -1 and
   * can be told apart from one set to 0.
   */
  private int securityQuestionIdx = -1;
  /**
   * Defaults to 0; the setter takes any int and nothing in this class increments it.
   */
  private int sessionGeneration;
  /**
   * Quota and usage are longs, so byte counts above 2147483647 fit; both default to 0 and nothing
   * here compares usage with quota.
   */
  private long storageQuota;
  private long storageUsage;
  private String thumbnail;
  private String units;
  private String username;
  /**
   * May be null, since GWUserAccess.fromString returns null for text that names no access level.
   */
  private GWUserAccess access;
  private String clientApps;
  private String defaultGroupId;
  private Date deniedPartyDate;
  private DpStatus deniedPartyStatus;
  private String description;
  private String email;
  private String lastName;
  private String tags;
  /**
   * May be null, since GWUserType.fromString returns null for unknown text; otherwise arcgisonly
   * or both.
   */
  private GWUserType userType;
  private boolean accountAdminDisabled;
  private boolean customerServiceDisabled;
  private boolean esriDisabled;
  private boolean wasBoth;
  private boolean conflict;

  public GWUserAccess getAccess() {
    return access;
  }

  public String getAccountId() {
    return accountId;
  }

  public String getClientApps() {
    return clientApps;
  }

  public String getCulture() {
    return culture;
  }

  public String getDefaultGroupId() {
    return defaultGroupId;
  }

  public Date getDeniedPartyDate() {
    return deniedPartyDate;
  }

  public DpStatus getDeniedPartyStatus() {
    return deniedPartyStatus;
  }

  public String getDescription() {
    return description;
  }

  public String getEmail() {
    return email;
  }

  public String getFavGroupId() {
    return favGroupId;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getFullName() {
    return fullName;
  }

  public String getIdpUsername() {
    return idpUsername;
  }

  public String getLastName() {
    return lastName;
  }

  public Date getModified() {
    return modified;
  }

  public String getOrganization() {
    return organization;
  }

  public String getPassword() {
    return password;
  }

  public String getPreferredView() {
    return preferredView;
  }

  public String getProvider() {
    return provider;
  }

  public String getRegion() {
    return region;
  }

  public GWUserRole getRole() {
    return role;
  }

  public String getSecurityAnswer() {
    return securityAnswer;
  }

  public int getSecurityQuestionIdx() {
    return securityQuestionIdx;
  }

  public int getSessionGeneration() {
    return sessionGeneration;
  }

  public long getStorageQuota() {
    return storageQuota;
  }

  public long getStorageUsage() {
    return storageUsage;
  }

  public String getTags() {
    return tags;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public String getUnits() {
    return units;
  }

  public GWUserType getUserType() {
    return userType;
  }

  public String getUsername() {
    return username;
  }

  public boolean isAccountAdminDisabled() {
    return accountAdminDisabled;
  }

  /** Whether the user is disabled in any of the ways a user can be. */
  public boolean isAnyDisabled() {
    // Ors the four flags: with disabled false but esriDisabled true the result is true, and only
    // all four false gives false.
    return disabled || accountAdminDisabled || customerServiceDisabled || esriDisabled;
  }

  public boolean isCustomerServiceDisabled() {
    return customerServiceDisabled;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public boolean isEsriDisabled() {
    return esriDisabled;
  }

  public boolean isMfaEnabled() {
    return mfaEnabled;
  }

  public boolean isWasBoth() {
    return wasBoth;
  }

  public GWUser setAccountId(String accountId) {
    this.accountId = accountId;
    return this;
  }

  public GWUser setCreated(Date created) {
    this.created = created;
    return this;
  }

  public GWUser setCulture(String culture) {
    this.culture = culture;
    return this;
  }

  public GWUser setDisabled(boolean disabled) {
    this.disabled = disabled;
    return this;
  }

  public GWUser setFavGroupId(String favGroupId) {
    this.favGroupId = favGroupId;
    return this;
  }

  public GWUser setFirstName(String firstName) {
    this.firstName = firstName;
    return this;
  }

  public GWUser setFullName(String fullName) {
    this.fullName = fullName;
    return this;
  }

  public GWUser setIdpUsername(String idpUsername) {
    this.idpUsername = idpUsername;
    return this;
  }

  public GWUser setLastLogin(Date lastLogin) {
    this.lastLogin = lastLogin;
    return this;
  }

  public GWUser setMfaEnabled(boolean mfaEnabled) {
    this.mfaEnabled = mfaEnabled;
    return this;
  }

  public GWUser setModified(Date modified) {
    this.modified = modified;
    return this;
  }

  public GWUser setOrganization(String organization) {
    this.organization = organization;
    return this;
  }

  public GWUser setPassword(String password) {
    this.password = password;
    return this;
  }

  public GWUser setPreferredView(String preferredView) {
    this.preferredView = preferredView;
    return this;
  }

  public GWUser setProvider(String provider) {
    this.provider = provider;
    return this;
  }

  public GWUser setRegion(String region) {
    this.region = region;
    return this;
  }

  public GWUser setRole(GWUserRole role) {
    this.role = role;
    return this;
  }

  public GWUser setSecurityAnswer(String securityAnswer) {
    this.securityAnswer = securityAnswer;
    return this;
  }

  public GWUser setSecurityQuestionIdx(int securityQuestionIdx) {
    this.securityQuestionIdx = securityQuestionIdx;
    return this;
  }

  public GWUser setSessionGeneration(int sessionGeneration) {
    this.sessionGeneration = sessionGeneration;
    return this;
  }

  public GWUser setStorageQuota(long storageQuota) {
    this.storageQuota = storageQuota;
    return this;
  }

  public GWUser setStorageUsage(long storageUsage) {
    this.storageUsage = storageUsage;
    return this;
  }

  public GWUser setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
    return this;
  }

  public GWUser setUnits(String units) {
    this.units = units;
    return this;
  }

  public GWUser setUsername(String username) {
    this.username = username;
    return this;
  }

  public GWUser setAccess(GWUserAccess access) {
    this.access = access;
    return this;
  }

  public GWUser setClientApps(String clientApps) {
    this.clientApps = clientApps;
    return this;
  }

  public GWUser setEmail(String email) {
    this.email = email;
    return this;
  }

  public GWUser setLastName(String lastName) {
    this.lastName = lastName;
    return this;
  }

  public GWUser setTags(String tags) {
    this.tags = tags;
    return this;
  }

  public GWUser setUserType(GWUserType userType) {
    this.userType = userType;
    return this;
  }

  public GWUser setAccountAdminDisabled(boolean accountAdminDisabled) {
    this.accountAdminDisabled = accountAdminDisabled;
    return this;
  }

  public GWUser setDefaultGroupId(String defaultGroupId) {
    this.defaultGroupId = defaultGroupId;
    return this;
  }

  public GWUser setCustomerServiceDisabled(boolean customerServiceDisabled) {
    this.customerServiceDisabled = customerServiceDisabled;
    return this;
  }

  public GWUser setDescription(String description) {
    this.description = description;
    return this;
  }

  public GWUser setDeniedPartyStatus(DpStatus deniedPartyStatus) {
    this.deniedPartyStatus = deniedPartyStatus;
    return this;
  }

  public GWUser setConflict(boolean conflict) {
    this.conflict = conflict;
    return this;
  }

  public GWUser setWasBoth(boolean wasBoth) {
    this.wasBoth = wasBoth;
    return this;
  }
}
