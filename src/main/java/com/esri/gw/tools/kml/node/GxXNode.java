/*
 * Reads one numeric value from an element's text into gxX, exposed through getGxX. Opening resets
 * gxX to 0.0; each end event reparses the text, and the closing tag closes the node when no child
 * is set.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxXNode extends Node {

	double gxX = 0.0;

	public GxXNode(Utils utils) {
		super();
		this.utils = utils;
	}

	public double getGxX() {
		return gxX;
	}

	private final static String[] tagNames = decode(new String[] { "", "" });

	// Tag names are stored XOR-encoded with a repeating five-value key.
	private static String[] decode(final String[] encoded) {
		final int[] key = { 1, 103, 26, 40, 105 };
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				chars[pos] = (char) (chars[pos] ^ key[pos % key.length]);
			}
			encoded[n] = new String(chars).intern();
		}
		return encoded;
	}

	@Override
	public void startElement(final String name, final Attributes attrs) throws SAXException {
		// Here tagNames[0] is the opening name and tagNames[1] the closing one.
		if (name.equalsIgnoreCase(tagNames[0]) && this.isTagClosed()) {
			if (child == null) {

				gxX = 0.0;

				OpenTag();
			}
		}
	}

	@Override
	public void endElement(final String name) throws SAXException {
		// Parsing runs on every end event, not only the closing tag, so the last end event seen
		// before closing sets the final value.
		if (this.text != null) {
			try {
				// Whitespace is trimmed before parsing, so " -3 " gives -3.0; unparseable text and
				// null text both give 0.0.
				gxX = Double.valueOf(this.text.toString().trim());
			} catch (NumberFormatException nfe) {
				gxX = 0.0;
			}
		} else {
			gxX = 0.0;
		}

		if (name.equalsIgnoreCase(tagNames[1]) && this.isTagOpen()) {
			if (child == null) {
				CloseTag();
			}
		}
	}
}
