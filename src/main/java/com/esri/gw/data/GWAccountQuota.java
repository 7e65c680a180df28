/*
 * Holds an account's limits for bandwidth, feature, file and tile storage, geocodes and users,
 * plus an end date. Chaining setters let a caller build one in a single expression. No logic here
 * enforces or compares any of the values.
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.Date;

public class GWAccountQuota implements Serializable {
  private static final long serialVersionUID = 1L;
  private String accountId;
  /**
   * Each limit comes as a Max and a Quota value, which this class keeps independently, with no
   * check of how the two relate.
   */
  private long bandwidthMax;
  private long bandwidthQuota;
  /**
   * Null until setEndDate is called. Nothing here compares it with the current time.
   */
  private Date endDate;
  private long featureStorageMax;
  private long featureStorageQuota;
  private long fileStorageMax;
  private long fileStorageQuota;
  /**
   * Geocode and user limits are int, unlike the long storage and bandwidth figures, so they cannot
   * hold values above Integer.MAX_VALUE.
   */
  private int geocodesMax;
  private int geocodesQuota;
  private long tileStorageMax;
  private long tileStorageQuota;
  private int userQuota;

  public String getAccountId() {
    return accountId;
  }

  public long getBandwidthMax() {
    return bandwidthMax;
  }

  public long getBandwidthQuota() {
    return bandwidthQuota;
  }

  public Date getEndDate() {
    return endDate;
  }

  public long getFeatureStorageMax() {
    return featureStorageMax;
  }

  public long getFeatureStorageQuota() {
    return featureStorageQuota;
  }

  public long getFileStorageMax() {
    return fileStorageMax;
  }

  public long getFileStorageQuota() {
    return fileStorageQuota;
  }

  public int getGeocodesMax() {
    return geocodesMax;
  }

  public int getGeocodesQuota() {
    return geocodesQuota;
  }

  public long getTileStorageMax() {
    return tileStorageMax;
  }

  public long getTileStorageQuota() {
    return tileStorageQuota;
  }

  public int getUserQuota() {
    return userQuota;
  }

  /**
   * Returns this so setters chain, e.g. new GWAccountQuota().setAccountId(id).setUserQuota(5),
   * leaving every other field at zero or null.
   */
  public GWAccountQuota setAccountId(String accountId) {
    this.accountId = accountId;
    return this;
  }

  public GWAccountQuota setBandwidthMax(long bandwidthMax) {
    this.bandwidthMax = bandwidthMax;
    return this;
  }

  public GWAccountQuota setBandwidthQuota(long bandwidthQuota) {
    this.bandwidthQuota = bandwidthQuota;
    return this;
  }

  public GWAccountQuota setEndDate(Date endDate) {
    this.endDate = endDate;
    return this;
  }

  public GWAccountQuota setFeatureStorageMax(long featureStorageMax) {
    this.featureStorageMax = featureStorageMax;
    return this;
  }

  public GWAccountQuota setFeatureStorageQuota(long featureStorageQuota) {
    this.featureStorageQuota = featureStorageQuota;
    return this;
  }

  public GWAccountQuota setFileStorageMax(long fileStorageMax) {
    this.fileStorageMax = fileStorageMax;
    return this;
  }

  public GWAccountQuota setFileStorageQuota(long fileStorageQuota) {
    this.fileStorageQuota = fileStorageQuota;
    return this;
  }

  public GWAccountQuota setGeocodesMax(int geocodesMax) {
    this.geocodesMax = geocodesMax;
    return this;
  }

  public GWAccountQuota setGeocodesQuota(int geocodesQuota) {
    this.geocodesQuota = geocodesQuota;
    return this;
  }

  public GWAccountQuota setTileStorageMax(long tileStorageMax) {
    this.tileStorageMax = tileStorageMax;
    return this;
  }

  public GWAccountQuota setTileStorageQuota(long tileStorageQuota) {
    this.tileStorageQuota = tileStorageQuota;
    return this;
  }

  public GWAccountQuota setUserQuota(int userQuota) {
    this.userQuota = userQuota;
    return this;
  }
}
