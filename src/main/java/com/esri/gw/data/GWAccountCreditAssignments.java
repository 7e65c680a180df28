/*
 * A serializable type with no fields or methods beyond its serial version.
 */
package com.esri.gw.data;

import java.io.Serializable;

public class GWAccountCreditAssignments implements Serializable {
  private static final long serialVersionUID = 1L;

}
