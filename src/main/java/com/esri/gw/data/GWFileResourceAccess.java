/*
 * An enum that declares no constants, so a field of this type can only hold null.
 */
package com.esri.gw.data;

public enum GWFileResourceAccess {
  ;
}
