/*
 * Carries the values of a granted authorization code and turns them into an opaque string and
 * back. encrypt writes the eight values into a JSON object and encrypts its text with the
 * cryptographer; decrypt decrypts, parses the JSON and rebuilds the code. A code therefore
 * round-trips only through a cryptographer able to decrypt what the other encrypted. The values
 * cannot change once the object is built.
 */
package com.esri.gw.oauth2;

import com.esri.gw.security.GWCryptographer;
import com.esri.gw.util.json.JSONObject;

/**
 * The authorization code handed to a client after its user signed in: what the token grant for the
 * code needs to issue the user's tokens, carried encrypted.
 */
public class OAuth2AuthorizationCode {

  // the names of its JSON fields (kept hidden)
  private static final String USERNAME_FIELD = "";
  private static final String CLIENT_ID_FIELD = "";
  private static final String EXPIRES_FIELD = "";
  private static final String REDIRECT_URI_FIELD = "";
  private static final String TOKEN_EXPIRATION_FIELD = "";
  private static final String JOIN_FIELD = "";
  private static final String DEVICE_ID_FIELD = "";
  private static final String SESSION_NAME_FIELD = "";

  private final String username;
  private final String clientId;
  private final long expires;
  private final String redirectUri;
  /**
   * The token lifetime asked for; a decrypted code without this field gets -1.
   */
  private final int tokenExpirationMinutes;
  private final String join;
  private final String deviceId;
  private final String sessionName;

  public OAuth2AuthorizationCode(String username, String clientId, long expires, String redirectUri,
      int tokenExpirationMinutes, String join, String deviceId, String sessionName) {
    this.username = username;
    this.clientId = clientId;
    this.expires = expires;
    this.redirectUri = redirectUri;
    this.tokenExpirationMinutes = tokenExpirationMinutes;
    this.join = join;
    this.deviceId = deviceId;
    this.sessionName = sessionName;
  }

  public String encrypt(GWCryptographer crypto) {
    JSONObject json = new JSONObject();
    json.put(USERNAME_FIELD, username);
    json.put(CLIENT_ID_FIELD, clientId);
    json.put(EXPIRES_FIELD, expires);
    json.put(REDIRECT_URI_FIELD, redirectUri);
    json.put(TOKEN_EXPIRATION_FIELD, tokenExpirationMinutes);
    json.put(JOIN_FIELD, join);
    json.put(DEVICE_ID_FIELD, deviceId);
    json.put(SESSION_NAME_FIELD, sessionName);
    // Any failure of the cryptographer is wrapped as an OAuth2Exception, which answers 400 with
    // the default error type.
    try {
      return crypto.encrypt(json.toString());
    } catch (Exception e) {
      throw new OAuth2Exception("The authorization code could not be encrypted", e);
    }
  }

  /**
   * Only the expiry is required: getLong throws when it is missing or not a number, and that, like
   * a failed decryption or unparsable JSON, becomes an "Invalid authorization code"
   * OAuth2Exception. Missing strings become null and a missing token expiration becomes -1.
   */
  public static OAuth2AuthorizationCode decrypt(String code, GWCryptographer crypto) {
    try {
      JSONObject json = new JSONObject(crypto.decrypt(code));
      return new OAuth2AuthorizationCode(json.optString(USERNAME_FIELD, null), json.optString(CLIENT_ID_FIELD, null),
          json.getLong(EXPIRES_FIELD), json.optString(REDIRECT_URI_FIELD, null), json.optInt(TOKEN_EXPIRATION_FIELD, -1),
          json.optString(JOIN_FIELD, null), json.optString(DEVICE_ID_FIELD, null), json.optString(SESSION_NAME_FIELD, null));
    } catch (Exception e) {
      throw new OAuth2Exception("Invalid authorization code", e);
    }
  }

  public String getUsername() {
    return username;
  }

  public String getClientId() {
    return clientId;
  }

  public long getExpires() {
    return expires;
  }

  public String getRedirectUri() {
    return redirectUri;
  }

  public int getTokenExpirationMinutes() {
    return tokenExpirationMinutes;
  }

  public String getJoin() {
    return join;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getSessionName() {
    return sessionName;
  }
}
