/*
 * Captures the trimmed text of one element as a description string. The element opens on a start
 * tag equal to tagNames[1], but only while it is closed and has no child, and each open clears any
 * earlier value. On every end event the collected text is copied first, and only then is the tag
 * checked. The element closes when the end tag equals tagNames[0]. Matching ignores case.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DescriptionNode extends Node {
	/**
	 * Filled once by the static block below; startElement uses index 1 and endElement uses index
	 * 0.
	 */
	private static final String[] tagNames;
	String description = "";

	public String getDescription() {
		return this.description;
	}

	public void startElement(String tag, Attributes attr) throws SAXException {
		if (!tag.equalsIgnoreCase(tagNames[1])) {
			return;
		}
		if (!(isTagClosed())) {
			return;
		}
		if (this.child != null)
			return;
		this.description = "";

		OpenTag();
	}

	public void endElement(String tag) throws SAXException {
		// Runs before the tag check, so any end event while text is present updates the value.
		if (this.text != null)
			this.description = this.text.toString().trim();
		if (!tag.equalsIgnoreCase(tagNames[0])) {
			return;
		}
		if (!(isTagOpen())) {
			return;
		}
		if (this.child != null)
			return;
		CloseTag();
	}

	// decodes the tag names compared in startElement and endElement
	static {
		// Each character is XORed with a key picked by pos % 5, so position 7 uses the case 2 key;
		// the decoded strings are interned.
		String[] encoded = new String[] { "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int pos = 0;
			while (pos < chars.length) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 56;
					break;
				case 1:
					key = 78;
					break;
				case 2:
					key = 11;
					break;
				case 3:
					key = 23;
					break;
				default:
					key = 67;
				}
				chars[pos] = (char) (chars[pos] ^ key);
				pos++;
			}
			decoded[index] = new String(chars).intern();
		}
		tagNames = decoded;
	}
}
