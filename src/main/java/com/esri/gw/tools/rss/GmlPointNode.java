/*
 * Turns a point element into PointNode entries from SAX events. A start matching tagNames[0] opens
 * the node, and a start matching tagNames[1] creates a GmlPosNode child that receives later
 * events. When that child reports closed, its x and y become a new PointNode appended to points.
 * An end matching tagNames[2] with no active child closes the node.
 */
package com.esri.gw.tools.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GmlPointNode extends Node {

	double minX = Double.MAX_VALUE;
	double minY = Double.MAX_VALUE;
	List<PointNode> points = new ArrayList<PointNode>();
	
	
	/**
	 * Returns the list field itself, not a copy, so callers see later additions and can change it.
	 */
	public List<PointNode> getPoints() {
		return points;
	}
	
	@Override
	public void startElement(String name, Attributes attributes)
			throws SAXException {
		if (name.equalsIgnoreCase(tagNames[0]) && isTagClosed() && child == null) {
			OpenTag();
			return;
		} if (this.child == null && name.equalsIgnoreCase(tagNames[1])) {
			this.child = new GmlPosNode();
		}  if (this.child != null)
			this.child.startElement(name, attributes);
	}

	@Override
	public void endElement(String name) throws SAXException {
		if (this.child != null) {
			this.child.endElement(name);
			if (this.child.isTagClosed()) {
				if (this.child instanceof GmlPosNode) {
					GmlPosNode pos = (GmlPosNode) this.child;
					// Each closed position child adds one point, so several position elements give
					// several entries. Node.firstOnly is not consulted here.
					this.points.add(new PointNode(pos.getX(), pos.getY()));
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
				mask = 122;
				break;
			case 1:
				mask = 5;
				break;
			case 2:
				mask = 53;
				break;
			case 3:
				mask = 101;
				break;
			default:
				mask = 47;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}
}
