/*
 * Models one comment on an item, filled in by chained setters. A static helper wraps a list of
 * comments as one JSON object and turns each comment into JSON through BeanJson.of.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class GWComment implements Serializable {
  private static final long serialVersionUID = 1L;
  private String id;
  private String comment;
  private String itemId;
  private String owner;
  private Date created;

  public String getComment() {
    return comment;
  }

  public String getId() {
    return id;
  }

  public String getItemId() {
    return itemId;
  }

  public String getOwner() {
    return owner;
  }

  public GWComment setId(String id) {
    this.id = id;
    return this;
  }

  public GWComment setItemId(String itemId) {
    this.itemId = itemId;
    return this;
  }

  /** {"comments": [...]}, one member for each comment. */
  public static JSONObject toCommentsJson(List<GWComment> comments) {
    // The array follows the order of the input list. An empty list gives {"comments": []}, and a
    // null list throws NullPointerException in the for-each loop.
    JSONArray list = new JSONArray();
    for (GWComment comment : comments) {
      list.put(BeanJson.of(comment));
    }
    JSONObject json = new JSONObject();
    json.put("comments", list);
    return json;
  }

  public GWComment setOwner(String owner) {
    this.owner = owner;
    return this;
  }

  public GWComment setCreated(Date created) {
    this.created = created;
    return this;
  }

  public GWComment setComment(String comment) {
    this.comment = comment;
    return this;
  }
}
