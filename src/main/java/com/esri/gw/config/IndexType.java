package com.esri.gw.config;

/**
 * The kinds of search index: items, users and groups.
 */
public enum IndexType {
    SEARCH, USERS, GROUPS
}
