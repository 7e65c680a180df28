package com.esri.gw.oauth2;

import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWUser;
import com.esri.gw.util.json.JSONObject;

/**
 * The browser cookie of a signed-in user: the user's access token, when it was made and expires,
 * the url key of the user's org, and whether it persists past the browser session.
 */
public class OAuth2Cookie {

  // the names of its JSON fields (kept hidden)
  private static final String USERNAME_FIELD = "";
  private static final String TOKEN_FIELD = "";
  private static final String EXPIRES_FIELD = "";
  private static final String CREATED_FIELD = "";
  private static final String URL_KEY_FIELD = "";
  private static final String PERSIST_FIELD = "";

  private String username;
  private String token;
  private long expires;
  private long created;
  private String urlKey;
  private boolean persist;

  /**
   * the cookie of the user, with the org's url key (the org url base and portal host name are not kept in it)
   */
  public static OAuth2Cookie newOAuth2Cookie(GWUser user, GWAccount account, String token, long expires,
      String orgUrlBase, String portalHostname, boolean persist) {
    OAuth2Cookie cookie = new OAuth2Cookie();
    cookie.username = user.getUsername();
    cookie.token = token;
    cookie.expires = expires;
    cookie.created = System.currentTimeMillis();
    cookie.urlKey = (account == null ? null : account.getUrlKey());
    cookie.persist = persist;
    return cookie;
  }

  public static OAuth2Cookie fromJson(JSONObject json) {
    OAuth2Cookie cookie = new OAuth2Cookie();
    cookie.username = json.optString(USERNAME_FIELD, null);
    cookie.token = json.optString(TOKEN_FIELD, null);
    cookie.expires = json.optLong(EXPIRES_FIELD);
    cookie.created = json.optLong(CREATED_FIELD);
    cookie.urlKey = json.optString(URL_KEY_FIELD, null);
    cookie.persist = json.optBoolean(PERSIST_FIELD);
    return cookie;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    json.put(USERNAME_FIELD, username);
    json.put(TOKEN_FIELD, token);
    json.put(EXPIRES_FIELD, expires);
    json.put(CREATED_FIELD, created);
    json.put(URL_KEY_FIELD, urlKey);
    json.put(PERSIST_FIELD, persist);
    return json;
  }

  public String getUsername() {
    return username;
  }

  public String getToken() {
    return token;
  }

  public long getExpires() {
    return expires;
  }

  public long getCreated() {
    return created;
  }

  public String getUrlKey() {
    return urlKey;
  }
}
