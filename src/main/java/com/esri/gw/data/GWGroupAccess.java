/*
 * The two group visibility levels. fromString matches names ignoring case and returns null when
 * nothing matches.
 */
package com.esri.gw.data;

public enum GWGroupAccess {
  Private, Public;

  public static GWGroupAccess fromString(String value) {
    for (GWGroupAccess v : values()) {
      if (v.name().equalsIgnoreCase(value)) {
        return v;
      }
    }
    return null;
  }
}
