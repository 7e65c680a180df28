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

  private static final String[] tagNames = decodeStrings();

  @Override
  public void startElement(String name, Attributes attributes) throws SAXException {
    if (name.equalsIgnoreCase(tagNames[0]) && isTagClosed() && child == null) {
      OpenTag();
    }
    else {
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
      return;
    }
    if (name.equalsIgnoreCase(tagNames[2]) && isTagOpen()) {
      CloseTag();
    }
  }

  // XOR-decodes the obfuscated string constants with a five-value rolling key.
  private static String[] decodeStrings() {
    String[] encoded = { "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      int index = 0;
      while (index < chars.length) {
        int key;
        switch (index % 5) {
        case 0:
          key = 99;
          break;
        case 1:
          key = 10;
          break;
        case 2:
          key = 61;
          break;
        case 3:
          key = 106;
          break;
        default:
          key = 96;
          break;
        }
        chars[index] = (char) (chars[index] ^ key);
        index++;
      }
      decoded[n] = new String(chars).intern();
    }
    return decoded;
  }
}
