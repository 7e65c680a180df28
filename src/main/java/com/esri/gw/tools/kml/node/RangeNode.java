/*
 * Reads one numeric value from an element's text during SAX parsing. startElement opens the node
 * on the name at index 0, when it is closed and has no child, and resets the value to 0.
 * endElement parses the text as a double, then closes the node on the name at index 1. getRange
 * returns the most recent parsed value.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RangeNode extends Node {
	double range = 0;

	public RangeNode(Utils utils) {
		this.utils = utils;
	}

	public double getRange() {
		return range;
	}

	@Override
	public void startElement(String qName, Attributes attributes)
			throws SAXException {
		if (!qName.equalsIgnoreCase(elementNames[0])) {
			return;
		}

		if (!isTagClosed()) {
			return;
		}

		if (this.child != null) {
			return;
		}

		this.range = 0;

		OpenTag();
	}

	@Override
	public void endElement(String qName) throws SAXException {
		// Parsing runs on every end event, before the name is checked. Missing or unparsable text
		// yields 0, while text " 1500.5 " is trimmed and gives 1500.5.
		if (this.text != null) {
			try {
				this.range = Double.valueOf(this.text.toString().trim());
			} catch (NumberFormatException e) {
				this.range = 0;
			}
		} else {
			this.range = 0;
		}

		if (!qName.equalsIgnoreCase(elementNames[1]) || !isTagOpen()) {
			return;
		}

		if (this.child != null) {
			return;
		}

		CloseTag();
	}

	private static final String[] elementNames;

	// String table, decoded once when the class is loaded.
	static {
		String[] encoded = { "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		elementNames = decoded;
	}

	/**
	 * Uses the same position-modulo-5 XOR as the polygon node, with keys 42, 48, 64, 60 and 56.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 42;
				break;
			case 1:
				key = 48;
				break;
			case 2:
				key = 64;
				break;
			case 3:
				key = 60;
				break;
			default:
				key = 56;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

}
