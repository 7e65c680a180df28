/*
 * Holds a registered app's settings: its app type, client id and clientSecret, redirect URIs, the
 * apnsProdCert, apnsSandboxCert and gcmApiKey strings, the item it belongs to, timestamps and an
 * int sessionGeneration. Setters return this for chaining, and toJson hands the whole object to
 * BeanJson.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;

public class GWRegisteredApp implements Serializable {
  private static final long serialVersionUID = 1L;
  private String apnsProdCert;
  private String apnsSandboxCert;
  private GWRegisteredAppType appType;
  private String clientId;
  private String clientSecret;
  private String gcmApiKey;
  private String itemId;
  /**
   * modified and registered have setters but no getters.
   */
  private Date modified;
  /**
   * LinkedHashSet keeps URIs in insertion order and drops duplicates; the field is null until
   * setRedirectUris is called, and both the getter and the setter pass the set itself, not a copy.
   */
  private LinkedHashSet<String> redirectUris;
  private Date registered;
  /**
   * Defaults to 0; the class only stores this value and never changes it by itself.
   */
  private int sessionGeneration;

  public String getApnsProdCert() {
    return apnsProdCert;
  }

  public String getApnsSandboxCert() {
    return apnsSandboxCert;
  }

  public GWRegisteredAppType getAppType() {
    return appType;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public String getGcmApiKey() {
    return gcmApiKey;
  }

  public String getItemId() {
    return itemId;
  }

  public LinkedHashSet<String> getRedirectUris() {
    return redirectUris;
  }

  public int getSessionGeneration() {
    return sessionGeneration;
  }

  public GWRegisteredApp setApnsProdCert(String apnsProdCert) {
    this.apnsProdCert = apnsProdCert;
    return this;
  }

  public GWRegisteredApp setApnsSandboxCert(String apnsSandboxCert) {
    this.apnsSandboxCert = apnsSandboxCert;
    return this;
  }

  public GWRegisteredApp setAppType(GWRegisteredAppType appType) {
    this.appType = appType;
    return this;
  }

  public GWRegisteredApp setClientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  public GWRegisteredApp setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
    return this;
  }

  public GWRegisteredApp setGcmApiKey(String gcmApiKey) {
    this.gcmApiKey = gcmApiKey;
    return this;
  }

  public GWRegisteredApp setItemId(String itemId) {
    this.itemId = itemId;
    return this;
  }

  public GWRegisteredApp setModified(Date modified) {
    this.modified = modified;
    return this;
  }

  /**
   * Passing null clears the set, and getRedirectUris then returns null.
   */
  public GWRegisteredApp setRedirectUris(LinkedHashSet<String> redirectUris) {
    this.redirectUris = redirectUris;
    return this;
  }

  public GWRegisteredApp setRegistered(Date registered) {
    this.registered = registered;
    return this;
  }

  public GWRegisteredApp setSessionGeneration(int sessionGeneration) {
    this.sessionGeneration = sessionGeneration;
    return this;
  }

  public JSONObject toJson() {
    return BeanJson.of(this);
  }
}
