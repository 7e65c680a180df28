/*
 * Links a username to a group id, with a full name and a creation date. Only the group id and the
 * username can be read back.
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.Date;

public class GWGroupApplication implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Stored alongside username; nothing keeps the two consistent.
   */
  private String fullname;
  private String groupId;
  private String username;
  private Date created;

  public String getGroupId() {
    return groupId;
  }

  public String getUsername() {
    return username;
  }

  public GWGroupApplication setFullname(String fullname) {
    this.fullname = fullname;
    return this;
  }

  public GWGroupApplication setGroupId(String groupId) {
    this.groupId = groupId;
    return this;
  }

  public GWGroupApplication setUsername(String username) {
    this.username = username;
    return this;
  }

  public GWGroupApplication setCreated(Date created) {
    this.created = created;
    return this;
  }
}
