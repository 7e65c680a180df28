/*
 * Holds an item id, a GWItemStatusType status with its message, a file name and an upload id; the
 * constructor fixes all of them and getters read them.
 */
package com.esri.gw.data;

import java.io.Serializable;

public class GWItemStatus implements Serializable {
  private static final long serialVersionUID = 1L;
  private String filename;
  private String itemId;
  private GWItemStatusType status;
  private String statusMessage;
  private String uploadId;

  public String getFilename() {
    return filename;
  }

  public String getItemId() {
    return itemId;
  }

  public GWItemStatusType getStatus() {
    return status;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  public String getUploadId() {
    return uploadId;
  }

  /**
   * The parameter order differs from the field order, and filename and uploadId are both strings,
   * so swapping them still compiles.
   */
  public GWItemStatus(String itemId, GWItemStatusType status, String statusMessage, String filename, String uploadId) {
    this.itemId = itemId;
    this.status = status;
    this.statusMessage = statusMessage;
    this.filename = filename;
    this.uploadId = uploadId;
  }
}
