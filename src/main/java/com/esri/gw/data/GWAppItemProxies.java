/*
 * Groups proxies under a fixed item id, and addProxy files each proxy under the value of its
 * getAppProxyId().
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The proxies of one item, by app proxy id.
 */
public class GWAppItemProxies implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String itemId;

  /**
   * Keeps insertion order. A repeated app proxy id replaces the earlier proxy but keeps its place
   * in the order.
   */
  private final Map<String, GWItemProxy> proxies = new LinkedHashMap<String, GWItemProxy>();

  public GWAppItemProxies(String itemId) {
    this.itemId = itemId;
  }

  public String getItemId() {
    return itemId;
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<String, GWItemProxy> getProxies() {
    return proxies;
  }

  public void addProxy(GWItemProxy proxy) {
    proxies.put(proxy.getAppProxyId(), proxy);
  }
}
