/*
 * Parses one element's trimmed text as a double. It opens on tagNames[1] and resets the scale to
 * 1.0. Every end event re-parses the text, and the node closes on tagNames[0].
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ViewBoundScaleNode extends Node {
	public ViewBoundScaleNode(Utils utils) {
		this.utils = utils;
	}
	
	/**
	 * 1.0 holds only until the first end event; after that, the parsed number or 0.0.
	 */
	double viewBoundScale = 1.0d;

	public double getViewBoundScale() {
		return viewBoundScale;
	}

	private final static String[] tagNames = new String[]{decode(""), decode("")};

	// Tag names are stored XOR-masked with a repeating five-value key.
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 92;
					break;
				case 1:
					key = 56;
					break;
				case 2:
					key = 11;
					break;
				case 3:
					key = 40;
					break;
				default:
					key = 48;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
	@Override
	public void startElement(String name, Attributes attributes) throws SAXException {
		if (name.equalsIgnoreCase(tagNames[1])) {
			if (isTagClosed() && child == null) {
				viewBoundScale = 1.0d; 
				OpenTag();
			}
		} 
	}
	
	@Override
	public void endElement(String name) throws SAXException {
		if (text != null) {
			try {
				// For example, text " 0.5 " trims to "0.5" and yields 0.5, while "abc" throws and
				// yields 0.0 rather than the 1.0 default.
				viewBoundScale = Double.valueOf(text.toString().trim());
			} catch (NumberFormatException e) {
				viewBoundScale = 0.0d;
			}
		} else {
			// A missing text buffer also gives 0.0, not 1.0.
			viewBoundScale = 0.0d;
		}
		if (name.equalsIgnoreCase(tagNames[0])) {
			if (isTagOpen() && child == null)
				CloseTag();
		}
	}
}
