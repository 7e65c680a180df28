/*
 * Collects the trimmed text content of one element as a phone number string, starting from an
 * empty string. A start event for the opening tag name resets the value and opens the node. Every
 * end event copies any buffered text into the value. Only the closing tag name closes the node.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PhoneNumberNode extends Node {

  String phoneNumber;

  public PhoneNumberNode(Utils utils) {
    phoneNumber = "";
    this.utils = utils;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  // tag names are kept XOR-encoded
  private final static String tagNames[];

  static {
    tagNames = new String[2];
    tagNames[0] = decode("");
    tagNames[1] = decode("");
  }

  /**
   * Uses the same position-based XOR scheme as the other nodes, but with its own five keys cycling
   * by index mod 5.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int n = 0; n < chars.length; n++) {
      int key;
      switch (n % 5) {
        case 0:
          key = 106;
          break;
        case 1:
          key = 11;
          break;
        case 2:
          key = 114;
          break;
        case 3:
          key = 90;
          break;
        default:
          key = 38;
          break;
      }
      chars[n] = (char) (chars[n] ^ key);
    }
    return new String(chars).intern();
  }

  @Override
  public void startElement(String qName, Attributes attributes) throws SAXException {

    // A start is accepted only while the node is closed and has no child; clearing the value keeps
    // a reused node from reporting an earlier number.
    if (qName.equalsIgnoreCase(tagNames[1])) {
      if (!isTagClosed())
        return;
      else if (child != null)
        return;

      phoneNumber = "";
      OpenTag();
    }
  }

  @Override
  public void endElement(String qName) throws SAXException {
    // Text is copied on every end event before the tag check, so it is stored even when the ending
    // tag does not match; leading and trailing whitespace is dropped.
    if (text != null)
      phoneNumber=text.toString().trim();

    // Opening and closing are matched against different entries of the name table.
    if (qName.equalsIgnoreCase(tagNames[0])) {
      if (!isTagOpen())
        return;
      else if (child != null)
        return;

      CloseTag();
    }
  }

}
