/*
 * Builds a Color from the text of a background colour element: startElement creates a fresh Color
 * and opens the node when the opening tag matches on a closed node, and endElement passes the
 * trimmed text to Color.setColor and closes on a matching closing tag. Within this class bgColor
 * stays null until the first matching start event, and each later start replaces the previous
 * Color object.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Color;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BgColorNode extends Node {

  Color bgColor;

  public BgColorNode(Utils utils) {
    this.utils = utils;
  }

  public Color getBgColor() {
    return bgColor;
  }

  @Override
  public void startElement(String name, Attributes attributes) throws SAXException {
    // Index 1 holds the opening tag name and index 0 the closing one, as in the other node
    // handlers.
    if (name.equalsIgnoreCase(tagNames[1]) && isTagClosed()) {
      if (child != null) {
        return;
      }
      bgColor = new Color();
      OpenTag();
    }
  }

  @Override
  public void endElement(String name) throws SAXException {
    if (this.text != null) {
      // setColor runs on each end event while text is non-null, so the Color holds the latest
      // buffered text.
      bgColor.setColor(this.text.toString().trim());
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
      switch (index % 5) {
        case 0:
          key = 3;
          break;
        case 1:
          key = 89;
          break;
        case 2:
          key = 113;
          break;
        case 3:
          key = 83;
          break;
        default:
          key = 39;
          break;
      }
      // XOR with the same key restores the input, so applying decode to its own output gives back
      // the original characters.
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }
}
