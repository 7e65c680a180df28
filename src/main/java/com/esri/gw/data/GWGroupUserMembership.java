/*
 * Ties one user to one group, both fixed at construction. A member type and an application count
 * can be changed through chained setters.
 */
package com.esri.gw.data;

import java.io.Serializable;

public class GWGroupUserMembership implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Defaults to 0 and has no getter in this class.
   */
  private int applications;
  /**
   * Null until it is set, so callers of getMemberType must handle null.
   */
  private GWGroupMemberType memberType;
  private final String groupId;
  private final String username;

  public GWGroupMemberType getMemberType() {
    return memberType;
  }

  public GWGroupUserMembership setApplications(int applications) {
    this.applications = applications;
    return this;
  }

  public GWGroupUserMembership setMemberType(GWGroupMemberType memberType) {
    this.memberType = memberType;
    return this;
  }

  public GWGroupUserMembership(String groupId, String username) {
    this.groupId = groupId;
    this.username = username;
  }
}
