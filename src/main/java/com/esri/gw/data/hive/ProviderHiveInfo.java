/*
 * Base hive record that AmazonHiveInfo and AzureHiveInfo extend. Its setters return
 * ProviderHiveInfo, so a chain that also uses subclass setters must call those first or cast back.
 * id and maxTenant are primitive ints that read 0 until set, and only the three urls have getters.
 */
package com.esri.gw.data.hive;

import java.io.Serializable;

/**
 * A hive of a cloud provider that hosts published services: its id, its urls and its most tenants.
 */
public class ProviderHiveInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  private int id;
  private String pubUrl;
  private String tilesUrl;
  private String featuresUrl;
  private int maxTenant;

  public ProviderHiveInfo setId(int id) {
    this.id = id;
    return this;
  }

  public String getPubUrl() {
    return pubUrl;
  }

  public ProviderHiveInfo setPubUrl(String pubUrl) {
    this.pubUrl = pubUrl;
    return this;
  }

  public String getTilesUrl() {
    return tilesUrl;
  }

  public ProviderHiveInfo setTilesUrl(String tilesUrl) {
    this.tilesUrl = tilesUrl;
    return this;
  }

  public String getFeaturesUrl() {
    return featuresUrl;
  }

  public ProviderHiveInfo setFeaturesUrl(String featuresUrl) {
    this.featuresUrl = featuresUrl;
    return this;
  }

  public ProviderHiveInfo setMaxTenant(int maxTenant) {
    this.maxTenant = maxTenant;
    return this;
  }
}
