/*
 * Builds one polygon boundary from SAX events: the opening tag creates an empty Line, then a
 * single LineStringNode or LinearRingNode child receives every later event until it closes, and
 * that child's geometry replaces the Line. The static GeometryNode.controlFlag is shared by all
 * geometry nodes and decides whether the LineString branch stops early or still runs the
 * LinearRing checks.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Line;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OuterBoundaryIsNode extends Node
{
  Line line;

  public OuterBoundaryIsNode(Utils utils)
  {
    setBodyStore(false);
    this.utils = utils;
  }

  public GeometryNode getGeometry() {
    return this.line;
  }

  @Override
  public void startElement(String name, Attributes attributes)
    throws SAXException
  {
    // Opening uses index 1 but closing uses index 0, and the node only opens while no child is
    // active.
    if (name.equalsIgnoreCase(tagNames[1])) {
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
        if (GeometryNode.controlFlag == 0) {
          this.child.startElement(name, attributes);
          return;
        }
      }
      // With the flag nonzero, a name that also matches index 3 replaces the new LineStringNode
      // before the event is forwarded.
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
      // A closing child is consumed and the method returns, so the outer closing tag can only be
      // matched on a later event.
      if (this.child.isTagClosed()) {
        if ((this.child instanceof LineStringNode)) {
          this.line = ((Line)((LineStringNode)this.child).getGeometry());
          if (GeometryNode.controlFlag == 0) {
            this.child = null;
            return;
          }
        }
        if ((this.child instanceof LinearRingNode)) {
          this.line = ((Line)((LinearRingNode)this.child).getGeometry());
        }
        this.child = null;
        return;
      }
    }

    if (name.equalsIgnoreCase(tagNames[0]))
      if (isTagOpen())
        if (this.child == null)
          CloseTag();
  }

  private static final String[] tagNames = { "", "", "", "" };
}
