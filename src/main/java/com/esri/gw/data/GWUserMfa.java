/*
 * Holds one secret key that the constructor sets and only the getter reads; there is no setter.
 */
package com.esri.gw.data;

import java.io.Serializable;

public class GWUserMfa implements Serializable {
  private static final long serialVersionUID = 1L;
  private String secretKey;

  public String getSecretKey() {
    return secretKey;
  }

  public GWUserMfa(String secretKey) {
    this.secretKey = secretKey;
  }
}
