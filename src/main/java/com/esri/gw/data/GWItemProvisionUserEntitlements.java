/*
 * Wraps a list of per-user entitlement records so that the list can be turned into JSON through
 * BeanJson.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;
import java.util.List;

public class GWItemProvisionUserEntitlements implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Null until setUserEntitlements is called; the setter keeps the caller's list, not a copy.
   */
  private List<GWItemUserEntitlements> userEntitlements;

  public List<GWItemUserEntitlements> getUserEntitlements() {
    return userEntitlements;
  }

  public GWItemProvisionUserEntitlements setUserEntitlements(List<GWItemUserEntitlements> userEntitlements) {
    this.userEntitlements = userEntitlements;
    return this;
  }

  public JSONObject toJson() {
    return BeanJson.of(this);
  }
}
