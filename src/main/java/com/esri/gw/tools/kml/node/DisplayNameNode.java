/*
 * Keeps the trimmed text of one element as a display name. The element opens on tagNames[0], which
 * clears the value, and closes on tagNames[1]. Both steps are refused while a child is set. Text
 * is copied on every end event before the closing name is checked.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DisplayNameNode extends Node
{
  String displayName = "";

  // The names are stored XOR-encoded and decoded once at class load.
  private static final String[] tagNames = new String[] { decode(""), decode("") };

  /**
   * Cyclic XOR decoding with masks 88, 41, 61, 86, 34 repeating every five chars.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int k = 0; k < chars.length; k++) {
      int mask;
      switch (k % 5) {
        case 0:
          mask = 88;
          break;
        case 1:
          mask = 41;
          break;
        case 2:
          mask = 61;
          break;
        case 3:
          mask = 86;
          break;
        default:
          mask = 34;
          break;
      }
      chars[k] = (char) (chars[k] ^ mask);
    }
    return new String(chars).intern();
  }

  public DisplayNameNode(Utils pUtils)
  {
    this.utils = pUtils;
  }

  public String getDisplayName() { return this.displayName; }

  @Override
  public void startElement(String name, Attributes attributes)
  throws SAXException
  {
    if (!name.equalsIgnoreCase(tagNames[0])) return;
    if (!isTagClosed()) return;
    if (this.child != null) return;
    // Clearing on open keeps a repeated element without text from keeping the earlier name.
    this.displayName = "";
    OpenTag();
  }

  @Override
  public void endElement(String name) throws SAXException
  {
    // When text is null the last value stays as it was.
    if (this.text != null) {
      this.displayName = this.text.toString().trim();
    }
    if (!name.equalsIgnoreCase(tagNames[1])) return;
    if (!isTagOpen()) return;
    if (this.child != null) return;
    CloseTag();
  }
}
