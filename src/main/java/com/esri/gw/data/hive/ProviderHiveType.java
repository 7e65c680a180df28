/*
 * Two provider kinds, matched by name ignoring case; unknown or null text returns null.
 */
package com.esri.gw.data.hive;

public enum ProviderHiveType {
  AMAZON, AZURE;

  public static ProviderHiveType getProviderHiveType(String value) {
    for (ProviderHiveType v : values()) {
      if (v.name().equalsIgnoreCase(value)) {
        return v;
      }
    }
    return null;
  }
}
