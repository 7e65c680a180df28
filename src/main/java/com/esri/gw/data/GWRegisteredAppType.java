package com.esri.gw.data;

/**
 * The kind of a registered app: a web server app, an app that runs in the browser, or a mobile app.
 */
public enum GWRegisteredAppType {
  web, browser, mobile;

  public static GWRegisteredAppType fromName(String name) {
    for (GWRegisteredAppType v : values()) {
      if (v.name().equalsIgnoreCase(name)) {
        return v;
      }
    }
    return null;
  }

  public String getName() {
    return name();
  }
}
