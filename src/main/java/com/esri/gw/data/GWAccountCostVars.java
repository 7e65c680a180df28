/*
 * Holds an account's usage figures: enrich report and variable counts, feature, file and tile
 * storage, generated tiles, geocodes and service areas. No constructor or setter assigns the
 * fields, so every getter reads zero unless the object was filled by deserialization or
 * reflection.
 */
package com.esri.gw.data;

import java.io.Serializable;

public class GWAccountCostVars implements Serializable {
  private static final long serialVersionUID = 1L;
  private int enrichReportCount;
  private int enrichVariableCount;
  private double featureStorage;
  private double fileStorage;
  private long generatedTileCount;
  private long geocodeCount;
  private int serviceAreaCount;
  private double tileStorage;

  public int getEnrichReportCount() {
    return enrichReportCount;
  }

  public int getEnrichVariableCount() {
    return enrichVariableCount;
  }

  public double getFeatureStorage() {
    return featureStorage;
  }

  public double getFileStorage() {
    return fileStorage;
  }

  public long getGeneratedTileCount() {
    return generatedTileCount;
  }

  public long getGeocodeCount() {
    return geocodeCount;
  }

  public int getServiceAreaCount() {
    return serviceAreaCount;
  }

  public double getTileStorage() {
    return tileStorage;
  }
}
