/*
 * License modes for a listing; LICENSE_BY_USER is the only one defined.
 */
package com.esri.gw.data;

public enum GWListingLicenseByType {
  LICENSE_BY_USER;
}
