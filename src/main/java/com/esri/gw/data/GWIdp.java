/*
 * Holds the configuration of one identity provider for an account as plain fields with getters and
 * chained setters. Certificates, urls and the binding type are kept as opaque strings. Nothing
 * here parses or checks them, and every field is set independently of the others.
 */
package com.esri.gw.data;

import java.io.Serializable;

public class GWIdp implements Serializable {
  private static final long serialVersionUID = 1L;
  private String accountId;
  /**
   * Free text, not an enum, so any value is accepted.
   */
  private String bindingType;
  /**
   * The certificate text is stored as given; nothing here decodes it or checks its format.
   */
  private String certificate;
  private String encryptionCertificate;
  /**
   * Set independently of encryptionCertificate: this class accepts a true flag with a null
   * certificate.
   */
  private boolean encryptionSupported;
  private String entityId;
  private String id;
  /**
   * The three url fields are separate strings, each null until set, and none is derived from
   * another.
   */
  private String idpHttpLogoutUrl;
  private String idpHttpPostUrl;
  private String idpHttpRedirectUrl;
  private String name;
  private String roleId;
  /**
   * GWIDPUserSignUpMode declares no constants, so this field can only be null.
   */
  private GWIDPUserSignUpMode signUpMode;
  /**
   * Stored as plain text; this class does not use it.
   */
  private String userIdAttribute;

  public String getAccountId() {
    return accountId;
  }

  public String getBindingType() {
    return bindingType;
  }

  public String getCertificate() {
    return certificate;
  }

  public String getEncryptionCertificate() {
    return encryptionCertificate;
  }

  public String getEntityId() {
    return entityId;
  }

  public String getId() {
    return id;
  }

  public String getIdpHttpLogoutUrl() {
    return idpHttpLogoutUrl;
  }

  public String getIdpHttpPostUrl() {
    return idpHttpPostUrl;
  }

  public String getIdpHttpRedirectUrl() {
    return idpHttpRedirectUrl;
  }

  public String getName() {
    return name;
  }

  public String getRoleId() {
    return roleId;
  }

  public GWIDPUserSignUpMode getSignUpMode() {
    return signUpMode;
  }

  public String getUserIdAttribute() {
    return userIdAttribute;
  }

  public boolean isEncryptionSupported() {
    return encryptionSupported;
  }

  public GWIdp setAccountId(String accountId) {
    this.accountId = accountId;
    return this;
  }

  public GWIdp setBindingType(String bindingType) {
    this.bindingType = bindingType;
    return this;
  }

  public GWIdp setCertificate(String certificate) {
    this.certificate = certificate;
    return this;
  }

  public GWIdp setEncryptionCertificate(String encryptionCertificate) {
    this.encryptionCertificate = encryptionCertificate;
    return this;
  }

  public GWIdp setEncryptionSupported(boolean encryptionSupported) {
    this.encryptionSupported = encryptionSupported;
    return this;
  }

  public GWIdp setEntityId(String entityId) {
    this.entityId = entityId;
    return this;
  }

  public GWIdp setId(String id) {
    this.id = id;
    return this;
  }

  public GWIdp setIdpHttpLogoutUrl(String idpHttpLogoutUrl) {
    this.idpHttpLogoutUrl = idpHttpLogoutUrl;
    return this;
  }

  public GWIdp setIdpHttpPostUrl(String idpHttpPostUrl) {
    this.idpHttpPostUrl = idpHttpPostUrl;
    return this;
  }

  public GWIdp setIdpHttpRedirectUrl(String idpHttpRedirectUrl) {
    this.idpHttpRedirectUrl = idpHttpRedirectUrl;
    return this;
  }

  public GWIdp setName(String name) {
    this.name = name;
    return this;
  }

  public GWIdp setRoleId(String roleId) {
    this.roleId = roleId;
    return this;
  }

  public GWIdp setSignUpMode(GWIDPUserSignUpMode signUpMode) {
    this.signUpMode = signUpMode;
    return this;
  }

  public GWIdp setUserIdAttribute(String userIdAttribute) {
    this.userIdAttribute = userIdAttribute;
    return this;
  }
}
