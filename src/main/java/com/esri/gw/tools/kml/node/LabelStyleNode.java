package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Color;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Represents LabelStyle structure of a KML file.
 */
public class LabelStyleNode
extends ColorStyleNode {

	private double scale = 1.0;

	/**
	 * Creates a new LabelStyleNode.
	 * @param utils An Utils object
	 */
	public LabelStyleNode(Utils utils) {
		super(utils);
		this.setBodyStore(false);
		this.utils = utils;
	}

	private static final String[] strings;

	// Decodes the string table at class load.
	static {
		String[] decoded = new String[5];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int next = -1;
		outer: while (true) {
			int step = next;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int state;
			if (length == 1) {
				state = 0;
			} else {
				state = 1;
			}
			while (true) {
				if (state == 0) {
					char[] work = buffer;
					int at = pos;
					while (true) {
						char c = work[at];
						int key;
						switch (pos % 5) {
							case 0:
								key = 100;
								break;
							case 1:
								key = 98;
								break;
							case 2:
								key = 76;
								break;
							case 3:
								key = 68;
								break;
							default:
								key = 126;
								break;
						}
						work[at] = (char) (c ^ key);
						pos++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						at = limit;
					}
					state = 1;
					continue;
				}
				if (limit <= pos) {
					String value = new String(buffer).intern();
					switch (step) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							next = 1;
							continue outer;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							next = 2;
							continue outer;
						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							next = 3;
							continue outer;
						case 3:
							target[index] = value;
							break outer;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							next = 0;
							continue outer;
					}
				}
				state = 0;
			}
		}
		strings = decoded;
	}

	/**
	 * Returns the label scale.
	 * @return The label scale
	 */
	public double getScale() {return this.scale;}
	/**
	 * Sets the label scale.
	 * @param scale The label scale
	 */
	public void setScale(double scale) {this.scale = scale;}

	/**
	 * LIFE CYCLE METHOD
	 * Receive notification of the start of an element.
	 * @param name The name of the element.
	 * @param at The attributes attached to the element. If there are no attributes, it shall be an empty Attributes object.
	 */
	@Override
	public void startElement(String name, Attributes at) throws SAXException {
		if (name.equalsIgnoreCase(strings[0])) {
			if (this.isTagClosed() && this.childNode == null) {
				String id = at.getValue(strings[3]);
				String tmpId = (id != null)? id: utils.generateId();
				this.setId(tmpId);
				this.OpenTag();
				return;
			}
		}
		if (this.childNode == null) {
			if (name.equalsIgnoreCase(strings[1])) {
				this.childNode = new ColorNode(utils);
			}
			if (name.equalsIgnoreCase(strings[2])) {
				this.childNode = new ColorModeNode(utils);
			}
			if (name.equalsIgnoreCase(strings[4])) {
				this.childNode = new ScaleNode(utils);
			}
		}
		if (this.childNode != null) { this.childNode.startElement(name,at); }
	}

	/**
	 * LIFE CYCLE METHOD
	 * Receive notification of the end of an element.
	 * @param name The name of the element.
	 */
	@Override
	public void endElement(String name) throws SAXException {
		if (this.childNode != null) {
			this.childNode.endElement(name);
			if (this.childNode.isTagClosed()) {
				if (this.childNode instanceof ColorNode) {this.setColor(((ColorNode)this.childNode).getColor());}
				if (this.childNode instanceof ColorModeNode) {this.setColorMode(((ColorModeNode)this.childNode).getColorMode());}
				if (this.childNode instanceof ScaleNode) {this.setScale(((ScaleNode)this.childNode).getScale());}
				this.childNode = null;
				return;
			}
		}
		if (name.equalsIgnoreCase(strings[0])) {
			if (this.isTagOpen() && this.childNode == null) {
				this.CloseTag();
				return;
			}
		}
	}

	/**
	 * Returns a LabelStyleNode object from this LabelStyleNode instance.
	 * @return The LabelStyleNode object
	 */
	@Override
	public LabelStyleNode clone() {
		LabelStyleNode ls = new LabelStyleNode(utils);
		ls.setId(this.getId());
		ls.setTargetId(this.getTargetId());
		ls.setColor(this.getColor());
		ls.setColorMode(this.getColorMode());
		ls.setScale(this.getScale());
		return ls;
	}

	/**
	 * Override the attributes of this LabelStyleNode instance.
	 * @param ls A LabelStyleNode object
	 */
	public void override(LabelStyleNode ls) {
		if (ls != null) {
			super.override(ls);
			this.setScale(ls.getScale());
		}
	}

	/**
	 * Returns true if the two LabelStyle have the same attribute values; otherwise returns false.
	 * @param ls A LabelStyle object
	 * @return True if the two LabelStyle have the same attribute values; otherwise returns false
	 */
	public boolean isEquals(LabelStyleNode ls) {
		Color c1 = this.getColor();
		Color c2 = ls.getColor();
		if ((c1 != null && c2 != null) || c1 == c2) {
			if (c1 != null && c2 != null) {if (c1.isEquals(c2) == false) {return false;}}
		}
		else {return false;}
		if (this.getColorMode() != ls.getColorMode()) {return false;}
		if (this.getScale() != ls.getScale()) {return false;}
		return true;
	}

}
