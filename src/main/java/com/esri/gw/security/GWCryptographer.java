package com.esri.gw.security;

import java.io.UnsupportedEncodingException;

/**
 * Encrypts text into a string and decrypts it again.
 */
public interface GWCryptographer {

    String encrypt(String text) throws SecurityException, UnsupportedEncodingException;

    String decrypt(String encryptedString) throws SecurityException, UnsupportedEncodingException;
}
