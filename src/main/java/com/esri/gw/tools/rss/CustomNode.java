/*
 * Builds a generic tree of nested elements from SAX callbacks and writes it out as JSON. Each node
 * opens on its first start event and sends later start events to one child node at a time, which
 * is created when needed. When that child reports its tag closed, the child takes the name of the
 * tag that closed it and joins this node's children list. toJson then walks the tree: a node with
 * no children becomes a key/value pair, and sibling tags whose names match without regard to case
 * are grouped into an array. Node.strictMode changes how much of the children list the writing
 * loops visit.
 */
package com.esri.gw.tools.rss;

import com.esri.gw.util.json.JSONWriter;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Class used to hold which tags were found in the RSS/Atom stream.
 */
public class CustomNode extends Node {

	/**
	 * Closed child nodes in the order their end tags arrived; toJson reads this list without
	 * changing it.
	 */
	List<CustomNode> children = new ArrayList<CustomNode>();
	String tagName = "";
	String textValue = "";

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	/**
	 * A node without children writes its tag name and its trimmed text, and outside strict mode
	 * that is all it writes.
	 */
	public void toJson(JSONWriter json) {
		if (children.size() == 0) {
			json.key(tagName);
			json.value(this.textValue);
			if (!Node.strictMode) {
				return;
			}
		}
		// Works on a copy so that the removals below leave the children list as it was; in strict
		// mode only the first child is copied.
		List<Node> ordered = new ArrayList<Node>();
		for (CustomNode child : children) {
			ordered.add(child);
			if (Node.strictMode) {
				break;
			}
		}
		// every child written is removed from the list, so the next one to write moves to index i
		int i = 0;
		while (i < ordered.size()) {
			CustomNode child = (CustomNode) ordered.get(i);
			String tagName = child.getTagName();
			boolean arrayConstruct = false;
			// Checks whether any later sibling has the same name; with children a, b, a the first
			// a finds a match at index 2.
			for (int j = i + 1; j < ordered.size(); j++) {
				if (tagName.compareToIgnoreCase(((CustomNode) ordered.get(j)).getTagName()) == 0) {
					arrayConstruct = true;
				}
				if (Node.strictMode) {
					break;
				}
			}
			if (arrayConstruct) {
				// The array is keyed by this node's own tag name, not the child's, and each member
				// is wrapped in its own object.
				json.key(this.tagName);
				json.array();
				json.object();
				child.toJson(json);
				ordered.remove(child);
				json.endObject();
				int j = 0;
				// Writes and removes every remaining sibling with the same name, so that for a, b,
				// a only b is left afterwards; j moves on only past names that do not match.
				while (j < ordered.size()) {
					CustomNode grandchild = (CustomNode) ordered.get(j);
					if (tagName.compareToIgnoreCase(grandchild.getTagName()) == 0) {
						json.object();
						grandchild.toJson(json);
						json.endObject();
						ordered.remove(grandchild);
						if (!Node.strictMode) {
							continue;
						}
					}
					j++;
					if (Node.strictMode) {
						break;
					}
				}
				json.endArray();
				if (!Node.strictMode) {
					// Restarts at the same i, where the next unwritten child has shifted down
					// after the removals.
					continue;
				}
			}
			child.toJson(json);
			ordered.remove(i);
			if (!Node.strictMode) {
				continue;
			}
			i++;
			if (Node.strictMode) {
				break;
			}
		}
	}

	public void startElement(String tag, Attributes attr) throws SAXException {
		// The first start event opens this node's own tag, before any child exists.
		if (super.isTagClosed() && this.child == null) {
			super.OpenTag();
			return;
		}
		// Later start events go to one child node; a new child is made only after the last one was
		// closed and cleared.
		if (this.child == null) {
			this.child = new CustomNode();
		}

		if (this.child != null)
			this.child.startElement(tag, attr);
	}

	public void addCustomNode(CustomNode node) {
		this.children.add(node);
	}

	public void endElement(String tag) throws SAXException {
		if (this.child != null) {
			this.child.endElement(tag); // keep searching until we hit inner
			// most CustomNode
			if (this.child.isTagClosed()) {
				// Names the child from the end tag that closed it, then clears the slot so the
				// next start event starts a new sibling.
				if ((this.child instanceof CustomNode)) {
					CustomNode child = (CustomNode) this.child;
					child.setTagName(tag);
					addCustomNode(child);
				}

				this.child = null;
			}
		} else if (super.isTagOpen()) {
			if (this.child != null)
				return;
			// With no open child, this end event closes this node's own tag, and the node keeps
			// its collected text, trimmed.
			if (this.text != null) {
				this.textValue = this.text.toString().trim();
			}

			CloseTag();
		}
	}
}
