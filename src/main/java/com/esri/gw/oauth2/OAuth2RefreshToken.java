/*
 * Pairs the access token a refresh token was issued with and an expiry, and turns both into one
 * encrypted string and back. encrypt puts the access token's own encrypted text in a JSON object
 * beside the expiry and then encrypts that JSON text. decrypt must use the same cryptographer to
 * undo both layers, and a failure in either direction becomes an OAuth2Exception.
 */
package com.esri.gw.oauth2;

import com.esri.gw.security.AccessToken;
import com.esri.gw.security.GWCryptographer;
import com.esri.gw.util.json.JSONObject;

/**
 * A refresh token: the access token it was issued with, from which new access tokens are copied,
 * and when it expires (-1: never), carried encrypted.
 */
public class OAuth2RefreshToken {

  // the names of its JSON fields (kept hidden)
  private static final String TOKEN_FIELD = "";
  private static final String EXPIRES_FIELD = "";

  private final AccessToken originalAccessToken;
  private long expires;

  public OAuth2RefreshToken(AccessToken originalAccessToken) {
    this.originalAccessToken = originalAccessToken;
  }

  public AccessToken getOriginalAccessToken() {
    return originalAccessToken;
  }

  public long getExpires() {
    return expires;
  }

  public void setExpires(long expires) {
    this.expires = expires;
  }

  public void setExpiresInMinutes(int minutes) {
    // The 1000L makes the product a long: 30 minutes gives now plus 1,800,000 milliseconds.
    expires = System.currentTimeMillis() + minutes * 60 * 1000L;
  }

  public String encrypt(GWCryptographer crypto) {
    JSONObject json = new JSONObject();
    json.put(TOKEN_FIELD, originalAccessToken.encrypt(crypto));
    json.put(EXPIRES_FIELD, expires);
    try {
      return crypto.encrypt(json.toString());
    } catch (Exception e) {
      throw new OAuth2Exception("The refresh token could not be encrypted", e);
    }
  }

  public static OAuth2RefreshToken decrypt(String refreshToken, GWCryptographer crypto) {
    try {
      JSONObject json = new JSONObject(crypto.decrypt(refreshToken));
      OAuth2RefreshToken token = new OAuth2RefreshToken(AccessToken.decrypt(json.getString(TOKEN_FIELD), crypto));
      // Set directly, since the constructor takes only the access token; a missing or non-numeric
      // field throws and is reported as an invalid token.
      token.expires = json.getLong(EXPIRES_FIELD);
      return token;
    } catch (Exception e) {
      throw new OAuth2Exception("Invalid refresh token", e);
    }
  }
}
