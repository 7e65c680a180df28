/*
 * Parses a polygon style element into this node's own fields: the opening tag sets the id from an
 * attribute or a generated one, then one Color, ColorMode, Fill or Outline child at a time
 * receives the events, and its value goes to the matching setter when it closes. The node can also
 * be copied, merged with another style and compared by value.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Color;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Represents the PolyStyle of a KML file: the color of polygons and whether they are filled and outlined.
 */
public class PolyStyleNode
extends ColorStyleNode {

	/**
	 * Both default to true and keep that value when no Fill or Outline child appears.
	 */
	private boolean fill = true;
	private boolean outline = true;

	/**
	 * Creates a new PolyStyleNode.
	 * @param utils An Utils object
	 */
	public PolyStyleNode(Utils utils) {
		super(utils);
		this.setBodyStore(false);
		this.utils = utils;
	}

	private static final String[] strings = { "", "", "", "", "", "" };

	public boolean isFill() {return this.fill;}
	public void setFill(boolean fill) {this.fill = fill;}
	public boolean isOutline() {return this.outline;}
	public void setOutline(boolean outline) {this.outline = outline;}

	/**
	 * Receive notification of the start of an element.
	 */
	@Override
	public void startElement(String name, Attributes at) throws SAXException {
		// The same index 0 both opens and closes this node.
		if (name.equalsIgnoreCase(strings[0])) {
			if (this.isTagClosed() && this.childNode == null) {
				String id = at.getValue(strings[1]);
				this.setId((id != null) ? id : utils.generateId());
				this.OpenTag();
				return;
			}
		}
		if (this.childNode == null) {
			// These are separate ifs, not an else chain, so a name matching several indexes keeps
			// the last match.
			if (name.equalsIgnoreCase(strings[2])) {
				this.childNode = new ColorNode(utils);
			}
			if (name.equalsIgnoreCase(strings[3])) {
				this.childNode = new ColorModeNode(utils);
			}
			if (name.equalsIgnoreCase(strings[4])) {
				this.childNode = new FillNode(utils);
			}
			if (name.equalsIgnoreCase(strings[5])) {
				this.childNode = new OutlineNode(utils);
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
			// Only a closed child is consumed; while it stays open the event falls through, and
			// the close check below fails because the child slot is still set.
			if (this.childNode.isTagClosed()) {
				if (this.childNode instanceof ColorNode) {this.setColor(((ColorNode)this.childNode).getColor());}
				if (this.childNode instanceof ColorModeNode) {this.setColorMode(((ColorModeNode)this.childNode).getColorMode());}
				if (this.childNode instanceof FillNode) {this.setFill(((FillNode)this.childNode).getFill());}
				if (this.childNode instanceof OutlineNode) {this.setOutline(((OutlineNode)this.childNode).getOutline());}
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
	public PolyStyleNode clone() {
		// Built through the constructor, so only the six copied values carry over, and parse state
		// starts as it does for a new node.
		PolyStyleNode that = new PolyStyleNode(utils);
		that.setId(this.getId());
		that.setTargetId(this.getTargetId());
		that.setColor(this.getColor());
		that.setColorMode(this.getColorMode());
		that.setFill(this.isFill());
		that.setOutline(this.isOutline());
		return that;
	}

	/**
	 * Override the attributes of this style with those of the given one.
	 */
	public void override(PolyStyleNode style) {
		if (style != null) {
			// Inherited values go through ColorStyleNode's override; fill and outline are always
			// taken from the argument, so a style whose Fill child never appeared still sets fill
			// back to true.
			super.override(style);
			this.setFill(style.isFill());
			this.setOutline(style.isOutline());
		}
	}

	/**
	 * Returns true if the two styles have the same attribute values.
	 */
	public boolean isEquals(PolyStyleNode style) {
		// The argument must not be null; colors count as equal when both are null or
		// Color.isEquals agrees, and id and target id are not compared.
		Color c1 = this.getColor();
		Color c2 = style.getColor();
		if ((c1 == null) != (c2 == null)) {return false;}
		if (c1 != null && !c1.isEquals(c2)) {return false;}
		if (this.getColorMode() != style.getColorMode()) {return false;}
		if (this.isFill() != style.isFill()) {return false;}
		if (this.isOutline() != style.isOutline()) {return false;}
		return true;
	}
}
