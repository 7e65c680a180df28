/*
 * Reads one element's text as a floating-point elevation. The element opens on a start tag equal
 * to tagNames[1] while it is closed and has no child, and each open resets the value to zero. On
 * each end event the trimmed text is parsed before the tag is checked. Text that cannot be parsed,
 * or no text at all, gives 0.0, so a missing elevation and a real zero cannot be told apart. The
 * element closes on an end tag equal to tagNames[0].
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ElevNode extends Node {
	private static final String[] tagNames;
	double elev = 0;

	public double getElev() {
		return this.elev;
	}

	public void startElement(String tag, Attributes attr) throws SAXException {
		if (!tag.equalsIgnoreCase(tagNames[1])) {
			return;
		}
		if (!super.isTagClosed()) {
			return;
		}
		if (this.child != null)
			return;
		this.elev = 0.0D;

		OpenTag();
	}

	public void endElement(String tag) throws SAXException {
		if (this.text != null) {
			// Surrounding whitespace is trimmed before parsing, so text " 12.5 " gives 12.5.
			try {
				this.elev = Double.valueOf(this.text.toString().trim())
						.doubleValue();
			} catch (NumberFormatException nfe) {
				this.elev = 0.0D;
				if (Node.strictMode)
					this.elev = 0.0D;
			}
		} else {
			this.elev = 0.0D;
		}

		// The parse above runs on every end event, matching or not, so an unrelated end tag can
		// overwrite elev.
		if (!tag.equalsIgnoreCase(tagNames[0])) {
			return;
		}
		if (!super.isTagOpen()) {
			return;
		}
		if (this.child != null)
			return;
		CloseTag();
	}

	// decodes the tag names compared in startElement and endElement
	static {
		// The key for each character comes from pos % 5, and the decoded names are interned.
		String[] encoded = new String[] { "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int pos = 0;
			while (pos < chars.length) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 98;
					break;
				case 1:
					key = 91;
					break;
				case 2:
					key = 127;
					break;
				case 3:
					key = 29;
					break;
				default:
					key = 111;
				}
				chars[pos] = (char) (chars[pos] ^ key);
				pos++;
			}
			decoded[index] = new String(chars).intern();
		}
		tagNames = decoded;
	}
}
