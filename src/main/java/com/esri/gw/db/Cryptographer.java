package com.esri.gw.db;

import com.esri.gw.security.AESCryptographer;

import java.io.UnsupportedEncodingException;

/**
 * Decrypts a setting that is stored encrypted, with the default key of AESCryptographer.
 */
public class Cryptographer
{
	public String decrypt(final String encrypted) throws UnsupportedEncodingException
	{
		return new AESCryptographer().decrypt(encrypted);
	}
}
