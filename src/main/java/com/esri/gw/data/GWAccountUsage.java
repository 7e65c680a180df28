/*
 * Collects the usage counters of one account, together with its id and its quota object. Every
 * setter returns this, so a caller can fill the whole object in one chained expression. The class
 * has no getters and never compares the counters with the quotas.
 */
package com.esri.gw.data;

import java.io.Serializable;

public class GWAccountUsage implements Serializable {
  private static final long serialVersionUID = 1L;
  private long dataTransferUsed;
  private long featureStorageUsed;
  private long fileStorageUsed;
  private long geocodesUsed;
  private String id;
  /**
   * Held by reference: the setter stores whatever instance it is given, including null.
   */
  private GWAccountQuota quotas;
  private long tileStorageUsed;
  /**
   * An int, unlike the long counters for storage, transfer and geocodes.
   */
  private int usersUsed;

  public GWAccountUsage setDataTransferUsed(long dataTransferUsed) {
    this.dataTransferUsed = dataTransferUsed;
    return this;
  }

  public GWAccountUsage setFeatureStorageUsed(long featureStorageUsed) {
    this.featureStorageUsed = featureStorageUsed;
    return this;
  }

  public GWAccountUsage setFileStorageUsed(long fileStorageUsed) {
    this.fileStorageUsed = fileStorageUsed;
    return this;
  }

  public GWAccountUsage setGeocodesUsed(long geocodesUsed) {
    this.geocodesUsed = geocodesUsed;
    return this;
  }

  public GWAccountUsage setId(String id) {
    this.id = id;
    return this;
  }

  public GWAccountUsage setQuotas(GWAccountQuota quotas) {
    this.quotas = quotas;
    return this;
  }

  public GWAccountUsage setTileStorageUsed(long tileStorageUsed) {
    this.tileStorageUsed = tileStorageUsed;
    return this;
  }

  public GWAccountUsage setUsersUsed(int usersUsed) {
    this.usersUsed = usersUsed;
    return this;
  }
}
