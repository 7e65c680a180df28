/*
 * Parses one element of a SAX event stream into a node that keeps selected child nodes. When its
 * own start tag (tagNames[1]) arrives while closed and no child is active, it clears the kept
 * results, takes a fresh id from utils and opens. Later start tags that match a known name create
 * one child node, which receives every event until it reports itself closed. On closing, the node
 * keeps Rotation, ViewVolume, ImagePyramid, Point and the Shape value, drops other children, and
 * closes itself on tagNames[24] when no child is active.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.ShapeEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PhotoOverlayNode extends Node {

	/**
	 * Kept results stay null until a child of that type closes, and are cleared again each time
	 * the node reopens.
	 */
	private RotationNode rotation = null;
	private ViewVolumeNode viewVolume = null;
	private ImagePyramidNode imagePyramid = null;
	private PointNode point = null;
	/**
	 * Starts as rectangle and is reset to it on every reopen, so a missing shape child leaves this
	 * default.
	 */
	private ShapeEnum shape = ShapeEnum.rectangle;
	/**
	 * Holds 25 decoded names filled by the static block; index 1 opens this node, index 24 closes
	 * it, the rest select child types.
	 */
	private static final String[] tagNames;

	public RotationNode getRotation() {
		return rotation;
	}

	public ViewVolumeNode getViewVolume() {
		return viewVolume;
	}

	public ImagePyramidNode getImagePyramid() {
		return imagePyramid;
	}

	public PointNode getPoint() {
		return point;
	}

	public ShapeEnum getShape() {
		return shape;
	}

	public PhotoOverlayNode(Utils utils) {
		super();
		setBodyStore(false);
		// The same utils is handed to every child and supplies the id on each reopen.
		this.utils = utils;
	}

	@Override
	public void startElement(String name, Attributes attributes) throws SAXException {
		// The open check makes a repeated start tag of this name, arriving while already open,
		// fall through to child dispatch instead of resetting the node.
		if (name.equalsIgnoreCase(tagNames[1]) && isTagClosed()) {
			if (this.child == null) {
				this.rotation = null;
				this.viewVolume = null;
				this.imagePyramid = null;
				this.point = null;
				this.shape = ShapeEnum.rectangle;
				setId(this.utils.generateId());
				OpenTag();
				return;
			}
		}
		// Only one child is active at a time; while one exists, no new child is created and the
		// event goes to the existing one.
		if (this.child == null) {
			if (name.equalsIgnoreCase(tagNames[12])) {
				this.child = new com.esri.gw.tools.kml.node.NameNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[19])) {
				this.child = new com.esri.gw.tools.kml.node.VisibilityNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[0])) {
				this.child = new com.esri.gw.tools.kml.node.OpenNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[9])) {
				this.child = new com.esri.gw.tools.kml.node.AddressNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[10])) {
				this.child = new com.esri.gw.tools.kml.node.PhoneNumberNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[15])) {
				this.child = new com.esri.gw.tools.kml.node.SnippetNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[11])) {
				this.child = new com.esri.gw.tools.kml.node.DescriptionNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[16])) {
				this.child = new com.esri.gw.tools.kml.node.LookAtNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[22])) {
				this.child = new com.esri.gw.tools.kml.node.TimeSpanNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[13])) {
				this.child = new com.esri.gw.tools.kml.node.TimeStampNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[2])) {
				this.child = new com.esri.gw.tools.kml.node.StyleUrlNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[7])) {
				this.child = new com.esri.gw.tools.kml.node.StyleMapNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[14])) {
				this.child = new com.esri.gw.tools.kml.node.StyleNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[5])) {
				this.child = new com.esri.gw.tools.kml.node.RegionNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[21])) {
				this.child = new com.esri.gw.tools.kml.node.ExtendedDataNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[3])) {
				this.child = new com.esri.gw.tools.kml.node.ColorNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[23])) {
				this.child = new com.esri.gw.tools.kml.node.GxDrawOrderNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[6])) {
				this.child = new com.esri.gw.tools.kml.node.IconNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[18])) {
				this.child = new com.esri.gw.tools.kml.node.RotationNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[8])) {
				this.child = new com.esri.gw.tools.kml.node.ViewVolumeNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[4])) {
				this.child = new com.esri.gw.tools.kml.node.ImagePyramidNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[20])) {
				this.child = new com.esri.gw.tools.kml.node.PointNode(this.utils);
			} else if (name.equalsIgnoreCase(tagNames[17])) {
				this.child = new com.esri.gw.tools.kml.node.ShapeNode(this.utils);
			}
		}
		// The new child gets the same start event so that it can open on its own tag.
		if (this.child != null) {
			this.child.startElement(name, attributes);
		}
	}

	@Override
	public void endElement(String name) throws SAXException {
		if (this.child != null) {
			this.child.endElement(name);
			// A child is replaced only once it reports closed; until then nested end tags keep
			// flowing to it.
			if (this.child.isTagClosed()) {
				if (this.child instanceof RotationNode) {
					this.rotation = ((RotationNode) this.child);
				} else if (this.child instanceof ViewVolumeNode) {
					this.viewVolume = ((ViewVolumeNode) this.child);
				} else if (this.child instanceof ImagePyramidNode) {
					this.imagePyramid = ((ImagePyramidNode) this.child);
				} else if (this.child instanceof PointNode) {
					this.point = ((PointNode) this.child);
				} else if (this.child instanceof ShapeNode) {
					// Only the enum is kept from the shape child, not the node itself.
					this.shape = ((ShapeNode) this.child).getShape();
				}
				this.child = null;
			}
			// Returning here means an end tag seen while a child is active never closes this node,
			// even if the name matches.
			return;
		}
		if ((name.equalsIgnoreCase(tagNames[24])) && (isTagOpen())) {
			if (this.child == null) {
				CloseTag();
			}
		}
	}

	static {
		// Tag names are stored encoded and decoded once at class load.
		String[] encoded = {
				"", "", "", "", "",
				"", "", "", "", "",
				"", "", "", "", "",
				"", "", "", "", "",
				"", "", "", "", ""
		};
		String[] decoded = new String[25];
		for (int index = 0; index < encoded.length; index++) {
			// The decoded array has the same length of 25 as the encoded one, so every index up to
			// 24 is filled.
			decoded[index] = decode(encoded[index]);
		}
		tagNames = decoded;
	}

	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key cycles through five values by position, e.g. index 7 gives 7 % 5 = 2 and key
			// 48, index 10 gives 0 and key 29.
			switch (index % 5) {
			case 0:
				key = 29;
				break;
			case 1:
				key = 103;
				break;
			case 2:
				key = 48;
				break;
			case 3:
				key = 19;
				break;
			default:
				key = 35;
				break;
			}
			// XOR with the same key is its own inverse, so applying this step again restores the
			// input.
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning lets equal names share one String instance.
		return new String(chars).intern();
	}
}
