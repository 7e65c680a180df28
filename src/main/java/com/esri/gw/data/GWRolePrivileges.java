package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;

/**
 * The privileges of a custom role, kept as the JSON text they were given in.
 */
public class GWRolePrivileges implements Serializable {
  private static final long serialVersionUID = 1L;
  private String id;
  private String privileges;

  public String getId() {
    return id;
  }

  public GWRolePrivileges setId(String id) {
    this.id = id;
    return this;
  }

  /** Takes the privileges from JSON text; text that is not a JSON object is refused. */
  public void fromJsonString(String json) {
    this.privileges = new JSONObject(json).toString();
  }

  public String toInternalJsonString() {
    return privileges;
  }
}
