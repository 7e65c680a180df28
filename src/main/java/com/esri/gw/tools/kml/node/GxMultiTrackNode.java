/*
 * Gathers three optional children of one element from SAX events. A start matching tagNames[2]
 * opens the node when it is closed and has no active child, gives it a fresh id and clears earlier
 * results. With no active child, tagNames[1], tagNames[0] and tagNames[3] create an
 * AltitudeModeNode, GxInterpolateNode or GxTrackNode. Events then go to that child until it closes
 * and is filed in its field. An end matching tagNames[4] closes the node only when no child is
 * active.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxMultiTrackNode extends Node {
	
	/**
	 * If a child type repeats, the later finished one replaces the earlier one.
	 */
	GxTrackNode gxTrack = null;
	GxInterpolateNode gxInterpolate = null;
	AltitudeModeNode altitudeMode = null;
		
	private static final String[] tagNames = {decode(""), decode(""), decode(""), decode(""), decode("")};
	public GxMultiTrackNode(Utils utils){
		super.setBodyStore(false);
		super.utils = utils;
	}
	
	// Tag names are stored XOR-masked and unmasked once when the class loads
	private static String decode(String masked)
	{
		final int[] mask = {52, 22, 30, 8, 22};
		char[] chars = masked.toCharArray();
		for (int n = 0; n < chars.length; n++)
			chars[n] = (char)(chars[n] ^ mask[n % 5]);
		return new String(chars).intern();
	}
	
	public AltitudeModeNode getAltitudeMode() {
		return altitudeMode;
	}

	
	public GxInterpolateNode getGxInterpolateNode() {
		return gxInterpolate;
	}

	
	public GxTrackNode getGxTrackNode() {
		return gxTrack;
	}


	@Override
	public void startElement(String qName, Attributes attributes)  throws SAXException {

		if( qName.equalsIgnoreCase(tagNames[2]) )
		{
			if(this.isTagClosed())
			{			
				if(this.child == null)
				{
					this.setId(utils.generateId());
					
					this.altitudeMode = null;	
					this.gxInterpolate = null;
					this.gxTrack = null;
					
					this.OpenTag();
					return;
				}
			}
		}
		// While no child is active, starts that match none of the three names are ignored.
		if(this.child == null )
		{			
			if( qName.equalsIgnoreCase(tagNames[1]) )
				this.child = new AltitudeModeNode(utils);			
			else if( qName.equalsIgnoreCase(tagNames[0]) )
				this.child = new GxInterpolateNode(utils);
			else if(qName.equalsIgnoreCase(tagNames[3]))
				this.child = new GxTrackNode(utils);
		}
		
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
				//Keep the finished child in its matching field
				if( this.child instanceof AltitudeModeNode)
					this.altitudeMode = (AltitudeModeNode)this.child;				
				else if(this.child instanceof GxInterpolateNode)
					this.gxInterpolate = (GxInterpolateNode)this.child;
				else if(this.child instanceof GxTrackNode)
					this.gxTrack = (GxTrackNode)this.child;
		
				this.child = null;
			}
		}
		else if( qName.equalsIgnoreCase(tagNames[4]) )
		{
			// This is reached only with no active child, so an end for tagNames[4] inside a child
			// never closes this node.
			if ( this.isTagOpen() && this.child == null)
				this.CloseTag();
		}
	  }
}
