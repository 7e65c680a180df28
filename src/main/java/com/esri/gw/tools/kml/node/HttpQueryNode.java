/*
 * Captures the trimmed text of an element as the query string that getHttpQuery returns.
 * startElement opens on the name in tags[1], only when closed and with no child, and empties the
 * string. endElement stores any collected text and closes on the name in tags[0].
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HttpQueryNode extends Node {
	String httpQuery = "";
	
	private static final String[] tags = {
		decode(""),
		decode("")
	};

	
	public HttpQueryNode(Utils utils) {
		this.utils = utils;
	}
	
	public String getHttpQuery() {
		return httpQuery;
	}
	
	@Override
	public void startElement(String localName, Attributes atts) throws SAXException {
		if (!localName.equalsIgnoreCase(tags[1]))
	    	return;
		if (!isTagClosed())
	    	return;
		if (child != null)
	    	return;
		
		// Emptying the string means a new element with no text does not report the previous query.
		httpQuery = "";
		
	    OpenTag();
	}
	
	@Override
	public void endElement(String localName) throws SAXException {
	    // The text is stored before the name check, on any end event. Null text leaves the current
	    // string as it is.
	    if (text != null)
	    	httpQuery = text.toString().trim();
	
	    if (localName.equalsIgnoreCase(tags[0])) {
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
					key = 74;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 90;
					break;
				case 3:
					key = 58;
					break;
				default:
					key = 123;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
