/*
 * Listing access levels; PUBLIC is the only one defined.
 */
package com.esri.gw.data;

public enum GWListingAccess {
  PUBLIC;
}
