/*
 * Reads one element from SAX events and keeps its text as a double. startElement opens the node
 * when the name matches tagName[0], the node is closed and no child is active. endElement parses
 * the text and then closes the node when the name matches tagName[1].
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AltitudeNode extends Node {
	double altitude = 0;
	public AltitudeNode(Utils utils){
		this.utils = utils;
	}
	public double getAltitude(){
		return altitude;
	}
	@Override
	public void startElement(String name, Attributes attr) throws  SAXException{
    	if(!name.equalsIgnoreCase(tagName[0])) return;
    	if( !isTagClosed() ) return ;
    	if(child != null) return ;
    	// Reset on each opening so a value from an earlier element does not carry over.
    	altitude = 0;
    	OpenTag();
	}
	@Override
	public void endElement(String name) throws  SAXException{
		try {
			// Parsing runs on every end event, before the name check, so altitude holds the text
			// seen at the most recent end event.
			if(text == null){
		    	altitude = 0;
			}else{
				// Whitespace is trimmed first, so " 12.5 " gives 12.5; text that is not a number
				// reaches the catch and gives 0.
				altitude = Double.valueOf(text.toString().trim());
			}
		} catch (NumberFormatException ex) {
			altitude = 0;
		}
		
		
		if(!name.equalsIgnoreCase(tagName[1])) return;
		if( !isTagOpen() ) return ;
    	if(child != null) return ;
    	CloseTag();
	}
	// XOR key for the stored tag names, must be initialized before tagName
	private static final int[] key = { 50, 51, 107, 96, 89 };
    private static final String[] tagName = {
           decode(""), 
           decode(""), 
    }; 
    private static String decode(String s){
    	char[] chars = s.toCharArray();
    	for(int n = 0; n < chars.length; n++){
    		chars[n] = (char)(chars[n] ^ key[n % 5]);
    	}
    	return new String(chars).intern();
    }
}
