package com.esri.gw.config;

/**
 * The kinds of search index: items, users, groups, and the relations of groups to their members.
 */
public enum IndexType {
    SEARCH, USERS, GROUPS, RELATIONS
}
