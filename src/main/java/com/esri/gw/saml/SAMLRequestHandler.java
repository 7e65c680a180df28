package com.esri.gw.saml;

import com.esri.gw.GWLicenseManager;
import com.esri.gw.GWRequest;
import com.esri.gw.HttpException;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWIdp;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.oauth2.OAuth2Exception;
import com.esri.gw.oauth2.OAuth2Provider;
import com.esri.gw.oauth2.OAuth2RelayState;
import com.esri.gw.oauth2.OAuth2Request;
import com.esri.gw.oauth2.OAuth2TemplateInfo;
import com.esri.gw.oauth2.OAuth2Util;
import com.esri.gw.saml.metadata.IDPMetadata;
import com.esri.gw.util.GWUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;

/**
 * Signs users in through the SAML identity provider of their org: sends the provider an authentication
 * request with the OAuth 2.0 request as relay state, takes the provider's signed response, and completes
 * the OAuth 2.0 authorization for the org's user that the response names.
 */
public class SAMLRequestHandler {

  // the names of the SAML protocol (HTTP redirect and POST bindings)
  public static final String RELAY_STATE = "RelayState";
  private static final String SAML_REQUEST = "SAMLRequest";
  private static final String SAML_RESPONSE = "SAMLResponse";
  private static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
  private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

  protected OAuth2Provider provider;
  protected GWCommunity community;
  protected GWDatabase database;
  protected GWLicenseManager licenseManager;
  protected String orgUrlBase;

  /**
   * the identity provider of the request's org; null when it has none
   */
  public GWIdp getFederatedInfo(HttpServletRequest req) {
    GWAccount account = community.getRequestAccount(req);
    return (account == null ? null : database.getIdp(account.getId()));
  }

  /**
   * sends the user to the org's identity provider with an authentication request; the OAuth 2.0 request
   * (from the relay state, else from the request's parameters) goes along as relay state
   */
  public void authorize(HttpServletRequest req, HttpServletResponse res, GWRequest greq) throws ServletException, IOException {
    OAuth2RelayState relayState = provider.newRelayState(req.getParameter(RELAY_STATE));
    OAuth2Request oreq = (relayState == null ? OAuth2Util.newOAuth2Request(req) : relayState.toOAuth2Request());
    try {
      GWIdp idp = getFederatedInfo(req);
      if (idp == null || GWUtil.isEmpty(idp.getIdpHttpRedirectUrl())) throw new OAuth2Exception("The org has no identity provider");
      String url = idp.getIdpHttpRedirectUrl();
      res.sendRedirect(url + (url.indexOf('?') < 0 ? "?" : "&") + SAML_REQUEST + "=" + GWUtil.encodeUrl(authnRequest(req), true)
          + "&" + RELAY_STATE + "=" + GWUtil.encodeUrl(provider.encryptRelayState(OAuth2RelayState.fromOAuth2Request(oreq)), true));
    } catch (Exception e) {
      OAuth2Util.returnAuthorizationError(oreq, req, res, e);
    }
  }

