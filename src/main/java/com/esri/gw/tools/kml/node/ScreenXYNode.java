/*
 * Reads a screen position from the attributes of a single start tag into an XY: coordinates are
 * parsed as doubles and units as UnitsEnum names, with defaults when parsing fails. Nothing is
 * taken from body text or children; the node opens on that tag and closes on a separate end tag
 * name.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.UnitsEnum;
import com.esri.gw.tools.kml.object.XY;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ScreenXYNode extends Node {

	XY screenXY;

	private static final String[] tagNames;
	static {
		// tag and attribute names are stored XOR-encoded
		String[] encoded = { "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int position = 0;
			while (position < chars.length) {
				int key;
				switch (position % 5) {
				case 0:
					key = 89;
					break;
				case 1:
					key = 30;
					break;
				case 2:
					key = 6;
					break;
				case 3:
					key = 113;
					break;
				default:
					key = 102;
					break;
				}
				chars[position] = (char) (chars[position] ^ key);
				position++;
			}
			decoded[index] = new String(chars).intern();
		}
		tagNames = decoded;
	}

	public ScreenXYNode(Utils utils) {
		super();
		this.setBodyStore(false);
		this.utils = utils;
	}

	public XY getScreenXY() {
		return screenXY;
	}

	@Override
	public void startElement(String name, Attributes attributes) throws SAXException {

		if (name.equalsIgnoreCase(tagNames[2])) {
			// A second matching tag while already open is ignored, so the first XY built is kept.
			if (!(this.isTagClosed() && this.child == null)) {
				return;
			}
			screenXY = new XY();
			try {
				screenXY.setX(Double.valueOf(attributes.getValue("")));
			} catch (NumberFormatException e) {
				screenXY.setX(0D);
			}
			try {
				screenXY.setY(Double.valueOf(attributes.getValue("")));
			} catch (NumberFormatException e) {
				screenXY.setY(0D);
			}
			try {
				// UnitsEnum.valueOf is case-sensitive and rejects unknown names, and any exception
				// here, including a missing attribute, sets the units to fraction.
				screenXY.setXUnits(UnitsEnum.valueOf(attributes.getValue(tagNames[3])));
			} catch (Exception e) {
				screenXY.setXUnits(UnitsEnum.fraction);
			}
			try {
				screenXY.setYUnits(UnitsEnum.valueOf(attributes.getValue(tagNames[1])));
			} catch (Exception e) {
				screenXY.setYUnits(UnitsEnum.fraction);
			}
			OpenTag();
		}
	}

	@Override
	public void endElement(String name) throws SAXException {

		if (name.equalsIgnoreCase(tagNames[0]) && this.isTagOpen() && this.child == null) {
			CloseTag();
		}
	}

}
