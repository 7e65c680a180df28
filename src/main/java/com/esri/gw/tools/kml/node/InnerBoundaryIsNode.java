/*
 * Builds the single line geometry of a boundary from SAX events. Opening on tagNames[1] creates a
 * fresh Line, and a LineStringNode or LinearRingNode child then gets the nested events. When that
 * child closes, its geometry, cast to Line, replaces the fresh Line. The node closes on
 * tagNames[0], but only while it is open and has no active child, and GeometryNode.controlFlag
 * decides whether tag matching stops at the first hit.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Line;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class InnerBoundaryIsNode extends Node
{
  /**
   * This holds a fresh Line after opening; each closed child overwrites it, so with two children
   * only the geometry of the second is kept.
   */
  Line line;

  public InnerBoundaryIsNode(Utils utils)
  {
    setBodyStore(false);
    this.utils = utils;
  }

  /**
   * The value is returned as a GeometryNode, so Line must be a GeometryNode subtype; it is null
   * before the first open.
   */
  public GeometryNode getGeometry() {
    return this.line;
  }

  @Override
  public void startElement(String name, Attributes attributes)
    throws SAXException
  {
    if (name.equalsIgnoreCase(tagNames[1])) {
      // Reopening from the closed state with no child in progress throws away any earlier Line.
      if (isTagClosed()) {
        if (this.child == null) {
          this.line = new Line(this.utils);
          OpenTag();
          return;
        }
      }
    }
    if (this.child == null) {
      // While the shared control flag is zero, the first matching tag ends the search.
      if (name.equalsIgnoreCase(tagNames[2])) {
        this.child = new LineStringNode(this.utils);
        // With a nonzero flag, the LinearRingNode test below still runs before the child gets the
        // event once, at the end.
        if (GeometryNode.controlFlag == 0) {
          this.child.startElement(name, attributes);
          return;
        }
      }
      if (name.equalsIgnoreCase(tagNames[3]))
        this.child = new LinearRingNode(this.utils);
    }
    if (this.child != null)
      this.child.startElement(name, attributes);
  }

  @Override
  public void endElement(String name)
    throws SAXException
  {
    if (this.child != null) {
      this.child.endElement(name);
      if (this.child.isTagClosed()) {
        if ((this.child instanceof LineStringNode)) {
          // The cast throws ClassCastException if the child's geometry is not a Line.
          this.line = ((Line)((LineStringNode)this.child).getGeometry());
          if (GeometryNode.controlFlag == 0) {
            this.child = null;
            return;
          }
        }
        if ((this.child instanceof LinearRingNode)) {
          this.line = ((Line)((LinearRingNode)this.child).getGeometry());
        }
        // A closed child is cleared here whatever its type, so this node's own close check only
        // runs on a later end tag.
        this.child = null;
        return;
      }
    }

    // A closing tag that arrives while a child is still open goes to that child, not here.
    if (name.equalsIgnoreCase(tagNames[0]))
      if (isTagOpen())
        if (this.child == null)
          CloseTag();
  }

  private static final String[] tagNames;

  // Tag names are stored XOR-encoded and decoded when the class is loaded.
  static {
    String[] encoded = { "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      int pos = 0;
      while (pos < chars.length) {
        // The key repeats every five characters, so position 6 uses 6 % 5 = 1 and key 124.
        int key;
        switch (pos % 5) {
          case 0:
            key = 121;
            break;
          case 1:
            key = 124;
            break;
          case 2:
            key = 99;
            break;
          case 3:
            key = 78;
            break;
          default:
            key = 12;
            break;
        }
        chars[pos] = (char)(chars[pos] ^ key);
        pos++;
      }
      decoded[index] = new String(chars).intern();
    }
    tagNames = decoded;
  }
}
