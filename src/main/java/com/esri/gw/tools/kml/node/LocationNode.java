/*
 * Builds a point from longitude, latitude and altitude child elements during a SAX parse, then
 * writes it as a JSON object. An opening tag opens the node. While the node is open, each
 * recognised child element gets its own node, which receives the events until it closes. Its value
 * is then copied into the matching field, and the child reference is cleared so the next child can
 * start. With no active child, the closing tag closes the node, and GeometryNode.controlFlag
 * changes how the child-type checks chain.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.SRTransformations;
import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Extent;
import com.esri.gw.tools.kml.object.KmlService;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LocationNode extends GeometryNode {
	
	public LocationNode(Utils utils) {
		setBodyStore(false);
		this.utils = utils;
	}
	
	private double longitude = 0;
	
	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	private double latitude = 0;
	
	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	private double altitude = 0;	

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}	
	
	private String coordinates;
	
	public String getCoordinates() {
		return this.coordinates;
	}

	public void setCoordinates(String coordinates) {
		this.coordinates = coordinates;
	}
	
	/**
	 * Only indexes 0 to 7 are used: 3 opens the node and 0 closes it, 2, 1 and 4 pick the child
	 * node type, and 6, 5 and 7 are the JSON keys.
	 */
	private static final String[] tagNames =
        {
			decode(""),
			decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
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
			// The mask repeats every five characters, so the character at index 6 uses the case 1
			// mask, 66.
			switch (index % 5) {
				case 0:
					mask = 13;
					break;
				case 1:
					mask = 66;
					break;
				case 2:
					mask = 83;
					break;
				case 3:
					mask = 35;
					break;
				default:
					mask = 117;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/* (non-Javadoc)
	 * @see com.esri.gw.tools.kml.node.Node#startElement(java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String qName, Attributes attributes) throws SAXException {
		int flag = GeometryNode.controlFlag;
		// The opening tag is handled here and is not passed on to any child.
		if (qName.equalsIgnoreCase(tagNames[3]) && isTagClosed() && child == null) {
			OpenTag();
			return;
		}
		if (child == null) {
			// with the flag set, every tag name is checked in turn
			boolean matched = false;
			if (qName.equalsIgnoreCase(tagNames[2])) {
				this.child = new LongitudeNode(utils);
				// With controlFlag at zero, a match skips the later checks; otherwise a later
				// match replaces the child just created.
				matched = flag == 0;
			}
			if (!matched && qName.equalsIgnoreCase(tagNames[1])) {
				this.child = new LatitudeNode(utils);
				matched = flag == 0;
			}
			if (!matched && qName.equalsIgnoreCase(tagNames[4])) {
				this.child = new AltitudeNode(utils);
			}
		}			
		// A newly created child receives this same start tag so it can open itself, and an active
		// child receives every nested start tag.
		if (child != null) {
			this.child.startElement(qName, attributes);
		}
	}

	/* (non-Javadoc)
	 * @see com.esri.gw.tools.kml.node.Node#endElement(java.lang.String)
	 */
	@Override
	public void endElement(String qName) throws SAXException {
		int flag = GeometryNode.controlFlag;
		if (child != null) {
			this.child.endElement(qName);
			// Values are copied only once the child reports its tag closed; any earlier end tags
			// go to the child alone.
			if (this.child.isTagClosed()) {
				boolean handled = false;
				if(this.child instanceof LongitudeNode) {
					LongitudeNode longitudeNode = (LongitudeNode) this.child;
					setLongitude(longitudeNode.getLongitude());
					handled = flag == 0;
				}
				if(!handled && this.child instanceof LatitudeNode) {
					LatitudeNode latitudeNode = (LatitudeNode) this.child;
					setLatitude(latitudeNode.getLatitude());
					handled = flag == 0;
				}
				if(!handled && this.child instanceof AltitudeNode) {
					AltitudeNode altitudeNode = (AltitudeNode) this.child;
					setAltitude(altitudeNode.getAltitude());
				}
				// Clearing the child lets the next start tag create a fresh one and lets this
				// node's own closing tag reach the else branch.
				this.child = null;
			}
		} else {
			if (qName.equalsIgnoreCase(tagNames[0])) {
				if (isTagOpen()) {
					if (child == null) {
						CloseTag();
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.esri.gw.tools.kml.node.GeometryNode#getExtent(com.esri.gw.tools.kml.object.KmlService)
	 */
	@Override
	public Extent getExtent(KmlService kmlService) {
		// No extent is computed for this node, so every caller gets null.
		return null;
	}	

	@Override
	public void toKmlJson(JSONWriter stringer, SRTransformations srTransformations) throws JSONException,
			IOException {
		// Writes one object with longitude, latitude and altitude in that order; a value stays 0
		// when its element never appeared.
		stringer.object();
			stringer.key(tagNames[6]);
			stringer.value(longitude);
		
			stringer.key(tagNames[5]);
			stringer.value(latitude);
		
			stringer.key(tagNames[7]);
			stringer.value(altitude);		
		stringer.endObject();
	}	
}
