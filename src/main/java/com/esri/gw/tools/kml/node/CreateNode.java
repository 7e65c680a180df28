package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CreateNode extends Node
{

	public CreateNode(Utils utils)
	{
		this.setBodyStore(false);
		this.utils = utils;
	}

	// Tags begin
	private static final String[]	tagNames	= { "".intern(), "".intern(), "".intern() };

	// Tags end

	DocumentNode			document	= null;

	// Methods begin
	public DocumentNode getDocument()
	{
	    return document;
	}
	
	@Override
	public void startElement(String name, Attributes attributes) throws SAXException
	{
		// Opening tag of this element; with an active child it is passed on below
		if (name.equalsIgnoreCase(tagNames[1]) && this.isTagClosed() && child == null)
		{ // Processing <tag/>

			// 3. Actions on start
			this.OpenTag();
			return;
		} // <tag/>

		if (child == null)
		{

			// 2. Child assignments && create child

			if (name.equalsIgnoreCase(tagNames[0]))
			{
				child = new DocumentNode(utils);
			}
		}

		if (child != null)
		{
			child.startElement(name, attributes);
		}
	}

	@Override
	public void endElement(String name) throws SAXException
	{

		if (child != null)
		{

			child.endElement(name);

			// 2. Child finalize

			if (child.isTagClosed())
			{

				// 3. Actions on end child
				if (child instanceof DocumentNode)
				{
					document = (DocumentNode) (child);
				}
				child = null;
			}
			return;
		} // if child

		if (!(name.equalsIgnoreCase(tagNames[2])))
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

		// 2. Actions on end
		this.CloseTag();
		return;
	}

	// Methods end
}
