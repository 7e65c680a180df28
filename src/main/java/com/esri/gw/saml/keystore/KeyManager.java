package com.esri.gw.saml.keystore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The private keys that SAML assertions encrypted for this service are decrypted with, from the JVM's key
 * store (the javax.net.ssl.keyStore, keyStorePassword and keyStoreType system properties): the key whose
 * certificate was issued last, and the one issued before it, which identity providers may still use.
 */
public class KeyManager {
	private PrivateKey privateKey = null;
	private PrivateKey previousPrivateKey = null;
	private X509Certificate certificate = null;

	public KeyManager() throws Exception {
		String file = System.getProperty("javax.net.ssl.keyStore");
		if (file == null || file.isEmpty()) {
			return;
		}
		char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
		KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
		try (InputStream in = new FileInputStream(file)) {
			keyStore.load(in, password);
		}
		TreeMap<Date, String> newestFirst = new TreeMap<Date, String>(Collections.reverseOrder());
		for (String alias : Collections.list(keyStore.aliases())) {
			Certificate certificate = keyStore.getCertificate(alias);
			if (keyStore.isKeyEntry(alias) && certificate instanceof X509Certificate) {
				newestFirst.put(((X509Certificate) certificate).getNotBefore(), alias);
			}
		}
		Iterator<String> aliases = newestFirst.values().iterator();
		if (aliases.hasNext()) {
			String alias = aliases.next();
			privateKey = (PrivateKey) keyStore.getKey(alias, password);
			certificate = (X509Certificate) keyStore.getCertificate(alias);
		}
		if (aliases.hasNext()) {
			previousPrivateKey = (PrivateKey) keyStore.getKey(aliases.next(), password);
		}
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/** The certificate of the newest key (the one that identity providers encrypt for); null without a key store. */
	public X509Certificate getCertificate() {
		return certificate;
	}

	public PrivateKey getPreviousPrivateKey() {
		return previousPrivateKey;
	}
}
