/*
 * Parses one option element from a SAX stream into a name and an on/off flag. startElement maps an
 * attribute value to an OptionEnum and calls OpenTag(), but only when isTagClosed() holds and
 * there is no child. endElement turns the collected text into the boolean and calls CloseTag()
 * when the name matches. The two getters expose the last parsed pair.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.OptionEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxOptionNode extends Node {

  /**
   * These defaults hold until a matching start element sets the name, and the flag stays false
   * until an end element is handled.
   */
  OptionEnum gxOptionName = OptionEnum.streetView;
  boolean gxOptionValue = false;
  private static final String[] lookupNames;

  static {
    String[] masked = {"", "", "", "", "", "", "", ""};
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
          key = 117;
          break;
        case 1:
          key = 30;
          break;
        case 2:
          key = 110;
          break;
        case 3:
          key = 19;
          break;
        default:
          key = 3;
          break;
      }
      cs[n] = (char) (cs[n] ^ key);
    }
    return new String(cs).intern();
  }

  public GxOptionNode(Utils utils) {
    this.utils = utils;
  }
  
  public OptionEnum getGxOptionName() {
    return gxOptionName;
  }

  public boolean getGxOptionValue() {
    return gxOptionValue;
  }  

  @Override
  public void startElement(String eName, Attributes val) throws SAXException {

    // Only the name in lookupNames[2] starts parsing, and only while isTagClosed() holds, so a
    // repeat while open is ignored.
    if (!eName.equalsIgnoreCase(lookupNames[2]) || !isTagClosed()) {
      return;
    }

    if (child != null) {
      return;
    }

    // A missing attribute yields null, which matches none of the branches below and so falls
    // through to undefined.
    String s = val.getValue(lookupNames[4]);

    if (lookupNames[5].equalsIgnoreCase(s)) {
      
      gxOptionName = OptionEnum.streetView;
      
    }
    else if (lookupNames[6].equalsIgnoreCase(s)) {
      
      gxOptionName = OptionEnum.historicalImagery;
      
    }
    else if (lookupNames[7].equalsIgnoreCase(s)) {
      
      gxOptionName = OptionEnum.sunlight;
      
    }
    else if (lookupNames[3].equalsIgnoreCase(s)) {
      
      gxOptionName = OptionEnum.groundNavigation;
      
    } 
    else {
      
      gxOptionName = OptionEnum.undefined;
      
    }
    
    OpenTag();
    
  }

  @Override
  public void endElement(String eName) throws SAXException {

    // The flag is recomputed on every end event before the name check, so it reflects whatever
    // text is held at that moment. Trimmed blank text or text equal to lookupNames[1] in any case
    // gives true, and anything else, including null text, gives false.
    if (text != null) {
    
      String val = text.toString().trim();
    
      if (val.equalsIgnoreCase("") || val.equalsIgnoreCase(lookupNames[1])) {
      
        gxOptionValue = true;
        
      } else {
      
        gxOptionValue = false;
        
      }
    } else {
    
      gxOptionValue = false;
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
