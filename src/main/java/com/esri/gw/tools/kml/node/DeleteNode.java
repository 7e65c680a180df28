/*
 * Collects at most one placemark from inside an element region by passing events to a
 * PlacemarkNode child and keeping it once it closes. startElement opens this node on tagNames[2],
 * creates the child on tagNames[1], and forwards every later start event to that child. endElement
 * sends each event to the child first, and this node itself closes only on tagNames[0] while open
 * and childless. Callers read the result through getPlacemark after the closing event.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DeleteNode extends Node{
  public DeleteNode(Utils pUtils) {
    this.setBodyStore(false);
    utils = pUtils;
  }
  
  /**
   * Stays null until a PlacemarkNode child closes; a later child that closes replaces the earlier
   * one.
   */
  PlacemarkNode placemark = null;

  // The names are stored XOR-encoded and decoded once at class load.
  private static final String[] tagNames = new String[] { decode(""), decode(""), decode("") };

  /**
   * Each char is XORed with a mask chosen by index mod 5, so indexes 0 and 5 both use 63; XOR
   * undoes itself, so the same routine also encodes.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int k = 0; k < chars.length; k++) {
      int mask;
      switch (k % 5) {
        case 0:
          mask = 63;
          break;
        case 1:
          mask = 112;
          break;
        case 2:
          mask = 62;
          break;
        case 3:
          mask = 71;
          break;
        default:
          mask = 13;
          break;
      }
      chars[k] = (char) (chars[k] ^ mask);
    }
    return new String(chars).intern();
  }

  public PlacemarkNode getPlacemark() {
    return this.placemark;
  }
  
  @Override
  public void startElement(String name, Attributes attributes)
  throws SAXException
  {
    // The node opens only while closed and with no child in progress, so a matching start tag seen
    // during a child is forwarded to the child instead.
    if (name.equalsIgnoreCase(tagNames[2]) && isTagClosed() && this.child == null)
    {
      OpenTag();
      return;
    }
    if (this.child == null && name.equalsIgnoreCase(tagNames[1]))
    {
      // The child is created lazily and then falls through, so this same start event reaches it
      // and can open it.
      this.child = new PlacemarkNode(this.utils);
    }
    if (this.child != null)
      this.child.startElement(name, attributes); 
  }

  @Override
  public void endElement(String name)
  throws SAXException
  {
    if (this.child != null)
    {
      child.endElement(name);
      // Returning here keeps the end event that finished the child from also being tested against
      // this node's closing name.
      if (child.isTagClosed())
      {
        if ((child instanceof PlacemarkNode)) {
          this.placemark = ((PlacemarkNode)child);
        }
        this.child = null;
        return;
      }
    }

    if (name.equalsIgnoreCase(tagNames[0]))
    {
      if (!isTagOpen()) {
        return;
      }
      if (this.child != null) {
        return;
      }
      CloseTag();
    }
  }
}
