/*
 * Three item states; their names are lower case, and name() returns them exactly as written.
 */
package com.esri.gw.data;

public enum GWItemStatusType {
  completed, failed, processing;
}
