package com.esri.gw.data;

public enum GWUserLevel {
  ;

  public static GWUserLevel fromString(String value) {
    for (GWUserLevel v : values()) {
      if (v.getValue().equalsIgnoreCase(value)) {
        return v;
      }
    }
    return null;
  }

  /** The key of this level in the JSON of the most users per level. */
  public String getValue() {
    return name();
  }
}
