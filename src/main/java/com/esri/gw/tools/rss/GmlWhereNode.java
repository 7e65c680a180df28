/*
 * Collects the points, lines and polygons found inside a where element. Each geometry element
 * starts a matching child node that receives all events until it closes, and its result is then
 * added to the lists here.
 */
package com.esri.gw.tools.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GmlWhereNode extends Node {
  List<PointNode> points = new ArrayList<PointNode>();
  List<LineNode> lines = new ArrayList<LineNode>();
  List<PolygonNode> polygons = new ArrayList<PolygonNode>();

  public List<PointNode> getPoints() {
    return points;
  }

  public List<LineNode> getLines() {
    return lines;
  }

  public List<PolygonNode> getPolygons() {
    return polygons;
  }

  private static final String[] tagNames = { "", "", "", "", "" };

  @Override
  public void startElement(String name, Attributes attributes) throws SAXException {
    // The opening tag is consumed here and is not passed to any child.
    if (name.equalsIgnoreCase(tagNames[0]) && isTagClosed() && child == null) {
      OpenTag();
      return;
    }
    // The kind of child follows the element name: tagNames[1] a point, tagNames[2] a line string,
    // tagNames[3] a polygon; other names with no child are ignored.
    if (child == null) {
      if (name.equalsIgnoreCase(tagNames[1])) {
        child = new GmlPointNode();
      } else if (name.equalsIgnoreCase(tagNames[2])) {
        child = new GmlLineStringNode();
      } else if (name.equalsIgnoreCase(tagNames[3])) {
        child = new GmlPolygonNode();
      }
    }
    if (child != null) {
      child.startElement(name, attributes);
    }
  }

  @Override
  public void endElement(String name) throws SAXException {
    if (child != null) {
      child.endElement(name);
      // The result of the closed child is appended to the list of its kind, so several geometries
      // in one where element all accumulate.
      if (child.isTagClosed()) {
        if (child instanceof GmlPointNode) {
          points.addAll(((GmlPointNode) child).getPoints());
        }
        if (child instanceof GmlLineStringNode) {
          lines.add(((GmlLineStringNode) child).getLine());
        }
        if (child instanceof GmlPolygonNode) {
          polygons.addAll(((GmlPolygonNode) child).getPolygons());
        }
        child = null;
      }
      // Returning here keeps a child's end tags from closing this node.
      return;
    }
    if (name.equalsIgnoreCase(tagNames[4]) && isTagOpen()) {
      CloseTag();
    }
  }
}
