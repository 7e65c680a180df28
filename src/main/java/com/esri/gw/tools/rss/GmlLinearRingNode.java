/*
 * Gathers the points of a ring element from SAX events and returns them as a LineNode. Opening on
 * tagNames[0], it creates a GmlPosListNode child on tagNames[1] and forwards events to it. When
 * the child reports closed, its points are appended to points, keeping only the first one if
 * Node.firstOnly is set. An end matching tagNames[2] closes the ring.
 */
package com.esri.gw.tools.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GmlLinearRingNode extends Node {
	List<PointNode> points = new ArrayList<PointNode>();
	public LineNode getLine() {
		boolean firstOnly = Node.firstOnly;
		LineNode line = new LineNode();
		for (PointNode pt : this.points) {
			line.addPoint(pt);
			if (firstOnly) {
				break;
			}
		}
		return line;
	}
	@Override
	public void startElement(String name, Attributes attributes)
			throws SAXException {
		// Opening requires a closed tag and no child, so a repeated tagNames[0] start while open
		// is not treated as a new open.
		if (name.equalsIgnoreCase(tagNames[0]) && isTagClosed() && child == null) {
			OpenTag();
			return;
		} if (this.child == null && name.equalsIgnoreCase(tagNames[1])) {
			this.child = new GmlPosListNode();
		}  if (this.child != null)
			this.child.startElement(name, attributes);
	}

	@Override
	public void endElement(String name) throws SAXException {
		boolean firstOnly = Node.firstOnly;
		if (this.child != null) {
			this.child.endElement(name);
			if (this.child.isTagClosed()) {
				if (this.child instanceof GmlPosListNode) {
					GmlPosListNode glpn = (GmlPosListNode)this.child;
					for (PointNode pt : glpn.getPoints()) {
						this.points.add(pt);
						if (firstOnly) {
							break;
						}
					}
				}
				this.child = null;
				return;
			}
		}
		// Reached only with no active child, so end events inside the pos list never close the
		// ring.
		if (name.equalsIgnoreCase(tagNames[2]) && isTagOpen() && this.child == null) {
			CloseTag();
			return;
		} 
	}
	
	private static final String[] tagNames = {
		decode(""),
		decode(""),
		decode("")
	};

	// Tag names are stored XOR-masked with a repeating five-value key.
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 31;
				break;
			case 1:
				mask = 76;
				break;
			case 2:
				mask = 4;
				break;
			case 3:
				mask = 16;
				break;
			default:
				mask = 23;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}
}
