/*
 * Base for the SAX-driven parsing nodes: it holds the open or closed state, a text buffer built on
 * first use and an optional child, and gives empty start and end handlers that subclasses
 * override. characters feeds both this node and its child, so a parent's text also holds nested
 * text. Range checks for x within [-180,180] and y within [-90,90] are shared here.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Node {

	/**
	 * Read by PointNode to decide whether a latitude name may also be checked against the
	 * longitude names.
	 */
	static public boolean strictMode = false;
	static public boolean flag = false;
	static public boolean firstOnly = false;

	Node child = null;
	StringBuilder text = null;
	boolean tagOpen = false;

	public void OpenTag() {
		tagOpen = true;
	}

	public void CloseTag() {
		tagOpen = false;
	}

	public boolean isTagOpen() {
		return tagOpen;
	}

	public boolean isTagClosed() {
		return tagOpen == false;
	}

	public void startElement(String name, Attributes attributes) throws SAXException {
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Stays null until the first chunk arrives, which subclasses use to tell no text from
		// empty text.
		if (text == null) {
			text = new StringBuilder();
		}
		text.append(ch, start, length);
		if(child != null){
			child.characters(ch, start, length);
		}
	}

	public void endElement(String name) throws SAXException {

	}

	public boolean isXValid(double x) {
		// Bounds are inclusive: 180.0 passes and 180.5 fails; NaN passes because both comparisons
		// are false.
		if (x < -180.0 || x > 180.0) {
			return false;
		}
		return true;
	}

	public boolean isYValid(double y) {
		if (y < -90.0 || y > 90.0) {
			return false;
		}
		return true;
	}

}
