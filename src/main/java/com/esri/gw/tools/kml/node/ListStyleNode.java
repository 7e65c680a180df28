package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.ListItemTypeEnum;
import com.esri.gw.tools.kml.object.Color;
import com.esri.gw.tools.kml.object.ItemIcon;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 *	Represents a ListStyle structure of a KML file.
 */
public class ListStyleNode
extends Node {

	private Color bgColor = new Color();
	private ListItemTypeEnum listItemType = ListItemTypeEnum.check;
	private ItemIcon itemIcon = null;

	/**
	 * Creates a new ListStyleNode.
	 * @param utils An Utils object
	 */
	public ListStyleNode(Utils utils) {
		super();
		this.setBodyStore(false);
		this.utils = utils;
	}

	private static final String[] strings;

	// Decodes the string table at class load.
	static {
		String[] decoded = new String[4];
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
								key = 62;
								break;
							case 1:
								key = 16;
								break;
							case 2:
								key = 126;
								break;
							case 3:
								key = 107;
								break;
							default:
								key = 19;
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
	 * Returns the background color for the list.
	 * @return The background color for the list
	 */
	public Color getBgColor() {return this.bgColor;}
	/**
	 * Sets the background color for the list.
	 * @param c The background color for the list
	 */
	public void setBgColor(Color c) {this.bgColor = c;}

	/**
	 * Returns an enumeration value for how to display the ListStyle.
	 * @return check | checkOffOnly | checkHideChildren | radioFolder
	 */
	public ListItemTypeEnum getListItemType() {return this.listItemType;}
	/**
	 * Sets an enumeration value for how to display the ListStyle.
	 * @param listItemType check | checkOffOnly | checkHideChildren | radioFolder
	 */
	public void setListItemType(ListItemTypeEnum listItemType) {this.listItemType = listItemType;}

	/**
	 * Returns an ItemIcon object.
	 * @return An ItemIcon object
	 */
	public ItemIcon getItemIcon() {return this.itemIcon;}
	/**
	 * Sets an ItemIcon object.
	 * @param itemIcon An ItemIcon object
	 */
	public void setItemIcon(ItemIcon itemIcon) {this.itemIcon = itemIcon;}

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
				this.childNode = new BgColorNode(utils);
			}
			if (name.equalsIgnoreCase(strings[2])) {
				this.childNode = new ItemIconNode(utils);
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
				if (this.childNode instanceof BgColorNode) {this.bgColor = ((BgColorNode)this.childNode).getBgColor();}
				if (this.childNode instanceof ItemIconNode) {this.itemIcon = ((ItemIconNode)this.childNode).getItemIcon();}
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
	 * Returns a ListStyleNode object from this ListStyleNode instance.
	 * @return The ListStyleNode object
	 */
	@Override
	public ListStyleNode clone() {
		ListStyleNode ls = new ListStyleNode(utils);
		ls.setId(this.getId());
		ls.setTargetId(this.getTargetId());
		ls.setBgColor(this.getBgColor());
		ls.setListItemType(this.getListItemType());
		if (this.getItemIcon() != null) {ls.setItemIcon(this.getItemIcon().clone());}
		return ls;
	}

	/**
	 * Override the attributes of this ListStyleNode instance.
	 * @param ls A ListStyleNode object
	 */
	public void override(ListStyleNode ls) {
		if (ls != null) {
			if (ls.bgColor != null) {this.bgColor = ls.bgColor;}
			if (ls.listItemType != null) {this.listItemType = ls.listItemType;}
			if (ls.itemIcon != null) {this.itemIcon = ls.itemIcon;}
		}
	}

	/**
	 * Returns true if the two ListStyle have the same attribute values; otherwise returns false.
	 * @param ls A ListStyle object
	 * @return True if the two ListStyle have the same attribute values; otherwise returns false
	 */
	public boolean isEquals(ListStyleNode ls) {
		Color c1 = this.getBgColor();
		Color c2 = ls.getBgColor();
		if ((c1 != null && c2 != null) || c1 == c2) {
			if (c1 != null && c2 != null) {if (c1.isEquals(c2) == false) {return false;}}
		}
		else {return false;}
		if (this.getListItemType() != ls.getListItemType()) {return false;}
		ItemIcon icon1 = this.getItemIcon();
		ItemIcon icon2 = ls.getItemIcon();
		if ((icon1 != null && icon2 != null) || icon1 == icon2) {
			if (icon1 != null && icon2 != null) {if (icon1.isEquals(icon2) == false) {return false;}}
		}
		else {return false;}
		return true;
	}

}
