/*
 * Holds a box as min and max x and y, either filled from an element's coordinate text or grown
 * from points and other boxes. The text must hold exactly four numbers, read in y, x, y, x order.
 * Values that do not parse, or that fail isXValid or isYValid, give a zero box at the origin.
 * getPolygon turns the box into a closed five-point ring.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BoxNode extends Node
{
  /**
   * The bounds start inverted, so isValid is false until setExtent or extentTo gives real values.
   * extentTo with the point (3, 4) then gives x 3..3 and y 4..4.
   */
  double xMin = Double.MAX_VALUE;
  double yMin = Double.MAX_VALUE;
  double xMax = -Double.MAX_VALUE;
  double yMax = -Double.MAX_VALUE;

  String coordinates;

  private static final String[] tagNames = { "", "", "" };

  public double getXMin() {
    return this.xMin;
  }

  public double getYMin() {
    return this.yMin;
  }

  public double getXMax() {
    return this.xMax;
  }

  public double getYMax() {
    return this.yMax;
  }

  public void setExtent(double xMin, double yMin, double xMax, double yMax) {
    this.xMin = xMin;
    this.yMin = yMin;
    this.xMax = xMax;
    this.yMax = yMax;
  }

  public boolean isValid() {
    return this.xMin <= this.xMax && this.yMin <= this.yMax;
  }

  public void extentTo(PointNode point) {
    setExtent(Math.min(this.xMin, point.getX()), Math.min(this.yMin, point.getY()),
      Math.max(this.xMax, point.getX()), Math.max(this.yMax, point.getY()));
  }

  public void extentTo(BoxNode box) {
    // A box that fails isValid is skipped, leaving this one unchanged.
    if (!box.isValid()) {
      return;
    }
    setExtent(Math.min(this.xMin, box.xMin), Math.min(this.yMin, box.yMin),
      Math.max(this.xMax, box.xMax), Math.max(this.yMax, box.yMax));
  }

  public PolygonNode getPolygon()
  {
    PolygonNode poly = new PolygonNode();
    poly.addPoint(new PointNode(this.xMin, this.yMin));
    poly.addPoint(new PointNode(this.xMin, this.yMax));
    poly.addPoint(new PointNode(this.xMax, this.yMax));
    poly.addPoint(new PointNode(this.xMax, this.yMin));
    // Repeating the first corner closes the ring, giving five points for four corners. The order
    // is (xMin, yMin), (xMin, yMax), (xMax, yMax), (xMax, yMin), and back to the start.
    poly.addPoint(new PointNode(this.xMin, this.yMin));
    return poly;
  }

  private void parseCoordinates(String coordinates) {
    this.coordinates = coordinates;
    String[] temp = coordinates.trim().split(tagNames[2]);
    // Any count other than four leaves the extent unchanged, though the text has already been
    // stored above.
    if (temp.length != 4) {
      return;
    }
    try
    {
      // Each corner is read y first, then x. Values 10, 20, 30, 40 give y1=10, x1=20, y2=30,
      // x2=40, which when valid become x 20..40 and y 10..30. The min and max calls make corner
      // order irrelevant.
      double y1 = Double.parseDouble(temp[0]);
      double x1 = Double.parseDouble(temp[1]);
      double y2 = Double.parseDouble(temp[2]);
      double x2 = Double.parseDouble(temp[3]);
      if (isXValid(x1) && isYValid(y1) && isXValid(x2) && isYValid(y2)) {
        setExtent(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
      } else {
        // Rejected or unparsable input leaves a zero box at the origin, which still passes
        // isValid.
        setExtent(0.0D, 0.0D, 0.0D, 0.0D);
      }
    } catch (NumberFormatException ex) {
      setExtent(0.0D, 0.0D, 0.0D, 0.0D);
    }
  }

  @Override
  public void startElement(String strName, Attributes attr) throws SAXException
  {
    if (!strName.equalsIgnoreCase(tagNames[0])) {
      return;
    }
    if (isTagClosed() && this.child == null)
    {
      this.coordinates = "";
      // Each element starts from a zero box, so an element without usable text ends as that zero
      // box.
      setExtent(0.0D, 0.0D, 0.0D, 0.0D);
      OpenTag();
    }
  }

  @Override
  public void endElement(String strName) throws SAXException {
    // Blank text is skipped, so the box set by startElement stays as it was.
    if (this.text != null && this.text.toString().trim().length() != 0) {
      parseCoordinates(this.text.toString().trim());
    }
    if (!strName.equalsIgnoreCase(tagNames[1])) {
      return;
    }
    if (isTagOpen() && this.child == null)
      CloseTag();
  }
}
