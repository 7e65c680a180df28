/*
 * Reads one two-number coordinate from the text of a corner element. A start matching tagNames[2]
 * opens the node. Every end event parses any non-blank text in the inherited text buffer, and an
 * end matching tagNames[0] closes the node.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GmlLowerCornerNode extends Node {
	double xCoord;
	double yCoord;
	String coordinateText;
	
	public GmlLowerCornerNode() {
		super();
		xCoord = 0.0;
		yCoord = 0.0;
	}
	
	public double getX() {
		return this.xCoord;
	}
	
	public double getY() {
		return this.yCoord;
	}
	
	private void parseCoordinates(String cpoint) {
		if (cpoint != null) {
			// The separator tagNames[1] is passed to split, so it is read as a regular expression.
			// The second part becomes x and the first becomes y.
			String[] parts = cpoint.trim().split(tagNames[1]);
			// Any count other than two leaves the earlier values, which start at 0.0. For example,
			// three separated numbers give three parts and no update.
			if (parts != null && parts.length == 2) {
			  try {
				  this.xCoord = Double.parseDouble(parts[1]);
				  this.yCoord = Double.parseDouble(parts[0]);
				  // A value outside Node's valid range resets both coordinates to 0.0, so no
				  // half-valid pair is kept.
				  if (!isXValid(this.xCoord) || !isYValid(this.yCoord)) {
					  this.yCoord = 0.0;
					  this.xCoord = 0.0;
				  }
			  } catch (Exception e) {
				  this.yCoord = 0.0;
				  this.xCoord = 0.0;
			  }		
			}
		}
	}
	
	@Override
	public void startElement(String name, Attributes attributes)
			throws SAXException {
		if (name.equalsIgnoreCase(tagNames[2]) && isTagClosed() && child == null) {
			coordinateText = "";
			OpenTag();
		} 
	}

	@Override
	public void endElement(String name) throws SAXException {
		// This runs on every end event, not only the closing one, so the same text may be parsed
		// more than once.
		if (text.toString().trim().length() != 0) {
			parseCoordinates(text.toString().trim());
		}
		if (name.equalsIgnoreCase(tagNames[0]) && isTagOpen() && child == null) {
			CloseTag();
		} 
	}
	
	private static final String[] tagNames = {
		decode(""),
		decode("HhP"),
		decode("")
	};

	// Tag names and the coordinate separator are stored XOR-masked with a repeating five-value key.
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 20;
				break;
			case 1:
				mask = 27;
				break;
			case 2:
				mask = 123;
				break;
			case 3:
				mask = 29;
				break;
			default:
				mask = 81;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}
}
