/*
 * Reads a SAX-parsed extrude element into a boolean flag. The start event resets the flag and
 * opens the tag. Each end event recomputes the flag from the trimmed text and closes the tag when
 * the name matches.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ExtrudeNode extends Node{
	boolean extrude = false;
	
	private static final String[] tagNames = { decode(""), decode(""), decode("") };
	
	// Tag names are stored XOR-masked with a repeating five-value key.
	private static String decode(String masked){
		char[] chars = masked.toCharArray();
		for (int n = 0; n < chars.length; n++){
			int key;
			switch (n % 5){
				case 0:
					key = 93;
					break;
				case 1:
					key = 56;
					break;
				case 2:
					key = 112;
					break;
				case 3:
					key = 18;
					break;
				default:
					key = 43;
					break;
			}
			chars[n] = (char) (chars[n] ^ key);
		}
		return new String(chars).intern();
	}
	
	public ExtrudeNode(Utils utils){
		this.utils = utils;
	}
	
	public boolean getExtrude(){
		return extrude;
	}
	
	@Override
	public void startElement(String name,Attributes attrributes) throws SAXException{	
		if(name.equalsIgnoreCase(tagNames[0]) && isTagClosed() && child == null) {
			// Reset so a node used again does not keep the flag from an earlier element.
			extrude = false;
			OpenTag();
		}
	}
	
	@Override
	public void endElement(String name) throws SAXException
	{
		// Runs on every end event, not only the closing one, so the text present at the last end
		// event decides the flag; null text always gives false.
		if (this.text != null)
		{
			String value = this.text.toString().trim();
			// Whitespace-only text such as "  " trims to empty and counts as true, as does a
			// case-insensitive match on tagNames[2].
			if ((value.equalsIgnoreCase("")) || (value.equalsIgnoreCase(tagNames[2]))) {
				extrude = true;
			} else {
				extrude = false;
			}
		}
		else
		{
			extrude = false;
		}
		// Closing also requires the tag to be open, so a stray end event leaves the state
		// unchanged but still updates the flag.
		if ((name.equalsIgnoreCase(tagNames[1])) && (isTagOpen()) && (child == null)) {
			CloseTag();
		}
	}

}
