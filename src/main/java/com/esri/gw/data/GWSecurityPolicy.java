/*
 * Serializable wrapper for one password policy, which is set once by the constructor and then only
 * read.
 */
package com.esri.gw.data;

import java.io.Serializable;

public class GWSecurityPolicy implements Serializable {
  private static final long serialVersionUID = 1L;
  private GWPasswordPolicy passwordPolicy;

  public GWPasswordPolicy getPasswordPolicy() {
    return passwordPolicy;
  }

  public GWSecurityPolicy(GWPasswordPolicy passwordPolicy) {
    this.passwordPolicy = passwordPolicy;
  }
}
