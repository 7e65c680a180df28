package com.esri.gw.data;

import java.io.Serializable;

/**
 * A user's role: one of the built-in roles, or a custom role of an account named by its id.
 */
public final class GWUserRole implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String name;
  private final boolean custom;

  public static final GWUserRole none = new GWUserRole("none", false);
  public static final GWUserRole account_user = new GWUserRole("account_user", false);
  public static final GWUserRole account_admin = new GWUserRole("account_admin", false);
  public static final GWUserRole site_admin = new GWUserRole("site_admin", false);

  private static final GWUserRole[] BUILT_IN = { none, account_user, account_admin, site_admin };

  private GWUserRole(String name, boolean custom) {
    this.name = name;
    this.custom = custom;
  }

  /** The built-in role of that name, else a custom role with that id; null for empty text. */
  public static GWUserRole fromString(String value) {
    if (value == null || value.trim().isEmpty()) {
      return null;
    }
    for (GWUserRole role : BUILT_IN) {
      if (role.name.equalsIgnoreCase(value.trim())) {
        return role;
      }
    }
    return new GWUserRole(value.trim(), true);
  }

  public static GWUserRole valueOf(String value) {
    return fromString(value);
  }

  public boolean isCustom() {
    return custom;
  }

  public String getFriendlyName() {
    return name;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof GWUserRole && ((GWUserRole) other).name.equals(name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
