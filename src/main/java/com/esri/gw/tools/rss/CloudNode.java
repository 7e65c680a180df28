/*
 * Captures the trimmed text of one element into cloud as SAX events arrive. startElement opens the
 * node when the name matches tagNames[1], the tag is closed and no child is active. endElement
 * copies the text, then closes the node when the name matches tagNames[0] and the tag is open.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CloudNode extends Node
{
  String cloud = "";

  private static final String[] tagNames = { decode(""), decode("") };

  // Tag names are stored XOR-masked with a five-value key.
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 106;
          break;
        case 1:
          key = 11;
          break;
        case 2:
          key = 77;
          break;
        case 3:
          key = 126;
          break;
        default:
          key = 60;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  public String getCloud()
  {
    return this.cloud;
  }

  @Override
  public void startElement(String strName, Attributes attr) throws SAXException
  {
    String tagName = tagNames[1];
    if (!strName.equalsIgnoreCase(tagName)) {
      return;
    }

    if (!isTagClosed()) {
      return;
    }
    if (this.child == null)
    {
      // Cleared on open so a value from an earlier element does not survive.
      this.cloud = "";
      OpenTag();
    }
  }

  @Override
  public void endElement(String strName) throws SAXException {
    // The copy happens before the name check, so every end event reaching this node replaces
    // cloud, even with empty text.
    if (this.text != null) {
      this.cloud = this.text.toString().trim();
    }

    String tagName = tagNames[0];
    if (!strName.equalsIgnoreCase(tagName)) {
      return;
    }

    if (!isTagOpen()) {
      return;
    }
    if (this.child == null)
      CloseTag();
  }
}
