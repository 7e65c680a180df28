package com.esri.gw.saml;

import com.esri.gw.saml.keystore.KeyManager;
import com.esri.gw.saml.metadata.IDPMetadata;
import com.esri.gw.util.GWUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SAMLResponse {
	private IDPMetadata idpMetadata = null;
	static final String signatureElementName;
	static final String nameIdElementName;
	static final String attributeElementName;
	static final String nameAttributeName;

	// logger
	private static final Log log;

	// DocumentBuilder reuse
	private static DocumentBuilder documentBuilder;
	// keyManager
	private static KeyManager keyManager;

	private static final String[] strings;

	static {
		nameIdElementName = decodeString(toCharBuffer(""));
		attributeElementName = decodeString(toCharBuffer(""));
		nameAttributeName = decodeString(toCharBuffer(""));
		signatureElementName = decodeString(toCharBuffer(""));

		String[] arrayOfString = new String[39];
		for (int i = 0; i < arrayOfString.length; i++) {
			arrayOfString[i] = decodeString(toCharBuffer(""));
		}
		strings = arrayOfString;

		log = LogFactory.getLog(SAMLResponse.class);
		documentBuilder = null;
		keyManager = null;
		try {
			Init.init();
			keyManager = new KeyManager();
			documentBuilder = createDocumentBuilder();

			disableStaticFlag();
		} catch (Exception e) {
			log.warn(decodeString(toCharBuffer("")) + e.getMessage());
		}
	}

	/**
	 * Disable a static flag of a parser class through reflection
	 * 
	 * @throws ClassNotFoundException
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	private static void disableStaticFlag() throws ClassNotFoundException,
			NoSuchFieldException, IllegalAccessException {
		Class<?> clazz = Class.forName(strings[1]);
		Field field = clazz.getDeclaredField(strings[0]);
		field.setAccessible(true);
		field.set(null, false);
	}

	/**
	 * Constructor
	 * 
	 * @param idpMetadata
	 */
	public SAMLResponse(IDPMetadata idpMetadata) {
		this.idpMetadata = idpMetadata;
	}

	/**
	 * Parse the base64 decoded saml response as xml document
	 * 
	 * @param samlResponse
	 * @return an xml document
	 * @throws Exception
	 */
	public Document parseResponse(String samlResponse, boolean isEncode)
			throws Exception {
		if (GWUtil.isEmpty(samlResponse)) {
			log.info(strings[34]);
			throw new Exception(strings[34]);
		}

		byte[] bytes = null;

		try {
			if (isEncode) {
				bytes = new Base64().decode(samlResponse);
			} else {
				bytes = samlResponse.getBytes(StandardCharsets.UTF_8);
			}

			if (documentBuilder == null) {
				documentBuilder = createDocumentBuilder();
			}

			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			synchronized (documentBuilder) {
				Document document = documentBuilder.parse(bis);

				// clean
				documentBuilder.reset();
				return document;
			}
		} catch (Exception e) {
			log.info(strings[35] + e.getMessage());
			try {
				// try deflate
				if (isEncode) {
					bytes = Util.deflateBytes(new Base64().decode(samlResponse));
				}

				if (documentBuilder == null) {
					documentBuilder = createDocumentBuilder();
				}

				ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				synchronized (documentBuilder) {
					Document document = documentBuilder.parse(bis);

					// clean
					documentBuilder.reset();
					return document;
				}

			} catch (Exception e1) {
				log.info(strings[33] + e1.getMessage());
			}
			throw new Exception(strings[35] + e.getMessage());
		}
	}

	/**
	 * Parse the encrypted saml assertion
	 * 
	 * @param document
	 * @return an xml document
	 * @throws Exception
	 * @throws IOException
	 * @throws SAXException
	 */
	public Document parseEncryptedSAMLResponse(Document document)
			throws Exception, SAXException, IOException {
		Document retDoc = null;
		if (isEncryptedResponse(document)) {
			// decrypt the encrypted assertion
			String decryptedXml = decryptAssertion(document);

			// parse the xml
			if (!GWUtil.isEmpty(decryptedXml)) {
				ByteArrayInputStream bis = new ByteArrayInputStream(
						decryptedXml.getBytes(strings[14]));
				synchronized (documentBuilder) {
					retDoc = documentBuilder.parse(bis);

					// clean
					documentBuilder.reset();
				}
			}
		}
		return retDoc;
	}

	/**
	 * Validate the XML document against the IDP's certificate if the XML
	 * document contains a signature element
	 * 
	 * @param document
	 * @return whether the signature validates and the signed element holds the name id and attributes
	 * @throws Exception
	 */
	public boolean validateResponse(Document document) throws Exception {
		try {
			// check if the saml response contains signature
			NodeList nodeList = document
					.getElementsByTagNameNS(
							strings[31],
							SAMLResponse.signatureElementName);
			if (nodeList == null || nodeList.getLength() == 0) {
				return false;
			}

			X509Certificate idpX509Cert = idpMetadata.getX509Certificate();

			DOMValidateContext valContext = new DOMValidateContext(
					idpX509Cert.getPublicKey(), nodeList.item(0));

			XMLSignatureFactory fac = XMLSignatureFactory.getInstance(strings[32]);
			XMLSignature signature = fac.unmarshalXMLSignature(valContext);
			boolean coreValidity = signature.validate(valContext);

			// the name id and the attributes are read from the whole document: each must lie in the signed element
			Node signed = nodeList.item(0).getParentNode();
			return coreValidity && inSigned(signed, document, nameIdElementName)
					&& inSigned(signed, document, attributeElementName);
		} catch (Exception e) {
			log.info(strings[30] + e.getMessage());
			throw new Exception(strings[30] + e.getMessage());
		}
	}

	/**
	 * Whether every element of this name, with or without the namespace, lies in the signed element
	 */
	private boolean inSigned(Node signed, Document document, String name) {
		for (NodeList read : new NodeList[] { document.getElementsByTagName(name),
				document.getElementsByTagNameNS(strings[11], name) }) {
			for (int i = 0; i < read.getLength(); i++) {
				Node node = read.item(i);
				while (node != null && node != signed) {
					node = node.getParentNode();
				}
				if (node == null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Get the name identifier
	 * 
	 * @param document
	 * @return a name id
	 * @throws Exception
	 */
	public String getNameId(Document document) throws Exception {
		boolean firstOnly = Util.firstOnly;
		try {
			// find the name id element first, then an attribute element
			// whose name attribute matches the name id element name
			NodeList nodeList = document.getElementsByTagNameNS(
					strings[11], nameIdElementName);

			if (nodeList == null || nodeList.getLength() == 0) {
				nodeList = document.getElementsByTagName(nameIdElementName);
			}

			// find the nameId element
			if (nodeList != null && nodeList.getLength() != 0) {
				// return the first one
				return nodeList.item(0).getTextContent();
			}

			// find the attribute element
			nodeList = document.getElementsByTagName(attributeElementName);
			if (nodeList == null || nodeList.getLength() == 0) {
				nodeList = document.getElementsByTagNameNS(
						strings[11], attributeElementName);
			}

			// still can't find Attribute
			if (nodeList.getLength() == 0) {
				throw new Exception(strings[23]);
			}

			for (int i = 0; i < nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				if (element != null
						&& element.hasAttribute(nameAttributeName)
						&& element.getAttribute(nameAttributeName) != null) {
					String attribueName = element
							.getAttribute(nameAttributeName);
					if (attribueName.equalsIgnoreCase(nameIdElementName)) {
						return getElementValue(element);
					}
				}
				if (firstOnly) {
					break;
				}
			}

			// only the first element is looked at: return its text
			if (firstOnly) {
				return nodeList.item(0).getTextContent();
			}
		} catch (Exception e) {
			throw new Exception(strings[24]);
		}
		throw new Exception(strings[23]);
	}

	/**
	 * Get the attributes set
	 * 
	 * @return a attribute set
	 * @throws Exception
	 */
	public Map<String, String> getAttributes(Document document)
			throws Exception {
		boolean firstOnly = Util.firstOnly;
		Map<String, String> retMap = null;
		try {
			NodeList nodeList = document
					.getElementsByTagName(attributeElementName);
			if (nodeList == null || nodeList.getLength() == 0) {
				nodeList = document.getElementsByTagNameNS(
						strings[11], attributeElementName);
			}

			if (nodeList == null) {
				return null;
			}

			retMap = new HashMap<String, String>();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				if (element != null
						&& element.hasAttribute(nameAttributeName)
						&& element.getAttribute(nameAttributeName) != null) {
					String attribueName = element
							.getAttribute(nameAttributeName);

					if (attribueName.equalsIgnoreCase(strings[8])
							|| attribueName.equalsIgnoreCase(strings[10])
							|| attribueName.equalsIgnoreCase(strings[7])
							|| attribueName.equalsIgnoreCase(strings[4])
							|| attribueName.equalsIgnoreCase(strings[5])) {
						String elementValue = getElementValue(element);
						retMap.put(strings[8], elementValue);
						if (!firstOnly) {
							continue;
						}
					}

					if (attribueName.equalsIgnoreCase(strings[12])
							|| attribueName.equalsIgnoreCase(strings[6])
							|| attribueName.equalsIgnoreCase(strings[3])) {
						String elementValue = getElementValue(element);
						retMap.put(strings[12], elementValue);
					}
				}
				if (firstOnly) {
					break;
				}
			}

			return retMap;
		} catch (Exception e) {
			throw new Exception(strings[9]);
		}
	}

	/**
	 * Get the value of an element
	 * 
	 * @param element
	 * @return the element value
	 */
	private String getElementValue(Element element) {
		String value = null;
		try {
			if (element == null) {
				return null;
			}
			Node node = element.getFirstChild();
			if (node != null && node.getNodeName() != null
					&& node.getNodeName().equalsIgnoreCase(strings[36])) {
				value = element.getFirstChild().getTextContent();
			} else {
				NodeList nList = element.getElementsByTagNameNS(
						SAMLResponse.strings[11],
						SAMLResponse.strings[36]);
				if (nList != null && nList.getLength() > 0) {
					value = ((Element) nList.item(0)).getTextContent();
				}
			}

		} catch (Exception e) {
			// do nothing,return the null value
		}
		return value;
	}

	/**
	 * Test if the saml response is an encrypted XML document with an encrypted
	 * assertion
	 * 
	 * @return True, if it has an encrypted assertion. False
	 */
	public boolean isEncryptedResponse(Document document) {
		NodeList nNodeList = document.getElementsByTagNameNS(strings[11],
						strings[16]);
		if (nNodeList == null || nNodeList.getLength() == 0) {
			// not ecrypted
			return false;
		}
		return true;
	}

	/**
	 * Decrypt the assertion
	 * 
	 * @param document
	 * @return a decrypted XML
	 * @throws Exception
	 */
	private String decryptAssertion(Document document) throws Exception {
		try {
			return decryptDocument(document, keyManager.getPrivateKey());
		} catch (Exception e) {
			if (keyManager.getPreviousPrivateKey() != null) {
				return decryptDocument(document,
						keyManager.getPreviousPrivateKey());
			}
			throw e;
		}
	}

	/**
	 * Decrypt a document with a private key
	 * 
	 * @param document
	 * @param privateKey
	 * @return a decrypted document
	 * @throws Exception
	 */
	private String decryptDocument(Document document, PrivateKey privateKey) throws Exception {
		try {
			// check if the document has an encrypted element
			NodeList nNodeList = document.getElementsByTagNameNS(strings[11],
							strings[16]);
			if (nNodeList == null || nNodeList.getLength() == 0) {
				log.info(strings[22]);
			}

			// decrypt the encrypted key with the private key
			XMLCipher cipher = XMLCipher.getInstance();
			cipher.init(XMLCipher.DECRYPT_MODE, privateKey);

			NodeList list = document.getElementsByTagNameNS(
					SAMLResponse.strings[15],
					strings[21]);
			EncryptedKey sessionKey = cipher.loadEncryptedKey((Element) list
					.item(0));
			Key key = cipher.decryptKey(sessionKey, strings[17]);
			byte[] rawKey = key.getEncoded();
			log.info(strings[13] + rawKey.length);

			// build the symmetric key from the decrypted key bytes
			SecretKeySpec keySpec = new SecretKeySpec(rawKey, strings[18]);

			// decrypt the encrypted data with the symmetric key
			XMLCipher xmlDecryptCipher = XMLCipher.getInstance();
			xmlDecryptCipher.init(XMLCipher.DECRYPT_MODE, keySpec);

			NodeList childNodes = document.getElementsByTagNameNS(
					strings[15], strings[19]);

			byte[] decrypt = xmlDecryptCipher.decryptToByteArray((Element) childNodes
					.item(0));
			return new String(decrypt, strings[14]);
		} catch (Exception e) {
			log.info(strings[20] + e.getMessage());
			throw new Exception(strings[20] + e.getMessage());
		}
	}

	private static Source[] loadSchemaSources() {
		Source[] sources = null;
		try {

			ClassLoader cloader = Thread.currentThread()
					.getContextClassLoader();
			Source[] schemaSources = new Source[4];
			InputStream sis1 = cloader
					.getResourceAsStream(SAMLResponse.strings[27]);
			schemaSources[0] = new StreamSource(new InputStreamReader(sis1,
					SAMLResponse.strings[14]));
			InputStream sis2 = cloader
					.getResourceAsStream(SAMLResponse.strings[29]);

			schemaSources[1] = new StreamSource(new InputStreamReader(sis2,
					SAMLResponse.strings[14]));
			InputStream sis3 = cloader
					.getResourceAsStream(SAMLResponse.strings[26]);

			schemaSources[2] = new StreamSource(new InputStreamReader(sis3,
					SAMLResponse.strings[14]));
			InputStream sis4 = cloader
					.getResourceAsStream(SAMLResponse.strings[28]);

			schemaSources[3] = new StreamSource(new InputStreamReader(sis4,
					SAMLResponse.strings[14]));

			sources = schemaSources;
		} catch (Exception e) {
			log.warn(SAMLResponse.strings[25] + e.getMessage());
		}
		return sources;
	}

	/**
	 * Create a document builder for parsing a saml response to xml
	 */
	private static DocumentBuilder createDocumentBuilder()
			throws SAXException, ParserConfigurationException {
		// get parser factory
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
				.newInstance();
		builderFactory.setNamespaceAware(true);
		// refuse DOCTYPE declarations so no external entities are resolved
		builderFactory.setFeature(
				"http://apache.org/xml/features/disallow-doctype-decl", true);

		Source[] sources = loadSchemaSources();
		if (sources != null) {
			SchemaFactory schemaFactory = SchemaFactory
					.newInstance(strings[2]);
			Schema schema = schemaFactory.newSchema(sources);
			builderFactory.setSchema(schema);
		}

		// get DocumentBuilder
		DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();

		return documentBuilder;
	}

	public static void main(String[] args) {
		SAMLResponse samlResponse = null;
		try {
			// parse a simple saml response
			IDPMetadata idpMetadata = new IDPMetadata();
			InputStream inputStream = new FileInputStream(strings[37]);
			idpMetadata.parseMetadataXML(inputStream);

			samlResponse = new SAMLResponse(idpMetadata);
			Document samlDoc = samlResponse.parseResponse(strings[38], true);

			boolean isEncrypted = samlResponse.isEncryptedResponse(samlDoc);
			boolean validatedSP = samlResponse.validateResponse(samlDoc);
			if (isEncrypted) {
				samlDoc = samlResponse.parseEncryptedSAMLResponse(samlDoc);
				if (!validatedSP) {
					samlResponse.validateResponse(samlDoc);
				}
			}

			// validateResp
			boolean validated = samlResponse.validateResponse(samlDoc);

			System.out.println(validated);
			System.out.println(samlResponse.getNameId(samlDoc));
			System.out.println(samlResponse.getAttributes(samlDoc));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decode an obfuscated string constant by XOR-ing each character with a
	 * repeating five-value key
	 */
	private static String decodeString(char[] buf) {
		for (int pos = 0; pos < buf.length; pos++) {
			int key;
			switch (pos % 5) {
			case 0:
				key = 49;
				break;
			case 1:
				key = 5;
				break;
			case 2:
				key = 7;
				break;
			case 3:
				key = 116;
				break;
			default:
				key = 96;
				break;
			}
			buf[pos] = (char) (buf[pos] ^ key);
		}
		return new String(buf).intern();
	}

	/**
	 * Turn an obfuscated string constant into characters; a single character
	 * gets an extra XOR
	 */
	private static char[] toCharBuffer(String str) {
		char[] buf = str.toCharArray();
		if (buf.length < 2 && buf.length != 0) {
			buf[0] = (char) (buf[0] ^ 0x60);
		}
		return buf;
	}
}
