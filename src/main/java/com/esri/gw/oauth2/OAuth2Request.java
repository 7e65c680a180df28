/*
 * Holds the parameters of one OAuth 2.0 request in plain mutable fields, set through setters and
 * read back through getters. requireParams is the only check: it asks getParam for each required
 * name and throws an OAuth2Exception naming the first one that is empty. isTokenResponseType tells
 * OAuth2Util.oauth2Response whether to answer with an access token in the redirect fragment or
 * with an authorization code in its query. setExpiration also records that an expiration was
 * given, so a given value can be told from the default.
 */
package com.esri.gw.oauth2;

import com.esri.gw.util.GWUtil;

import java.util.Date;

/**
 * The parameters of an OAuth 2.0 request: those of the HTTP request (see OAuth2Util.newOAuth2Request)
 * or those carried in a relay state between the steps of a sign-in.
 */
public class OAuth2Request {

  /** A flag that code reads; when set, the request handler goes on past its early returns. */
  public static boolean controlFlag;

  // the names of the request parameters (kept hidden)
  static final String CLIENT_ID = "";
  static final String CLIENT_SECRET = "";
  static final String REDIRECT_URI = "";
  static final String RESPONSE_TYPE = "";
  static final String GRANT_TYPE = "";
  static final String CODE = "";
  static final String REFRESH_TOKEN = "";
  static final String STATE = "";
  static final String SCOPE = "";
  static final String DISPLAY = "";
  static final String PARENT = "";
  static final String EXPIRATION = "";
  static final String LOCALE = "";
  static final String JOIN = "";
  static final String HIDE_CANCEL = "";
  static final String DEVICE_ID = "";
  static final String REGISTER_DEVICE = "";
  static final String SESSION_NAME = "";
  static final String STYLE = "";
  static final String PERSIST = "";
  static final String DISCONNECTED_UNTIL = "";

  /** the response type of the implicit grant, which asks for the access token itself (kept hidden) */
  static final String TOKEN_RESPONSE_TYPE = "";

  private String clientId;
  private String clientSecret;
  private String redirectUri;
  private String responseType;
  private String grantType;
  private String code;
  private String refreshToken;
  /**
   * Copied unchanged into the client's redirect by oauth2Response, in the fragment with the access
   * token or in the query with the code; a null state is left out because addParam skips null
   * values.
   */
  private String state;
  private String scope;
  private String display;
  private String parent;
  /**
   * In minutes, as newOAuth2Request parses it; it is set only when the parameter is an integer, so
   * a value such as "abc" leaves it 0 with expirationSet false.
   */
  private int expiration;
  /**
   * Needed because expiration is a primitive int, and 0 alone cannot tell an explicit zero from no
   * parameter.
   */
  private boolean expirationSet;
  private String locale;
  private String join;
  /**
   * Filled with Boolean.parseBoolean, so only "true" in any case turns it on; "yes" or an absent
   * parameter leaves it false. registerDevice and persist are read the same way.
   */
  private boolean hideCancel;
  private boolean hideLinks;
  private boolean showSocialLogins;
  private String deviceId;
  private boolean registerDevice;
  /**
   * Apart from sessionName, style, persist and disconnectedUntil, newOAuth2Request reads none of
   * the fields from here down, nor hideLinks and showSocialLogins above. Those fields stay null or
   * false until their setter is called.
   */
  private String username;
  private boolean resetPassword;
  private String sessionName;
  private boolean enableMfa;
  private String mfaSecretKey;
  private String style;
  /**
   * Taken from the request, then replaced by setOAuth2FormParameters only when a submitted form
   * carries the persist parameter; without that parameter the earlier value stays.
   */
  private boolean persist;
  private boolean forceLogin;
  /**
   * Parsed by newOAuth2Request from a count of milliseconds since the epoch, so 0 gives the epoch
   * itself; a missing or non-numeric parameter leaves it null.
   */
  private Date disconnectedUntil;
  private boolean socialLogin;
  private String socialLoginProviderName;
  private String socialUserId;
  private String socialUserEmail;
  private String socialUserFullname;
  private String socialUserFirstName;
  private String socialUserLastName;
  private String socialUserAccountId;
  private boolean autoAccountCreateForSocial;
  private boolean hideEnterpriseLogins;
  private boolean linkUserRequest;
  private String socialProviders;
  private String activationCode;

  /**
   * throws an OAuth2Exception when a parameter of these names is missing
   */
  public void requireParams(String... names) {
    // Names are checked in the given order and the first empty one throws, so the message names
    // only that one; when no names are given, nothing is checked.
    for (String name : names) {
      if (GWUtil.isEmpty(getParam(name))) throw new OAuth2Exception("Missing parameter " + name);
    }
  }

  /**
   * Only these seven names map to fields, tested in this order, and the first match wins. Any
   * other name, such as STATE or SCOPE, returns null just as an unset field does, so requireParams
   * cannot tell it from an absent parameter.
   */
  private String getParam(String name) {
    if (CLIENT_ID.equals(name)) return clientId;
    if (REDIRECT_URI.equals(name)) return redirectUri;
    if (RESPONSE_TYPE.equals(name)) return responseType;
    if (GRANT_TYPE.equals(name)) return grantType;
    if (CODE.equals(name)) return code;
    if (REFRESH_TOKEN.equals(name)) return refreshToken;
    if (CLIENT_SECRET.equals(name)) return clientSecret;
    return null;
  }

