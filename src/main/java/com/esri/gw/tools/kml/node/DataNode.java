package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DataNode extends Node
{

	public DataNode(Utils utils)
	{
		this.setBodyStore(false);
		this.utils = utils;
	}

	// Tags begin
	private static final String[]	tagNames	= { "".intern(), "".intern(), "".intern(), "".intern(), "".intern() };

	// Tags end

	// Fields begin

	private String			name		= null;
	private String			displayName	= null;
	private String			value		= null;

	// Fields end

	// Methods begin
	public String getName()
	{
	    return name;
	}
	
	public void setName(String v)
	{
	    name = v;
	}
	
	public String getDisplayName()
	{
	    return displayName;
	}
	
	public void setDisplayName(String v)
	{
	    displayName = v;
	}
	
	public String getValue()
	{
	    return value;
	}
	
	public void setValue(String v)
	{
	    value = v;
	}
	
	@Override
	public void startElement(String name, Attributes attributes) throws SAXException
	{
		// Opening tag of this element; with an active child it is passed on below
		if (name.equalsIgnoreCase(tagNames[3]) && this.isTagClosed() && child == null)
		{ // Processing <tag/>

			// 1. Variables
			setName(attributes.getValue(tagNames[0]));

			// 3. Actions on start
			this.OpenTag();
			return;
		} // <tag/>

		if (child == null)
		{

			// 2. Child assignments && create child

			if (name.equalsIgnoreCase(tagNames[2]))
			{
				child = new DisplayNameNode(utils);
			}
			else if (name.equalsIgnoreCase(tagNames[1]))
			{
				child = new ValueNode(utils);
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
				if (child instanceof DisplayNameNode)
				{
					DisplayNameNode displayNode = (DisplayNameNode) (child);
					setDisplayName(displayNode.getDisplayName());
				}
				else if (child instanceof ValueNode)
				{
					setValue(((ValueNode) (child)).getValue());
				}
				child = null;
			}
			return;
		} // if child

		if (!(name.equalsIgnoreCase(tagNames[4])))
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
