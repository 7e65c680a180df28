/*
 * Collects the trimmed text of one element into webMaster while this node's tag is open, using the
 * open/close state and the child and text fields that come from Node.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WebMasterNode extends Node
{

	/**
	 * Starts as an empty string and keeps the last captured value until the next matching start
	 * element resets it.
	 */
	String webMaster = "";
	

	public String getWebMaster()
	{
		return webMaster;
	}


	@Override
	public void startElement(String name, Attributes attributes) throws SAXException
	{
		// The start name is compared case-insensitively with strings[1], while endElement compares
		// with strings[0].
		if (!name.equalsIgnoreCase(strings[1]))
		{
			return;
		}
		if (!isTagClosed())
		{
			return;
		}
		if (child != null)
		{
			return;
		}
		// Clearing here means text from an earlier occurrence does not leak into the new one.
		webMaster = "";
		OpenTag();
	}


	@Override
	public void endElement(String name) throws SAXException
	{
		// This runs before the name and state checks, so any end element seen while text is
		// non-null overwrites webMaster.
		if (text != null)
			webMaster = text.toString().trim();
		
		if ((!name.equalsIgnoreCase(strings[0])) || (!isTagOpen()))
		{
			return;
		}
		if (child != null)
		{
			return;
		}
		CloseTag();
	}
	private static final String[] strings;
	
	// Decodes the XOR-obfuscated string table
	static {
		String[] encoded = { "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] c = encoded[index].toCharArray();
			int i = 0;
			while (i < c.length) {
				int key;
				switch (i % 5) {
					case 0: key = 95; break;
					case 1: key = 82; break;
					case 2: key = 34; break;
					case 3: key = 108; break;
					default: key = 2;
				}
				c[i] = (char) (c[i] ^ key);
				i++;
			}
			decoded[index] = new String(c).intern();
		}
		strings = decoded;
	}

}
