/*
 * Reads one numeric refresh interval from element text during SAX parsing. startElement resets the
 * value to 4 and opens the tag on tagNames[0]. endElement parses the text as a double and closes
 * the tag on tagNames[1], with the same open, closed and child guards as the other nodes.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ViewRefreshTimeNode extends Node{

	double refreshTime;
	
	private static final String[] tagNames = {
		decode(""),
		decode("")
	};
	
	// Tag names are stored XOR-ed with a rolling five-value key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int key;
			switch (k % 5) {
			case 0:
				key = 105;
				break;
			case 1:
				key = 71;
				break;
			case 2:
				key = 54;
				break;
			case 3:
				key = 52;
				break;
			default:
				key = 6;
				break;
			}
			chars[k] = (char) (chars[k] ^ key);
		}
		return new String(chars).intern();
	}
	
	public ViewRefreshTimeNode(Utils utils){
		// The value 4 is reported when no matching element is ever parsed.
		refreshTime = 4;
		this.utils = utils;
	}
	
	public double getViewRefreshTime() {
		return refreshTime;
	}
	
	public void startElement(String name, Attributes attributes) throws SAXException {
		if(!name.equalsIgnoreCase(tagNames[0]))
			return;
		if(!isTagClosed())
			return;
		if(child != null)
			return;
		this.refreshTime = 4;
		this.OpenTag();
	}

	public void endElement(String name) throws SAXException { 
		// Missing text gives 0, not the default 4.
		if(this.text != null) {
			try{
				String value = this.text.toString().trim();
				// Trimmed text such as "2.5" yields 2.5. Any text Double.valueOf rejects is caught
				// and stored as 0.
				this.refreshTime = Double.valueOf(value);
			}catch(NumberFormatException nfe){
				this.refreshTime = 0;
			}
			
		} else {
			this.refreshTime = 0;
		}
		// As with the mode node, the value is rewritten before the name is checked.
		if(!name.equalsIgnoreCase(tagNames[1]))
			return;
		if(!isTagOpen()){
			return;
		}
		if(child != null)
			return;
		this.CloseTag();
	}
}
