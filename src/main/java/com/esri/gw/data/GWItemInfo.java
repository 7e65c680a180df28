/*
 * Holds an item's title, type, URL, listing and an ordered set of type keywords; title, type and
 * URL have chainable setters, listing has only a getter, and the JSON form comes from BeanJson.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class GWItemInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  private GWListing listing;
  private String title;
  private String type;
  private String url;

  /**
   * Keeps insertion order and holds no duplicates; it starts empty rather than null.
   */
  private Set<String> typeKeywords = new LinkedHashSet<String>();

  public GWListing getListing() {
    return listing;
  }

  public String getTitle() {
    return title;
  }

  public String getType() {
    return type;
  }

  public Set<String> getTypeKeywords() {
    return typeKeywords;
  }

  /**
   * Returns the same set object as getTypeKeywords, so a change made through either getter shows
   * in both.
   */
  public Set<String> getTypeKeywordsSet() {
    return typeKeywords;
  }

  public String getUrl() {
    return url;
  }

  public GWItemInfo setTitle(String title) {
    this.title = title;
    return this;
  }

  public GWItemInfo setType(String type) {
    this.type = type;
    return this;
  }

  public GWItemInfo setUrl(String url) {
    this.url = url;
    return this;
  }

  public JSONObject toListingJson() {
    return BeanJson.of(this);
  }
}
