package com.esri.gw.oauth2;

import com.esri.gw.data.GWIdp;
import com.esri.gw.saml.SAMLRequestHandler;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.util.GWUtil;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The steps of an OAuth 2.0 sign-in that the request handlers share: reading a request, handing it on
 * to the next page with its relay state, answering the client, and the pages of the sign-in.
 */
public class OAuth2Util {

  private static final Log log = LogFactory.getLog(OAuth2Util.class);

  // the names of the parameters and of the request handler's routes (kept hidden)
  static final String RELAY_STATE = "";
  private static final String USERNAME = "";
  private static final String PASSWORD = "";
  private static final String NEW_PASSWORD = "";
  private static final String CONFIRM_PASSWORD = "";
  private static final String MFA_CODE = "";
  private static final String APPROVE = "";
  private static final String ALLOW = "";
  private static final String DENY = "";
  private static final String ACCESS_TOKEN = "";
  private static final String EXPIRES_IN = "";
  private static final String SSL = "";
  private static final String APPROVE_ROUTE = "";
  private static final String ENABLE_MFA_ROUTE = "";
  private static final String VERIFY_MFA_ROUTE = "";
  private static final String RESET_PASSWORD_ROUTE = "";
  private static final String SAML_AUTHORIZE_ROUTE = "";

  private static final String IOS_USER_AGENT = "(?i).*\\b(iPhone|iPad|iPod)\\b.*";

  private OAuth2Util() {
  }

  /**
   * the OAuth 2.0 request of the HTTP request's parameters
   */
  public static OAuth2Request newOAuth2Request(HttpServletRequest req) {
    OAuth2Request oreq = new OAuth2Request();
    oreq.setClientId(param(req, OAuth2Request.CLIENT_ID));
    oreq.setClientSecret(param(req, OAuth2Request.CLIENT_SECRET));
    oreq.setRedirectUri(param(req, OAuth2Request.REDIRECT_URI));
    oreq.setResponseType(param(req, OAuth2Request.RESPONSE_TYPE));
    oreq.setGrantType(param(req, OAuth2Request.GRANT_TYPE));
    oreq.setCode(param(req, OAuth2Request.CODE));
    oreq.setRefreshToken(param(req, OAuth2Request.REFRESH_TOKEN));
    oreq.setState(param(req, OAuth2Request.STATE));
    oreq.setScope(param(req, OAuth2Request.SCOPE));
    oreq.setDisplay(param(req, OAuth2Request.DISPLAY));
    oreq.setParent(param(req, OAuth2Request.PARENT));
    oreq.setLocale(param(req, OAuth2Request.LOCALE));
    oreq.setJoin(param(req, OAuth2Request.JOIN));
    oreq.setHideCancel(Boolean.parseBoolean(param(req, OAuth2Request.HIDE_CANCEL)));
    oreq.setDeviceId(param(req, OAuth2Request.DEVICE_ID));
    oreq.setRegisterDevice(Boolean.parseBoolean(param(req, OAuth2Request.REGISTER_DEVICE)));
    oreq.setSessionName(param(req, OAuth2Request.SESSION_NAME));
    oreq.setStyle(param(req, OAuth2Request.STYLE));
    oreq.setPersist(Boolean.parseBoolean(param(req, OAuth2Request.PERSIST)));
    try {
      String expiration = param(req, OAuth2Request.EXPIRATION);
      if (expiration != null) oreq.setExpiration(Integer.parseInt(expiration.trim()));
    } catch (NumberFormatException e) {
      // not a number of minutes: the default expiration applies
    }
    try {
      String until = param(req, OAuth2Request.DISCONNECTED_UNTIL);
      if (until != null) oreq.setDisconnectedUntil(new Date(Long.parseLong(until.trim())));
    } catch (NumberFormatException e) {
      // not a time: no disconnection date
    }
    return oreq;
  }

  /**
   * takes the options of a submitted sign-in form into the request
   */
  public static void setOAuth2FormParameters(OAuth2Request oreq, HttpServletRequest req) {
    String persist = param(req, OAuth2Request.PERSIST);
    if (persist != null) oreq.setPersist(Boolean.parseBoolean(persist));
  }

  public static boolean isUserAgentIOS(HttpServletRequest req) {
    String agent = req.getHeader("User-Agent");
    return agent != null && agent.matches(IOS_USER_AGENT);
  }

