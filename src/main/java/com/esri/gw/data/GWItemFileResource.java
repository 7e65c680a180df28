/*
 * Describes one stored file resource of an item and derives an ETag string from its item id, key,
 * size and creation time.
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;

public class GWItemFileResource implements Serializable {
  private static final long serialVersionUID = 1L;
  private String itemId;
  private String key;
  private long size;
  private Date created;

  public GWItemFileResource setItemId(String itemId) {
    this.itemId = itemId;
    return this;
  }

  public GWItemFileResource setKey(String key) {
    this.key = key;
    return this;
  }

  public GWItemFileResource setSize(long size) {
    this.size = size;
    return this;
  }

  /** A tag that changes whenever the resource is written again. */
  public String computeETag() {
    // Joins the four values as text, using 0 when created is null, and hashes the result with MD5
    // into 32 hex characters. For example, itemId "a", key "b", size 12 and a null created hash
    // the text "ab120". A null itemId or key enters the text as "null".
    return DigestUtils.md5Hex(itemId + key + size + (created == null ? 0L : created.getTime()));
  }

  public GWItemFileResource setCreated(Date created) {
    this.created = created;
    return this;
  }

  public String getItemId() {
    return itemId;
  }

  public String getKey() {
    return key;
  }

  public long getSize() {
    return size;
  }
}
