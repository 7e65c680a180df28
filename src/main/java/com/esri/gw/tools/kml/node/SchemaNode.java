/*
 * Reads a schema element: the opening tag takes the name and id from attributes, generating an id
 * when none is given, and each field child receives events until it closes and is then appended to
 * the field list. It opens on index 0 and closes on index 4.
 */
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
	/**
	 * Created once per node and never cleared, so if the node opened twice the fields of both
	 * elements would accumulate; the getter returns this list itself, not a copy.
	 */
	private List<SimpleFieldNode> simpleFields = new ArrayList<SimpleFieldNode>();

	private static final String[] tagNames = { "", "", "", "", "" };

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
			// Null when the attribute is missing; no default is generated for the name.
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
}
