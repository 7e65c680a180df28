package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RefreshIntervalNode extends Node {

  // *** Member variables ***
  double refreshInterval;

  // Tag names, stored encoded and decoded once when the class is loaded
  private final static String[] tagNames;

  static {
    String[] encoded = {"", ""};
    tagNames = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      int index = 0;
      while (index < chars.length) {
        int key;
        switch (index % 5) {
          case 0:
            key = 85;
            break;
          case 1:
            key = 8;
            break;
          case 2:
            key = 15;
            break;
          case 3:
            key = 62;
            break;
          default:
            key = 79;
            break;
        }
        chars[index] = (char) (chars[index] ^ key);
        index++;
      }
      tagNames[n] = new String(chars).intern();
    }
  }
       

  // Constructor
  public RefreshIntervalNode(Utils gwUtils) {
    super();
    refreshInterval = 4.0;
    utils = gwUtils;

  }
  
  public double getRefreshInterval() {return refreshInterval;}

  /*
   *   PUBLIC ********************************************************************
   */

  // *** Flow Control methods ***

  @Override
  public void startElement(String tagName, Attributes attributes) throws SAXException{
	
    if (tagName.equalsIgnoreCase(tagNames[1]) && isTagClosed()) {
      // Check that we're not being called by a child node
      if (child == null) {
        refreshInterval = 4.0;
        OpenTag();
      }
    }
  }
  
  @Override
  public void endElement(String tagName) throws SAXException{
	
	//Check to see if there is any content
	if (text != null) {
		//Extract any data between the tags
	    	try {
	    		String strText = text.toString().trim();
		    	    	
		    	//Try to currently parse it to a double
		    	refreshInterval = Double.valueOf(strText);   	
	    	}
	    	catch(NumberFormatException e) {
	    		//Catch exceptions and fall back to 0.0
	    		refreshInterval = 0.0;
			}
	} else {
		//If no content found between tags, set the value to 0.0
		refreshInterval = 0.0;
	}

    // Only the closing tag of this node closes it
    if (!tagName.equalsIgnoreCase(tagNames[0]) || !isTagOpen())
      return;

    if (child != null)
      return;

    CloseTag();
  }

}
