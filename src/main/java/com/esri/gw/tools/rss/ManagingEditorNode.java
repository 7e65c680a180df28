/*
 * Captures the trimmed text of an element as a managing-editor string, using the same open and
 * close steps as the other Node subclasses. A start name matching keys[1] clears the value and
 * opens the tag. Each end event copies the current text before checking keys[0] to close. An empty
 * string means no value was read.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ManagingEditorNode extends Node {

	String managingEditor = "";
	final private static String[] keys;
	static {
		String[] values = new String[2];
		values[0] = decode("");
		values[1] = decode("");
		keys = values;
	}

	// XORs each char with a rotating five-value mask
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 1;
				break;
			case 1:
				mask = 80;
				break;
			case 2:
				mask = 67;
				break;
			case 3:
				mask = 106;
				break;
			default:
				mask = 95;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}

	public String getManagingEditor() {
		return managingEditor;
	}

	@Override
	public void startElement(String name, Attributes attributes) throws SAXException {
		if (name.equalsIgnoreCase(keys[1])) {
			if (this.isTagClosed()) {
				if (child == null) {
					this.managingEditor = "";
					this.OpenTag();
				}
			}
		}
	}

	@Override
	public void endElement(String name) throws SAXException {
		if (text != null) {
			// Runs on every end event with pending text, even ones whose name does not close this
			// node, so the value follows the latest gathered text.
			this.managingEditor = text.toString().trim();
		}
		if (name.equalsIgnoreCase(keys[0])) {
			if (this.isTagOpen()) {
				if (child == null) {
					this.CloseTag();
				}
			}
		}
	}
}
