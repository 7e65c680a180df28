/*
 * Holds a username, a list of entitlement strings, a last-login time and the details of a
 * disconnected session. The entitlement list grows through addEntitlement and the other fields
 * through chainable setters. toJson turns the whole object into JSON via BeanJson and can drop the
 * username.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GWItemUserEntitlements implements Serializable {
  private static final long serialVersionUID = 1L;
  private String disconnectedSessionId;
  private Date disconnectedSince;
  private Date disconnectedUntil;
  private Date lastLogin;
  private String username;
  /**
   * The class has no setter for this flag, so an instance built through its methods keeps the
   * default false.
   */
  private boolean disconnected;
  /**
   * Set through setDisconnectedSessionName; the class has no getter for it.
   */
  private String disconnectedSessionName;
  private String licenseManagerInfo;

  /**
   * Starts empty and allows duplicates; getEntitlements returns this list itself, so callers can
   * also change it directly.
   */
  private List<String> entitlements = new ArrayList<String>();

  public String getDisconnectedSessionId() {
    return disconnectedSessionId;
  }

  public Date getDisconnectedSince() {
    return disconnectedSince;
  }

  public Date getDisconnectedUntil() {
    return disconnectedUntil;
  }

  public List<String> getEntitlements() {
    return entitlements;
  }

  public Date getLastLogin() {
    return lastLogin;
  }

  public String getUsername() {
    return username;
  }

  public boolean isDisconnected() {
    return disconnected;
  }

  public GWItemUserEntitlements setDisconnectedSessionId(String disconnectedSessionId) {
    this.disconnectedSessionId = disconnectedSessionId;
    return this;
  }

  public GWItemUserEntitlements setDisconnectedSince(Date disconnectedSince) {
    this.disconnectedSince = disconnectedSince;
    return this;
  }

  public GWItemUserEntitlements setDisconnectedUntil(Date disconnectedUntil) {
    this.disconnectedUntil = disconnectedUntil;
    return this;
  }

  public GWItemUserEntitlements setLastLogin(Date lastLogin) {
    this.lastLogin = lastLogin;
    return this;
  }

  public GWItemUserEntitlements setUsername(String username) {
    this.username = username;
    return this;
  }

  public GWItemUserEntitlements setDisconnectedSessionName(String disconnectedSessionName) {
    this.disconnectedSessionName = disconnectedSessionName;
    return this;
  }

  public String getLicenseManagerInfo() {
    return licenseManagerInfo;
  }

  public GWItemUserEntitlements setLicenseManagerInfo(String licenseManagerInfo) {
    this.licenseManagerInfo = licenseManagerInfo;
    return this;
  }

  /**
   * Appends without checking for duplicates or null, so adding "a" twice leaves ["a", "a"].
   */
  public GWItemUserEntitlements addEntitlement(String entitlement) {
    entitlements.add(entitlement);
    return this;
  }

  /** The JSON form; without the username unless includeUsername. */
  public JSONObject toJson(boolean includeUsername) {
    // The key is removed from the finished object rather than left out while building, so the rest
    // of the JSON is the same whether includeUsername is true or false.
    JSONObject json = BeanJson.of(this);
    if (!includeUsername) {
      json.remove("username");
    }
    return json;
  }
}
