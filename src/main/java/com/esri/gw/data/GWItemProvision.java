/*
 * Describes one provision of an item to an account: ids, purchaser contact details, a start and
 * end date, the organization's entitlements and four boolean flags. Every setter returns this, so
 * a record can be built in one chain, as fromJson does, and toJson hands the whole object to
 * BeanJson. The created and modified dates have setters but no getters.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

public class GWItemProvision implements Serializable {
  private static final long serialVersionUID = 1L;
  private String accountId;
  private Date created;
  private Date endDate;
  private String itemId;
  private Date modified;
  /**
   * Null unless set; fromJson leaves it null when the JSON has no orgEntitlements object.
   */
  private GWItemOrgEntitlements orgEntitlements;
  private String provisionedItemId;
  private String purchaserAccountId;
  private String purchaserEmail;
  private String purchaserFullName;
  private String purchaserPhone;
  private String purchaserUsername;
  private Date startDate;
  /**
   * The four flags default to false, and fromJson also reads them as false when their keys are
   * missing.
   */
  private boolean expirationHandled;
  private boolean interested;
  private boolean purchased;
  private boolean trial;

  public String getAccountId() {
    return accountId;
  }

  /**
   * May be null, because fromJson sets it only when endDate is present in the JSON.
   */
  public Date getEndDate() {
    return endDate;
  }

  public String getItemId() {
    return itemId;
  }

  /**
   * Returns the held object itself, not a copy, so changes to its entitlements list show in this
   * provision.
   */
  public GWItemOrgEntitlements getOrgEntitlements() {
    return orgEntitlements;
  }

  public String getProvisionedItemId() {
    return provisionedItemId;
  }

  public String getPurchaserAccountId() {
    return purchaserAccountId;
  }

  public String getPurchaserEmail() {
    return purchaserEmail;
  }

  public String getPurchaserFullName() {
    return purchaserFullName;
  }

  public String getPurchaserPhone() {
    return purchaserPhone;
  }

  public String getPurchaserUsername() {
    return purchaserUsername;
  }

  public Date getStartDate() {
    return startDate;
  }

  public boolean isExpirationHandled() {
    return expirationHandled;
  }

  public boolean isInterested() {
    return interested;
  }

  public boolean isPurchased() {
    return purchased;
  }

  public boolean isTrial() {
    return trial;
  }

  public GWItemProvision setAccountId(String accountId) {
    this.accountId = accountId;
    return this;
  }

  public GWItemProvision setCreated(Date created) {
    this.created = created;
    return this;
  }

  public GWItemProvision setEndDate(Date endDate) {
    this.endDate = endDate;
    return this;
  }

  public GWItemProvision setItemId(String itemId) {
    this.itemId = itemId;
    return this;
  }

  public GWItemProvision setModified(Date modified) {
    this.modified = modified;
    return this;
  }

  public GWItemProvision setOrgEntitlements(GWItemOrgEntitlements orgEntitlements) {
    this.orgEntitlements = orgEntitlements;
    return this;
  }

  public GWItemProvision setProvisionedItemId(String provisionedItemId) {
    this.provisionedItemId = provisionedItemId;
    return this;
  }

  public GWItemProvision setPurchaserAccountId(String purchaserAccountId) {
    this.purchaserAccountId = purchaserAccountId;
    return this;
  }

  public GWItemProvision setPurchaserEmail(String purchaserEmail) {
    this.purchaserEmail = purchaserEmail;
    return this;
  }

  public GWItemProvision setPurchaserFullName(String purchaserFullName) {
    this.purchaserFullName = purchaserFullName;
    return this;
  }

  public GWItemProvision setPurchaserPhone(String purchaserPhone) {
    this.purchaserPhone = purchaserPhone;
    return this;
  }

  public GWItemProvision setPurchaserUsername(String purchaserUsername) {
    this.purchaserUsername = purchaserUsername;
    return this;
  }

  public GWItemProvision setStartDate(Date startDate) {
    this.startDate = startDate;
    return this;
  }

  /**
   * Delegates to BeanJson; fromJson reads keys with the same names as the fields, such as
   * accountId and startDate.
   */
  public JSONObject toJson() {
    return BeanJson.of(this);
  }

  /** Reads the JSON form that toJson writes. */
  public static GWItemProvision fromJson(JSONObject json) {
    // Checked against null below, so an absent object leaves orgEntitlements null instead of
    // reaching GWItemOrgEntitlements.fromJson.
    JSONObject orgEntitlements = json.optJSONObject("orgEntitlements");
    // Missing string keys become null. Dates are read as numbers and turned into Date with new
    // Date(long), so the JSON value counts milliseconds since the epoch: "startDate": 1000 gives a
    // Date one second after the epoch, and a missing key gives null. created and modified are not
    // read, so they stay null on the result.
    return new GWItemProvision().setAccountId(json.optString("accountId", null))
        .setItemId(json.optString("itemId", null))
        .setProvisionedItemId(json.optString("provisionedItemId", null))
        .setPurchaserAccountId(json.optString("purchaserAccountId", null))
        .setPurchaserEmail(json.optString("purchaserEmail", null))
        .setPurchaserFullName(json.optString("purchaserFullName", null))
        .setPurchaserPhone(json.optString("purchaserPhone", null))
        .setPurchaserUsername(json.optString("purchaserUsername", null))
        .setStartDate(json.has("startDate") ? new Date(json.getLong("startDate")) : null)
        .setEndDate(json.has("endDate") ? new Date(json.getLong("endDate")) : null)
        .setOrgEntitlements(orgEntitlements == null ? null : GWItemOrgEntitlements.fromJson(orgEntitlements))
        .setExpirationHandled(json.optBoolean("expirationHandled"))
        .setInterested(json.optBoolean("interested"))
        .setPurchased(json.optBoolean("purchased"))
        .setTrial(json.optBoolean("trial"));
  }

  public GWItemProvision setExpirationHandled(boolean expirationHandled) {
    this.expirationHandled = expirationHandled;
    return this;
  }

  public GWItemProvision setInterested(boolean interested) {
    this.interested = interested;
    return this;
  }

  public GWItemProvision setPurchased(boolean purchased) {
    this.purchased = purchased;
    return this;
  }

  public GWItemProvision setTrial(boolean trial) {
    this.trial = trial;
    return this;
  }
}
