/*
 * Reads a numeric width from a SAX element. startElement resets the width to 0 and calls OpenTag()
 * for the name in lookupNames[1] when the tag is closed and there is no child. endElement parses
 * the collected text as a double and calls CloseTag() for lookupNames[0]. The getter returns the
 * last value stored.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxOuterWidthNode extends Node {

  double gxOuterWidth = 0D;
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
          key = 25;
          break;
        case 1:
          key = 34;
          break;
        case 2:
          key = 42;
          break;
        case 3:
          key = 115;
          break;
        default:
          key = 2;
          break;
      }
      cs[n] = (char) (cs[n] ^ key);
    }
    return new String(cs).intern();
  }

  public GxOuterWidthNode(Utils utils) {
    this.utils = utils;
  }
  
  public double getGxOuterWidth() {
    return gxOuterWidth;
  }
  
  @Override
  public void startElement(String eName, Attributes val) throws SAXException {

    if (!eName.equalsIgnoreCase(lookupNames[1]) || !isTagClosed()) {
      return;
    }

    if (child != null) {
      return;
    }

    // The reset keeps an earlier occurrence's width from carrying over to this one.
    gxOuterWidth = 0;
    
    OpenTag();
    
  }

  @Override
  public void endElement(String eName) throws SAXException {

    if (text != null) {
      
      // Text is trimmed and then parsed, so " 2.5 " gives 2.5, while "wide" throws
      // NumberFormatException and becomes 0. Null text also gives 0, and this runs on every end
      // event before the name check.
      try {
      
        gxOuterWidth = Double.valueOf(text.toString().trim());
        
      } catch (NumberFormatException ex) {
      
        gxOuterWidth = 0D;
        
      }
      
    } else {

      gxOuterWidth = 0D;
    }

    // Closing tests lookupNames[0], a different entry from the one tested at start.
    if (!eName.equalsIgnoreCase(lookupNames[0]) || !isTagOpen()) {
      return;
    }

    if (child != null) {
      return;
    }

    CloseTag();
    
  }
}
