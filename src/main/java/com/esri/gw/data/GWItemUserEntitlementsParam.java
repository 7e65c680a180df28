package com.esri.gw.data;

import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The entitlements to give to a list of users, as a request names them.
 */
public class GWItemUserEntitlementsParam implements Serializable {
  private static final long serialVersionUID = 1L;

  private List<String> entitlements = new ArrayList<String>();
  private List<String> usernames = new ArrayList<String>();

  public List<String> getEntitlements() {
    return entitlements;
  }

  public List<String> getUsernames() {
    return usernames;
  }

  /** Reads {"usernames": [...], "entitlements": [...]}; a missing list stays empty. */
  public static GWItemUserEntitlementsParam fromJson(JSONObject json) {
    GWItemUserEntitlementsParam param = new GWItemUserEntitlementsParam();
    if (json.has("usernames")) {
      param.usernames = JSONUtil.fromStringJsonArray(json.getJSONArray("usernames"));
    }
    if (json.has("entitlements")) {
      param.entitlements = JSONUtil.fromStringJsonArray(json.getJSONArray("entitlements"));
    }
    return param;
  }
}
