/*
 * Wraps a list of user sessions so it can be output as JSON through BeanJson; the list has a
 * setter but no getter and stays null until set.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;
import java.util.List;

public class GWItemUserSessionsResponse implements Serializable {
  private static final long serialVersionUID = 1L;
  private List<GWItemUserSession> sessions;

  public GWItemUserSessionsResponse setSessions(List<GWItemUserSession> sessions) {
    this.sessions = sessions;
    return this;
  }

  public JSONObject toJson() {
    return BeanJson.of(this);
  }
}
