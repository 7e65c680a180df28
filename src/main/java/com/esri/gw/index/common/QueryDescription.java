/*
 * Gathers one search: the parts it is made of, an optional spatial part, and the user and role its
 * security filter is made for. The user, the role and whether security applies are fixed at
 * construction. The parts and the spatial part are added afterwards.
 */
package com.esri.gw.index.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole search: its parts, its spatial part, and whose security it is made under.
 */
public class QueryDescription {

    /**
     * Handed out live by getQueryInfoList; callers add parts straight to this list.
     */
    private final List<QueryInfoItf> queryInfoList = new ArrayList<>();
    /**
     * Null until set, for a search with no spatial part.
     */
    private SpatialQueryDescriptor spatialQuery;
    private final String userName;
    private final UserRoleType userRole;
    /**
     * When false, the user and role are carried but are not meant to filter the results.
     */
    private final boolean applySecurity;

    public QueryDescription(String userName, UserRoleType userRole, boolean applySecurity) {
        this.userName = userName;
        this.userRole = userRole;
        this.applySecurity = applySecurity;
    }

    public List<QueryInfoItf> getQueryInfoList() {
        return queryInfoList;
    }

    public SpatialQueryDescriptor getSpatialQuery() {
        return spatialQuery;
    }

    public void setSpatialQuery(SpatialQueryDescriptor spatialQuery) {
        this.spatialQuery = spatialQuery;
    }

    public boolean doesApplySecurity() {
        return applySecurity;
    }

    public String getUserName() {
        return userName;
    }

    public UserRoleType getUserRole() {
        return userRole;
    }
}
