/*
 * Collects the trimmed text of a name element: startElement clears atomName and opens the node on
 * a matching opening tag while closed, and endElement copies the buffered text and closes the node
 * on a matching closing tag while open. The text buffer and the open or closed state come from
 * Node, which this class drives through OpenTag and CloseTag.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AtomNameNode extends Node {

  public AtomNameNode(Utils utils) {
    this.utils = utils;
  }
  String atomName = "";

  public String getAtomName() {
    return atomName;
  }

  @Override
  public void startElement(String name, Attributes attributes) throws SAXException {
    if (name.equalsIgnoreCase(tagNames[1]) && isTagClosed()) {
      if (child != null) {
        return;
      }
      // Clearing here keeps a value from an earlier element from surviving a new one that has no
      // text.
      atomName = "";

      OpenTag();
    }
  }

  @Override
  public void endElement(String name) throws SAXException {
    // The copy happens before the name check, so any end event seen while text is non-null
    // overwrites atomName.
    if (this.text != null) {
      atomName = this.text.toString().trim();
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
    // The key cycles through five values by index mod 5; index 4 uses 85 and index 5 returns to
    // 14.
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 14;
          break;
        case 1:
          key = 77;
          break;
        case 2:
          key = 18;
          break;
        case 3:
          key = 60;
          break;
        default:
          key = 85;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }
}
