/*
 * Handles SAX start and end events for one element and keeps its trimmed text as a coordinates
 * string for getCoordinates. Opening and closing follow the tag state, and both methods return
 * early while a child node is set.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CoordinatesNode extends Node
{

	public CoordinatesNode(Utils utils)
	{
		this.utils = utils;
	}

	// Tags begin
	private static final String[] tagNames = { "".intern(), "".intern() };

	// Tags end

	String	coordinates	= "";

	// Methods begin
	public String getCoordinates()
	{
	    return coordinates;
	}
	
	@Override
	public void startElement(String name, Attributes attributes) throws SAXException
	{
		if (!(name.equalsIgnoreCase(tagNames[1])))
		{
			return;
		}

		if (!this.isTagClosed())
		{
			return;
		}

		if (child != null)
		{
			// Skip nested elements
			return;
		}
		// The value is cleared on each accepted start, so an end event with no text buffer leaves
		// an empty string rather than an earlier value.
		coordinates = "";

		this.OpenTag();

		return;
	}

	@Override
	public void endElement(String name) throws SAXException
	{

		if (text != null)
		{
			// This runs before the name check, so any end event with buffered text replaces the
			// coordinates.
			coordinates = text.toString().trim();
		}

		if (!(name.equalsIgnoreCase(tagNames[0])))
		{
			return;
		}

		if (!this.isTagOpen())
		{
			return;
		}

		if (child != null)
		{
			// Skip nested elements
			return;
		}
		this.CloseTag();
		return;
	}

	// Methods end
}
