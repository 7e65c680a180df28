/*
 * Builds a line from SAX events by gathering points and returning them as a LineNode. A start
 * event matching tagNames[0] opens this node, and a start matching tagNames[1] creates a
 * GmlPosListNode child that gets every later event until it reports closed. When the child closes,
 * its points are copied into points and the child is dropped. An end matching tagNames[2] with no
 * active child closes this node. When Node.firstOnly is set, only one point is kept.
 */
package com.esri.gw.tools.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GmlLineStringNode extends Node {
	List<com.esri.gw.tools.rss.PointNode> points = new ArrayList<com.esri.gw.tools.rss.PointNode>();
	public LineNode getLine() {
		boolean firstOnly = Node.firstOnly;
		LineNode line = new LineNode();
		for (com.esri.gw.tools.rss.PointNode pt : this.points) {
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
			// The close is checked right after forwarding, so the end event that closes the child
			// returns here and cannot also close this node.
			if (this.child.isTagClosed()) {
				if (this.child instanceof GmlPosListNode) {
					GmlPosListNode glpn = (GmlPosListNode)this.child;
					for (com.esri.gw.tools.rss.PointNode pt : glpn.getPoints()) {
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
				mask = 63;
				break;
			case 1:
				mask = 61;
				break;
			case 2:
				mask = 78;
				break;
			case 3:
				mask = 107;
				break;
			default:
				mask = 33;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}
}
