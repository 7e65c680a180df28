/*
 * Carries what OAuth2Util's sign-in pages show, filled through setters before a template is
 * rendered. The pages read only some of the fields. page takes the locale, app title, org name and
 * messages; the sign-in page takes the idpOnly and persist options, the username and the identity
 * provider. form takes hideCancel, and the enable-MFA page takes the QR code and the secret key.
 */
package com.esri.gw.oauth2;

import com.esri.gw.account.GWAccounts;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWIdp;
import com.esri.gw.data.GWPasswordPolicy;

import java.util.List;

/**
 * What the pages of a sign-in (see the templates of OAuth2Util) show: the app, the org, the user,
 * the messages and the options of the page.
 */
public class OAuth2TemplateInfo {

  private String clientId;
  private String display;
  /**
   * Written as the html element's lang attribute only when it is non-null; every value the pages
   * show passes through GWUtil.encodeHtml first.
   */
  private String locale;
  private String contextPath;
  /**
   * The persist checkbox appears only when this is true and idpOnly is false; persist then decides
   * only whether the box starts checked.
   */
  private boolean persistOption;
  private boolean persist;
  private GWIdp federationInfo;
  private String appTitle;
  /**
   * Prefilled in the sign-in username field and shown on the approve page; null leaves both blank.
   */
  private String username;
  private String userThumbnail;
  private String join;
  /**
   * When true, the sign-in page drops the username, password and persist fields and its submit
   * button, so the identity provider link is the way to sign in; that link is added only when
   * federationInfo is set.
   */
  private boolean idpOnly;
  private String orgName;
  /**
   * When true, form leaves the deny button out of every page it builds.
   */
  private boolean hideCancel;
  private String targetDensity;
  private boolean resetPassword;
  private boolean portal;
  private GWAccount account;
  private GWAccounts accounts;
  private String orgUrl;
  /**
   * Each entry becomes its own paragraph, in list order; null shows none.
   */
  private List<String> messages;
  private GWPasswordPolicy passwordPolicy;
  private String mfaSecretKey;
  /**
   * Used as the image source on the enable-MFA page, above the secret key.
   */
  private String mfaQrCode;

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public void setDisplay(String display) {
    this.display = display;
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public void setContextPath(String contextPath) {
    this.contextPath = contextPath;
  }

  public boolean isPersistOption() {
    return persistOption;
  }

  public void setPersistOption(boolean persistOption) {
    this.persistOption = persistOption;
  }

  public boolean isPersist() {
    return persist;
  }

  public void setPersist(boolean persist) {
    this.persist = persist;
  }

  /** the identity provider of the org, through which its users may sign in; null when it has none */
  public GWIdp getFederationInfo() {
    return federationInfo;
  }

  public void setFederationInfo(GWIdp federationInfo) {
    this.federationInfo = federationInfo;
  }

  public String getAppTitle() {
    return appTitle;
  }

  public void setAppTitle(String appTitle) {
    this.appTitle = appTitle;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setUserThumbnail(String userThumbnail) {
    this.userThumbnail = userThumbnail;
  }

  public void setJoin(String join) {
    this.join = join;
  }

  public boolean isIdpOnly() {
    return idpOnly;
  }

  public void setIdpOnly(boolean idpOnly) {
    this.idpOnly = idpOnly;
  }

  public String getOrgName() {
    return orgName;
  }

  public void setOrgName(String orgName) {
    this.orgName = orgName;
  }

  public boolean isHideCancel() {
    return hideCancel;
  }

  public void setHideCancel(boolean hideCancel) {
    this.hideCancel = hideCancel;
  }

  public void setTargetDensity(String targetDensity) {
    this.targetDensity = targetDensity;
  }

  public void setResetPassword(boolean resetPassword) {
    this.resetPassword = resetPassword;
  }

  public void setPortal(boolean portal) {
    this.portal = portal;
  }

  public void setAccount(GWAccount account) {
    this.account = account;
  }

  public void setAccounts(GWAccounts accounts) {
    this.accounts = accounts;
  }

  public void setOrgUrl(String orgUrl) {
    this.orgUrl = orgUrl;
  }

  public List<String> getMessages() {
    return messages;
  }

  public void setMessages(List<String> messages) {
    this.messages = messages;
  }

  public void setPasswordPolicy(GWPasswordPolicy passwordPolicy) {
    this.passwordPolicy = passwordPolicy;
  }

  public String getMfaSecretKey() {
    return mfaSecretKey;
  }

  public void setMfaSecretKey(String mfaSecretKey) {
    this.mfaSecretKey = mfaSecretKey;
  }

  public String getMfaQrCode() {
    return mfaQrCode;
  }

  public void setMfaQrCode(String mfaQrCode) {
    this.mfaQrCode = mfaQrCode;
  }
}
