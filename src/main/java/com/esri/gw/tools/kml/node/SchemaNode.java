package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A Schema of the document: its name, its id and the fields that the SchemaData of features fill.
 */
public class SchemaNode extends Node {

	private String schemaName;
	private List<SimpleFieldNode> simpleFields = new ArrayList<SimpleFieldNode>();

	private static final String[] tagNames = { decode(""), decode(""), decode(""), decode(""), decode("") };

	public SchemaNode(Utils utils) {
		super();
		this.setBodyStore(false);
		this.utils = utils;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public List<SimpleFieldNode> getSimpleFields() {
		return simpleFields;
	}

	@Override
	public void startElement(String name, Attributes attributes) throws SAXException {
		if (name.equalsIgnoreCase(tagNames[0]) && this.isTagClosed() && this.child == null) {
			schemaName = attributes.getValue(tagNames[1]);
			String id = attributes.getValue(tagNames[2]);
			setId(id != null ? id : utils.generateId());
			OpenTag();
			return;
		}
		if (child == null && name.equalsIgnoreCase(tagNames[3])) {
			this.child = new SimpleFieldNode(this.utils);
		}
		if (this.child != null) {
			this.child.startElement(name, attributes);
		}
	}

	@Override
	public void endElement(String name) throws SAXException {
		if (this.child != null) {
			this.child.endElement(name);
			if (this.child.isTagClosed()) {
				if (this.child instanceof SimpleFieldNode) {
					simpleFields.add((SimpleFieldNode) this.child);
				}
				this.child = null;
				return;
			}
		}
		if (name.equalsIgnoreCase(tagNames[4]) && isTagOpen() && this.child == null) {
			CloseTag();
		}
	}

	// Tag and attribute names are stored XOR-encoded with a five-value rolling key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 14;
					break;
				case 1:
					key = 77;
					break;
				case 2:
					key = 92;
					break;
				case 3:
					key = 31;
					break;
				default:
					key = 120;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
