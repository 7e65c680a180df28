/*
 * Records one user's session on an item: the item and its account, the user and their account, a
 * session id and name, created, modified and valid-until times, and a terminated flag. Setters
 * return this for chaining; created and modified can be set but have no getters.
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.Date;

public class GWItemUserSession implements Serializable {
  private static final long serialVersionUID = 1L;
  private Date created;
  /**
   * itemAccountId and userAccountId are separate fields, so the item's account and the user's
   * account are stored independently.
   */
  private String itemAccountId;
  private String itemId;
  private Date modified;
  private String sessionId;
  private String sessionName;
  private String userAccountId;
  private String username;
  /**
   * Null unless set; getValidUntil returns the same Date object, which callers are able to change.
   */
  private Date validUntil;
  /**
   * Defaults to false until setTerminated is called.
   */
  private boolean terminated;

  public String getItemAccountId() {
    return itemAccountId;
  }

  public String getItemId() {
    return itemId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getSessionName() {
    return sessionName;
  }

  public String getUserAccountId() {
    return userAccountId;
  }

  public String getUsername() {
    return username;
  }

  public Date getValidUntil() {
    return validUntil;
  }

  public boolean isTerminated() {
    return terminated;
  }

  public GWItemUserSession setCreated(Date created) {
    this.created = created;
    return this;
  }

  public GWItemUserSession setItemAccountId(String itemAccountId) {
    this.itemAccountId = itemAccountId;
    return this;
  }

  public GWItemUserSession setItemId(String itemId) {
    this.itemId = itemId;
    return this;
  }

  public GWItemUserSession setModified(Date modified) {
    this.modified = modified;
    return this;
  }

  public GWItemUserSession setSessionId(String sessionId) {
    this.sessionId = sessionId;
    return this;
  }

  public GWItemUserSession setSessionName(String sessionName) {
    this.sessionName = sessionName;
    return this;
  }

  public GWItemUserSession setUserAccountId(String userAccountId) {
    this.userAccountId = userAccountId;
    return this;
  }

  public GWItemUserSession setUsername(String username) {
    this.username = username;
    return this;
  }

  public GWItemUserSession setValidUntil(Date validUntil) {
    this.validUntil = validUntil;
    return this;
  }

  public GWItemUserSession setTerminated(boolean terminated) {
    this.terminated = terminated;
    return this;
  }
}
