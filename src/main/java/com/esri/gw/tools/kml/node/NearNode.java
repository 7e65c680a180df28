/*
 * Reads one element's body text as a double. startElement resets the value to 0 and opens the node
 * on one tag. Every end event parses the text gathered by Node.characters again before checking
 * whether it is the closing tag.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NearNode extends Node {

	private final static String[] tagNames = {
		decode(""), decode("")};

  /**
   * Defaults to 0, which is also the result for missing or unparsable text, so a real 0 cannot be
   * told apart from a failed parse.
   */
  double near = 0;

  public NearNode(Utils utils) {
    super();
    this.utils = utils;
  }

  // Restores an encoded tag name by XOR-ing each character with a rotating key
  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 85;
          break;
        case 1:
          key = 122;
          break;
        case 2:
          key = 9;
          break;
        case 3:
          key = 83;
          break;
        default:
          key = 113;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  public double getNear() {
    return this.near;
  }
  
  @Override
  public void startElement(String name, Attributes attributes) throws SAXException {
    if (name.equalsIgnoreCase(tagNames[1])) {
      if (isTagClosed() && child == null) {
        // open the near element
        near = 0;
        OpenTag();
      }
    }
  }

  @Override
  public void endElement(String name) throws SAXException {
    if (text!=null) {
      try{
        // Parses the whole trimmed body: for example, " 12.5 " gives 12.5, while non-numeric text
        // falls back to 0.
        near = Double.valueOf(text.toString().trim());
      }catch(NumberFormatException e) {
        near = 0;
      };
    } else {
      near = 0;
    }
    if (name.equalsIgnoreCase(tagNames[0])) {
      if (isTagOpen()) {
        //close root
        if (child==null) {
          CloseTag();
        }
      }
    }
  }
}
