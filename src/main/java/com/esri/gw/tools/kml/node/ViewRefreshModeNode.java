/*
 * Tracks one enumerated refresh-mode value while SAX events are fed to a Node subclass.
 * startElement opens the tag on tagNames[1] only when the tag is closed and no child is active.
 * endElement turns the gathered text into a ViewRefreshModeEnum and closes the tag on tagNames[0]
 * under the same kind of guards.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.ViewRefreshModeEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ViewRefreshModeNode extends Node{
	
	ViewRefreshModeEnum refreshMode;
	
	private static final String[] tagNames = {
		decode(""),
		decode("")
	};
	
	// Tag names are stored XOR-ed with a rolling five-value key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int key;
			// k % 5 cycles the key, so index 7 uses the case-2 key 44. XOR-ing twice with the same
			// key gives back the input.
			switch (k % 5) {
			case 0:
				key = 79;
				break;
			case 1:
				key = 99;
				break;
			case 2:
				key = 44;
				break;
			case 3:
				key = 103;
				break;
			default:
				key = 30;
				break;
			}
			chars[k] = (char) (chars[k] ^ key);
		}
		return new String(chars).intern();
	}
	
	public ViewRefreshModeNode(Utils utils){
		refreshMode = ViewRefreshModeEnum.never;
		this.utils = utils;
	}
	
	public ViewRefreshModeEnum getViewRefreshMode() {
		return this.refreshMode;
	}
	
	public void startElement(String name, Attributes attributes) throws SAXException {
		if(!name.equalsIgnoreCase(tagNames[1]))
			return;
		if(!isTagClosed())
			return;
		if(child != null)
			return;
		// Resetting on each open keeps a value parsed from an earlier element from leaking into
		// this one.
		this.refreshMode = ViewRefreshModeEnum.never;
		this.OpenTag();
	}
	
	public void endElement(String name) throws SAXException {
		// Parsing runs before the name check, so every end event reaching this node rewrites
		// refreshMode.
		if(this.text != null) {
			String value = this.text.toString().trim();
			try {
				// valueOf needs an exact, case-sensitive constant name after trimming; any
				// mismatch falls back to never.
				this.refreshMode = ViewRefreshModeEnum.valueOf(value);
			} catch (Exception e) {
				this.refreshMode = ViewRefreshModeEnum.never;
			}
		} else {
			this.refreshMode = ViewRefreshModeEnum.never;
		}
		if(!name.equalsIgnoreCase(tagNames[0]))
			return;
		if(!isTagOpen()){
			return;
		}
		if(child != null)
			return;
		this.CloseTag();
	}
	
}
