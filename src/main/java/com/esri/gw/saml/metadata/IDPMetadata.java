package com.esri.gw.saml.metadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The metadata of an identity provider (SAML 2.0 metadata): the certificate that its SAML responses are signed
 * with, the one that assertions are encrypted for, and its sign-in (redirect and POST bindings) and sign-out URLs.
 */
public class IDPMetadata {
	static final String METADATA_NS = "urn:oasis:names:tc:SAML:2.0:metadata";
	static final String HTTP_REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
	static final String HTTP_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

	private X509Certificate x509Certificate = null;
	private String certificate = null;
	private String encryptionCertificate = null;
	private String idpHttpRedirectUrl = null;
	private String idpHttpPostUrl = null;
	private String idpHttpLogoutUrl = null;

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

	/** The signing certificate: the base64 text of its DER encoding. */
	public String getCertificate() {
		return certificate;
	}

	/** The encryption certificate (base64 DER); null when the metadata names none. */
	public String getEncryptionCertificate() {
		return encryptionCertificate;
	}

	public String getIdpHttpRedirectUrl() {
		return idpHttpRedirectUrl;
	}

	public String getIdpHttpPostUrl() {
		return idpHttpPostUrl;
	}

	public String getIdpHttpLogoutUrl() {
		return idpHttpLogoutUrl;
	}

	/**
	 * Reads the metadata XML: its first X.509 certificate that is not only for encryption is the signing one
	 * (an XML signature X509Certificate element), a certificate of a key for encryption the encryption one.
	 *
	 * @throws Exception when the XML can't be parsed or holds no certificate
	 */
	public void parseMetadataXML(InputStream inputStream) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = factory.newDocumentBuilder().parse(inputStream);
		NodeList certificates = document.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_X509CERTIFICATE);
		for (int i = 0; i < certificates.getLength(); i++) {
			String text = certificates.item(i).getTextContent().replaceAll("\\s", "");
			if ("encryption".equals(keyUse(certificates.item(i)))) {
				encryptionCertificate = (encryptionCertificate == null) ? text : encryptionCertificate;
			} else if (certificate == null) {
				certificate = text;
			}
		}
		if (certificate == null) {
			throw new Exception("The identity provider metadata holds no certificate");
		}
		byte[] der = Base64.getDecoder().decode(certificate);
		x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		NodeList signOn = document.getElementsByTagNameNS(METADATA_NS, "SingleSignOnService");
		for (int i = 0; i < signOn.getLength(); i++) {
			Element service = (Element) signOn.item(i);
			if (HTTP_REDIRECT.equals(service.getAttribute("Binding")) && idpHttpRedirectUrl == null) {
				idpHttpRedirectUrl = service.getAttribute("Location");
			} else if (HTTP_POST.equals(service.getAttribute("Binding")) && idpHttpPostUrl == null) {
				idpHttpPostUrl = service.getAttribute("Location");
			}
		}
		NodeList signOut = document.getElementsByTagNameNS(METADATA_NS, "SingleLogoutService");
		if (signOut.getLength() > 0) {
			idpHttpLogoutUrl = ((Element) signOut.item(0)).getAttribute("Location");
		}
	}

	/** The use ("signing", "encryption" or empty) of the metadata key descriptor that holds the node. */
	private static String keyUse(Node node) {
		for (Node parent = node.getParentNode(); parent != null; parent = parent.getParentNode()) {
			if (parent instanceof Element && "KeyDescriptor".equals(parent.getLocalName())) {
				return ((Element) parent).getAttribute("use");
			}
		}
		return "";
	}
}
