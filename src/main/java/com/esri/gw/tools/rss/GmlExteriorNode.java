/*
 * Turns each linear ring inside an exterior element into a polygon. Start and end events go to the
 * active child node until it closes, and that child's points become a new PolygonNode.
 */
package com.esri.gw.tools.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GmlExteriorNode extends Node {
  List<PolygonNode> polygons = new ArrayList<PolygonNode>();

  public List<PolygonNode> getPolygons() {
    return polygons;
  }

  private static final String[] tagNames = { "", "", "" };

  @Override
  public void startElement(String name, Attributes attributes) throws SAXException {
    // Opens only on the first tag name, and only while closed and without a child; any other start
    // element goes to the child.
    if (name.equalsIgnoreCase(tagNames[0]) && isTagClosed() && child == null) {
      OpenTag();
    }
    else {
      // A ring child is created only on the second tag name; other elements arriving with no child
      // are ignored.
      if (child == null && name.equalsIgnoreCase(tagNames[1])) {
        child = new GmlLinearRingNode();
      }
      if (child != null) {
        child.startElement(name, attributes);
      }
    }
  }

  @Override
  public void endElement(String name) throws SAXException {
    if (child != null) {
      child.endElement(name);
      // Once the ring closes, its points are copied into a new polygon and the child is dropped so
      // that the next ring can start.
      if (child.isTagClosed()) {
        if (child instanceof GmlLinearRingNode) {
          PolygonNode polygon = new PolygonNode();
          List<PointNode> points = ((GmlLinearRingNode) child).getLine().getPoints();
          if (points != null) {
            for (PointNode point : points) {
              polygon.addPoint(point);
            }
          }
          this.polygons.add(polygon);
        }
        child = null;
      }
      // While a child is active, end events never close this node.
      return;
    }
    if (name.equalsIgnoreCase(tagNames[2]) && isTagOpen()) {
      CloseTag();
    }
  }
}
