package com.esri.gw.index.common;

/**
 * The role a search is made in, for its security filter.
 */
public enum UserRoleType {
    NONE, ACCOUNT_ADMIN
}
