/*
 * Builds a point from the attributes of the opening element instead of from its text. Each
 * matching startElement, on the name in tags[1] with the tag closed and no child set, makes a
 * fresh XY holding two coordinates and two unit kinds. endElement only closes the node on the name
 * in tags[0].
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.UnitsEnum;
import com.esri.gw.tools.kml.object.XY;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HotSpotNode extends Node {
	/**
	 * This stays null until the first matching startElement, so getHotSpot can return null.
	 */
	XY hotSpot;
	
	private static final String[] tags = {
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	public HotSpotNode(Utils utils) {
		// This constructor is the only one here that passes false to setBodyStore. The point is
		// taken from attributes alone.
		setBodyStore(false);
		this.utils = utils;
	}
		
	public XY getHotSpot() {
		return hotSpot;
	}
	
	@Override
	public void startElement(String localName, Attributes atts) throws SAXException {
		if (!localName.equalsIgnoreCase(tags[1]))
		    return;
		if (!isTagClosed())
		    return;
		if (child != null)
		    return;
		
		hotSpot = new XY();
		// A missing attribute makes Double.valueOf throw NullPointerException, and a malformed one
		// throws NumberFormatException. Both are caught, and the coordinate becomes 0.
		try {
			hotSpot.setX(Double.valueOf(atts.getValue("")));
	    } catch (Exception e) {
			hotSpot.setX(0);
	    }
		
		try {
			hotSpot.setY(Double.valueOf(atts.getValue("")));
	    } catch (Exception e) {
			hotSpot.setY(0);
	    }
		
		// UnitsEnum.valueOf must match a constant name exactly, case included. A missing or
		// unknown unit falls back to fraction.
		try {
			hotSpot.setXUnits(UnitsEnum.valueOf(atts.getValue(tags[2])));
	    } catch (Exception e) {
			hotSpot.setXUnits(UnitsEnum.fraction);
	    }
		
		try {
			hotSpot.setYUnits(UnitsEnum.valueOf(atts.getValue(tags[3])));
	    } catch (Exception e) {
			hotSpot.setYUnits(UnitsEnum.fraction);
	    }
						
		OpenTag();
	}

	@Override
	public void endElement(String localName) throws SAXException {
		if (!localName.equalsIgnoreCase(tags[0]))
	    	return;
		if (!isTagOpen())
	    	return;
		if (child != null)
	    	return;
		
		CloseTag();
	}

	// Tag and attribute names are stored XOR-masked with a five-value rolling key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 93;
					break;
				case 1:
					key = 21;
					break;
				case 2:
					key = 82;
					break;
				case 3:
					key = 122;
					break;
				default:
					key = 59;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
