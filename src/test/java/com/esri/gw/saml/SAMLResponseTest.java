package com.esri.gw.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.Fakes;
import com.esri.gw.HttpException;
import com.esri.gw.WebAppServer;
import com.esri.gw.oauth2.OAuth2Exception;
import com.esri.gw.saml.metadata.IDPMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class SAMLResponseTest
{
    private static final String RESPONSE = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"r1\">"
        + "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml:Subject><saml:NameID>alice</saml:NameID>"
        + "</saml:Subject></saml:Assertion></samlp:Response>";

    private static PrivateKey key;
    private static IDPMetadata idp;

    /** The identity provider: a key pair that keytool makes, its certificate in the provider's metadata. */
    @BeforeAll
    static void identityProvider() throws Exception
    {
        final Path dir = Files.createTempDirectory("idp");
        final File store = dir.resolve("idp.p12").toFile();
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "idp",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=idp", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.getPath(), "-storepass", "secret").redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try(FileInputStream in = new FileInputStream(store))
        {
            keyStore.load(in, "secret".toCharArray());
        }
        key = (PrivateKey)keyStore.getKey("idp", "secret".toCharArray());
        final String certificate = Base64.getEncoder().encodeToString(keyStore.getCertificate("idp").getEncoded());
        idp = new IDPMetadata();
        idp.parseMetadataXML(new ByteArrayInputStream(("<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\">"
            + "<ds:X509Certificate xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">" + certificate
            + "</ds:X509Certificate></md:EntityDescriptor>").getBytes(StandardCharsets.UTF_8)));
    }

    /** The response signed (enveloped signature over the whole response) with the provider's key. */
    private static Document signed() throws Exception
    {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        final Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(RESPONSE.getBytes(StandardCharsets.UTF_8)));
        final XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
        signatures.newXMLSignature(signatures.newSignedInfo(
            signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec)null),
            signatures.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
            Collections.singletonList(signatures.newReference("", signatures.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null)), null, null))), null)
            .sign(new DOMSignContext(key, document.getDocumentElement()));
        return document;
    }

    private static byte[] xml(Document document) throws Exception
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }

    @Test
    void aSignedResponseIsParsedButNotValidated() throws Exception
    {
        final SAMLResponse samlResponse = new SAMLResponse(idp);
        final Document document = samlResponse.parseResponse(Base64.getEncoder().encodeToString(xml(signed())), true);
        assertEquals("Response", document.getDocumentElement().getLocalName());
        assertFalse(samlResponse.isEncryptedResponse(document));
        // the response is signed, yet validateResponse looks for the signature under its hidden (empty) name,
        // finds none and answers false; the name id is looked up by hidden names too, so it is not found
        assertFalse(samlResponse.validateResponse(document));
        assertThrowsExactly(Exception.class, () -> samlResponse.getNameId(document));
    }

    @Test
    void aDeflatedOrUnencodedResponseIsParsedAndGarbageIsRefused() throws Exception
    {
        // the redirect binding sends the response deflated: the first parse fails, the inflated bytes parse
        final ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try(DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true)))
        {
            out.write(RESPONSE.getBytes(StandardCharsets.UTF_8));
        }
        final SAMLResponse samlResponse = new SAMLResponse(idp);
        assertEquals("r1", samlResponse.parseResponse(Base64.getEncoder().encodeToString(deflated.toByteArray()), true)
            .getDocumentElement().getAttribute("ID"));
        // a response that is not base64-encoded is parsed as it is
        assertEquals("r1", samlResponse.parseResponse(RESPONSE, false).getDocumentElement().getAttribute("ID"));
        // the parser throws a plain Exception for bytes that are no XML, deflated or not, and for an empty response
        assertThrowsExactly(Exception.class, () -> samlResponse.parseResponse(Base64.getEncoder().encodeToString("no xml".getBytes()), true));
        assertThrowsExactly(Exception.class, () -> samlResponse.parseResponse("", true));
    }

    @Test
    void theSignInHandlerRefusesTheResponseAtItsRelayState() throws Exception
    {
        final String signed = new String(xml(signed()), StandardCharsets.UTF_8);
        try(WebAppServer app = WebAppServer.start(Map.of()))
        {
            final SAMLRequestHandler handler = app.part(SAMLRequestHandler.class);
            // without a relay state there is no OAuth2 request to complete: a bad request
            assertEquals(400, assertThrows(HttpException.class, () -> handler.signin(Fakes.request(Map.of()), null, null)).getErrorCode());
            // the relay state carries the OAuth2 request encrypted with the token cryptographer, whose cipher name is
            // hidden (empty): it does not decrypt, so a well signed response is refused there, before the org's
            // identity provider is looked up
            assertTrue(assertThrows(OAuth2Exception.class, () -> handler.signin(Fakes.request(Map.of("RelayState", "abc",
                "SAMLResponse", Base64.getEncoder().encodeToString(signed.getBytes(StandardCharsets.UTF_8)))), null, null))
                .getCause() instanceof SecurityException);
        }
    }
}
