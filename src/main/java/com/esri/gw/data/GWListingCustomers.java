/*
 * Wraps the provision records of a listing's customers so they can be turned into JSON through
 * BeanJson; the setter keeps the caller's list itself.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;
import java.util.List;

public class GWListingCustomers implements Serializable {
  private static final long serialVersionUID = 1L;
  private List<GWItemProvision> customers;

  public List<GWItemProvision> getCustomers() {
    return customers;
  }

  public GWListingCustomers setCustomers(List<GWItemProvision> customers) {
    this.customers = customers;
    return this;
  }

  public JSONObject toJson() {
    return BeanJson.of(this);
  }
}