  /** hands the request on to the approval of the app */
  public static void appApprovalRequest(OAuth2Request oreq, HttpServletRequest req, HttpServletResponse res, AESCryptographer crypto) throws IOException {
    relayRedirect(APPROVE_ROUTE, oreq, res, crypto);
  }

  /** hands the request on to the page where the user turns on multifactor authentication */
  public static void enableMfaRequest(OAuth2Request oreq, HttpServletRequest req, HttpServletResponse res, AESCryptographer crypto) throws IOException {
    relayRedirect(ENABLE_MFA_ROUTE, oreq, res, crypto);
  }

  /** hands the request on to the page where the user gives the code of the second factor */
  public static void mfaRequest(OAuth2Request oreq, HttpServletRequest req, HttpServletResponse res, AESCryptographer crypto) throws IOException {
    relayRedirect(VERIFY_MFA_ROUTE, oreq, res, crypto);
  }

  /** hands the request on to the page where the user sets a new password */
  public static void resetPasswordRequest(OAuth2Request oreq, HttpServletRequest req, HttpServletResponse res, AESCryptographer crypto) throws IOException {
    relayRedirect(RESET_PASSWORD_ROUTE, oreq, res, crypto);
  }

  private static void relayRedirect(String route, OAuth2Request oreq, HttpServletResponse res, AESCryptographer crypto) throws IOException {
    OAuth2RelayState relayState = OAuth2RelayState.fromOAuth2Request(oreq);
    res.sendRedirect(route + "?" + RELAY_STATE + "=" + GWUtil.encodeUrl(relayState.encrypt(crypto), true));
  }

  /**
   * completes the authorization of a signed-in user: redirects to the client with the access token
   * (token response type) or with an authorization code
   */
  public static void oauth2Response(OAuth2Request oreq, HttpServletRequest req, HttpServletResponse res, OAuth2Provider provider) throws IOException {
    String redirectUri = oreq.getRedirectUri();
    StringBuilder params = new StringBuilder();
    if (oreq.isTokenResponseType()) {
      OAuth2AccessTokenResponse token = provider.generateAccessToken(oreq);
      addParam(params, ACCESS_TOKEN, token.getAccessToken());
      addParam(params, EXPIRES_IN, String.valueOf(token.getExpiresIn()));
      addParam(params, USERNAME, token.getUsername());
      if (token.isSsl()) addParam(params, SSL, "true");
      if (token.isPersist()) addParam(params, OAuth2Request.PERSIST, "true");
      addParam(params, OAuth2Request.STATE, oreq.getState());
      res.sendRedirect(redirectUri + "#" + params);
    } else {
      addParam(params, OAuth2Request.CODE, provider.generateAuthorizationCode(oreq));
      addParam(params, OAuth2Request.STATE, oreq.getState());
      res.sendRedirect(redirectUri + (redirectUri.indexOf('?') < 0 ? "?" : "&") + params);
    }
  }

  private static void addParam(StringBuilder params, String name, String value) {
    if (value == null) return;
    if (params.length() > 0) params.append('&');
    params.append(GWUtil.encodeUrl(name, true)).append('=').append(GWUtil.encodeUrl(value, true));
  }

  /**
   * answers a token grant with the token response
   */
  public static void returnAccessToken(OAuth2Request oreq, HttpServletRequest req, HttpServletResponse res, OAuth2AccessTokenResponse result) throws IOException {
    res.setContentType("application/json;charset=UTF-8");
    res.getWriter().write(result.toJson().toString());
  }

  /**
   * answers a failed authorization with an error page; the error is not sent to the redirect URI,
   * which may not have been checked against the app's yet
   */
  public static void returnAuthorizationError(OAuth2Request oreq, HttpServletRequest req, HttpServletResponse res, Exception e) throws IOException {
    OAuth2Exception oae = (e instanceof OAuth2Exception ? (OAuth2Exception) e : new OAuth2Exception(e.getMessage(), e));
    if (!(e instanceof OAuth2Exception)) log.warn("The authorization failed", e);
    res.setStatus(oae.getErrorCode());
    res.setContentType("text/html;charset=UTF-8");
    res.getWriter().write(page(null, "<p>" + h(oae.getErrorType()) + "</p><p>" + h(oae.getMessage()) + "</p>"));
  }

