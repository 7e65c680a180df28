package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WhenNode extends Node {
	// Sets the when element

	Date when;

	private static final char[] DECODE_KEY = new char[] { 61, 40, 83, 67, 27 };

	private static final String[] tagNames = new String[] { decode(""), decode("") };

	/**
	 * Constructor for WhenNode class
	 * 
	 * @param u
	 *            The utils function is needed to parse dates
	 */
	public WhenNode(Utils u) {
		utils = u;
		when = null;
	}

	/**
	 * @return the parsed Date
	 */
	public Date getWhen() {
		return when;
	}

	@Override
	public void startElement(String name, Attributes attributes) throws SAXException	{

		if (!name.equalsIgnoreCase(tagNames[0]))
			return;

		if (isTagClosed() == true) { // new one
			if (child == null) { // no child node
				when = null;
				OpenTag();
			}
		}

	}

	@Override
	public void endElement(String name) throws SAXException {
		if (text != null) {
			when = utils.parseDate(text.toString().trim());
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
