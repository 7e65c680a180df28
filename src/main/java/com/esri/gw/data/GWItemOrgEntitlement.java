/*
 * One entitlement entry: a name, a license string and a count that defaults to 0. Its setters
 * return this so GWItemOrgEntitlements.fromJson can build each entry in a single chain.
 */
package com.esri.gw.data;

import java.io.Serializable;

public class GWItemOrgEntitlement implements Serializable {
  private static final long serialVersionUID = 1L;
  private String entitlement;
  private String license;
  private int num;

  public String getEntitlement() {
    return entitlement;
  }

  public String getLicense() {
    return license;
  }

  public int getNum() {
    return num;
  }

  public GWItemOrgEntitlement setEntitlement(String entitlement) {
    this.entitlement = entitlement;
    return this;
  }

  public GWItemOrgEntitlement setLicense(String license) {
    this.license = license;
    return this;
  }

  public GWItemOrgEntitlement setNum(int num) {
    this.num = num;
    return this;
  }
}
