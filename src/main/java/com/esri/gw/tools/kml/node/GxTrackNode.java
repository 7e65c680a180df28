/*
 * Builds one track element from SAX start and end events by passing nested elements to a single
 * child node at a time and keeping each finished child's result. A fresh opening tag while this
 * node is closed gets a new id and clears all kept values, so nothing carries over from an earlier
 * track. While a child is active, every event goes to that child until it reports itself closed.
 * The tag names it matches come from a static table filled once when the class loads.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.AltitudeModeEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxTrackNode extends Node {
	
	/**
	 * Copied from a finished AltitudeModeNode; the node fields below keep the finished child
	 * objects themselves, and a later element of the same kind replaces an earlier one.
	 */
	AltitudeModeEnum altitudeMode = AltitudeModeEnum.undefined;
	WhenNode when = null;
	GxCoordNode gxCoord = null;
	GxAnglesNode gxAngles = null;
	ModelNode model = null;
	ExtendedDataNode extendedData = null;
	
	public GxTrackNode(Utils _utils) {
		
		setBodyStore(false);
		utils = _utils;
		
	}
	
	@Override
	public void startElement(String name, Attributes attrs) throws SAXException {
		
		// A nested element with this node's own name while a child is active falls through to the
		// child instead of restarting the track.
		if (name.equalsIgnoreCase(tagNames[TAG_INDEX_THIS]) && isTagClosed()) {
			
			if (child == null) {
				
				setId(utils.generateId());
				
				altitudeMode = AltitudeModeEnum.undefined;
				when = null;
				gxCoord = null;
				gxAngles = null;
				model = null;
				extendedData = null;
				
				OpenTag();
				
				return;
				
			}
			
		} else if (child != null) {
			
			// a child element is already being parsed; it receives the event below
			
		} else if (name.equalsIgnoreCase(tagNames[TAG_INDEX_ALTITUDEMODE])) {
			
			child = new AltitudeModeNode(utils);
			
		} else if (name.equalsIgnoreCase(tagNames[TAG_INDEX_WHEN])) {
			
			child = new WhenNode(utils);
			
		} else if (name.equalsIgnoreCase(tagNames[TAG_INDEX_GX_COORD])) {
			
			child = new GxCoordNode(utils);
			
		} else if (name.equalsIgnoreCase(tagNames[TAG_INDEX_GX_ANGLES])) {
			
			child = new GxAnglesNode(utils);
			
		} else if (name.equalsIgnoreCase(tagNames[TAG_INDEX_MODEL])) {
			
			child = new ModelNode(utils);
			
		} else if (name.equalsIgnoreCase(tagNames[TAG_INDEX_EXTENDEDDATA])) {
			
			child = new ExtendedDataNode(utils);
			
		}
			
		// Also forwards the element that created the child, so a new child sees its own opening
		// tag.
		if (child != null) {
			
			child.startElement(name, attrs);
			
		}
		
	}
	
	@Override
	public void endElement(String name) throws SAXException {
		
		if (child != null) {
			
			child.endElement(name);
			
			// The return skips the close-tag test below, since the event belonged to the child;
			// clearing child lets the next sibling element start a new one.
			if (child.isTagClosed()) {
				
				if (child instanceof AltitudeModeNode) {
					
					AltitudeModeNode altitudeNode = (AltitudeModeNode) child;
					
					altitudeMode = altitudeNode.getAltitudeMode();
					
				} else if (child instanceof WhenNode) {
					
					when = (WhenNode) child;
					
				} else if (child instanceof GxCoordNode) {
					
					gxCoord = (GxCoordNode) child;
					
				} else if (child instanceof GxAnglesNode) {
					
					gxAngles = (GxAnglesNode) child;
					
				} else if (child instanceof ModelNode) {
					
					model = (ModelNode) child;
					
				} else if (child instanceof ExtendedDataNode) {
					
					extendedData = (ExtendedDataNode) child;
					
				}
				
				child = null;
				
				return;
				
			}
			
		}
		
		// Closes only when open and no child is still in progress.
		if (name.equalsIgnoreCase(tagNames[TAG_INDEX_THIS_CLOSE]) && isTagOpen()) {
			
			if (child == null) {
				
				CloseTag();
				
			}
			
		}
		
	}
	
	private static final String[] tagNames;
	
	static {
		
		String[] encoded = { "", "", "", "", "", "", "", "" };
		
		tagNames = new String[encoded.length];
		
		// Each entry is decoded once at class load; the TAG_INDEX constants select entries by
		// position.
		for (int index = 0; index < encoded.length; index++) {
			
			tagNames[index] = decode(encoded[index]);
			
		}
		
	}
	
	// Reverses the XOR masking applied to the stored tag names.
	private static String decode(String value) {
		
		char[] chars = value.toCharArray();
		
		for (int index = 0; index < chars.length; index++) {
			
			int mask;
			
			// The mask repeats every five characters, e.g. the character at position 7 uses 7 % 5
			// = 2, mask 64; XOR with the same mask twice restores a character.
			switch (index % 5) {
				case 0:
					mask = 89;
					break;
				case 1:
					mask = 65;
					break;
				case 2:
					mask = 64;
					break;
				case 3:
					mask = 65;
					break;
				default:
					mask = 88;
					break;
			}
			
			chars[index] = (char) (chars[index] ^ mask);
			
		}
		
		return new String(chars).intern();
		
	}
	
	/**
	 * Positions in tagNames; the opening and closing names of this element are held as separate
	 * entries.
	 */
	private static final int TAG_INDEX_MODEL = 0;
	private static final int TAG_INDEX_ALTITUDEMODE = 1;
	private static final int TAG_INDEX_WHEN = 2;
	private static final int TAG_INDEX_THIS = 3;
	private static final int TAG_INDEX_GX_COORD = 4;
	private static final int TAG_INDEX_EXTENDEDDATA = 5;
	private static final int TAG_INDEX_GX_ANGLES = 6;
	private static final int TAG_INDEX_THIS_CLOSE = 7;
	
}
