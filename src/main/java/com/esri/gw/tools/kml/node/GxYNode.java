/*
 * Turns the text of one element into a double that getGxY returns. startElement opens the node on
 * the name in tags[1], but only while the tag is closed and no child is set, and it resets the
 * value. endElement parses the collected text again and then closes the node on the name in
 * tags[0].
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxYNode extends Node {
	double gxY = 0;
	
	private static final String[] tags = {
		decode(""),
		decode("")
	};

	public GxYNode(Utils utils) {
		this.utils = utils;
	}
		
	public double getGxY() {
		return gxY;
	}
	
	@Override
	public void startElement(String localName, Attributes atts) throws SAXException {
		if (!localName.equalsIgnoreCase(tags[1]))
		    return;
		if (!isTagClosed())
		    return;
		if (child != null)
		    return;
		
		// Zeroing here keeps a value from an earlier element from carrying over into a new one.
		gxY = 0;
		
		OpenTag();
	}

	@Override
	public void endElement(String localName) throws SAXException {
		// This parse runs on every end event, before the name is checked. For example, " 12.5 "
		// trims to 12.5, while "abc" or null text gives 0.
		if (text != null) {
		    try {
		    	gxY = Double.valueOf(text.toString().trim()).doubleValue();
		    } catch (NumberFormatException e) {
		    	gxY = 0;
		    }
		} else {
			gxY = 0;
		}
	
		if (!localName.equalsIgnoreCase(tags[0]))
	    	return;
		if (!isTagOpen())
	    	return;
		if (child != null)
	    	return;
		
		CloseTag();
	}

	// Tag names are stored XOR-masked with a five-value rolling key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 80;
					break;
				case 1:
					key = 121;
					break;
				case 2:
					key = 77;
					break;
				case 3:
					key = 55;
					break;
				default:
					key = 11;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
