/*
 * Turns the text of a coordinates element into a list of PointNode objects and can compute their
 * bounding extent. endElement passes non-blank text to parseCoordinates. That method finds each
 * coordinate pair with a regex, splits the pair, and adds a point through addPoint. The inherited
 * strictMode flag limits both parsing and getExtent to the first point.
 */
package com.esri.gw.tools.rss;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LineNode
  extends Node
{
  private static final String[] tagNames = getTagNames();
  /**
   * The pattern is compiled per instance from the fourth decoded name, and each match it finds is
   * treated as one coordinate pair.
   */
  private final Pattern pointPattern = Pattern.compile(tagNames[3]);
  List<PointNode> points = null;
  String coordinates;
  
  private static String[] getTagNames()
  {
    String[] names = new String[4];
    
    names[0] = decode(";7;f");
    
    names[1] = decode("D?! riL");
    
    names[2] = decode(",[0|");
    
    names[3] = decode("\r}\0000X");
    
    return names;
  }
  
  // Tag names are stored XOR-masked with a rotating five-value key.
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0: 
        key = 59;
        break;
      case 1: 
        key = 4;
        break;
      case 2: 
        key = 45;
        break;
      case 3: 
        key = 3;
        break;
      default: 
        key = 108;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  public List<PointNode> getPoints()
  {
    return this.points;
  }
  
  /**
   * The list is created lazily, so getPoints returns null until the first point is added.
   */
  public void addPoint(PointNode point)
  {
    if (this.points == null) {
      this.points = new ArrayList<PointNode>();
    }
    this.points.add(point);
  }
  
  /**
   * With no points this returns a new, empty BoxNode. Otherwise each point widens the box, or only
   * the first point does in strict mode.
   */
  public BoxNode getExtent()
  {
    BoxNode extent = new BoxNode();
    if (this.points == null) {
      return extent;
    }
    for (PointNode point : this.points)
    {
      extent.extentTo(point);
      if (strictMode) {
        break;
      }
    }
    return extent;
  }
  
  public String getCoordinates()
  {
    return this.coordinates;
  }
  
  private void parseCoordinates(String coordinates)
  {
    // The untrimmed argument is stored even when it is null, so getCoordinates reflects the last
    // call.
    this.coordinates = coordinates;
    if (coordinates == null) {
      return;
    }
    coordinates = coordinates.trim();
    
    Matcher matcher = this.pointPattern.matcher(coordinates);
    while (matcher.find())
    {
      // In each pair, the first part is y and the second is x. If the parts are "34.1" and
      // "-117.2", the point gets y = 34.1 and x = -117.2.
      String[] parts = matcher.group(0).split(tagNames[1]);
      if ((parts != null) && (parts.length > 0))
      {
        PointNode point = new PointNode();
        try
        {
          double x = Double.parseDouble(parts[1]);
          double y = Double.parseDouble(parts[0]);
          // If either coordinate fails its check, both are zeroed, so a point is never half-valid.
          if ((!isXValid(x)) || (!isYValid(y)))
          {
            y = 0.0D;
            x = 0.0D;
          }
          point.setX(x);
          point.setY(y);
        }
        catch (Exception e)
        {
          point.setX(0.0D);
          point.setY(0.0D);
        }
        addPoint(point);
      }
      if (strictMode) {
        return;
      }
    }
  }
  
  @Override
  public void startElement(String name, Attributes attributes)
    throws SAXException
  {
    if (!name.equalsIgnoreCase(tagNames[0])) {
      return;
    }
    if (!isTagClosed()) {
      return;
    }
    if (this.child != null) {
      return;
    }
    // Only the coordinates string is reset. Existing points are not cleared, so repeated elements
    // keep appending to the same list.
    this.coordinates = "";
    
    OpenTag();
  }
  
  @Override
  public void endElement(String name)
    throws SAXException
  {
    // Blank or whitespace-only text is skipped, so it adds no points.
    if (this.text != null && this.text.toString().trim().length() != 0) {
      parseCoordinates(this.text.toString().trim());
    }
    if (!name.equalsIgnoreCase(tagNames[2])) {
      return;
    }
    if (!isTagOpen()) {
      return;
    }
    if (this.child != null) {
      return;
    }
    CloseTag();
  }
}
