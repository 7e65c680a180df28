/*
 * Two states, ACTIVE and EXPIRED; fromString matches names without regard to case, so "active"
 * gives ACTIVE, and it returns null for null or unknown text.
 */
package com.esri.gw.data;

public enum GWItemProvisionStatus {
  ACTIVE, EXPIRED;

  public static GWItemProvisionStatus fromString(String value) {
    for (GWItemProvisionStatus v : values()) {
      if (v.name().equalsIgnoreCase(value)) {
        return v;
      }
    }
    return null;
  }
}
