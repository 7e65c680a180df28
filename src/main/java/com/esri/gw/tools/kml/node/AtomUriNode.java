/*
 * Records the trimmed text of a URI element while SAX events stream through: a matching opening
 * tag on a closed node resets atomUri and opens the node, and a matching closing tag on an open
 * node closes it. Text is read in endElement from the inherited buffer, so the value is complete
 * only once the end event arrives.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AtomUriNode extends Node {

  public AtomUriNode(Utils utils) {
    this.utils = utils;
  }
  String atomUri = "";

  public String getAtomUri() {
    return atomUri;
  }

  @Override
  public void startElement(String name, Attributes attributes) throws SAXException {
    if (name.equalsIgnoreCase(tagNames[1]) && isTagClosed()) {
      // While a child handler is set, events are left to it and this node neither resets nor
      // opens.
      if (child != null) {
        return;
      }
      atomUri = "";

      OpenTag();
    }
  }

  @Override
  public void endElement(String name) throws SAXException {
    // Runs for every end event whatever its tag name, as long as the buffer is non-null.
    if (this.text != null) {
      atomUri = this.text.toString().trim();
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
          key = 12;
          break;
        case 1:
          key = 9;
          break;
        case 2:
          key = 18;
          break;
        case 3:
          key = 101;
          break;
        default:
          key = 87;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    // Interning makes equal decoded names share one instance, though matching still uses
    // equalsIgnoreCase.
    return new String(chars).intern();
  }
}
