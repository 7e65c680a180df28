/*
 * Builds a fly-to step from SAX events by handing each recognised child element to its own child
 * node object, one at a time. While a child is active, every start and end event goes to it. Once
 * it reports its tag closed, its duration or mode value is copied into a field, or the camera or
 * look-at node is kept whole, and the slot is cleared for the next sibling. The node opens and
 * closes itself only when no child is active.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.GxFlyToModeEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxFlyToNode extends Node {
	
	double gxDuration = 0.0;
	GxFlyToModeEnum gxFlyToMode = GxFlyToModeEnum.undefined;
	CameraNode camera;
	LookAtNode lookAt;
	
  /**
   * Entries are looked up by index: 1 opens this node, 0 closes it, and 2 to 5 select the camera,
   * look-at, mode and duration children.
   */
  private static final String[] tagNames = {decode(""), decode(""), decode(""),
      decode(""), decode(""), decode("")};

  // XOR-decodes a stored string literal
  private static String decode(String s) {
  	char[] chars = s.toCharArray();
  	for (int index = 0; index < chars.length; index++) {
  		int key;
  		// The key cycles with period five over the character index, so index 7 uses 7 % 5 = 2 and
  		// key 81; XOR with the same key reverses itself.
  		switch (index % 5) {
  			case 0:
  				key = 9;
  				break;
  			case 1:
  				key = 4;
  				break;
  			case 2:
  				key = 81;
  				break;
  			case 3:
  				key = 33;
  				break;
  			default:
  				key = 32;
  				break;
  		}
  		chars[index] = (char) (chars[index] ^ key);
  	}
  	return new String(chars).intern();
  }

  public GxFlyToNode(Utils utils) {
  	
  	setBodyStore(false);
  	this.utils = utils;
  }

  public double getGxDuration() {
  	return gxDuration;
  }
  
  public GxFlyToModeEnum getGxFlyToMode() {
  	return gxFlyToMode;
  }
  
  public CameraNode getCamera() {
  	return camera;
  }
  
  public LookAtNode getLookAt() {
  	return lookAt;
  }
  
  @Override
  public void startElement(String name, Attributes attrs) throws SAXException {

  	// The opening tag is accepted only while this node is closed and has no active child.
  	if (name.equalsIgnoreCase(tagNames[1]) && isTagClosed())
  	{
  		// opening tag
  		if (child == null)
  		{
  			OpenTag();
  			return;
  		}
  	}
  	else if (child == null)
  	{
  		// function start child
    	if (name.equalsIgnoreCase(tagNames[5])) 
      {
    		child = new GxDurationNode(utils);
    	}
    	else if (name.equalsIgnoreCase(tagNames[4])) 
      {
    		child = new GxFlyToModeNode(utils);
    	}  		
  		else if (name.equalsIgnoreCase(tagNames[2])) 
      {
  			child = new CameraNode(utils);
      } else if (name.equalsIgnoreCase(tagNames[3])) 
      {
      	child = new LookAtNode(utils);
      }  		
  	}
  	
  	// pass down one child
    if (child != null)
      child.startElement(name, attrs);
  }

  @Override
  public void endElement(String name) throws SAXException {
  	
    if (child != null)
    {
      // function end child
    	child.endElement(name);
  		// Values are taken only after the child has closed, so partly parsed children never
  		// overwrite the fields.
  		if (child.isTagClosed())
  		{
  			// sub nodes
  			if (child instanceof GxDurationNode)
  			{
  				GxDurationNode objectNode = (GxDurationNode) child;
  				gxDuration = objectNode.getGxDuration();
  			}
  			else if (child instanceof GxFlyToModeNode)
  			{
  				GxFlyToModeNode objectNode = (GxFlyToModeNode) child;
  				gxFlyToMode = objectNode.getGxFlyToModeNode();
  			}
  			else if (child instanceof CameraNode)
  			{
  				camera = (CameraNode) child;
  			} 
  			else if (child instanceof LookAtNode)
  			{
  				lookAt = (LookAtNode) child;
  			} 
  			
  			// Clearing the slot is what lets the next sibling element create a fresh child.
  			child = null;
  		}
  	} 
  	else if (name.equalsIgnoreCase(tagNames[0]) && isTagOpen())
    {
      // function closing tag
      if (child == null)
      {
      	CloseTag();
      	return;
      }
    }
  }

}
