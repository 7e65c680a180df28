/*
 * Three access levels, looked up by name ignoring case; unknown or null text gives null.
 */
package com.esri.gw.data;

public enum GWUserAccess {
  Account, Private, Public;

  public static GWUserAccess fromString(String value) {
    for (GWUserAccess v : values()) {
      if (v.name().equalsIgnoreCase(value)) {
        return v;
      }
    }
    return null;
  }
}
