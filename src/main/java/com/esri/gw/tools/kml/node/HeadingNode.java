/*
 * Reads a numeric heading from an element's text, and getHeading returns it. The node opens on the
 * name in tags[1] when it is closed and has no child, and the value restarts at 0. Each end event
 * parses the text again, but the node closes only on the name in tags[0].
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HeadingNode extends Node {
	double heading = 0;
	
	private static final String[] tags = {
		decode(""),
		decode("")
	};

	public HeadingNode(Utils utils) {
		this.utils = utils;
	}
		
	public double getHeading() {
		return heading;
	}
	
	@Override
	public void startElement(String localName, Attributes atts) throws SAXException {
		if (!localName.equalsIgnoreCase(tags[1]))
		    return;
		if (!isTagClosed())
		    return;
		if (child != null)
		    return;
		
		// Starting each opened element at 0 means a failed or empty parse cannot show an older
		// heading.
		heading = 0;
		
		OpenTag();
	}

	@Override
	public void endElement(String localName) throws SAXException {
		if (text != null) {
		    try {
		    	// The text is trimmed first, so " 270 " becomes 270.0, while "-" throws
		    	// NumberFormatException and falls back to 0.
		    	heading = Double.valueOf(text.toString().trim()).doubleValue();
		    } catch (NumberFormatException e) {
		    	heading = 0;
		    }
		} else {
			heading = 0;
		}
	
		// By this point the heading has already been overwritten, even for an end event with
		// another name.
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
					key = 45;
					break;
				case 1:
					key = 17;
					break;
				case 2:
					key = 58;
					break;
				case 3:
					key = 17;
					break;
				default:
					key = 52;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
