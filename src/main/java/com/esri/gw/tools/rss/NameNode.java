/*
 * Stores the trimmed text of one element as a name, reacting to SAX start and end events passed in
 * by a parent. The start check uses keys[0] and the close check uses keys[1], the opposite order
 * to the sibling node classes. The value resets to empty each time the tag opens.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NameNode extends Node {

	String name = "";
	final private static String[] keys;
	
	static {
		String[] values = new String[2];
		values[0] = decode("");
		values[1] = decode("");
		keys = values;
	}

	// XORs each char with a rotating five-value mask
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 17;
				break;
			case 1:
				mask = 123;
				break;
			case 2:
				mask = 100;
				break;
			case 3:
				mask = 62;
				break;
			default:
				mask = 44;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}

	public String getName() {
		return name;
	}
	
	@Override
	public void startElement(String name, Attributes attributes) throws SAXException {
		if(name.equalsIgnoreCase(keys[0])) {
			if(this.isTagClosed()) {
				if(child == null) {
					this.name="";
					this.OpenTag();
				}
			}
		}
	}
	
	@Override
	public void endElement(String name) throws SAXException{
		if(text != null){
			// Overwritten on any end event with pending text, before the name check decides
			// whether the tag closes.
			this.name = text.toString().trim();
		}
		if(name.equalsIgnoreCase(keys[1])) {
			if(this.isTagOpen()) {
				if(child == null) {
					this.CloseTag();
				}
			}
		}
	}

}
