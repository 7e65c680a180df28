/*
 * Handles parser start and end events for one element: it opens on tagNames[2], then passes events
 * to at most one child at a time. A TargetHRefNode starts on tagNames[1] and a DeleteNode on
 * tagNames[0]. When the child reports closed, it is kept in the matching field and the child slot
 * is cleared, so a later element of the same kind replaces the earlier one. With no child active,
 * tagNames[3] closes this node.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpdateNode extends Node {
	public UpdateNode(Utils utils) {
		setBodyStore(false);
		this.utils = utils;
	}
	
	TargetHRefNode targetHRef = null;
	DeleteNode delete = null;

	public TargetHRefNode getTargetHRef() {
		return targetHRef;
	}

	public DeleteNode getDelete() {
		return delete;
	}

	private final static String[] tagNames = new String[]{decode(""), decode(""), decode(""), decode("")};

	// Tag names are stored XOR-masked with a repeating five-value key.
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 35;
					break;
				case 1:
					key = 102;
					break;
				case 2:
					key = 85;
					break;
				case 3:
					key = 53;
					break;
				default:
					key = 8;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
	@Override
	public void startElement(String name, Attributes attributes) throws SAXException {
		// Only opens when closed and idle; a repeat of tagNames[2] while open falls through to
		// child routing instead.
		if (name.equalsIgnoreCase(tagNames[2]) && isTagClosed() && child == null) {
			OpenTag();
			return;
		}
		// With no child active, element names other than the two recognised ones are ignored.
		if (child == null) {
			if (name.equalsIgnoreCase(tagNames[1])) {
				child = new TargetHRefNode(utils);
			}
			else if (name.equalsIgnoreCase(tagNames[0])) {
				child = new DeleteNode(utils);
			}
		}
		if (child != null)
			child.startElement(name, attributes);
	}
	
	@Override
	public void endElement(String name) throws SAXException {
		if (child != null)
		{
			child.endElement(name);
			if (child.isTagClosed())
			{
				if (child instanceof TargetHRefNode)
					targetHRef = (TargetHRefNode) child;
				else if (child instanceof DeleteNode)
					delete = (DeleteNode) child;
				// Clearing the slot lets the next child element start; until a child reports
				// closed, it receives every event, including tagNames[3].
				child = null;
			}
		} else if (name.equalsIgnoreCase(tagNames[3])) {
			if (isTagOpen())
				CloseTag();
		}
	}
}
