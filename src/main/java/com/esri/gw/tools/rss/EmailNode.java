/*
 * Captures the trimmed text of one element as an email string. The element opens on a start tag
 * equal to tagNames[0] while it is closed and has no child. On each end event the collected text
 * is copied before the tag is checked, and the element closes on an end tag equal to tagNames[1]
 * while it is open. Tag matching ignores case.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EmailNode extends Node {
	private static final String[] tagNames;
	String email = "";

	public String getEmail() {
		return this.email;
	}

	public void startElement(String tag, Attributes attr) throws SAXException {
		if (!tag.equalsIgnoreCase(tagNames[0])) {
			return;
		}
		if (!isTagClosed()) {
			return;
		}
		if (this.child != null)
			return;
		tag = "";

		OpenTag();
	}

	public void endElement(String tag) throws SAXException {
		// Copied on every end event with text present, even when the tag does not match.
		if (this.text != null)
			this.email = this.text.toString().trim();
		if (!tag.equalsIgnoreCase(tagNames[1])) {
			return;
		}
		if (!isTagOpen()) {
			return;
		}
		if (this.child != null)
			return;
		CloseTag();
	}

	// decodes the tag names compared in startElement and endElement
	static {
		// Decodes the names by XORing each character with a key chosen by position mod 5, then
		// interns them.
		String[] encoded = new String[] { "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int pos = 0;
			while (pos < chars.length) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 100;
					break;
				case 1:
					key = 45;
					break;
				case 2:
					key = 87;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 73;
				}
				chars[pos] = (char) (chars[pos] ^ key);
				pos++;
			}
			decoded[index] = new String(chars).intern();
		}
		tagNames = decoded;
	}
}
