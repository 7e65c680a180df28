/*
 * Describes one stored item with its owner, account, type, access level, size, usage counters and
 * rating summary. Chained setters fill it in, and toListingJson converts it through BeanJson.of.
 * The counters and the average rating are plain values set by callers, not computed here.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

public class GWItem implements Serializable {
  private static final long serialVersionUID = 1L;
  private String accountId;
  private String id;
  private Date modified;
  /**
   * The counts default to 0, and their setters replace the value rather than add to it.
   */
  private int numComments;
  private int numRatings;
  private int numViews;
  /**
   * Named protectedFlag because protected is a Java keyword; the accessors are isProtected and
   * setProtected.
   */
  private boolean protectedFlag;
  private GWItemAccess access;
  /**
   * A float average supplied by the caller; it is not derived from numRatings here.
   */
  private float avgRating;
  /**
   * Stored and returned as given; nothing here reads it.
   */
  private String item;
  private GWItemType itemType;
  private String origin;
  private String owner;
  private String ownerFolder;
  /**
   * A long, so sizes above Integer.MAX_VALUE fit.
   */
  private long size;
  /**
   * Defaults to false until setListed(true) is called.
   */
  private boolean listed;
  /**
   * created has a setter but no getter in this class.
   */
  private Date created;

  public GWItemAccess getAccess() {
    return access;
  }

  public String getAccountId() {
    return accountId;
  }

  public float getAvgRating() {
    return avgRating;
  }

  public String getId() {
    return id;
  }

  public String getItem() {
    return item;
  }

  public GWItemType getItemType() {
    return itemType;
  }

  /**
   * Returns the stored Date itself, not a copy.
   */
  public Date getModified() {
    return modified;
  }

  public int getNumComments() {
    return numComments;
  }

  public int getNumRatings() {
    return numRatings;
  }

  public int getNumViews() {
    return numViews;
  }

  public String getOrigin() {
    return origin;
  }

  public String getOwner() {
    return owner;
  }

  public String getOwnerFolder() {
    return ownerFolder;
  }

  public long getSize() {
    return size;
  }

  public boolean isListed() {
    return listed;
  }

  public boolean isProtected() {
    return protectedFlag;
  }

  public GWItem setAccountId(String accountId) {
    this.accountId = accountId;
    return this;
  }

  public GWItem setId(String id) {
    this.id = id;
    return this;
  }

  public GWItem setModified(Date modified) {
    this.modified = modified;
    return this;
  }

  public GWItem setNumComments(int numComments) {
    this.numComments = numComments;
    return this;
  }

  public GWItem setNumRatings(int numRatings) {
    this.numRatings = numRatings;
    return this;
  }

  public GWItem setNumViews(int numViews) {
    this.numViews = numViews;
    return this;
  }

  public GWItem setProtected(boolean protectedFlag) {
    this.protectedFlag = protectedFlag;
    return this;
  }

  public GWItem setAccess(GWItemAccess access) {
    this.access = access;
    return this;
  }

  public GWItem setAvgRating(float avgRating) {
    this.avgRating = avgRating;
    return this;
  }

  public GWItem setItem(String item) {
    this.item = item;
    return this;
  }

  /**
   * Passes the whole object to BeanJson.of, so which fields are written depends on that helper.
   */
  public JSONObject toListingJson() {
    return BeanJson.of(this);
  }

  public GWItem setCreated(Date created) {
    this.created = created;
    return this;
  }

  public GWItem setOwner(String owner) {
    this.owner = owner;
    return this;
  }

  public GWItem setSize(long size) {
    this.size = size;
    return this;
  }

  public GWItem setItemType(GWItemType itemType) {
    this.itemType = itemType;
    return this;
  }

  public GWItem setListed(boolean listed) {
    this.listed = listed;
    return this;
  }

  public GWItem setOwnerFolder(String ownerFolder) {
    this.ownerFolder = ownerFolder;
    return this;
  }
}
