/*
 * Reads one element's text as a double, resetting the value to 0.0 when the element opens. On each
 * end event it parses the trimmed text; missing or unparsable text gives 0.0, so " 12.5 " becomes
 * 12.5 and "abc" becomes 0.0.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxHNode extends Node {
	
	double gxH = 0.0;

  private static final String[] tagNames = {decode(""), decode("")};

  // XOR-decodes a stored string literal
  private static String decode(String s) {
  	char[] chars = s.toCharArray();
  	for (int index = 0; index < chars.length; index++) {
  		int key;
  		switch (index % 5) {
  			case 0:
  				key = 98;
  				break;
  			case 1:
  				key = 62;
  				break;
  			case 2:
  				key = 106;
  				break;
  			case 3:
  				key = 89;
  				break;
  			default:
  				key = 115;
  				break;
  		}
  		chars[index] = (char) (chars[index] ^ key);
  	}
  	return new String(chars).intern();
  }

  public GxHNode(Utils utils) {
  	
  	this.utils = utils;
  }

  public double getGxH() {
  	return gxH;
  }
  
  @Override
  public void startElement(String name, Attributes attrs) throws SAXException {

  	if (name.equalsIgnoreCase(tagNames[1]) && isTagClosed() && (child == null))
  	{
			// Resetting on open keeps a reused node from reporting the previous element's number.
			gxH = 0.0;
			OpenTag();
			return;
  	}
  }

  @Override
  public void endElement(String name) throws SAXException {
  	
  	// The text is parsed on every end event, before the tag name is checked, so the last end event
  	// decides the value.
  	if (text != null)
  	{
  		try
  		{
				gxH = Double.valueOf(text.toString().trim());
  		}
			catch(NumberFormatException ex)
			{
				gxH = 0.0;
			}
  	}
  	else
  		gxH = 0.0;
  	
  	if (name.equalsIgnoreCase(tagNames[0]) && isTagOpen())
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
