/*
 * Holds one rating of an item: its id, the item id, the owner, a float score and a creation time,
 * built through chainable setters.
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.Date;

public class GWRating implements Serializable {
  private static final long serialVersionUID = 1L;
  private String id;
  private String itemId;
  private String owner;
  /**
   * A float with no range check; setRating keeps any value it is given.
   */
  private float rating;
  private Date created;

  public String getId() {
    return id;
  }

  public String getItemId() {
    return itemId;
  }

  public String getOwner() {
    return owner;
  }

  public float getRating() {
    return rating;
  }

  public GWRating setId(String id) {
    this.id = id;
    return this;
  }

  public GWRating setItemId(String itemId) {
    this.itemId = itemId;
    return this;
  }

  public GWRating setOwner(String owner) {
    this.owner = owner;
    return this;
  }

  /**
   * created can be set, but the class has no getter for it.
   */
  public GWRating setCreated(Date created) {
    this.created = created;
    return this;
  }

  public GWRating setRating(float rating) {
    this.rating = rating;
    return this;
  }
}
