package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 * Handles Visibility elements in Kml. Visibility is a boolean flag.
 *
 */

public class VisibilityNode extends Node {

    boolean visibility;

	private static final char[] DECODE_KEY = new char[] { '#', '(', 'T', 'w', 'q' };

	private static final String[] tagNames = new String[] { decode(""), decode(""), decode("") };

	/**
	 * Constructor for VisibilityNode class
	 * 
	 * @param u
	 *            the Utils instance used by this node
	 */
	public VisibilityNode(Utils u) {
		utils = u;
		visibility = false;
	}

	/**
	 * @return Boolean indicating Visibility true or false
	 */
	public boolean getVisibility() {
		return visibility;
	}

	@Override
	public void startElement(String name, Attributes attributes) throws SAXException {
		// The contents of the element might be plain text (if this
		// element contains any sub elements, this class will be
		// informed when parsing that element)

		if (!name.equalsIgnoreCase(tagNames[2])) {
			return;
		}

		if (isTagClosed() == true) { // new one
			if (child == null) { // no child node
				visibility = false;
				OpenTag();
			}
		}
	}

	@Override
	public void endElement(String name) throws SAXException {

		int flag = GeometryNode.branchFlag;

		if (text != null) {
			String txt = text.toString().trim();
			if (txt.equalsIgnoreCase("") || txt.equalsIgnoreCase(tagNames[0]))
				visibility = true;
			else
				visibility = false;
			if (flag != 0)
				visibility = false;
		} else {
			visibility = false;
		}

		if (!name.equalsIgnoreCase(tagNames[1]))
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
