/*
 * Carries a user limit, a modification time and a list of entitlement entries. fromJson builds an
 * instance from JSON by writing the fields directly, while the setters serve other callers and
 * return this for chaining.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The entitlements that an organization holds on an item, with its most users.
 */
public class GWItemOrgEntitlements implements Serializable {
  private static final long serialVersionUID = 1L;
  private Date entitlementsModified;
  private int maxUsers;

  /**
   * Starts as an empty list, so an instance built from JSON with no entitlements array still
   * returns a list, not null; setEntitlements swaps in the caller's list itself.
   */
  private List<GWItemOrgEntitlement> entitlements = new ArrayList<GWItemOrgEntitlement>();

  public List<GWItemOrgEntitlement> getEntitlements() {
    return entitlements;
  }

  public int getMaxUsers() {
    return maxUsers;
  }

  public GWItemOrgEntitlements setEntitlementsModified(Date entitlementsModified) {
    this.entitlementsModified = entitlementsModified;
    return this;
  }

  public GWItemOrgEntitlements setMaxUsers(int maxUsers) {
    this.maxUsers = maxUsers;
    return this;
  }

  public Date getEntitlementsModified() {
    return entitlementsModified;
  }

  /** Reads {"maxUsers": n, "entitlements": [{"entitlement", "license", "num"}, ...]}. */
  public static GWItemOrgEntitlements fromJson(JSONObject json) {
    GWItemOrgEntitlements result = new GWItemOrgEntitlements();
    result.maxUsers = json.optInt("maxUsers", 0);
    // A missing entitlements key is treated as an empty array, so the loop runs zero times.
    JSONArray list = json.has("entitlements") ? json.getJSONArray("entitlements") : new JSONArray();
    for (int i = 0; i < list.length(); i++) {
      // Example: {"maxUsers": 5, "entitlements": [{"entitlement": "a", "num": 2}]} gives maxUsers
      // 5 and one entry "a" with license null and num 2; a missing maxUsers or num becomes 0, and
      // entitlement is read with getString, so unlike license and num it has no default.
      JSONObject one = list.getJSONObject(i);
      result.entitlements.add(new GWItemOrgEntitlement()
          .setEntitlement(one.getString("entitlement"))
          .setLicense(one.optString("license", null))
          .setNum(one.optInt("num", 0)));
    }
    return result;
  }

  public GWItemOrgEntitlements setEntitlements(List<GWItemOrgEntitlement> entitlements) {
    this.entitlements = entitlements;
    return this;
  }
}
