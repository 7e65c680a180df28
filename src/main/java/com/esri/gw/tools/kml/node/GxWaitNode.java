/*
 * Captures a wait element's duration by handing its nested duration element to a GxDurationNode
 * child and copying that child's value into gxDuration once the child closes. Events go to the
 * child while it exists, and the closing tag closes this node only when no child is pending.
 * Unlike its sibling nodes, this node does not reset gxDuration when the element reopens, so a
 * wait without a duration keeps the previous value.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxWaitNode extends Node {

	public GxWaitNode(Utils utils) {
		super();
		setBodyStore(false);
		this.utils = utils;
	}

	double gxDuration = 0.0;

	public double getGxDuration() {
		return gxDuration;
	}

	private final static String[] tagNames = decode(new String[] { "", "", "" });

	// Tag names are stored XOR-encoded with a repeating five-value key.
	private static String[] decode(final String[] encoded) {
		final int[] key = { 63, 75, 59, 67, 96 };
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				chars[pos] = (char) (chars[pos] ^ key[pos % key.length]);
			}
			encoded[n] = new String(chars).intern();
		}
		return encoded;
	}

	@Override
	public void startElement(final String name, final Attributes attrs) throws SAXException {

		if (name.equalsIgnoreCase(tagNames[1]) && this.isTagClosed() && (child == null)) {
			OpenTag();
		} else if ((child == null) && name.equalsIgnoreCase(tagNames[2])) {
			// The child is created only while none is active, and it then gets this same start
			// event so it can open itself.
			child = new GxDurationNode(utils);
		}

		if (child != null) {
			child.startElement(name, attrs);
		}
	}

	@Override
	public void endElement(final String name) throws SAXException {

		if (child != null) {
			child.endElement(name);
			if (child.isTagClosed()) {
				if (child instanceof GxDurationNode) {
					GxDurationNode sub = (GxDurationNode) child;
					gxDuration = sub.getGxDuration();
				}
				// Returning right after clearing the child stops the duration's end tag from being
				// checked against this node's closing name.
				child = null;
				return;
			}
		}

		if (name.equalsIgnoreCase(tagNames[0]) && this.isTagOpen()) {
			if (child == null) {
				CloseTag();
			}
		}
	}
}
