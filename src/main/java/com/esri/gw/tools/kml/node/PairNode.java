/*
 * Builds a Pair from SAX events by acting as a small state machine: a start event for one tag name
 * creates a fresh Pair and opens this node, and start events for three other tag names each create
 * a child node. While a child exists, every start and end event is forwarded to it. When the child
 * reports itself closed, its result is copied into the pair and the child is dropped. A separate
 * closing tag name closes this node.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Pair;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PairNode extends Node {

  Pair pair;

  public PairNode(Utils utils) {
    this.setBodyStore(false);
    this.utils = utils;
  }

  public Pair getPair() {
    return pair;
  }

  // tag names are kept XOR-encoded
  private final static String tagNames[];

  static {
    tagNames = new String[5];
    tagNames[0] = decode("");
    tagNames[1] = decode("");
    tagNames[2] = decode("");
    tagNames[3] = decode("");
    tagNames[4] = decode("");
  }

  /**
   * Each character is XORed with one of five keys chosen by its index mod 5, so index 6 uses key
   * 115 (6 % 5 = 1); interning lets decoded names share identity with equal literals.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int n = 0; n < chars.length; n++) {
      int key;
      switch (n % 5) {
        case 0:
          key = 22;
          break;
        case 1:
          key = 115;
          break;
        case 2:
          key = 116;
          break;
        case 3:
          key = 37;
          break;
        default:
          key = 88;
          break;
      }
      chars[n] = (char) (chars[n] ^ key);
    }
    return new String(chars).intern();
  }

  @Override
  public void startElement(String qName, Attributes attributes) throws SAXException {

    // A new Pair is started only when this node is closed and no child is active, so a later start
    // of the same tag cannot replace a pair that is still being built.
    if (qName.equalsIgnoreCase(tagNames[1]) && isTagClosed() && child == null) {
      pair = new Pair();
      OpenTag();
    } else if (child != null) {
      // an open child receives the element below
    } else if (qName.equalsIgnoreCase(tagNames[2])) {
      child = new StyleNode(utils);
    } else if (qName.equalsIgnoreCase(tagNames[4])) {
      child = new StyleUrlNode(utils);
    } else if (qName.equalsIgnoreCase(tagNames[3])) {
      child = new KeyNode(utils);
    }
    // The newly created child also receives the start event that created it, so it can open itself
    // on that same element.
    if (child != null)
      child.startElement(qName, attributes);
  }

  @Override
  public void endElement(String qName) throws SAXException {
    if (child != null) {
      child.endElement(qName);
      // While the child is still open, nested end events keep going to it and the pair is left
      // untouched.
      if (!child.isTagClosed())
        return;

      // The child's result is copied by its runtime type; any other child type is discarded
      // without changing the pair.
      if (child instanceof KeyNode) {
        KeyNode c = (KeyNode) child;
        pair.setKey(c.getKey());
      } else if (child instanceof StyleUrlNode) {
        StyleUrlNode c = (StyleUrlNode) child;
        pair.setStyleUrl(c.getStyleUrl());
      } else if (child instanceof StyleNode) {
        StyleNode c = (StyleNode) child;
        pair.setStyle(c.getStyle());
      }
      // else ignore
      child = null;
    } else if (qName.equalsIgnoreCase(tagNames[0])) {
      // The closing tag is ignored unless this node was opened first.
      if (!isTagOpen())
        return;
      else if (child != null)
        return;

      CloseTag();
    }
  }

}
