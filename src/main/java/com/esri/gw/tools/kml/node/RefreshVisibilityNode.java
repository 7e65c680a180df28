package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RefreshVisibilityNode extends Node{

  // *** Member variables ***
  boolean refreshVisibility;

//Tag names, stored encoded and decoded once when the class is loaded
  private final static String[] tagNames;

  static {
    String[] encoded = {"", "", ""};
    tagNames = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      int index = 0;
      while (index < chars.length) {
        int key;
        switch (index % 5) {
          case 0:
            key = 122;
            break;
          case 1:
            key = 27;
            break;
          case 2:
            key = 28;
            break;
          case 3:
            key = 64;
            break;
          default:
            key = 84;
            break;
        }
        chars[index] = (char) (chars[index] ^ key);
        index++;
      }
      tagNames[n] = new String(chars).intern();
    }
  }


  // Constructor
  public RefreshVisibilityNode(Utils gwUtils) {
	super();
    refreshVisibility = false;
    utils = gwUtils;

  }
  
  public boolean getRefreshVisibility() {return refreshVisibility;}
  
  @Override
  public void startElement(String tagName, Attributes attributes) throws SAXException{
    
	  // Check that we're not being called by a child node
    if (tagName.equalsIgnoreCase(tagNames[2]) && isTagClosed()) {
      if (child == null) {
        refreshVisibility = false;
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
	    	
	    	//If the text is blank or matches the accepted value, then set the boolean to be true
	    	if (strText.equalsIgnoreCase("") || strText.equalsIgnoreCase(tagNames[0])) {
	    		refreshVisibility = true;
	    	} 
	    	else {
	    		refreshVisibility = false;
	    	}
	    	if (GeometryNode.geometryFlag != 0)
	    		refreshVisibility = false;
		} else {
			//If no content found between tags, set the value to false
        	refreshVisibility = false;
		}
  
      // Only the closing tag of this node closes it
      if (!tagName.equalsIgnoreCase(tagNames[1]) || !isTagOpen())
        return;
     
      if (child != null)
        return;

      CloseTag();

    }

  }
