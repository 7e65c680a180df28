package com.esri.gw.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How many of each entitlement of an item are in use.
 */
public class GWItemEntitlementsUsage implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Map<String, Integer> usage = new LinkedHashMap<String, Integer>();

  /** How many of the entitlement are in use. */
  public int getUsage(String entitlement) {
    Integer used = usage.get(entitlement);
    return used == null ? 0 : used;
  }

  public void addUsage(String entitlement, int numUsed) {
    Integer current = usage.get(entitlement);
    usage.put(entitlement, (current == null ? 0 : current) + numUsed);
  }

}
