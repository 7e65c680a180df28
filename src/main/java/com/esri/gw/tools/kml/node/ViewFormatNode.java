/*
 * Captures the trimmed text of one element as the view format. It opens on tagNames[0], where the
 * stored value is cleared. Each end event copies the text, and the node closes on tagNames[1] when
 * no child is active.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ViewFormatNode extends Node {
	public ViewFormatNode(Utils utils) {
		this.utils = utils;
	}
	
	String viewFormat = "";

	public String getViewFormat() {
		return viewFormat;
	}

	private final static String[] tagNames = new String[]{decode(""), decode("")};

	// Tag names are stored XOR-masked with a repeating five-value key.
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 114;
					break;
				case 1:
					key = 107;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 99;
					break;
				default:
					key = 2;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
	@Override
	public void startElement(String name, Attributes attributes) throws SAXException {
		if (name.equalsIgnoreCase(tagNames[0])) {
			if (isTagClosed() && child == null) {
				// Cleared so a reopened node never keeps an earlier element's format.
				viewFormat = ""; 
				OpenTag();
			}
		} 
	}
	
	@Override
	public void endElement(String name) throws SAXException {
		if (text != null)
			viewFormat = text.toString().trim();
		if (name.equalsIgnoreCase(tagNames[1])) {
			if (isTagOpen() && child == null)
				CloseTag();
		} 
	}
}
