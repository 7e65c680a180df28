/*
 * Records one device with its user and client ids, its push tokens, its registration id and two
 * timestamps. The setters chain, and toJson turns the whole object into JSON through BeanJson.of.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

public class GWDevice implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * The token and registration fields are independent: no setter checks the others, so a device
   * can carry any mix of them, including none.
   */
  private String apnsProdToken;
  private String apnsSandboxToken;
  private String clientId;
  private String deviceId;
  private String gcmRegistrationId;
  /**
   * lastAccessed and registered have setters but no getters in this class.
   */
  private Date lastAccessed;
  private Date registered;
  private String username;

  public String getApnsProdToken() {
    return apnsProdToken;
  }

  public String getApnsSandboxToken() {
    return apnsSandboxToken;
  }

  public String getClientId() {
    return clientId;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getGcmRegistrationId() {
    return gcmRegistrationId;
  }

  public String getUsername() {
    return username;
  }

  public GWDevice setApnsProdToken(String apnsProdToken) {
    this.apnsProdToken = apnsProdToken;
    return this;
  }

  public GWDevice setApnsSandboxToken(String apnsSandboxToken) {
    this.apnsSandboxToken = apnsSandboxToken;
    return this;
  }

  public GWDevice setClientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  public GWDevice setDeviceId(String deviceId) {
    this.deviceId = deviceId;
    return this;
  }

  public GWDevice setGcmRegistrationId(String gcmRegistrationId) {
    this.gcmRegistrationId = gcmRegistrationId;
    return this;
  }

  public GWDevice setLastAccessed(Date lastAccessed) {
    this.lastAccessed = lastAccessed;
    return this;
  }

  public GWDevice setRegistered(Date registered) {
    this.registered = registered;
    return this;
  }

  public GWDevice setUsername(String username) {
    this.username = username;
    return this;
  }

  /**
   * Hands the whole object to BeanJson.of, so which fields appear in the output depends on that
   * helper, not on this class.
   */
  public JSONObject toJson() {
    return BeanJson.of(this);
  }
}
