package com.esri.gw.saml.metadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.utils.Constants;
import org.w3c.dom.NodeList;

/** The metadata of an identity provider: the certificate that its SAML responses are signed with. */
public class IDPMetadata {
	private X509Certificate x509Certificate = null;

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

	/**
	 * Reads the metadata XML and takes its first X.509 certificate (an XML signature X509Certificate element).
	 *
	 * @throws Exception when the XML can't be parsed or holds no certificate
	 */
	public void parseMetadataXML(InputStream inputStream) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList certificates = factory.newDocumentBuilder().parse(inputStream)
				.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_X509CERTIFICATE);
		if (certificates.getLength() == 0) {
			throw new Exception("The identity provider metadata holds no certificate");
		}
		byte[] der = Base64.getMimeDecoder().decode(certificates.item(0).getTextContent());
		x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
	}
}
