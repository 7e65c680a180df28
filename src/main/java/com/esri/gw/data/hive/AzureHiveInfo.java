/*
 * ProviderHiveInfo subtype that adds a csmUrl and security settings: namespace, scope, username,
 * password and an enabled flag. Its setters return AzureHiveInfo, but the inherited ones return
 * ProviderHiveInfo, so in a chain the Azure setters must come before any inherited one. Among its
 * own fields only csmUrl has a getter, and secEnabled is false until set.
 */
package com.esri.gw.data.hive;

public class AzureHiveInfo extends ProviderHiveInfo {
  private static final long serialVersionUID = 1L;
  private String csmUrl;
  private String secNamespace;
  private String secScope;
  private String secUsername;
  private String secPassword;
  private boolean secEnabled;

  public String getCsmUrl() {
    return csmUrl;
  }

  public AzureHiveInfo setCsmUrl(String csmUrl) {
    this.csmUrl = csmUrl;
    return this;
  }

  public AzureHiveInfo setSecNamespace(String secNamespace) {
    this.secNamespace = secNamespace;
    return this;
  }

  public AzureHiveInfo setSecScope(String secScope) {
    this.secScope = secScope;
    return this;
  }

  public AzureHiveInfo setSecUsername(String secUsername) {
    this.secUsername = secUsername;
    return this;
  }

  public AzureHiveInfo setSecPassword(String secPassword) {
    this.secPassword = secPassword;
    return this;
  }

  public AzureHiveInfo setSecEnabled(boolean secEnabled) {
    this.secEnabled = secEnabled;
    return this;
  }
}
