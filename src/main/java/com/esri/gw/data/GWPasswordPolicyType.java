/*
 * Policy kinds, CUSTOM or DEFAULT, as GWPasswordPolicy.getType reports them.
 */
package com.esri.gw.data;

public enum GWPasswordPolicyType {
  CUSTOM, DEFAULT;
}
