/*
 * Holds a listing's license mode and access level, read through getters only, and builds its JSON
 * form with BeanJson.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;

public class GWListing implements Serializable {
  private static final long serialVersionUID = 1L;
  private GWListingLicenseByType licenseBy;
  private GWListingAccess access;

  public GWListingLicenseByType getLicenseBy() {
    return licenseBy;
  }

  /**
   * Uses ==, which is exact for enum constants; a null licenseBy gives false.
   */
  public boolean isLicenseByUser() {
    return licenseBy == GWListingLicenseByType.LICENSE_BY_USER;
  }

  public GWListingAccess getAccess() {
    return access;
  }

  public JSONObject toJson() {
    return BeanJson.of(this);
  }
}
