/*
 * Lists the five subscription states an account can be in and sorts them into three groups: ACTIVE
 * and RESTRICTED each have their own test, and the other three states count as disabled.
 */
package com.esri.gw.data;

public enum GWAccountSubscriptionState {
  ACTIVE, RESTRICTED, SUSPENDED, CANCELLED, EXPIRED;

  /**
   * Matches the constant name ignoring case, so "active" and "Active" both give ACTIVE; null or
   * unknown text gives null.
   */
  public static GWAccountSubscriptionState fromString(String value) {
    for (GWAccountSubscriptionState v : values()) {
      if (v.name().equalsIgnoreCase(value)) {
        return v;
      }
    }
    return null;
  }

  public boolean isActive() {
    return this == ACTIVE;
  }

  public boolean isRestricted() {
    return this == RESTRICTED;
  }

  /** A subscription that is suspended, cancelled or expired leaves the account disabled. */
  public boolean isDisabled() {
    return this == SUSPENDED || this == CANCELLED || this == EXPIRED;
  }
}
