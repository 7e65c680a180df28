/*
 * Describes a custom role that belongs to one account. The id, name, description and account id
 * can be read back, but the created and modified dates can only be set. Each setter returns this
 * for chaining.
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.Date;

public class GWCustomRole implements Serializable {
  private static final long serialVersionUID = 1L;
  private String accountId;
  private Date created;
  private String description;
  private String id;
  /**
   * Write-only in this class, like created: setModified stores it and nothing reads it.
   */
  private Date modified;
  private String name;

  public String getAccountId() {
    return accountId;
  }

  public String getDescription() {
    return description;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public GWCustomRole setAccountId(String accountId) {
    this.accountId = accountId;
    return this;
  }

  public GWCustomRole setCreated(Date created) {
    this.created = created;
    return this;
  }

  public GWCustomRole setDescription(String description) {
    this.description = description;
    return this;
  }

  public GWCustomRole setId(String id) {
    this.id = id;
    return this;
  }

  public GWCustomRole setModified(Date modified) {
    this.modified = modified;
    return this;
  }

  public GWCustomRole setName(String name) {
    this.name = name;
    return this;
  }
}
