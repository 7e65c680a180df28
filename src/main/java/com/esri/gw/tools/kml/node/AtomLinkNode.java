/*
 * Captures one attribute of a link element as SAX events arrive: startElement reads the attribute
 * on a matching opening tag while the node is closed, then opens the node, and endElement closes
 * it on a matching closing tag while it is open. The opening and closing names sit at different
 * tagNames slots, so the two checks pair up only when events come in document order.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AtomLinkNode extends Node {

  public AtomLinkNode(Utils utils) {
    this.utils = utils;
  }
  String atomLink = "";

  public String getAtomLink() {
    return atomLink;
  }

  @Override
  public void startElement(String name, Attributes attributes) throws SAXException {
    if (name.equalsIgnoreCase(tagNames[1]) && isTagClosed()) {
      // A non-null child means a nested element is being handled, so this node leaves its state
      // unchanged.
      if (child != null) {
        return;
      }
      // SAX Attributes.getValue returns null when the attribute is absent, so getAtomLink can then
      // return null instead of its initial value.
      atomLink = attributes.getValue(tagNames[2]);

      OpenTag();
    }
  }

  @Override
  public void endElement(String name) throws SAXException {
    if (name.equalsIgnoreCase(tagNames[0]) && isTagOpen()) {
      if (child != null) {
        return;
      }

      CloseTag();
    }
  }
  private static final String[] tagNames = { decode(""), decode(""), decode("") };

  // Tag and attribute names are stored XOR-obfuscated and decoded at class load.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    // Each char is XORed with a key picked by its index mod 5, so index 7 uses key 81; interning
    // lets equal decoded names share one instance.
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 99;
          break;
        case 1:
          key = 24;
          break;
        case 2:
          key = 81;
          break;
        case 3:
          key = 32;
          break;
        default:
          key = 79;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }
}