  public static String getSigninTemplate(OAuth2TemplateInfo info, OAuth2Provider provider, OAuth2RelayState relayState) {
    StringBuilder fields = new StringBuilder();
    if (!info.isIdpOnly()) {
      fields.append(input(USERNAME, "text", info.getUsername())).append(input(PASSWORD, "password", null));
      if (info.isPersistOption()) {
        fields.append("<input type=\"checkbox\" name=\"").append(h(OAuth2Request.PERSIST)).append("\" value=\"true\"")
            .append(info.isPersist() ? " checked" : "").append('>');
      }
    }
    String state = provider.encryptRelayState(relayState);
    String html = form(info, state, fields.toString(), !info.isIdpOnly());
    GWIdp idp = info.getFederationInfo();
    if (idp != null) {
      // sign in through the org's identity provider
      html += "<p><a href=\"" + h(SAML_AUTHORIZE_ROUTE + "?" + SAMLRequestHandler.RELAY_STATE + "=" + GWUtil.encodeUrl(state, true)) + "\">" + h(idp.getName()) + "</a></p>";
    }
    return page(info, html);
  }

  public static String getApproveTemplate(OAuth2TemplateInfo info, OAuth2Provider provider, OAuth2RelayState relayState) {
    return page(info, "<p>" + h(info.getUsername()) + "</p>" + form(info, provider.encryptRelayState(relayState),
        "<input type=\"submit\" name=\"" + h(APPROVE) + "\" value=\"" + h(ALLOW) + "\">", false));
  }

  public static String getMfaTemplate(OAuth2TemplateInfo info, OAuth2Provider provider, OAuth2RelayState relayState) {
    return page(info, form(info, provider.encryptRelayState(relayState), input(MFA_CODE, "text", null), true));
  }

  public static String getEnableMfaTemplate(OAuth2TemplateInfo info, OAuth2Provider provider, OAuth2RelayState relayState) {
    return page(info, "<p><img src=\"" + h(info.getMfaQrCode()) + "\"></p><p>" + h(info.getMfaSecretKey()) + "</p>"
        + form(info, provider.encryptRelayState(relayState), input(MFA_CODE, "text", null), true));
  }

  public static String getResetPasswordTemplate(OAuth2TemplateInfo info, OAuth2Provider provider, OAuth2RelayState relayState) {
    return page(info, form(info, provider.encryptRelayState(relayState), input(PASSWORD, "password", null)
        + input(NEW_PASSWORD, "password", null) + input(CONFIRM_PASSWORD, "password", null), true));
  }

  public static String getSignoutTemplate(OAuth2TemplateInfo info) {
    return page(info, "");
  }

  /** the page: the app and org it is for, its messages and its body */
  private static String page(OAuth2TemplateInfo info, String body) {
    StringBuilder html = new StringBuilder("<!DOCTYPE html><html");
    if (info != null && info.getLocale() != null) html.append(" lang=\"").append(h(info.getLocale())).append('"');
    html.append("><head><meta charset=\"UTF-8\"><title>").append(info == null ? "" : h(info.getAppTitle())).append("</title></head><body>");
    if (info != null) {
      if (info.getOrgName() != null) html.append("<h1>").append(h(info.getOrgName())).append("</h1>");
      if (info.getMessages() != null) {
        for (String message : info.getMessages()) html.append("<p>").append(h(message)).append("</p>");
      }
    }
    return html.append(body).append("</body></html>").toString();
  }

  /** the form that posts the fields with the relay state back, with its submit and cancel buttons */
  private static String form(OAuth2TemplateInfo info, String relayState, String fields, boolean submit) {
    return "<form method=\"post\" action=\"\">" + "<input type=\"hidden\" name=\"" + h(RELAY_STATE) + "\" value=\"" + h(relayState) + "\">"
        + fields + (submit ? "<input type=\"submit\">" : "")
        + (info.isHideCancel() ? "" : "<input type=\"submit\" name=\"" + h(APPROVE) + "\" value=\"" + h(DENY) + "\">") + "</form>";
  }

  private static String input(String name, String type, String value) {
    return "<input type=\"" + type + "\" name=\"" + h(name) + "\"" + (value == null ? "" : " value=\"" + h(value) + "\"") + ">";
  }

  private static String h(String text) {
    return (text == null ? "" : GWUtil.encodeHtml(text));
  }

  private static String param(HttpServletRequest req, String name) {
    return GWUtil.getParamIgnoreCase(name, req);
  }
}
