/*
 * Reads one element's text as a boolean, resetting it to false when the element opens. On each end
 * event, trimmed text that is blank or equals tagNames[0] (ignoring case) gives true. Any other
 * text, or no text at all, gives false.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxInterpolateNode extends Node {
	
	boolean gxInterpolate = false;

  private static final String[] tagNames = {decode(""), decode(""), decode("")};

  // XOR-decodes a stored string literal
  private static String decode(String s) {
  	char[] chars = s.toCharArray();
  	for (int index = 0; index < chars.length; index++) {
  		int key;
  		switch (index % 5) {
  			case 0:
  				key = 49;
  				break;
  			case 1:
  				key = 52;
  				break;
  			case 2:
  				key = 25;
  				break;
  			case 3:
  				key = 72;
  				break;
  			default:
  				key = 35;
  				break;
  		}
  		chars[index] = (char) (chars[index] ^ key);
  	}
  	return new String(chars).intern();
  }

  public GxInterpolateNode(Utils utils) {
  	
  	this.utils = utils;
  }

  public boolean getGxInterpolate() {
  	return gxInterpolate;
  }
  
  @Override
  public void startElement(String name, Attributes attrs) throws SAXException {

  	if (name.equalsIgnoreCase(tagNames[2]) && isTagClosed() && (child == null))
  	{
			gxInterpolate = false;
			OpenTag();
			return;
  	}
  }

  @Override
  public void endElement(String name) throws SAXException {
  	
  	// This runs on every end event, whatever its name, so the value reflects the text present at
  	// the last end event.
  	if (text != null)
  	{
  		String input = text.toString().trim();
  		if (input.equalsIgnoreCase("") || input.equalsIgnoreCase(tagNames[0]))
  			gxInterpolate = true;
  		else
  			gxInterpolate = false;
  	}
  	else
  		gxInterpolate = false;
  	
  	// Closing is allowed only on tagNames[1] while this node is open, even though the match for
  	// true uses tagNames[0].
  	if (name.equalsIgnoreCase(tagNames[1]) && isTagOpen())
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
