package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Color;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Represents the LineStyle of a KML file: the color and the width of lines.
 */
public class LineStyleNode
extends ColorStyleNode {

	private double width = 1.0;

	/**
	 * Creates a new LineStyleNode.
	 * @param utils An Utils object
	 */
	public LineStyleNode(Utils utils) {
		super(utils);
		this.setBodyStore(false);
		this.utils = utils;
	}

	private static final String[] strings = { "", "", "", "", "" };

	public double getWidth() {return this.width;}
	public void setWidth(double width) {this.width = width;}

	/**
	 * Receive notification of the start of an element.
	 */
	@Override
	public void startElement(String name, Attributes at) throws SAXException {
		if (name.equalsIgnoreCase(strings[0])) {
			if (this.isTagClosed() && this.childNode == null) {
				String id = at.getValue(strings[1]);
				this.setId((id != null) ? id : utils.generateId());
				this.OpenTag();
				return;
			}
		}
		if (this.childNode == null) {
			if (name.equalsIgnoreCase(strings[2])) {
				this.childNode = new ColorNode(utils);
			}
			if (name.equalsIgnoreCase(strings[3])) {
				this.childNode = new ColorModeNode(utils);
			}
			if (name.equalsIgnoreCase(strings[4])) {
				this.childNode = new WidthNode(utils);
			}
		}
		if (this.childNode != null) { this.childNode.startElement(name, at); }
	}

	/**
	 * Receive notification of the end of an element.
	 */
	@Override
	public void endElement(String name) throws SAXException {
		if (this.childNode != null) {
			this.childNode.endElement(name);
			if (this.childNode.isTagClosed()) {
				if (this.childNode instanceof ColorNode) {this.setColor(((ColorNode)this.childNode).getColor());}
				if (this.childNode instanceof ColorModeNode) {this.setColorMode(((ColorModeNode)this.childNode).getColorMode());}
				if (this.childNode instanceof WidthNode) {this.setWidth(((WidthNode)this.childNode).getWidth());}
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

	@Override
	public LineStyleNode clone() {
		LineStyleNode that = new LineStyleNode(utils);
		that.setId(this.getId());
		that.setTargetId(this.getTargetId());
		that.setColor(this.getColor());
		that.setColorMode(this.getColorMode());
		that.setWidth(this.getWidth());
		return that;
	}

	/**
	 * Override the attributes of this style with those of the given one.
	 */
	public void override(LineStyleNode style) {
		if (style != null) {
			super.override(style);
			this.setWidth(style.getWidth());
		}
	}

	/**
	 * Returns true if the two styles have the same attribute values.
	 */
	public boolean isEquals(LineStyleNode style) {
		Color c1 = this.getColor();
		Color c2 = style.getColor();
		if ((c1 == null) != (c2 == null)) {return false;}
		if (c1 != null && !c1.isEquals(c2)) {return false;}
		if (this.getColorMode() != style.getColorMode()) {return false;}
		if (this.getWidth() != style.getWidth()) {return false;}
		return true;
	}
}
