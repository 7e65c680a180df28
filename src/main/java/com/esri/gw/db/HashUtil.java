package com.esri.gw.db;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Password and token hashes, as lower-case hex text: SHA-256 with or without a salt, and the
 * legacy MD5.
 */
public class HashUtil
{
	private HashUtil()
	{
	}

	/** SHA-256 of the text (UTF-8). */
	public static String getSHAHash(final String text)
	{
		return hash("SHA-256", null, text);
	}

	/** SHA-256 of the salt followed by the text (UTF-8). */
	public static String getSHAHashWithSalt(final String text, final byte[] salt)
	{
		return hash("SHA-256", salt, text);
	}

	/** MD5 of the text (UTF-8): the legacy password hash. */
	public static String getMD5Hash(final String text)
	{
		return hash("MD5", null, text);
	}

	private static String hash(final String algorithm, final byte[] salt, final String text)
	{
		final MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance(algorithm);
		}
		catch(final NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
		if(salt != null)
		{
			digest.update(salt);
		}
		return Hex.encodeHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
	}
}
