/*
 * The enum declares no constants, so fromString returns null for any input.
 */
package com.esri.gw.data;

public enum GWIDPUserSignUpMode {
  ;

  public static GWIDPUserSignUpMode fromString(String value) {
    for (GWIDPUserSignUpMode v : values()) {
      if (v.name().equalsIgnoreCase(value)) {
        return v;
      }
    }
    return null;
  }
}
