/*
 * Keeps the trimmed text of one element as a description string. The element opens on tagNames[0]
 * and closes on tagNames[1], with both steps refused while a child is set. endElement copies the
 * accumulated text before it checks the closing name, so any end event that has text updates the
 * value.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DescriptionNode extends Node
{
  String description = "";

  // The names are stored XOR-encoded and decoded once at class load.
  private static final String[] tagNames = new String[] { decode(""), decode("") };

  /**
   * Same cyclic XOR scheme with the mask repeating every five chars, here 14, 28, 29, 74, 17.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int k = 0; k < chars.length; k++) {
      int mask;
      switch (k % 5) {
        case 0:
          mask = 14;
          break;
        case 1:
          mask = 28;
          break;
        case 2:
          mask = 29;
          break;
        case 3:
          mask = 74;
          break;
        default:
          mask = 17;
          break;
      }
      chars[k] = (char) (chars[k] ^ mask);
    }
    return new String(chars).intern();
  }

  public DescriptionNode(Utils pUtils)
  {
    this.utils = pUtils;
  }

  public String getDescription() { return this.description; }

  @Override
  public void startElement(String name, Attributes attributes)
  throws SAXException
  {
    if (!name.equalsIgnoreCase(tagNames[0])) return;
    if (!isTagClosed()) return;
    if (this.child != null) return;
    // Resetting on open keeps a second occurrence without text from reporting the earlier value.
    this.description = "";
    OpenTag();
  }

  @Override
  public void endElement(String name) throws SAXException
  {
    // When text is null the previous value is kept.
    if (this.text != null) {
      this.description = this.text.toString().trim();
    }
    if (!name.equalsIgnoreCase(tagNames[1])) return;
    if (!isTagOpen()) return;
    if (this.child != null) return;
    CloseTag();
  }
}
