/*
 * Captures a color value from a SAX element. startElement creates a fresh Color and calls
 * OpenTag() when it sees the name in lookupNames[0] with the tag closed and no child. endElement
 * passes the trimmed text to that Color and calls CloseTag() for the name in lookupNames[1]. The
 * getter returns that object, which stays null until a start element is handled.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Color;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxOuterColorNode extends Node {

  Color gxOuterColor;
  private static final String[] lookupNames;

  static {
    String[] masked = {"", ""};
    lookupNames = new String[masked.length];
    for (int n = 0; n < masked.length; n++) {
      lookupNames[n] = unmask(masked[n]);
    }
  }

  // Lookup names are stored XOR-masked and unmasked once at class load
  private static String unmask(String s) {
    char[] cs = s.toCharArray();
    for (int n = 0; n < cs.length; n++) {
      int key;
      switch (n % 5) {
        case 0:
          key = 75;
          break;
        case 1:
          key = 14;
          break;
        case 2:
          key = 125;
          break;
        case 3:
          key = 89;
          break;
        default:
          key = 89;
          break;
      }
      cs[n] = (char) (cs[n] ^ key);
    }
    return new String(cs).intern();
  }

  public GxOuterColorNode(Utils utils) {
    this.utils = utils;
  }
  
  public Color getGxOuterColor() {
    return gxOuterColor;
  }

  @Override
  public void startElement(String eName, Attributes val) throws SAXException {

    if (!eName.equalsIgnoreCase(lookupNames[0]) || !isTagClosed()) {
      return;
    }

    if (child != null) {
      return;
    }

    // Each start element gets its own Color object rather than changing one returned earlier by
    // the getter.
    gxOuterColor = new Color();
    
    OpenTag();
    
  }

  @Override
  public void endElement(String eName) throws SAXException {

    // Text is applied on every end event, before the name check, whenever text is held. It relies
    // on startElement having created the Color first.
    if (text != null) {
      
      gxOuterColor.setColor(text.toString().trim());
      
    }

    if (!eName.equalsIgnoreCase(lookupNames[1]) || !isTagOpen()) {
      return;
    }

    if (child != null) {
      return;
    }

    CloseTag();
    
  }
}
