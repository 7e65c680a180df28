/*
 * Ties an item id to an app proxy id and a credentials string; only the constructor sets the three
 * values, and getters read them.
 */
package com.esri.gw.data;

import java.io.Serializable;

public class GWItemProxy implements Serializable {
  private static final long serialVersionUID = 1L;
  private String appProxyId;
  private String credentials;
  private String itemId;

  public String getAppProxyId() {
    return appProxyId;
  }

  public String getCredentials() {
    return credentials;
  }

  public String getItemId() {
    return itemId;
  }

  /**
   * All three parameters are strings, so a swapped argument still compiles.
   */
  public GWItemProxy(String itemId, String appProxyId, String credentials) {
    this.itemId = itemId;
    this.appProxyId = appProxyId;
    this.credentials = credentials;
  }
}
