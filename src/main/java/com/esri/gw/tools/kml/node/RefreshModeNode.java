package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.RefreshModeEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RefreshModeNode extends Node {

  // *** Member variables ***
  RefreshModeEnum refreshMode;
  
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
            key = 84;
            break;
          case 1:
            key = 79;
            break;
          case 2:
            key = 12;
            break;
          case 3:
            key = 100;
            break;
          default:
            key = 23;
            break;
        }
        chars[index] = (char) (chars[index] ^ key);
        index++;
      }
      tagNames[n] = new String(chars).intern();
    }
  }


  // Constructor
  public RefreshModeNode(Utils gwUtils) {
    super();
    refreshMode = RefreshModeEnum.onChange;
    utils = gwUtils;

  }
  
  public RefreshModeEnum getRefreshMode() {return refreshMode;}

  /*
   *   PUBLIC ********************************************************************
   */

  // *** Flow Control methods ***

  @Override
  public void startElement(String tagName, Attributes attributes) throws SAXException{
	
    if (tagName.equalsIgnoreCase(tagNames[1]) && isTagClosed()) {
      // Check that we're not being called by a child node
      if (child == null) {
        refreshMode = RefreshModeEnum.onChange;
        OpenTag();
      }
    }
  }
  
  @Override
  public void endElement(String tagName) throws SAXException{
	
	//Check to see if there is any content
  if (text != null) {
  	//Extract any data between the tags
  	String strText = text.toString().trim();
        	    	
  	//Try to currently parse it to a enum value
  	try {
  		refreshMode = RefreshModeEnum.valueOf(strText);
  	} catch(Exception e) {
  		//Catch exceptions and fall back to onChange
  		refreshMode = RefreshModeEnum.onChange;
	}
  	if (GeometryNode.geometryFlag != 0)
  		refreshMode = RefreshModeEnum.onChange;
	} else {	
		//If no content found between tags, set the value to RefreshModeEnum.onChange
		refreshMode = RefreshModeEnum.onChange;
	}
    
    // Only the closing tag of this node closes it
    if (!tagName.equalsIgnoreCase(tagNames[0]) || !isTagOpen())
      return;

    if (child != null)
      return;

    CloseTag();
  }

}
