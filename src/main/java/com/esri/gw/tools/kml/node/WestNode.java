package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 * Handles the West element in Kml. Sets west value as type double.
 * 
 *
 */

public class WestNode extends Node {

	private static final char[] DECODE_KEY = new char[] { 11, 85, 18, 75, 89 };

	private static final String[] tagNames = new String[] { decode(""), decode("") };

	double west;

	/**
	 * Constructor for WestNode class
	 * 
	 * @param u
	 *            the Utils instance used by this node
	 */
	public WestNode(Utils u) {
		utils = u;
		west = 0.0;
	}

	/**
	 * @return Double value for the West element
	 */
	public double getWest() {
		return west;
	}

	@Override
	public void startElement(String name, Attributes attributes) throws SAXException {
		// The contents of the element might be plain text (if this
		// element contains any sub elements, this class will be
		// informed when parsing that element)

		if (!name.equalsIgnoreCase(tagNames[1])) {
			return;
		}

		if (isTagClosed() == true) { // new one
			if (child == null) { // no child node
				west = 0.0;
				OpenTag();
			}
		}
	}

	@Override
	public void endElement(String name) throws SAXException {
		if (text == null) {
			west = 0.0;
		} else
			try {
				west = Double.valueOf(text.toString().trim()).doubleValue();
			} catch (NumberFormatException nfe) {
				west = 0.0;
			}

		if (!name.equalsIgnoreCase(tagNames[0]))
			return;

		if (!isTagOpen())
			return;

		if (child != null)
			return;
		CloseTag();
	}

	// Reverses the XOR scrambling applied to the tag name strings
	private static String decode(String s) {
		char[] schars = s.toCharArray();
		int n = schars.length;
		for (int i = 0; i < n; i += 1) {
			schars[i] ^= DECODE_KEY[i % 5];
		}
		return new String(schars).intern();
	}
}
