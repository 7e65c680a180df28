/*
 * Collects the coordinates nested in one element from SAX events. A start matching tagNames[1]
 * opens the node when it is closed and has no active child, and a start matching tagNames[2]
 * creates a CoordinatesNode child. While that child exists, every event goes to it. Once the child
 * reports closed, it is kept in coordinates and dropped, and an end matching tagNames[0] then
 * closes the node.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxLatLonQuadNode extends Node {

	
	/**
	 * Reset to null each time the node reopens, so it holds only coordinates finished since the
	 * latest opening tag.
	 */
	CoordinatesNode coordinates = null;

	private static final String[] tagNames = {decode(""), decode(""), decode("")};
	public GxLatLonQuadNode(Utils utils){
		super.setBodyStore(false);
		super.utils = utils;
	}
	
	// Tag names are stored XOR-masked and unmasked once when the class loads
	private static String decode(String masked)
	{
		final int[] mask = {9, 29, 109, 36, 109};
		char[] chars = masked.toCharArray();
		for (int n = 0; n < chars.length; n++)
			chars[n] = (char)(chars[n] ^ mask[n % 5]);
		return new String(chars).intern();
	}
	
	public CoordinatesNode getCoordinates() {
		return coordinates;
	}
	
	@Override
	public void startElement(String qName, Attributes attributes)  throws SAXException {

		if( qName.equalsIgnoreCase(tagNames[1]))
		{
			if(this.isTagClosed())
			{			
				if(this.child == null)
				{
					this.coordinates = null;
					this.OpenTag();
					return;
				}
			}
		}
		if(this.child == null && qName.equalsIgnoreCase(tagNames[2]))
		{
			this.child = new CoordinatesNode(utils);
		} 
		// The new child gets the same start event, so it can open itself.
		if (this.child != null)
			this.child.startElement(qName, attributes);			
	}
	
	@Override
	public void endElement(String qName) throws SAXException {

		if (this.child != null)
		{
			this.child.endElement(qName);	
			
			//If the child is closed withdraw the reference
			if (this.child.isTagClosed())
			{
				//Keep the finished coordinates
				if (this.child instanceof CoordinatesNode)
					this.coordinates  = (CoordinatesNode)this.child;
		
				this.child = null;
			}
		}
		else if( qName.equalsIgnoreCase(tagNames[0]) )
		{
			if ( this.isTagOpen() && this.child == null)
				this.CloseTag();
		}
	  }
}
