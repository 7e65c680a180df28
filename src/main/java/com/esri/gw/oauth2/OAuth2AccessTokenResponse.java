/*
 * Holds the result of a token grant and writes it as the JSON the client receives. The constructor
 * fixes the token values; persist and join are set afterwards, and must be set before toJson to be
 * written.
 */
package com.esri.gw.oauth2;

import com.esri.gw.security.AccessToken;
import com.esri.gw.util.json.JSONObject;

/**
 * What a token grant answers: the encrypted access token, its lifetime, its user, the encrypted
 * refresh token when one was issued, and the access token itself.
 */
public class OAuth2AccessTokenResponse {

  // the names of its JSON fields (kept hidden)
  private static final String ACCESS_TOKEN_FIELD = "";
  private static final String EXPIRES_IN_FIELD = "";
  private static final String USERNAME_FIELD = "";
  private static final String REFRESH_TOKEN_FIELD = "";
  private static final String SSL_FIELD = "";
  private static final String PERSIST_FIELD = "";
  private static final String JOIN_FIELD = "";
  private static final String MESSAGE_CODE_FIELD = "";
  private static final String MESSAGE_FIELD = "";

  private final String accessToken;
  private final long expiresIn;
  private final String username;
  private final String refreshToken;
  private final boolean ssl;
  private final AccessToken accessTokenObj;
  private boolean persist;
  private String join;

  public OAuth2AccessTokenResponse(String accessToken, long expiresIn, String username, String refreshToken,
      boolean ssl, AccessToken accessTokenObj) {
    this.accessToken = accessToken;
    this.expiresIn = expiresIn;
    this.username = username;
    this.refreshToken = refreshToken;
    this.ssl = ssl;
    this.accessTokenObj = accessTokenObj;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public long getExpiresIn() {
    return expiresIn;
  }

  public String getUsername() {
    return username;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public boolean isSsl() {
    return ssl;
  }

  public AccessToken getAccessTokenObj() {
    return accessTokenObj;
  }

  public boolean isPersist() {
    return persist;
  }

  public void setPersist(boolean persist) {
    this.persist = persist;
  }

  public void setJoin(String join) {
    this.join = join;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    json.put(ACCESS_TOKEN_FIELD, accessToken);
    json.put(EXPIRES_IN_FIELD, expiresIn);
    json.put(USERNAME_FIELD, username);
    json.put(REFRESH_TOKEN_FIELD, refreshToken);
    // ssl and persist are written only when true, so a false value leaves the field out instead of
    // writing false.
    if (ssl) json.put(SSL_FIELD, ssl);
    if (persist) json.put(PERSIST_FIELD, persist);
    // join is written whether or not setJoin was called.
    json.put(JOIN_FIELD, join);
    // The message code and message are added only when the access token object is present and
    // carries a message code; the message always goes with its code.
    if (accessTokenObj != null && accessTokenObj.getMessageCode() != null) {
      json.put(MESSAGE_CODE_FIELD, accessTokenObj.getMessageCode());
      json.put(MESSAGE_FIELD, accessTokenObj.getMessage());
    }
    return json;
  }
}
