/*
 * An enum of two constants, TRUE and UNKNOWN, with no methods of its own.
 */
package com.esri.gw.data;

public enum GWBool {
  TRUE, UNKNOWN;
}
