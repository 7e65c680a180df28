/*
 * Two user types, matched by name ignoring case; unmatched or null text returns null.
 */
package com.esri.gw.data;

public enum GWUserType {
  arcgisonly, both;

  public static GWUserType fromString(String value) {
    for (GWUserType v : values()) {
      if (v.name().equalsIgnoreCase(value)) {
        return v;
      }
    }
    return null;
  }
}
