package com.esri.gw.data.hive;

import java.io.Serializable;

/**
 * The hives that host the tiles and the features of a service type.
 */
public class ServiceTypeToProviderHive implements Serializable {
  private static final long serialVersionUID = 1L;
  private ProviderHiveInfo tiles;
  private ProviderHiveInfo features;

  public ProviderHiveInfo getTiles() {
    return tiles;
  }

  public ServiceTypeToProviderHive setTiles(ProviderHiveInfo tiles) {
    this.tiles = tiles;
    return this;
  }

  public ProviderHiveInfo getFeatures() {
    return features;
  }

  public ServiceTypeToProviderHive setFeatures(ProviderHiveInfo features) {
    this.features = features;
    return this;
  }
}
