/*
 * Issues and checks OAuth2 authorization codes, access tokens, refresh tokens and a browser OAuth2
 * cookie, encrypting each with the injected AESCryptographer. Grant methods look up the registered
 * app by client id, validate the redirect URI, and check the device, the item license and the
 * per-user app sessions. They then compute expiry minutes and build the encrypted response through
 * buildAccessTokenResponse. Validation methods recheck decrypted tokens against the stored app and
 * user session generations and against expiry, so changing a stored generation rejects tokens that
 * carry the old value. Sessions are identified by the SHA hash of the refresh token string, which
 * links the refresh, disconnect, reconnect and session-validity calls.
 */
package com.esri.gw.oauth2;

import com.esri.gw.GWEnvironment;
import com.esri.gw.async.messages.UpdateUserAppLastLoginMessage;
import com.esri.gw.broadcast.JobMessageBroadcaster;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWDevice;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemInfo;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWItemUserEntitlements;
import com.esri.gw.data.GWItemUserSession;
import com.esri.gw.data.GWListing;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.db.HashUtil;
import com.esri.gw.resource.Messages;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.security.AccessToken;
import com.esri.gw.security.GWSecurityPermissions;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAuth2Provider {
  
  /**
   * Status passed with OAuth2Exception when a user session generation mismatches or a refresh
   * token has expired.
   */
  private static final int INVALID_TOKEN_STATUS = 498;
  
  public static final String PLATFORM_APP_CLIENT_ID = "";
  public static final String MY_ESRI_APP_CLIENT_ID = "";

  public static final String PRO_APP_CLIENT_ID = "";
  public static final String UNLICENSED_PRO_APP_CLIENT_ID = "";
  /**
   * Limit used by checkUserSession: a user who already has this many unexpired sessions for the
   * item can only continue one of them.
   */
  public static final int MAX_USER_PRO_APP_SESSIONS = 3;

  /** the apps whose user sessions are counted and may be disconnected */
  public static final Set<String> SESSION_SUPPORTED_APPS = Collections.singleton(PRO_APP_CLIENT_ID);

  /** A flag that code flips (OAuth2RelayState.encrypt). */
  public static boolean flag;
  
  /**
   * Default lifetime of 20160 minutes, which is 14 days; used when a request sets no expiration
   * and for the cookie token.
   */
  private static final int DEFAULT_EXPIRATION_MINUTES = 20160;
  
  // 30 days...
  private static final long LICENSE_GRACE_PERIOD_MILLIS = 30 * 24 * 60 * 60 * 1000L;
  
  private static final Log log = LogFactory.getLog(OAuth2Provider.class);

  /**
   * SKIP_APPROVAL_CLIENT_IDS reads this key during class initialization, and static fields
   * initialize in textual order, so it must stay declared above that set or it would still be null
   * when read.
   */
  private static final int[] SKIP_APPROVAL_KEY = { 70, 52, 93, 121, 16 };

  /**
   * COOKIE_CLIENT_IDS reads this key during class initialization, so it must stay declared above
   * that set.
   */
  private static final int[] COOKIE_CLIENT_KEY = { 110, 123, 120, 92, 2 };

  /**
   * Client ids for which canSkipApproval returns true; filled once at class initialization by
   * decoding each entry with SKIP_APPROVAL_KEY.
   */
  private static final Set<String> SKIP_APPROVAL_CLIENT_IDS = new HashSet<String>(){
    private static final long serialVersionUID = 1L;
    {
    // clients that may skip the approval step
    add(decode("", SKIP_APPROVAL_KEY));
    add(decode("", SKIP_APPROVAL_KEY));
    add(decode("", SKIP_APPROVAL_KEY));
    add(decode("", SKIP_APPROVAL_KEY));
    }
  };

  /**
   * Client ids for which shouldSetOAuth2Cookie returns true; decoded with COOKIE_CLIENT_KEY at
   * class initialization.
   */
  private static final Set<String> COOKIE_CLIENT_IDS = new HashSet<String>(){
    private static final long serialVersionUID = 1L;
    {
    // clients that get the oauth2 cookie set via the oauth2 flow
    add(decode("", COOKIE_CLIENT_KEY));
    add(decode("", COOKIE_CLIENT_KEY));
    }
  };
  
  /**
   * Encrypts and decrypts access tokens, refresh tokens, authorization codes and relay states.
   * This and the collaborators below arrive through the setters and are read without null checks,
   * so they must be set before any token method runs.
   */
  protected AESCryptographer crypto;
  /**
   * database supplies users, accounts, registered apps, items and devices; content handles item
   * provisions, entitlements, item user sessions and device registration.
   */
  protected GWDatabase database;
  protected GWSecurityPermissions perms;
  protected GWContent content;
  protected GWCommunity community;
  protected JobMessageBroadcaster jobMessageBroadcaster;
  protected GWEnvironment environment;
  protected String portalHostname;
  /**
   * Base domain passed into the cookie built by setOAuth2Cookie; deleteOAuth2Cookie uses its own
   * orgUrlBase parameter instead.
   */
  protected String orgUrlBase;
  
  /**
   * Callers dereference the result without checks, because a null id or an unknown app throws; an
   * unknown app throws with the invalid-client error type.
   */
  public GWRegisteredApp getApp(String clientId) {
    if (clientId == null) throw new OAuth2Exception(STRINGS[39]);
    GWRegisteredApp app = database.getRegisteredAppByClientId(clientId);
    if (app == null) throw new OAuth2Exception(OAuth2Exception.INVALID_CLIENT_ID_ERROR_TYPE, STRINGS[36]);
    return app;
  }
  
  /**
   * issues an access token, and a refresh token unless the token response type was requested
   */
  public OAuth2AccessTokenResponse generateAccessToken(OAuth2Request request) {
    String clientId = request.getClientId();
    GWRegisteredApp app = getApp(clientId);
    validateRedirectUri(request.getRedirectUri(), app.getRedirectUris());
    
    String username = request.getUsername();
    if (username == null) throw new OAuth2Exception(STRINGS[2]);
    GWUser user = database.getUser(username);
    String orgId = (user == null ? null : user.getAccountId());
    GWAccount account = (orgId == null ? null : database.getAccount(orgId));

    // Throws for a listed item the user may not use; a non-null result is a warning key attached
    // to the token below.
    String licenseMessageWarning = checkItemLicense(user, database.getItem(app.getItemId()));
    String deviceId = request.getDeviceId();
    // A device id must name a device registered to this user and client. With no device id and
    // isRegisterDevice set, a new device is registered and its id goes into the token.
    checkDevice(user, deviceId, clientId);
    if (GWUtil.isEmpty(deviceId) && request.isRegisterDevice()) {
      deviceId = createDevice(clientId, username).getDeviceId();
    }
    
    boolean isIncludeRefreshToken = (!request.isTokenResponseType());  // generate a refresh token?
    
    // With a refresh token the access token is held to at most 30 minutes; without one, the app
    // branch defaults to 120 minutes (see computeExpirationMinutes).
    AccessToken accessToken = buildAccessToken(user, account, app, 
        computeExpirationMinutes(request, account, true, isIncludeRefreshToken), deviceId);
    
    if (!GWUtil.isEmpty(licenseMessageWarning)) {
      accessToken.setMessageParams(licenseMessageWarning, Messages.getString(licenseMessageWarning));
    }
    
    // The refresh lifetime comes from the non-access branch: the requested value capped by the
    // account maximum, or 20160 when nothing was requested. 0 is passed when no refresh token is
    // built.
    int refreshTokenExpirationMinutes = (isIncludeRefreshToken ? getTokenExpirationMinutes(request, account) : 0);
    OAuth2AccessTokenResponse tokenResponse = buildAccessTokenResponse(accessToken, isIncludeRefreshToken, refreshTokenExpirationMinutes); 
    // Only responses without a refresh token carry the request's persist flag.
    if (!isIncludeRefreshToken) {
      tokenResponse.setPersist(request.isPersist());
    }
    
    tokenResponse.setJoin(request.getJoin());
    
    return tokenResponse;
  }  
  
  /**
   * The user's and app's session generations are copied into the token, so validateAccessToken and
   * validateRefreshToken reject it once either stored generation changes. ssl follows the
   * account's all-SSL setting and is false without an account.
   */
  private AccessToken buildAccessToken(GWUser user, GWAccount account, GWRegisteredApp app, int expirationMinutes, String deviceId) {
    AccessToken accessToken = AccessToken.newOAuth2AccessToken();
    accessToken.setUsername(user.getUsername());
    accessToken.setUserOrgId(user.getAccountId());
    accessToken.setUserSessionGeneration(user.getSessionGeneration());
    accessToken.setOauthClientId(app.getClientId());
    accessToken.setAppSessionGeneration(app.getSessionGeneration());
    accessToken.setOauthClientOrgId(getClientOrgId(app));
    accessToken.setSsl(account != null && account.isAllSSL());
    accessToken.setExpiresInMinutes(expirationMinutes);
    accessToken.setDeviceId(deviceId);
    return accessToken;
  }
  
  public String generateAuthorizationCode(OAuth2Request request) {
    String clientId = request.getClientId();
    GWRegisteredApp app = getApp(clientId);
    String redirectUri = request.getRedirectUri();
    validateRedirectUri(redirectUri, app.getRedirectUris());
    
    String username = request.getUsername();
    if (username == null) throw new OAuth2Exception(STRINGS[2]);
    GWUser user = database.getUser(username);
    String orgId = (user == null ? null : user.getAccountId());
    GWAccount account = (orgId == null ? null : database.getAccount(orgId));

    GWItem item = database.getItem(app.getItemId());
    checkItemLicense(user, item);
    // This call passes a null session id, so the final membership test in checkUserSession cannot
    // pass. A user already at the session limit is rejected unless an earlier branch returns.
    checkUserSession(user, item, app, null, false);

    String deviceId = request.getDeviceId();
    checkDevice(user, deviceId, clientId);
    if (GWUtil.isEmpty(deviceId) && request.isRegisterDevice()) {
      deviceId = createDevice(clientId, username).getDeviceId();
    }

    // The code itself lives 60,000 ms. The minutes value, computed like a refresh token lifetime,
    // is stored inside the code.
    long expirationDate = System.currentTimeMillis() + (1000 * 60); // Expire in 1 minute.
    int expirationMinutes = getTokenExpirationMinutes(request, account);
    OAuth2AuthorizationCode authorizationCode = new OAuth2AuthorizationCode(username, clientId, expirationDate, redirectUri, expirationMinutes, request.getJoin(), deviceId, request.getSessionName());
    // All fields become one encrypted string; validateAuthorizationCode decrypts it with the same
    // crypto.
    return authorizationCode.encrypt(crypto);
  }
  
  /**
   * issues an app access token without a refresh token
   */
  public OAuth2AccessTokenResponse generateAppAccessToken(OAuth2Request request) {
    String clientId = request.getClientId();
    GWRegisteredApp app = getApp(clientId);
    String secret = request.getClientSecret();
    // The client secret must match exactly. The token gets no username, so validateAccessToken
    // skips the user checks for it.
    if (!secret.equals(app.getClientSecret())) throw new OAuth2Exception(STRINGS[5]);  
    // The authorizing org is the account that owns the app's item. Its maximum caps the expiry,
    // which defaults to 120 minutes; for example, a maximum of 60 gives 60.
    String authorizingOrgId = getClientOrgId(app);
    GWAccount authorizingOrg = authorizingOrgId == null ? null : database.getAccount(authorizingOrgId);
    AccessToken token = AccessToken.newOAuth2AccessToken();
    token.setOauthClientId(app.getClientId());
    token.setAppSessionGeneration(app.getSessionGeneration());
    token.setOauthClientOrgId(authorizingOrgId);
    token.setExpiresInMinutes(computeExpirationMinutes(request, authorizingOrg, true, false));
    
    OAuth2AccessTokenResponse tokenResponse = buildAccessTokenResponse(token, false, 0); // includeRefreshToken = false, refreshTokenExpirationMinutes = 0
    return tokenResponse;
  }

  /**
   * Device tokens carry a device id and the app item's org instead of a user, and always come with
   * a refresh token of the given lifetime. A lifetime of -1 makes that refresh token never expire.
   */
  public OAuth2AccessTokenResponse generateDeviceToken(String deviceId, GWRegisteredApp app, int expirationMinutes) {
    AccessToken token = AccessToken.newOAuth2AccessToken();
    token.setOauthClientId(app.getClientId());
    token.setAppSessionGeneration(app.getSessionGeneration());
    token.setDeviceId(deviceId);
    token.setDeviceOrgId(getClientOrgId(app));
    OAuth2AccessTokenResponse tokenResponse = buildAccessTokenResponse(token, true, expirationMinutes);
    return tokenResponse;
  }
  
  public OAuth2AccessTokenResponse generateAccessTokenFromRefreshToken(OAuth2RefreshToken refreshToken) {
    if (refreshToken == null) throw new OAuth2Exception(STRINGS[1]);
    // The expiry is set on copy()'s result, not on the token held by refreshToken.
    AccessToken token = refreshToken.getOriginalAccessToken().copy();
    String orgId = token.getUserOrgId();
    GWAccount account = (orgId == null ? null : database.getAccount(orgId));
    // Access tokens minted from a refresh token live 30 minutes, or less under a lower org
    // maximum. A maximum of 10 gives 10, 60 gives 30, and -1 leaves 30.
    int userSpecifiedExpirationMinutes = (account == null ? -1 : account.getMaxTokenExpirationMinutes());
    int expirationMinutes = 30;
    if ((account != null) && (userSpecifiedExpirationMinutes != -1)) {
      expirationMinutes = Math.min(userSpecifiedExpirationMinutes, expirationMinutes);
    }
    token.setExpiresInMinutes(expirationMinutes);
    OAuth2AccessTokenResponse tokenResponse = buildAccessTokenResponse(token, false, 0); // includeRefreshToken = false, refreshTokenExpirationMinutes = 0
    return tokenResponse;
  }
  
  private OAuth2AccessTokenResponse buildAccessTokenResponse(AccessToken accessToken, boolean isIncludeRefreshToken, int refreshTokenExpirationMinutes) {
    OAuth2RefreshToken refreshToken = null;
    if (isIncludeRefreshToken) {
      refreshToken = new OAuth2RefreshToken(accessToken);
      // -1 marks a refresh token with no expiry; checkExpires accepts -1 as never expired.
      if (refreshTokenExpirationMinutes == -1) {
        refreshToken.setExpires(-1L);
      } else {
        refreshToken.setExpiresInMinutes(refreshTokenExpirationMinutes);
      }
    }
    // Both tokens are encrypted here, and the unencrypted access token is passed along in the
    // response too.
    OAuth2AccessTokenResponse tokenResponse = new OAuth2AccessTokenResponse(accessToken.encrypt(crypto), accessToken.getExpiresInSeconds(), accessToken.getUsername(),
        (refreshToken == null ? null : refreshToken.encrypt(crypto)), accessToken.isSsl(), accessToken);
    return tokenResponse;
  }
  
  /**
   * An app's org is the account owning its registered item; the result is null when the item is
   * missing.
   */
  public String getClientOrgId(GWRegisteredApp app) {
    GWItem item = database.getItem(app.getItemId());
    return (item == null ? null : item.getAccountId());
  }
  
  public OAuth2AuthorizationCode validateAuthorizationCode(OAuth2Request request) {
    String authCode = request.getCode();
    if (authCode == null) throw new OAuth2Exception(STRINGS[35]);
    OAuth2AuthorizationCode code = OAuth2AuthorizationCode.decrypt(authCode, crypto);
    String clientId = code.getClientId();
    GWRegisteredApp app = getApp(clientId);
    // Codes expire 60 seconds after issue (see generateAuthorizationCode).
    checkExpiresWithMessage(code.getExpires(), STRINGS[34]);
    // The redirect URI stored in the code must still be registered, and the request must send the
    // same URI again.
    validateRedirectUri(code.getRedirectUri(), app.getRedirectUris());
    // The secret is compared only when the request supplies one.
    if (request.getClientSecret() != null && !request.getClientSecret().equals(app.getClientSecret())) throw new OAuth2Exception(STRINGS[5]);
    if (!request.getClientId().equals(clientId)) throw new OAuth2Exception(STRINGS[36]);
    if (!request.getRedirectUri().equals(code.getRedirectUri())) throw new OAuth2Exception(STRINGS[26]);
    if (code.getUsername() == null) throw new OAuth2Exception(STRINGS[2]);
    return code;
  }
  
  public boolean validateAccessToken(AccessToken token) {
    if (token == null) throw new OAuth2Exception(STRINGS[25]);
    GWRegisteredApp app = getApp(token.getOAuthClientId());
    // Fails if the app's session generation changed since the token was issued.
    checkSessionGeneration(token.getAppSessionGeneration(), app.getSessionGeneration());
    checkExpiresWithMessage(token.getExpires(), STRINGS[24]);
    
    String username = token.getUsername();
    // App-only tokens have no username and skip the user checks.
    if (username != null) {
      GWUser user = database.getUser(username);
      if (user == null) throw new OAuth2Exception(STRINGS[2]);
      checkUserSessionGeneration(token.getUserSessionGeneration(), user.getSessionGeneration());
    }
    return true;
  }

  public OAuth2RefreshToken validateRefreshToken(OAuth2Request request) {
    String refreshString = request.getRefreshToken();
    if (refreshString == null) throw new OAuth2Exception(STRINGS[1]);
      
    OAuth2RefreshToken refreshToken = OAuth2RefreshToken.decrypt(refreshString, crypto);
    // A refresh token may only be used by the client it was issued to.
    if (!request.getClientId().equals(refreshToken.getOriginalAccessToken().getOAuthClientId())) throw new OAuth2Exception(STRINGS[0]);
    
    // The session id is the SHA hash of the raw refresh string. It is the same id that
    // disconnectSession stores and that setOrUpdateItemUserSessionValidity records.
    String sessionId = refreshTokenToSessionId(refreshString);

    return validateRefreshToken(refreshToken, sessionId, isDisconnectReconnectGrant(request.getGrantType()));
  }

  private boolean isDisconnectReconnectGrant(String grantType) {
    return (grantType != null) && (grantType.equals(STRINGS[7]) || grantType.equals(STRINGS[6]));
  }
  
  public OAuth2RefreshToken validateRefreshToken(OAuth2RefreshToken refreshToken, String sessionId, boolean isDisconnectReconnectGrant) {
    if (refreshToken == null) throw new OAuth2Exception(STRINGS[1]);
    
    AccessToken originalAccessToken = refreshToken.getOriginalAccessToken();
    GWRegisteredApp app = getApp(originalAccessToken.getOAuthClientId());
    checkSessionGeneration(originalAccessToken.getAppSessionGeneration(), app.getSessionGeneration());
    // Unlike checkExpiresWithMessage, checkExpires lets -1 through as never expiring.
    checkExpires(refreshToken.getExpires());

    String username = originalAccessToken.getUsername();
    GWUser user = (username == null ? null : database.getUser(username));
    GWItem item = database.getItem(app.getItemId());
    // Tokens without a username, such as device or app tokens, skip the user lookup. A user-bound
    // token whose user no longer exists fails.
    if (!GWUtil.isEmpty(username)) {
      if (user == null) throw new OAuth2Exception(STRINGS[2]);
      checkUserSessionGeneration(originalAccessToken.getUserSessionGeneration(), user.getSessionGeneration());
    }

    // For a listed, user-licensed item this may throw, or return a warning key that is attached to
    // the original token.
    String licenseMessageWarning = checkItemLicense(user, item);
    if (!GWUtil.isEmpty(licenseMessageWarning)) {
      originalAccessToken.setMessageParams(licenseMessageWarning, Messages.getString(licenseMessageWarning));
    }
    
    // disconnected user session check (by username + sessionId)
    checkUserSession(user, item, app, sessionId, isDisconnectReconnectGrant);
    
    return refreshToken;
  }

  public boolean disconnectSession(OAuth2Request request, OAuth2RefreshToken refreshToken) {
    AccessToken originalAccessToken = refreshToken.getOriginalAccessToken();
    // Only tokens issued to the client id compared here may disconnect; other clients are refused.
    if (! "".equals(originalAccessToken.getOAuthClientId())) {
      throw new OAuth2Exception(STRINGS[12]);
    }
    
    Date disconnectedUntil = request.getDisconnectedUntil();
    // The disconnect must end in the future and, when the account has an expiry date, not after
    // that date.
    if (disconnectedUntil == null || disconnectedUntil.getTime() <= System.currentTimeMillis()) {
      throw new OAuth2Exception(STRINGS[18]);
    }
    String username = originalAccessToken.getUsername();
    GWUser user = (username == null ? null : database.getUser(username));
    GWAccount account = database.getAccount(user.getAccountId());
    if (account != null) {
      Date expDate = account.getExpDate();
      if (expDate != null && expDate.before(disconnectedUntil)) {
        throw new OAuth2Exception(OAuth2Exception.DISCONNECTED_UNTIL_DATE_INVALID_ERROR_TYPE, STRINGS[19], Messages.getString(STRINGS[19]));
      }
    }
    GWRegisteredApp app = database.getRegisteredAppByClientId(originalAccessToken.getOAuthClientId());
    GWItem item = app == null ? null : database.getItem(app.getItemId());
    GWItemProvision itemProvision = content.getItemProvision(item.getId(), user.getAccountId());
    GWItemUserEntitlements itemEntitlements = itemProvision == null ? null : content.getItemProvisionEntitlementsForUser(itemProvision, user.getUsername());
    // A user without entitlements, or one already disconnected, cannot disconnect.
    if (itemEntitlements == null || itemEntitlements.isDisconnected()) {
      throw new OAuth2Exception(STRINGS[16]);
    }
    // Stores the hashed session id together with the start and end dates on the provision, so
    // reconnectSession can match it later.
    boolean result = database.updateItemProvisionUserDisconnectedInfo(itemProvision, username, refreshTokenToSessionId(request.getRefreshToken()), new Date(), disconnectedUntil);
    // Updating the session validity with a null end date is best effort: a failure is only logged,
    // and the stored disconnect result is still returned.
    try {
      request.setUsername(username);
      setOrUpdateItemUserSessionValidity(request, request.getRefreshToken(), null);
    } catch (Exception ex) {
      log.warn(STRINGS[17], ex);
    }
    return result;
  }
  
  public boolean reconnectSession(OAuth2Request request, OAuth2RefreshToken refreshToken) {
    AccessToken originalAccessToken = refreshToken.getOriginalAccessToken();
    if (! "".equals(originalAccessToken.getOAuthClientId())) {
      throw new OAuth2Exception(STRINGS[12]);
    }
    String username = originalAccessToken.getUsername();
    GWUser user = (username == null ? null : database.getUser(username));
    GWRegisteredApp app = database.getRegisteredAppByClientId(originalAccessToken.getOAuthClientId());
    GWItem item = app == null ? null : database.getItem(app.getItemId());
    GWItemProvision itemProvision = content.getItemProvision(item.getId(), user.getAccountId());
    GWItemUserEntitlements itemEntitlements = itemProvision == null ? null : content.getItemProvisionEntitlementsForUser(itemProvision, user.getUsername());
    // The reverse of disconnectSession: the user must currently be disconnected.
    if (itemEntitlements == null || !itemEntitlements.isDisconnected()) {
      throw new OAuth2Exception(STRINGS[14]);
    }
    String refreshTokenSessionId = refreshTokenToSessionId(request.getRefreshToken());
    // Only the session that disconnected can reconnect, matched by the hash of the presented
    // refresh token.
    if (!refreshTokenSessionId.equals(itemEntitlements.getDisconnectedSessionId())) {
      throw new OAuth2Exception(STRINGS[13]);
    }
    // A null session id and null dates clear the disconnect state.
    boolean result = database.updateItemProvisionUserDisconnectedInfo(itemProvision, username, null, null, null);
    return result;
  }
  
  public void setOrUpdateItemUserSessionValidity(OAuth2Request oreq, String refreshTokenString, Date validUntil) {
    // Does nothing unless a refresh token is given, the request's client id equals the compared
    // literal and a username is set. Otherwise content records the session under the refresh
    // token's hash, with its name and validUntil.
    if (GWUtil.isEmpty(refreshTokenString) || !"".equals(oreq.getClientId()) || GWUtil.isEmpty(oreq.getUsername())) {
      return;
    }
    GWRegisteredApp app = database.getRegisteredAppByClientId(oreq.getClientId());
    content.setOrUpdateItemUserSessionValidity(database.getUser(oreq.getUsername()), 
                                       database.getItem(app.getItemId()), 
                                       refreshTokenToSessionId(refreshTokenString),
                                       oreq.getSessionName(),
                                       validUntil);
  }
  
  public OAuth2RelayState newRelayState(String state) {
    // A null state yields null rather than an exception.
    return (state == null ? null : OAuth2RelayState.decrypt(state, crypto));
  }

  public String encryptRelayState(OAuth2RelayState relayState) {
    return relayState.encrypt(crypto);
  }
  
  public String refreshTokenToSessionId(String refreshTokenString) {
    // The same refresh string always maps to the same id, so any later request carrying that token
    // can recompute it; null maps to null.
    return (refreshTokenString == null ? null : HashUtil.getSHAHash(refreshTokenString));
  }
  
  /**
   * get the best oauth2 cookie, or null if none exists
   */
  public OAuth2Cookie getOAuth2Cookie(HttpServletRequest req, HttpServletResponse resp) {
    try {
      String domain = getCookieDomain(req);
      String urlKey = community.getUrlKey(req);
      OAuth2Cookie oauth2Cookie = findOAuth2Cookie(req, urlKey);
      if (oauth2Cookie == null) return null;
      
      String tokenString = oauth2Cookie.getToken();
      AccessToken token = AccessToken.decrypt(tokenString, crypto);
      // An expired or foreign-client token also deletes the cookie in the browser, so the stale
      // cookie is not sent again.
      if (token.getExpires() < System.currentTimeMillis()) {
        expireOAuth2Cookie(resp, domain);
        return null;
      }
      if (!"".equals(token.getOAuthClientId())) {
        expireOAuth2Cookie(resp, domain);
        return null;
      }
      // A cookie for another org's url key is ignored but left in place.
      if (GWUtil.isEmpty(urlKey) || urlKey.equalsIgnoreCase(oauth2Cookie.getUrlKey())) {
        return oauth2Cookie;
      }
      return null;
    } catch (Exception ex) {
      // Any decode or decrypt failure is logged and treated as no cookie.
      log.warn(STRINGS[38], ex);
      return null;
    }
  }
  
  /**
   * set the oauth2 cookie for the specified user
   */
  public void setOAuth2Cookie(GWUser user, boolean persist, HttpServletRequest req, HttpServletResponse resp) {
    // Cookie tokens are bound to the PRO_APP_CLIENT_ID app; nothing is set when that app is not
    // registered.
    GWRegisteredApp app = database.getRegisteredAppByClientId(PRO_APP_CLIENT_ID);
    if (app == null) return;
    String orgId = user.getAccountId();
    GWAccount account = GWUtil.isEmpty(orgId) ? null : database.getAccount(orgId);
    // The lifetime is fixed at 20160 minutes and is not capped by the account maximum.
    int expirationMinutes = DEFAULT_EXPIRATION_MINUTES;
    AccessToken token = buildAccessToken(user, account, app, expirationMinutes, null);
    OAuth2Cookie cookie = OAuth2Cookie.newOAuth2Cookie(user, account, token.encrypt(crypto), token.getExpires(), orgUrlBase, environment.getPortalHostname(), persist);
    boolean secure = (account != null && account.isAllSSL());
    addOAuth2CookieToResponse(cookie, getCookieDomain(req), persist, resp, secure);
  }

  private void addOAuth2CookieToResponse(OAuth2Cookie cookie, String domain, boolean persist, HttpServletResponse resp, boolean secure) {
    Cookie browserCookie = null;
    // The value is the cookie's JSON, URL-encoded; findOAuth2Cookie reverses this with decodeUrl.
    browserCookie = new Cookie(STRINGS[3], GWUtil.encodeUrl(cookie.toJson().toString(), true));
    if (domain != null) {
      browserCookie.setDomain(domain);
    }
    browserCookie.setPath("");
    // A persistent cookie gets a max age matching the token expiry; 20160 minutes ahead gives
    // 1,209,600 seconds. Without one, the servlet default leaves a browser-session cookie.
    if (persist) {
      long maxAgeMillis = (cookie.getExpires() - System.currentTimeMillis());
      browserCookie.setMaxAge((int) (maxAgeMillis / 1000L));
    }
    if (secure) {
      browserCookie.setSecure(true);
    }
    resp.addCookie(browserCookie);  
  }

  private void expireOAuth2Cookie(HttpServletResponse resp, String domain) {
    Cookie browserCookie = new Cookie(STRINGS[3], "");
    if (domain != null) {
      browserCookie.setDomain(domain);
    }
    browserCookie.setPath("");
    // Max age 0 tells the browser to delete the cookie; the domain and path must match those used
    // when setting it.
    browserCookie.setMaxAge(0);
    resp.addCookie(browserCookie);  
  }

  /**
   * expire the oauth2 cookie for the request's domain and, if there is an org url key, for the org domain
   */
  public void deleteOAuth2Cookie(HttpServletRequest req, HttpServletResponse resp, String orgUrlBase) {
    expireOAuth2Cookie(resp, getCookieDomain(req));
    
    String orgUrlKey = community.getUrlKey(req);
    if (!GWUtil.isEmpty(orgUrlKey)) {
      // Also expires a copy under the org domain, formatted from the url key and the orgUrlBase
      // parameter, which shadows the field of the same name.
      expireOAuth2Cookie(resp, String.format(STRINGS[15], orgUrlKey, orgUrlBase));
    }
  }
  

  /**
   * pick the oauth2 cookie matching the urlKey, if specified, preferring the newest
   */
  private OAuth2Cookie findOAuth2Cookie(HttpServletRequest req, String urlKey) {
    Cookie[] cookies = req.getCookies();
    List<OAuth2Cookie> oauth2Cookies = new ArrayList<>();
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        // Names compare case-insensitively. A value that fails URL decoding or JSON parsing is
        // skipped instead of aborting the search.
        if (STRINGS[3].equalsIgnoreCase(cookie.getName())) {
          // this is a possible client cookie
          try {
            String json = GWUtil.decodeUrl(cookie.getValue());
            oauth2Cookies.add(OAuth2Cookie.fromJson(new JSONObject(json)));
          } catch (Exception e) {
            // reject as possible client cookie
          }
        }
      }
    }
    if (oauth2Cookies.isEmpty()) return null;
    // Returns the newest cookie whose url key matches, or the newest overall when none matches or
    // no key is given.
    return Collections.min(oauth2Cookies, new OAuth2CookieComparator(this, urlKey));
  }
  
  /**
   * get the cookie domain for the request; on portal this is the server name itself
   */
  private String getCookieDomain(HttpServletRequest req) {
    String domain = req.getServerName();
    // Portal deployments scope the cookie to the exact host. Otherwise a suffix of the server name
    // is returned, or null when the first search finds no match.
    if (content.isPortal()) return domain;
    
    int posLastDot = domain.lastIndexOf("");
    if (posLastDot < 0) return null;
    int posSecondToLastDot = domain.lastIndexOf("", posLastDot - 1);
    if (posSecondToLastDot < 0) return "" + domain;
    return domain.substring(posSecondToLastDot);
  }
  
  private int getTokenExpirationMinutes(OAuth2Request request, GWAccount account) {
    // The lifetime for refresh tokens and authorization codes is the non-access branch of
    // computeExpirationMinutes.
    return computeExpirationMinutes(request, account, false, false);
  }
  
  private int computeExpirationMinutes(OAuth2Request request, GWAccount account, boolean isIncludeAccessDefault, boolean isIncludeRefreshToken) {
    int result = -1;
    boolean expirationSet = request.isExpirationSet();
    // -1 means the account sets no maximum.
    int maxUserSpecifiedExpirationMinutes = (account == null ? -1 : account.getMaxTokenExpirationMinutes());
    if (isIncludeAccessDefault) {
      if (isIncludeRefreshToken) {
        // generating an access token and refresh token at the same time... limit access token expiration to 30 minutes
        int expirationMinutes = -1;
        if (expirationSet) {
          expirationMinutes = request.getExpiration();
          // A request of 0 or less, or of 30 and more, falls back to the default. A value of 1 to
          // 29 is returned as is, without the account maximum; for example, 45 becomes 30, or 10
          // under a maximum of 10.
          if (expirationMinutes <= 0) {
            expirationMinutes = -1;
          } else {
            if (expirationMinutes >= 30) {
              expirationMinutes = -1;
            }
          }
        }        
        if (expirationMinutes != -1) {
          result = expirationMinutes;
        } else {
          if (maxUserSpecifiedExpirationMinutes == -1) {
            result = 30;
          } else {
            result = Math.min(30, maxUserSpecifiedExpirationMinutes);
          }
        }
      } else {
        // generating an access token for an app... default to a 2 hour expiration as long as it is under the max.
        int expirationMinutes = (expirationSet ? request.getExpiration() : 120);
        // Example: with nothing requested and an account maximum of 60, min(120, 60) gives 60.
        // With no maximum, the requested value passes through unchanged, even 0 or a negative
        // value.
        if (maxUserSpecifiedExpirationMinutes == -1) {
          result = expirationMinutes;
        } else {
          result = Math.min(expirationMinutes, maxUserSpecifiedExpirationMinutes);
        }
      }
    } else {
      // default to tokenExpirationMinutes or 2 weeks if unspecified in request
      if (expirationSet) {
        // A request of -1 yields -1 with or without a maximum, since min(-1, max) is -1.
        // buildAccessTokenResponse turns that into a refresh token that never expires.
        if (maxUserSpecifiedExpirationMinutes == -1) {
          result = request.getExpiration();
        } else {
          result = Math.min(request.getExpiration(), maxUserSpecifiedExpirationMinutes);
        }
      } else {
        // The account maximum does not apply here: the result is 20160 minutes even when the
        // account allows less.
        result = DEFAULT_EXPIRATION_MINUTES;
      }
    }
    return result;
  }
  
  /**
   * The device returned by content.registerDevice replaces the local one, so callers read the id
   * assigned on registration.
   */
  private GWDevice createDevice(String clientId, String username) {
    GWDevice device = new GWDevice();
    device.setClientId(clientId);
    device.setUsername(username);
    device = content.registerDevice(device);
    return device;
  }
 
  private boolean checkDevice(GWUser user, String deviceId, String clientId) {
    if (GWUtil.isEmpty(deviceId)) return true;
    GWDevice device = database.getDevice(deviceId);
    // A device id must name an existing device registered to the same user and client, otherwise
    // the request fails.
    if (device == null || !user.getUsername().equals(device.getUsername()) || !clientId.equals(device.getClientId())) {
      throw new OAuth2Exception(STRINGS[4]);
    }
    // A successful check also writes the device back through content.updateDevice.
    content.updateDevice(device);
    return true;
  }
  
  // checks if the Item is Licensed by User or Org and if the 
  // user or org license is still valid
  // throws an exception if the license is invalid
  private String checkItemLicense(GWUser user, GWItem item) {
    String licenseMessageWarning = null;
    // Missing and unlisted items need no license; both cases return null, meaning no warning.
    if (item == null) return licenseMessageWarning;
    if (!(item.isListed())) return licenseMessageWarning;
    String errorString = STRINGS[8];
    // A null user fails here for any listed item.
    if (user == null || !perms.canAccess(user, item)) {
      throw new OAuth2Exception(STRINGS[8]);
    }
    
    GWItemInfo itemInfo = content.getItemInfo(item.getId());
    GWListing listing = (itemInfo == null ? null : itemInfo.getListing());
    boolean isUserLicensed = (listing == null ? false : listing.isLicenseByUser());
    // Only listings licensed per user go on to the provision and entitlement checks.
    if (!isUserLicensed) {
      return licenseMessageWarning;
    }
    
    GWItemProvision itemProvision = content.getItemProvision(item.getId(), user.getAccountId());
    if (itemProvision == null) {
      throw new OAuth2Exception(STRINGS[8]);
    }
    
    GWItemUserEntitlements userEntitlements = content.getItemProvisionEntitlementsForUser(itemProvision, user.getUsername());
    if (userEntitlements == null) {
      throw new OAuth2Exception(STRINGS[8]);
    }
    
    // if the user entitlements are not valid, enforce them only once the grace period
    // since the org entitlements were last modified is over.
    if (!content.areUserEntitlementsValid(itemProvision)) {
      long today = System.currentTimeMillis();
      long originalOrgEntitlementsModifiedDate = itemProvision.getOrgEntitlements().getEntitlementsModified().getTime();
      // The grace period is 30*24*60*60*1000L = 2,592,000,000 ms. The trailing 1000L makes the
      // last multiplication long; in int arithmetic it would overflow past 2,147,483,647.
      // Entitlements modified 29 days ago give a warning, and 31 days ago throw.
      boolean isOverGracePeriod = ((originalOrgEntitlementsModifiedDate + LICENSE_GRACE_PERIOD_MILLIS) < today);
      if (isOverGracePeriod) {
        throw new OAuth2Exception(OAuth2Exception.INVALID_LICENSE_ASSIGNMENT_ERROR_TYPE, STRINGS[10], Messages.getString(STRINGS[10]));
      } else {
        // flag to indicate that this user is being granted access, but the current license assignment is invalid
        licenseMessageWarning = STRINGS[9];
      }
    }
    
    // broadcast message to update the lastLoginDate.
    jobMessageBroadcaster.broadcastMessage(UpdateUserAppLastLoginMessage.newUpdateUserAppLastLoginMessage(itemProvision, user.getUsername(), new Date()).toJobMessage());
    return licenseMessageWarning;
  }
  
  private boolean checkUserSession(GWUser user, GWItem item, GWRegisteredApp app, String sessionId, boolean isDisconnectReconnectGrant) {
    // Session limits apply only to the app whose client id equals the literal compared here; any
    // other app passes.
    if (! "".equals(app.getClientId())) {
      return true;
    }
    
    GWItemProvision itemProvision = content.getItemProvision(item.getId(), user.getAccountId());
    GWItemUserEntitlements userEntitlements = (itemProvision == null ? null : content.getItemProvisionEntitlementsForUser(itemProvision, user.getUsername()));
    if (userEntitlements != null && userEntitlements.isDisconnected()) {
      // a disconnected user is only allowed through for a disconnect/reconnect grant of the disconnected session
      String disconnectedSessionId = userEntitlements.getDisconnectedSessionId();
      // A disconnected user may only run a disconnect or reconnect grant using the session that
      // was disconnected; every other request fails.
      if (!isDisconnectReconnectGrant || !disconnectedSessionId.equals(sessionId)) {
        throw new OAuth2Exception(OAuth2Exception.USER_DISCONNECTED_ERROR_TYPE, STRINGS[21], Messages.getString(STRINGS[21]));
      }
      return true;
    }

    GWItemUserSession session = content.getItemUserSession(sessionId, user.getUsername(), item.getId());
    // A terminated session always fails. A session still valid passes without counting against the
    // limit.
    if (session != null) {
      if (session.isTerminated()) {
        throw new OAuth2Exception(OAuth2Exception.SESSION_TERMINATED_ERROR_TYPE, STRINGS[22], Messages.getString(STRINGS[22]));          
      }
      Date validUntil = session.getValidUntil();
      if (validUntil != null && validUntil.after(new Date())) {
        return true;
      }
    }
        
    Date currentDate = new Date();
    Set <String> existingSessionIdsNotExpired = content.getItemUserSessionIdsWithValidityGreaterThan(user.getUsername(), item.getId(), currentDate);
    // With the limit of 3: two unexpired sessions let a new one start, while three let only those
    // three continue.
    if (existingSessionIdsNotExpired.size() < MAX_USER_PRO_APP_SESSIONS) {
      return true;
    }
    if (sessionId != null && existingSessionIdsNotExpired.contains(sessionId)) {
      return true;
    }
    
    throw new OAuth2Exception(OAuth2Exception.MAX_SESSIONS_EXCEEDED_ERROR_TYPE, STRINGS[23], Messages.getString(STRINGS[23]));
  }
  
  private boolean checkSessionGeneration(int currentGeneration, int registeredGeneration) {
    // An exact match is required, so any change to the app's stored generation rejects every older
    // token.
    boolean result = (currentGeneration == registeredGeneration);
    if (!result) {
      throw new OAuth2Exception(STRINGS[20]);
    }
    return result;
  }
  
  private boolean checkUserSessionGeneration(int currentGeneration, int registeredGeneration) {
    // A token generation of -1 skips the user generation comparison.
    boolean result = (currentGeneration == -1 || currentGeneration == registeredGeneration);
    if (!result) {
      throw new OAuth2Exception(INVALID_TOKEN_STATUS, STRINGS[11], OAuth2Exception.INVALID_SESSION_ERROR_TYPE);
    }
    return result;
  }
  
  private boolean checkExpiresWithMessage(long expires, String prefix) {
    // The comparison is strict, so a token expiring at this very millisecond is already invalid.
    boolean result = (expires > System.currentTimeMillis());
    if (!result) {
      throw new OAuth2Exception(prefix + STRINGS[37]);
    }
    return result;
  }

  private boolean checkExpires(long expires) {
    if (expires == -1) return true;
    boolean result = (expires > System.currentTimeMillis());
    if (!result) {
      throw new OAuth2Exception(INVALID_TOKEN_STATUS, STRINGS[33]);
    }
    return result;
  }

  public boolean validateRedirectUri(String actual, Set<String> allowedUris) {
    if (allowedUris == null) throw new OAuth2Exception(OAuth2Exception.INVALID_REDIRECT_URI_ERROR_TYPE, STRINGS[26]);
    // A redirect registered verbatim passes without any regex.
    if (allowedUris.contains(actual)) return true;
    // A redirect matching this pattern is refused unless it is registered verbatim.
    if (actual.matches(STRINGS[30])) {
      throw new OAuth2Exception(OAuth2Exception.INVALID_REDIRECT_URI_ERROR_TYPE, STRINGS[26]);
    }
    String wildcardString = STRINGS[28];
    for (String allowed : allowedUris) {
      // skip empty registered URIs
      if (GWUtil.isEmpty(allowed)) continue;
      String pattern = allowed;
      if (pattern.endsWith("")) {
        pattern = pattern.substring(0, pattern.length() - 1);
      }
      // the registered URI is literal text: only the wildcard stands for more
      pattern = Pattern.quote(pattern);
      if (allowed.indexOf(wildcardString) >= 0) {
        // Pattern.quote wraps text in \Q...\E. Replacing the wildcard inside it with \E, a regex
        // and \Q ends the literal, inserts the unquoted regex and resumes the literal. The first
        // argument is the quoted URI with the wildcard removed.
        pattern = String.format(STRINGS[29], Pattern.quote(allowed.replace(wildcardString, "")), Pattern.quote(allowed).replace(wildcardString, "\\E" + STRINGS[32] + "\\Q"));
      }
      // The first registered URI whose pattern matches the whole redirect accepts it. If none
      // matches, the method throws, so it never returns false.
      if (actual.matches(STRINGS[31] + pattern + STRINGS[27])) return true;
    }
    throw new OAuth2Exception(OAuth2Exception.INVALID_REDIRECT_URI_ERROR_TYPE, STRINGS[26]);
  }
 
  public boolean canSkipApproval(String clientId) {
    // Matches against the set decoded at class initialization; null never matches.
    return (clientId != null && SKIP_APPROVAL_CLIENT_IDS.contains(clientId));
  }
  
  public boolean shouldSetOAuth2Cookie(String clientId) {
    // Matches against the set decoded at class initialization; null never matches.
    return (clientId != null && COOKIE_CLIENT_IDS.contains(clientId));
  }
  
  public void setCrypto(AESCryptographer crypto) {
    this.crypto = crypto;
  }

  public void setDatabase(GWDatabase database) {
    this.database = database;
  }
  
  public void setSecurityPermissions(GWSecurityPermissions perms) {
    this.perms = perms;
  }

  public void setContent(GWContent content) {
    this.content = content;
  }
  
  public void setCommunity(GWCommunity community) {
    this.community = community;
  }

  public void setJobMessageBroadcaster(JobMessageBroadcaster jobMessageBroadcaster) {
    this.jobMessageBroadcaster = jobMessageBroadcaster;
  }
  
  public GWEnvironment getEnvironment() {
    return environment;
  }
  
  public void setPortalHostname(String portalHostname) {
    this.portalHostname = portalHostname;
  }

  public void setEnvironment(GWEnvironment environment) {
    this.environment = environment;
  }
  
  public void setOrgUrlBase(String orgUrlBase) {
    this.orgUrlBase = orgUrlBase;
  }

  // XORs each character with the key, cycling through its values
  private static String decode(String encoded, int[] key) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      // With a 5-entry key, character 5 wraps back to key[0] and character 6 uses key[1]. intern()
      // returns the pooled instance for equal strings.
      chars[i] = (char) (chars[i] ^ key[i % key.length]);
    }
    return new String(chars).intern();
  }

  private static String[] decodeAll(String[] encoded, int[] key) {
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(encoded[i], key);
    }
    return decoded;
  }

  /**
   * Must stay above STRINGS: that field's initializer runs decodeAll at class initialization and
   * would read a still-null key if this came later.
   */
  private static final int[] STRINGS_KEY = { 37, 90, 92, 87, 122 };

  /**
   * Messages, names and patterns used by index throughout the class, decoded once when the class
   * initializes.
   */
  private static final String[] STRINGS = decodeAll(new String[] {
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", ""
  }, STRINGS_KEY);

}
