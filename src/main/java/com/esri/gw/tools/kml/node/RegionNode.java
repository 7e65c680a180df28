package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Region;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RegionNode extends Node  {

  // *** Member variables ***
  Region region;

  // Tag names, stored encoded and decoded once when the class is loaded
  private final static String[] tagNames;

  static {
    String[] encoded = {"", "", "", ""};
    tagNames = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      int index = 0;
      while (index < chars.length) {
        int key;
        switch (index % 5) {
          case 0:
            key = 102;
            break;
          case 1:
            key = 15;
            break;
          case 2:
            key = 12;
            break;
          case 3:
            key = 58;
            break;
          default:
            key = 62;
            break;
        }
        chars[index] = (char) (chars[index] ^ key);
        index++;
      }
      tagNames[n] = new String(chars).intern();
    }
  }


  // Constructor
  public RegionNode(Utils gwUtils) {
    super();
    setBodyStore(false);
    utils = gwUtils;

  }
  
  /*
   *   PUBLIC ********************************************************************
   */

  // *** Accessors ***
  public Region getRegion() {return region;}

  // *** Flow Control methods ***

  @Override
  public void startElement(String tagName, Attributes attributes) throws SAXException{

    // Opening tag of this node
    if (tagName.equalsIgnoreCase(tagNames[0]) && isTagClosed()) {
      // Check that we're not being called by a child node
      if (child == null) {
        region = new Region();
        OpenTag();
      }
    }

    // Child element handled by a LatLonAltBoxNode
    else if (child == null && tagName.equalsIgnoreCase(tagNames[1])) {
      child = new LatLonAltBoxNode(utils);
    }

    // Child element handled by a LodNode
    else if (child == null && tagName.equalsIgnoreCase(tagNames[2])) {
      child = new LodNode(utils);
    }

    if (child != null)
      child.startElement(tagName, attributes);

    return;

  }

  @Override
  public void endElement(String tagName) throws SAXException{

    // If we have a child open then pass close on to it
    if (child != null) {
      // Pass close down to child
      child.endElement(tagName);

      if(child.isTagClosed()) {
        // Child was closed so we now update the region
        if (child instanceof LatLonAltBoxNode) {
          LatLonAltBoxNode latLonAltBoxNode = (LatLonAltBoxNode) child;
          region.setLatLonAltBox(latLonAltBoxNode.getLatLonAltBox());
        }
        else if (child instanceof LodNode) {
          LodNode lodNode = (LodNode) child;
          region.setLod(lodNode);
        }
        child = null;
      }

    }

    // Closing tag of this node - close the tag
    else if (tagName.equalsIgnoreCase(tagNames[3]) && isTagOpen()) {
      if (child != null) return;

      CloseTag();
    }

  }

}
