/*
 * Pairs a user with a registered app. The constructor stores both without checking either for
 * null.
 */
package com.esri.gw.data;

import java.io.Serializable;

public class GWAccessor implements Serializable {
  private static final long serialVersionUID = 1L;
  private GWRegisteredApp app;
  private GWUser user;

  public GWRegisteredApp getApp() {
    return app;
  }

  public GWUser getUser() {
    return user;
  }

  public GWAccessor(GWUser user, GWRegisteredApp app) {
    this.user = user;
    this.app = app;
  }
}
