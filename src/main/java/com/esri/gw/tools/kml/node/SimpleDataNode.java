/*
 * Holds one name/value pair, taking the name from an attribute of the opening tag and the value
 * from the trimmed body text. SchemaDataNode collects each instance once its tag closes.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SimpleDataNode extends Node {

	private String name;
	private String value;

	public SimpleDataNode(Utils utils) {
		super();
		this.utils = utils;
	}

	private static final String[] tagNames;
	static {
		// tag and attribute names are stored XOR-encoded
		String[] encoded = { "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int position = 0;
			while (position < chars.length) {
				int key;
				switch (position % 5) {
				case 0:
					key = 16;
					break;
				case 1:
					key = 58;
					break;
				case 2:
					key = 43;
					break;
				case 3:
					key = 46;
					break;
				default:
					key = 117;
					break;
				}
				chars[position] = (char) (chars[position] ^ key);
				position++;
			}
			decoded[index] = new String(chars).intern();
		}
		tagNames = decoded;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public void startElement(String name, Attributes attributes) throws SAXException {

		if (name.equalsIgnoreCase(tagNames[0])) {
			if (this.isTagClosed() && this.child == null) {

				// The name is read only when opening from the closed state, so a repeated tag
				// while open does not overwrite it.
				setName(attributes.getValue(tagNames[1]));
				OpenTag();
				return;
			}
		}

	}

	@Override
	public void endElement(String name) throws SAXException {

		// The value is reset from the trimmed text on every end event; when there is no text, the
		// previous value stays, which is null if it was never set.
		if (this.text != null) {
			setValue(this.text.toString().trim());
		}

		// Closing checks a different tagNames entry from the one used for opening.
		if (name.equalsIgnoreCase(tagNames[2])) {
			if (this.isTagOpen() && this.child == null) {
				CloseTag();
			}
		}
	}
}
