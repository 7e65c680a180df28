/*
 * Tracks one element's text as a link snippet while a SAX parse moves through it. startElement
 * opens the node and clears the snippet, endElement stores the trimmed buffered text and closes
 * the node, and getLinkSnippet returns the last value stored.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LinkSnippetNode extends Node {
	
	public LinkSnippetNode(Utils utils) {
		this.utils = utils;
	}
	
	/** The link snippet. */
	String linkSnippet = "";
	
	/**
	 * Gets the link snippet.
	 *
	 * @return the link snippet
	 */
	public String getLinkSnippet() {
		return linkSnippet;
	}
	
	/**
	 * Element names are compared case-insensitively: the entry at index 1 opens the node and the
	 * entry at index 0 closes it.
	 */
	private static final String[] tagNames =
        {
			decode(""),
            decode("")
        };
	
	/**
	 * Decodes an XOR-masked string constant.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			// The mask cycles every five characters, so the character at index 7 takes the case 2
			// mask, 1.
			switch (index % 5) {
				case 0:
					mask = 81;
					break;
				case 1:
					mask = 47;
					break;
				case 2:
					mask = 1;
					break;
				case 3:
					mask = 113;
					break;
				default:
					mask = 98;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		// Interning makes equal decoded names share one instance.
		return new String(chars).intern();
	}
	
	/* (non-Javadoc)
	 * @see com.esri.gw.tools.kml.node.Node#startElement(java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String qName, Attributes attributes) throws SAXException {			
		if (qName.equalsIgnoreCase(tagNames[1])) {
			if (isTagClosed()) {
				if (child == null) {
					linkSnippet = "";
					OpenTag();				
				}
			}
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.esri.gw.tools.kml.node.Node#endElement(java.lang.String)
	 */
	@Override
	public void endElement(String qName) throws SAXException {
		if (text != null) {
			// This runs on every end tag, before the name check, so the last end tag seen while
			// text is non-null sets the snippet.
			linkSnippet = text.toString().trim();
		}
		if (qName.equalsIgnoreCase(tagNames[0])) {
			if (isTagOpen()) {
				if (child == null) {
					CloseTag();								
				}
			}
		}		
	}
}
