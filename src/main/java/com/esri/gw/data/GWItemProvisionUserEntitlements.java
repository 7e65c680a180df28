package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;

public class GWItemProvisionUserEntitlements implements Serializable {
  private static final long serialVersionUID = 1L;

  public JSONObject toJson() {
    return BeanJson.of(this);
  }
}
