package com.esri.gw.saml;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Helpers of the SAML classes. */
public class Util {
	static public boolean firstOnly = false;

	/**
	 * The bytes of a message sent deflated (raw DEFLATE, as the redirect binding sends it), inflated.
	 *
	 * @throws DataFormatException when the bytes are not deflated data
	 */
	public static byte[] deflateBytes(byte[] deflated) throws DataFormatException {
		Inflater inflater = new Inflater(true);
		try {
			inflater.setInput(deflated);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("Truncated deflated data");
				}
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			inflater.end();
		}
	}
}
