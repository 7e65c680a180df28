/*
 * Serializable description of a server tied to an account: its url and admin url, domain, name,
 * type, a hosted flag and a current and previous secret key. Every setter assigns one field and
 * returns this, so a server is filled in by chaining calls; getters return the values as stored.
 */
package com.esri.gw.data;

import java.io.Serializable;

public class GWServer implements Serializable {
  private static final long serialVersionUID = 1L;
  private String accountId;
  private String adminUrl;
  private String domain;
  /**
   * Primitive boolean, so a server that was never given a value reads as not hosted instead of
   * null.
   */
  private boolean hosted;
  private String id;
  private String name;
  /**
   * Held apart from secretKey; each of the two keys changes only through its own setter, so
   * nothing here moves the current key into this field.
   */
  private String previousSecretKey;
  private String secretKey;
  private String serverType;
  private String url;

  public String getAccountId() {
    return accountId;
  }

  public String getAdminUrl() {
    return adminUrl;
  }

  public String getDomain() {
    return domain;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getPreviousSecretKey() {
    return previousSecretKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public String getServerType() {
    return serverType;
  }

  public String getUrl() {
    return url;
  }

  public boolean isHosted() {
    return hosted;
  }

  public GWServer setAccountId(String accountId) {
    this.accountId = accountId;
    return this;
  }

  public GWServer setAdminUrl(String adminUrl) {
    this.adminUrl = adminUrl;
    return this;
  }

  public GWServer setDomain(String domain) {
    this.domain = domain;
    return this;
  }

  public GWServer setHosted(boolean hosted) {
    this.hosted = hosted;
    return this;
  }

  public GWServer setId(String id) {
    this.id = id;
    return this;
  }

  public GWServer setName(String name) {
    this.name = name;
    return this;
  }

  public GWServer setPreviousSecretKey(String previousSecretKey) {
    this.previousSecretKey = previousSecretKey;
    return this;
  }

  public GWServer setSecretKey(String secretKey) {
    this.secretKey = secretKey;
    return this;
  }

  public GWServer setServerType(String serverType) {
    this.serverType = serverType;
    return this;
  }

  public GWServer setUrl(String url) {
    this.url = url;
    return this;
  }
}