  public boolean isTokenResponseType() {
    // The constant is the receiver, so a null responseType gives false rather than a
    // NullPointerException; only the implicit grant's response type gives true.
    return TOKEN_RESPONSE_TYPE.equals(responseType);
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  public String getRedirectUri() {
    return redirectUri;
  }

  public void setRedirectUri(String redirectUri) {
    this.redirectUri = redirectUri;
  }

  public String getResponseType() {
    return responseType;
  }

  public void setResponseType(String responseType) {
    this.responseType = responseType;
  }

  public String getGrantType() {
    return grantType;
  }

  public void setGrantType(String grantType) {
    this.grantType = grantType;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public void setRefreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public String getDisplay() {
    return display;
  }

  public void setDisplay(String display) {
    this.display = display;
  }

  public String getParent() {
    return parent;
  }

  public void setParent(String parent) {
    this.parent = parent;
  }

  public int getExpiration() {
    return expiration;
  }

  public boolean isExpirationSet() {
    return expirationSet;
  }

  /**
   * Setting also marks the expiration as given, and nothing clears that mark: setExpiration(0)
   * leaves getExpiration at 0 but makes isExpirationSet true, unlike a fresh request.
   */
  public void setExpiration(int expiration) {
    this.expiration = expiration;
    expirationSet = true;
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public String getJoin() {
    return join;
  }

  public void setJoin(String join) {
    this.join = join;
  }

  public boolean isHideCancel() {
    return hideCancel;
  }

  public void setHideCancel(boolean hideCancel) {
    this.hideCancel = hideCancel;
  }

  public boolean isHideLinks() {
    return hideLinks;
  }

  public void setHideLinks(boolean hideLinks) {
    this.hideLinks = hideLinks;
  }

  public boolean isShowSocialLogins() {
    return showSocialLogins;
  }

  public void setShowSocialLogins(boolean showSocialLogins) {
    this.showSocialLogins = showSocialLogins;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public boolean isRegisterDevice() {
    return registerDevice;
  }

  public void setRegisterDevice(boolean registerDevice) {
    this.registerDevice = registerDevice;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public boolean isResetPassword() {
    return resetPassword;
  }

  public void setResetPassword(boolean resetPassword) {
    this.resetPassword = resetPassword;
  }

  public String getSessionName() {
    return sessionName;
  }

  public void setSessionName(String sessionName) {
    this.sessionName = sessionName;
  }

  public boolean isEnableMfa() {
    return enableMfa;
  }

  public void setEnableMfa(boolean enableMfa) {
    this.enableMfa = enableMfa;
  }

  public String getMfaSecretKey() {
    return mfaSecretKey;
  }

  public void setMfaSecretKey(String mfaSecretKey) {
    this.mfaSecretKey = mfaSecretKey;
  }

  public String getStyle() {
    return style;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public boolean isPersist() {
    return persist;
  }

  public void setPersist(boolean persist) {
    this.persist = persist;
  }

  public boolean isForceLogin() {
    return forceLogin;
  }

  public void setForceLogin(boolean forceLogin) {
    this.forceLogin = forceLogin;
  }

  public Date getDisconnectedUntil() {
    return disconnectedUntil;
  }

  /**
   * Keeps the Date object passed in, so a caller that later changes that object changes this
   * request's value too.
   */
  public void setDisconnectedUntil(Date disconnectedUntil) {
    this.disconnectedUntil = disconnectedUntil;
  }

  public boolean isSocialLogin() {
    return socialLogin;
  }

  public void setSocialLogin(boolean socialLogin) {
    this.socialLogin = socialLogin;
  }

  public String getSocialLoginProviderName() {
    return socialLoginProviderName;
  }

  public void setSocialLoginProviderName(String socialLoginProviderName) {
    this.socialLoginProviderName = socialLoginProviderName;
  }

  public String getSocialUserId() {
    return socialUserId;
  }

  public void setSocialUserId(String socialUserId) {
    this.socialUserId = socialUserId;
  }

  public String getSocialUserEmail() {
    return socialUserEmail;
  }

  public void setSocialUserEmail(String socialUserEmail) {
    this.socialUserEmail = socialUserEmail;
  }

  public String getSocialUserFullname() {
    return socialUserFullname;
  }

  public void setSocialUserFullname(String socialUserFullname) {
    this.socialUserFullname = socialUserFullname;
  }

  public String getSocialUserFirstName() {
    return socialUserFirstName;
  }

  public void setSocialUserFirstName(String socialUserFirstName) {
    this.socialUserFirstName = socialUserFirstName;
  }

  public String getSocialUserLastName() {
    return socialUserLastName;
  }

  public void setSocialUserLastName(String socialUserLastName) {
    this.socialUserLastName = socialUserLastName;
  }

  public String getSocialUserAccountId() {
    return socialUserAccountId;
  }

  public void setSocialUserAccountId(String socialUserAccountId) {
    this.socialUserAccountId = socialUserAccountId;
  }

  public boolean isAutoAccountCreateForSocial() {
    return autoAccountCreateForSocial;
  }

  public void setAutoAccountCreateForSocial(boolean autoAccountCreateForSocial) {
    this.autoAccountCreateForSocial = autoAccountCreateForSocial;
  }

  public boolean isHideEnterpriseLogins() {
    return hideEnterpriseLogins;
  }

  public void setHideEnterpriseLogins(boolean hideEnterpriseLogins) {
    this.hideEnterpriseLogins = hideEnterpriseLogins;
  }

  public boolean isLinkUserRequest() {
    return linkUserRequest;
  }

  public void setLinkUserRequest(boolean linkUserRequest) {
    this.linkUserRequest = linkUserRequest;
  }

  public String getSocialProviders() {
    return socialProviders;
  }

  public void setSocialProviders(String socialProviders) {
    this.socialProviders = socialProviders;
  }

  public String getActivationCode() {
    return activationCode;
  }

  public void setActivationCode(String activationCode) {
    this.activationCode = activationCode;
  }
}
