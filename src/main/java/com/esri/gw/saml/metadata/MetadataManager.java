package com.esri.gw.saml.metadata;

import com.esri.gw.data.GWAccount;
import com.esri.gw.saml.keystore.KeyManager;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the metadata and certificates of an account's identity provider, and writes the SAML 2.0 metadata
 * of this service provider for it.
 */
public class MetadataManager {
	private static final Log log = LogFactory.getLog(MetadataManager.class);

	/** The certificate of the file (PEM or DER) as the base64 text of its DER encoding; null when it holds none. */
	public static String getCertificate(FileItem certificateFile) {
		try (InputStream in = certificateFile.getInputStream()) {
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			return Base64.getEncoder().encodeToString(certificate.getEncoded());
		} catch (Exception e) {
			log.warn("No certificate in " + certificateFile.getName() + ": " + e.getMessage());
			return null;
		}
	}

	/** The identity provider metadata of the uploaded file. */
	public IDPMetadata parseMetadata(FileItem metadataFile) throws Exception {
		try (InputStream in = metadataFile.getInputStream()) {
			return parse(in);
		}
	}

	/** The identity provider metadata at the URL. */
	public IDPMetadata parseMetadata(String metadataUrl) throws Exception {
		String xml = HttpUtil.getFromURL(metadataUrl, null, null);
		return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static IDPMetadata parse(InputStream in) throws Exception {
		IDPMetadata metadata = new IDPMetadata();
		metadata.parseMetadataXML(in);
		return metadata;
	}

	/**
	 * The metadata of this service provider for the account's identity provider: its entity id (the base URL
	 * when none is given), its assertion consumer at the base URL (POST binding), and, when the provider
	 * encrypts, the certificate of the key store's newest key.
	 */
	public String getSPMetadata(GWAccount account, String baseUrl, String entityId, boolean encryptionSupported) throws Exception {
		StringBuilder xml = new StringBuilder("<md:EntityDescriptor xmlns:md=\"").append(IDPMetadata.METADATA_NS)
				.append("\" entityID=\"").append(StringEscapeUtils.escapeXml(GWUtil.isEmpty(entityId) ? baseUrl : entityId))
				.append("\"><md:SPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">");
		X509Certificate certificate = encryptionSupported ? new KeyManager().getCertificate() : null;
		if (certificate != null) {
			xml.append("<md:KeyDescriptor use=\"encryption\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">")
					.append("<ds:X509Data><ds:X509Certificate>").append(Base64.getEncoder().encodeToString(certificate.getEncoded()))
					.append("</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>");
		}
		return xml.append("<md:AssertionConsumerService Binding=\"").append(IDPMetadata.HTTP_POST)
				.append("\" Location=\"").append(StringEscapeUtils.escapeXml(baseUrl))
				.append("\" index=\"0\"/></md:SPSSODescriptor></md:EntityDescriptor>").toString();
	}
}
