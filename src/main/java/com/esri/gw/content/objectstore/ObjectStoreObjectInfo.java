package com.esri.gw.content.objectstore;

import java.util.Date;

/**
 * What the object store knows of a stored object: its etag, size and time of last change.
 */
public class ObjectStoreObjectInfo {
  private String etag;
  private long size;
  private Date lastModified;

  public String getEtag() {
    return etag;
  }

  public void setEtag(String etag) {
    this.etag = etag;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified;
  }
}
