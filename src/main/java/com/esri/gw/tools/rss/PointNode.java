/*
 * Builds a point either from one coordinate-text element or from separate latitude and longitude
 * child elements. startElement opens the node on a name matching keys[4], or creates a
 * LatitudeNode or LongitudeNode child and forwards the event to it. endElement forwards to the
 * child and, once that child closes, copies its value into y or x and drops it. Otherwise
 * non-blank gathered text is split into two numbers. Out-of-range or unparsable input resets both
 * coordinates to 0.0.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PointNode extends Node {

	/**
	 * x is checked by isXValid and y by isYValid, so x is the ±180 axis and y the ±90 axis.
	 */
	double x = 0;
	double y = 0;
	String coordinates;
	final private static String[] keys;

	static {
		String[] values = new String[6];
		values[0] = decode("");
		values[1] = decode("");
		values[2] = decode("");
		values[3] = decode("");
		values[4] = decode("");
		values[5] = decode("");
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
				mask = 48;
				break;
			case 1:
				mask = 103;
				break;
			case 2:
				mask = 24;
				break;
			case 3:
				mask = 16;
				break;
			default:
				mask = 92;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}

	public PointNode() {
	}

	public PointNode(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public BoxNode getExtent() {
		BoxNode box = new BoxNode();
		// Passes x and y as both corners, giving a zero-size box at this point.
		box.setExtent(this.x, this.y, this.x, this.y);
		return box;
	}

	public String getCoordinates() {
		return coordinates;
	}

	private void parseCoordinates(String c) {
		coordinates = c;
		if (coordinates != null) {
			// split treats keys[0] as a regular expression.
			String [] parts = c.trim().split(keys[0]);
			//Trys to catch bad format
			try {
				if(parts == null) {
					return;
				}
				if(parts.length != 2) {
					return;
				}
											
				// The first part becomes y and the second x: parts "45.5" and "-122.6" give y=45.5
				// and x=-122.6, while "95" and "10" fail isYValid and leave both at 0.0.
				this.x = Double.parseDouble(parts[1]);
				this.y = Double.parseDouble(parts[0]);
				if (!isXValid(this.x) || !isYValid(this.y)) {
					this.x = 0.0;
					this.y = 0.0;
				}
			} catch (Exception ex) {
				this.x = 0.0;
				this.y = 0.0;
			}
		}

	}

	@Override
	public void startElement(String name, Attributes attributes) throws SAXException {
		if (name.equalsIgnoreCase(keys[4])) {
			if (this.isTagClosed()) {
				if (child == null) {
					this.coordinates="";
					this.OpenTag();
					return;
				}
			}
		}
		// At most one child exists at a time, and while it is set every start event goes to it.
		if (child == null) {
			boolean isLatitude = name.equalsIgnoreCase(keys[5]);
			if (isLatitude) {
				child = new LatitudeNode();
			}
			// outside strict mode a latitude tag is not checked for longitude
			if (!isLatitude || strictMode) {
				if (name.equalsIgnoreCase(keys[3])
						|| name.equalsIgnoreCase(keys[2])) {
					child = new LongitudeNode();
				}
			}
		}

		if (child != null) {
			// The new child gets the same start event so it can open its own tag.
			child.startElement(name, attributes);
		}

	}


	@Override
	public void endElement(String name) throws SAXException {
		if (child != null) {
			child.endElement(name);
			// If the child stays open, the event falls through to the parsing below, and the close
			// check cannot pass while the child is set.
			if (child.isTagClosed()) {
				if (child instanceof LatitudeNode) {
					this.setY(((LatitudeNode) child).getLatitude());
				}
				if (child instanceof LongitudeNode) {
					this.setX(((LongitudeNode) child).getLongitude());
				}
				child = null;
				return;
			}
		}
		// This text also holds characters forwarded to children, because Node.characters appends
		// them before forwarding.
		if(text != null && text.toString().trim().length() != 0) {
			parseCoordinates(text.toString().trim());
		}
		if (name.equalsIgnoreCase(keys[1])) {
			if (this.isTagOpen()) {
				if (child == null) {
					this.CloseTag();
				}
			}
		}
	}
}
