/*
 * Lists the two access levels of an account.
 */
package com.esri.gw.data;

public enum GWAccountAccess {
  Private, Public;

  /**
   * Matches names ignoring case, so "public" gives Public. Unknown or null input gives null.
   */
  public static GWAccountAccess fromString(String value) {
    for (GWAccountAccess v : values()) {
      if (v.name().equalsIgnoreCase(value)) {
        return v;
      }
    }
    return null;
  }
}
