package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CategoryNode extends Node
{
  String category = "";

  private static final String[] tagNames = { decode(""), decode("") };

  // Tag names are stored XOR-masked with a five-value key.
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 97;
          break;
        case 1:
          key = 91;
          break;
        case 2:
          key = 95;
          break;
        case 3:
          key = 75;
          break;
        default:
          key = 101;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  public String getCategory()
  {
    return this.category;
  }

  @Override
  public void startElement(String strName, Attributes attr) throws SAXException
  {
    String tagName = tagNames[0];
    if (!strName.equalsIgnoreCase(tagName)) {
      return;
    }

    if (!isTagClosed()) {
      return;
    }
    if (this.child == null)
    {
      this.category = "";
      OpenTag();
    }
  }

  @Override
  public void endElement(String strName) throws SAXException {
    if (this.text != null) {
      this.category = this.text.toString().trim();
    }

    String tagName = tagNames[1];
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
