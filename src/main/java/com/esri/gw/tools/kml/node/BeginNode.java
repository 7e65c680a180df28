/*
 * Turns the text of a begin element into a Date: a matching opening tag on a closed node clears
 * begin and opens the node, and endElement hands the trimmed buffered text to utils.parseDate
 * before closing the node on a matching closing tag. Parsing rests entirely on the Utils instance
 * passed to the constructor.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BeginNode extends Node {

  public BeginNode(Utils utils) {
    this.utils = utils;
  }
  Date begin = null;

  public Date getBegin() {
    return begin;
  }

  @Override
  public void startElement(String name, Attributes attributes) throws SAXException {
    if (name.equalsIgnoreCase(tagNames[1]) && isTagClosed()) {
      if (child != null) {
        return;
      }
      // Reset to null so a begin element that yields no text keeps no date from an earlier one.
      begin = null;
      OpenTag();
    }
  }

  @Override
  public void endElement(String name) throws SAXException {
    if (this.text != null) {
      // The stored value is whatever parseDate returns for the trimmed text; nothing here checks
      // it.
      begin = this.utils.parseDate(this.text.toString().trim());
    }

    if (name.equalsIgnoreCase(tagNames[0]) && isTagOpen()) {
      if (child != null) {
        return;
      }

      CloseTag();
    }
  }
  private static final String[] tagNames = { decode(""), decode("") };

  // Tag names are stored XOR-obfuscated and decoded at class load.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      // Keys 83, 10, 126, 23 and 105 repeat every five characters, so index 5 reuses key 83.
      switch (index % 5) {
        case 0:
          key = 83;
          break;
        case 1:
          key = 10;
          break;
        case 2:
          key = 126;
          break;
        case 3:
          key = 23;
          break;
        default:
          key = 105;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }
}
