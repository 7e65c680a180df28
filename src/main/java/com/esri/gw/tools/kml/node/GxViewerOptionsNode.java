/*
 * Parses a viewer-options element into four boolean flags by handing each nested option element to
 * a GxOptionNode child. The opening tag resets all flags and opens this node. While a child
 * exists, every event is forwarded to it, and when the child reports closed, its option name picks
 * which flag gets its value. The closing tag closes this node only once no child is pending, so
 * each flag holds the last value seen for its option in the current element.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.OptionEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxViewerOptionsNode extends Node {

	public GxViewerOptionsNode(Utils utils) {
		super();
		setBodyStore(false);
		this.utils = utils;
	}

	/**
	 * All four flags default to false and are reset to false each time the element reopens, so an
	 * option absent from the input reads false.
	 */
	boolean streetView = false;
	boolean historicalImagery = false;
	boolean sunlight = false;
	boolean groundNavigation = false;

	private final static String[] tagNames = decode(new String[] { "", "", "" });

	// Tag names are stored XOR-encoded with a repeating five-value key.
	private static String[] decode(final String[] encoded) {
		final int[] key = { 74, 12, 81, 24, 1 };
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				// Each character is XORed with the key entry at its position modulo the key
				// length, so the key repeats every five characters.
				chars[pos] = (char) (chars[pos] ^ key[pos % key.length]);
			}
			encoded[n] = new String(chars).intern();
		}
		return encoded;
	}

	@Override
	public void startElement(final String name, final Attributes attrs) throws SAXException {

		// Reopening requires this node to be closed and no child to be active, which keeps a
		// nested element of the same name from resetting the flags mid-parse.
		if (name.equalsIgnoreCase(tagNames[2]) && this.isTagClosed() && (child == null)) {

			streetView = false;
			historicalImagery = false;
			sunlight = false;
			groundNavigation = false;

			OpenTag();

		} else if ((child == null) && name.equalsIgnoreCase(tagNames[1])) {
			// The new child then receives this same start event below, which lets it open itself.
			child = new GxOptionNode(utils);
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
				if (child instanceof GxOptionNode) {
					GxOptionNode sub = (GxOptionNode) child;
					OptionEnum optionName = sub.getGxOptionName();
					boolean optionValue = sub.getGxOptionValue();
					switch (optionName) {
					case streetView:
						streetView = optionValue;
						break;
					case historicalImagery:
						historicalImagery = optionValue;
						break;
					case sunlight:
						sunlight = optionValue;
						break;
					case groundNavigation:
						groundNavigation = optionValue;
						break;
					// Option names other than these four are read but their values are discarded.
					default:
						break;
					}
				}

				// Clearing the child and returning keeps the child's closing tag from also being
				// tested as this node's closing tag.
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