  /**
   * the authentication request, deflated and base64 encoded for the redirect binding; the response is
   * asked for at this request's URL
   */
  private static String authnRequest(HttpServletRequest req) throws IOException {
    String acs = GWUtil.encodeHtml(req.getRequestURL().toString());
    String xml = "<samlp:AuthnRequest xmlns:samlp=\"" + PROTOCOL_NS + "\" xmlns:saml=\"" + ASSERTION_NS + "\" ID=\"_" + UUID.randomUUID()
        + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\" AssertionConsumerServiceURL=\"" + acs
        + "\"><saml:Issuer>" + acs + "</saml:Issuer></samlp:AuthnRequest>";
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
    try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, deflater)) {
      out.write(xml.getBytes(StandardCharsets.UTF_8));
    } finally {
      deflater.end();
    }
    return Base64.getEncoder().encodeToString(bytes.toByteArray());
  }

  /**
   * takes the identity provider's response: when it is signed with the certificate of the org's provider,
   * the org's user of the identity that it names is signed in and the OAuth 2.0 authorization completed
   */
  public void signin(HttpServletRequest req, HttpServletResponse res, GWRequest greq) throws ServletException, IOException {
    OAuth2RelayState relayState = provider.newRelayState(req.getParameter(RELAY_STATE));
    if (relayState == null) throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "No relay state");
    OAuth2Request oreq = relayState.toOAuth2Request();
    try {
      GWAccount account = community.getRequestAccount(req);
      GWIdp idp = (account == null ? null : database.getIdp(account.getId()));
      if (idp == null) throw new OAuth2Exception("The org has no identity provider");
      SAMLResponse saml = new SAMLResponse(metadata(idp));
      Document document = saml.parseResponse(req.getParameter(SAML_RESPONSE), true);
      boolean valid = saml.validateResponse(document);
      if (saml.isEncryptedResponse(document)) {
        document = saml.parseEncryptedSAMLResponse(document);
        valid = saml.validateResponse(document) || valid;
      }
      if (!valid) throw new OAuth2Exception("The response is not signed by the org's identity provider");
      GWUser user = database.getUserForIdpUsername(saml.getNameId(document), account.getId());
      if (user == null || user.isAccountAdminDisabled()) throw new OAuth2Exception("No user of the org may sign in with this identity");
      if (licenseManager != null && !licenseManager.canAccountLogin(user)) throw new OAuth2Exception("The licence does not allow the user to sign in");
      oreq.setUsername(user.getUsername());
      community.updateUserLastLogin(user.getUsername());
      if (provider.shouldSetOAuth2Cookie(oreq.getClientId())) provider.setOAuth2Cookie(user, oreq.isPersist(), req, res);
      OAuth2Util.oauth2Response(oreq, req, res, provider);
    } catch (Exception e) {
      OAuth2Util.returnAuthorizationError(oreq, req, res, e);
    }
  }

  /**
   * the metadata of the identity provider: its certificate (base64, PEM armor allowed)
   */
  private static IDPMetadata metadata(GWIdp idp) throws Exception {
    String certificate = (idp.getCertificate() == null ? "" : idp.getCertificate().replaceAll("-----[^-]*-----", ""));
    String xml = "<" + Constants._TAG_X509CERTIFICATE + " xmlns=\"" + Constants.SignatureSpecNS + "\">" + GWUtil.encodeHtml(certificate)
        + "</" + Constants._TAG_X509CERTIFICATE + ">";
    IDPMetadata metadata = new IDPMetadata();
    metadata.parseMetadataXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    return metadata;
  }

  /**
   * signs the user out: the oauth2 cookie is deleted and the user sent to the identity provider's sign-out URL
   * when it has one
   */
  public void signout(HttpServletRequest req, HttpServletResponse res, GWRequest greq) throws ServletException, IOException {
    provider.deleteOAuth2Cookie(req, res, orgUrlBase);
    GWIdp idp = getFederatedInfo(req);
    if (idp != null && !GWUtil.isEmpty(idp.getIdpHttpLogoutUrl())) {
      res.sendRedirect(idp.getIdpHttpLogoutUrl());
      return;
    }
    OAuth2TemplateInfo info = new OAuth2TemplateInfo();
    info.setContextPath(req.getContextPath());
    res.setContentType("text/html;charset=UTF-8");
    res.getWriter().write(OAuth2Util.getSignoutTemplate(info));
  }

  public void setProvider(OAuth2Provider provider) {
    this.provider = provider;
  }

  public void setCommunity(GWCommunity community) {
    this.community = community;
  }

  public void setDatabase(GWDatabase database) {
    this.database = database;
  }

  public void setLicenseManager(GWLicenseManager licenseManager) {
    this.licenseManager = licenseManager;
  }

  public void setOrgUrlBase(String orgUrlBase) {
    this.orgUrlBase = orgUrlBase;
  }
}
