/*
 * The three item access levels. fromString ignores case and returns null when nothing matches.
 */
package com.esri.gw.data;

public enum GWItemAccess {
  Private, Account, Public;

  public static GWItemAccess fromString(String value) {
    for (GWItemAccess v : values()) {
      if (v.name().equalsIgnoreCase(value)) {
        return v;
      }
    }
    return null;
  }
}
