/*
 * Serializable record of one folder of a user: the owning username, folder id, title and creation
 * time. Setters return this for chaining, and the creation Date is kept as the same object that
 * was passed in.
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.Date;

public class GWUserFolder implements Serializable {
  private static final long serialVersionUID = 1L;
  private String username;
  private String folderId;
  private String title;
  private Date created;

  public String getFolderId() {
    return folderId;
  }

  public String getTitle() {
    return title;
  }

  public String getUsername() {
    return username;
  }

  public GWUserFolder setUsername(String username) {
    this.username = username;
    return this;
  }

  public GWUserFolder setFolderId(String folderId) {
    this.folderId = folderId;
    return this;
  }

  public GWUserFolder setTitle(String title) {
    this.title = title;
    return this;
  }

  public GWUserFolder setCreated(Date created) {
    this.created = created;
    return this;
  }
}
