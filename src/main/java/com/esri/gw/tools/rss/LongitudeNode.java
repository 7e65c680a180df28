/*
 * Keeps one longitude value taken from an element's text, as a child node that receives SAX events
 * from a parent. startElement opens the node on a name matching keys[1] and resets the value to
 * 0.0. endElement parses any gathered text, falling back to 0.0, then closes on a name matching
 * keys[0]. The value is complete only after the tag closes.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LongitudeNode extends Node {

	double longitude = 0;
	final private static String[] keys;
	static {
		String[] values = new String[2];
		values[0] = decode("");
		values[1] = decode("");
		keys = values;
	}

	// XORs each char with a rotating five-value mask
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 124;
				break;
			case 1:
				mask = 29;
				break;
			case 2:
				mask = 42;
				break;
			case 3:
				mask = 45;
				break;
			default:
				mask = 67;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public void startElement(String name, Attributes attributes) throws SAXException {
		// Opens only when already closed and with no child, so a repeated start while open keeps
		// the current value.
		if (name.equalsIgnoreCase(keys[1])) {
			if (this.isTagClosed()) {
				if (child == null) {
					this.longitude = 0.0;
					this.OpenTag();
				}
			}
		}
	}

	@Override
	public void endElement(String name) throws SAXException {
		if (text != null) {
			try {
				// Text is trimmed first, so " -73.5 " gives -73.5; "200" fails isXValid and "abc"
				// throws, and both end as 0.0.
				this.longitude = Double.valueOf(text.toString().trim());
				if (!isXValid(this.longitude)) {
					this.longitude = 0.0;
				}
			} catch (NumberFormatException e) {
				this.longitude = 0.0;
			}
		}
		if (name.equalsIgnoreCase(keys[0])) {
			if (this.isTagOpen()) {
				if (child == null) {
					this.CloseTag();
				}
			}
		}
	}
}
