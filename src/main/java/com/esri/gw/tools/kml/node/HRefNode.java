/*
 * Keeps the trimmed text of an element as a string that getHRef returns. startElement opens the
 * node on the name in tags[0], only from the closed state and with no child, and clears the value.
 * endElement copies any collected text and then closes the node on the name in tags[1].
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HRefNode extends Node {
	String href = "";
	
	private static final String[] tags = {
		decode(""),
		decode("")
	};
	
	public HRefNode(Utils utils) {
		this.utils = utils;
	}
	
	public String getHRef() {
		return href;
	}
	
	@Override
	public void startElement(String localName, Attributes atts) throws SAXException {
		if (!localName.equalsIgnoreCase(tags[0]))
	    	return;
		if (!isTagClosed())
	    	return;
		if (child != null)
	    	return;
	
		href = "";
		
	    OpenTag();
	  }
	
	@Override
	public void endElement(String localName) throws SAXException {
	    // This copy runs for every end event, whatever its name. When text is null the last value
	    // stays as it was, where GxYNode and HeadingNode would fall back to 0.
	    if (text != null)
	    	href = text.toString().trim();
	
	    if (localName.equalsIgnoreCase(tags[1])) {
	    	if (!isTagOpen())
	    		return;
	    	if (child != null)
	    		return;
	
	    	CloseTag();
	    }
	  }

	// Tag names are stored XOR-masked with a five-value rolling key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 50;
					break;
				case 1:
					key = 102;
					break;
				case 2:
					key = 90;
					break;
				case 3:
					key = 124;
					break;
				default:
					key = 111;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
