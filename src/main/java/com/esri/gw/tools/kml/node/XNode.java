package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XNode extends Node {
	double x;

	/**
	 * Constructor for XNode
	 * 
	 * @param u
	 *            the Utils instance used by this node
	 */
	public XNode(Utils u) {
		utils = u;
		x = 0.0;
	}

	/**
	 * @return X value of Node
	 */
	public double getX() {
		return x;
	}

	@Override
	public void startElement(String name, Attributes attributes) throws SAXException {
		// The contents of the element might be plain text (if this
		// element contains any sub elements, this class will be
		// informed when parsing that element)

		if (!name.equalsIgnoreCase(""))
			return;

		if (isTagClosed() == true) { // new one
			if (child == null) { // no child node
				x = 0.0;
				OpenTag();
			}
		}
	}

	@Override
	public void endElement(String name) throws SAXException {
		if (text == null) {
			x = 0.0;
		} else
			try {
				x = Double.valueOf(text.toString().trim()).doubleValue();
			} catch (NumberFormatException nfe) {
				x = 0.0;
			}

		if (!name.equalsIgnoreCase(""))
			return;

		if (!isTagOpen())
			return;

		if (child != null)
			return;
		CloseTag();
	}
}
