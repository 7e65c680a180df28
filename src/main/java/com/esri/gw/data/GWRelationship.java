/*
 * Serializable value holder for a typed relationship between an origin item and a destination
 * item, with its own id, an owner and a creation time. Each setter assigns one field and returns
 * this, so a relationship is built in one chain of calls; fields stay null until set.
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.Date;

public class GWRelationship implements Serializable {
  private static final long serialVersionUID = 1L;
  private String id;
  private String originItemId;
  private String destinationItemId;
  private String owner;
  private String relationshipType;
  /**
   * Kept as the same Date object that was passed in, so later changes to that object show here
   * too.
   */
  private Date created;

  public String getDestinationItemId() {
    return destinationItemId;
  }

  public String getId() {
    return id;
  }

  public String getOriginItemId() {
    return originItemId;
  }

  public String getOwner() {
    return owner;
  }

  public String getRelationshipType() {
    return relationshipType;
  }

  public GWRelationship setId(String id) {
    this.id = id;
    return this;
  }

  public GWRelationship setOriginItemId(String originItemId) {
    this.originItemId = originItemId;
    return this;
  }

  public GWRelationship setDestinationItemId(String destinationItemId) {
    this.destinationItemId = destinationItemId;
    return this;
  }

  public GWRelationship setOwner(String owner) {
    this.owner = owner;
    return this;
  }

  public GWRelationship setCreated(Date created) {
    this.created = created;
    return this;
  }

  public GWRelationship setRelationshipType(String relationshipType) {
    this.relationshipType = relationshipType;
    return this;
  }
}
