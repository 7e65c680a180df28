/*
 * Turns the text of a coordinate-list element into PointNode objects. startElement opens the node
 * on its tag and clears coordinateText. endElement parses any non-empty trimmed text from the
 * inherited buffer, then closes the node on the matching end tag. Parsing finds each match of a
 * compiled pattern, splits it into tokens and builds one point per match. Coordinates that cannot
 * be parsed or fall out of range become (0, 0) instead of being dropped.
 */
package com.esri.gw.tools.rss;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GmlPosListNode extends Node
{
  private final Pattern pattern = Pattern.compile(tagNames[1]);
  /**
   * Stays null until the first point is added, so getPoints returns null when no text was parsed.
   */
  List<PointNode> points = null;
  String coordinateText;
  
  /**
   * Returns a list of Points.
   * 
   *  @return List of PointNode
   */
  public List<PointNode> getPoints()
  {
    return this.points;
  }
  
  /**
   * Add a point to the list of Points.
   * 
   * @param p the point to add
   */
  public void addPoint(PointNode p)
  {
    if (this.points == null) {
      this.points = new ArrayList();
    }
    this.points.add(p);
  }
  
  /**
   * Parses points.
   * 
   * @param input string
   */
  private void parsePoints(String input)
  {
    boolean strict = Node.strictMode;
    
    this.coordinateText = input;
    if (input != null)
    {
      String trimmed = input.trim();
      Matcher m = this.pattern.matcher(trimmed);
      // In strict mode the loop runs once, so only the first match becomes a point; otherwise it
      // repeats until find fails.
      do
      {
        if (!m.find()) {
          break;
        }
        input = m.group(0);
        String[] cts = input.split(tagNames[2]);
        try
        {
          if ((cts != null) && (cts.length > 0)) {
            PointNode p = new PointNode();
            try
            {
              // The first token is y and the second is x, so tokens ["34.5", "-117.2"] give x =
              // -117.2 and y = 34.5. A match with only one token throws here and falls through to
              // the (0, 0) branch.
              double x = Double.parseDouble(cts[1]);
              double y = Double.parseDouble(cts[0]);
              try
              {
                if ((!isXValid(x)) || (!isYValid(y)))
                {
                  // A pair that fails isXValid or isYValid is still added as (0, 0), so each match
                  // yields exactly one point.
                  y = x = 0.0D;
                }
              }
              catch (Exception ex)
              {
                throw ex;
              }
              p.setX(x);
              p.setY(y);
            }
            catch (Exception e1)
            {
              p.setX(0.0D);
              p.setY(0.0D);
            }
            addPoint(p);
          }
        }
        catch (Exception e)
        {
          throw e;
        }
      } while (!strict);
    }
  }
  
  private static final String[] tagNames = decodeStrings();
  
  @Override
  public void startElement(String name, Attributes attributes)
    throws SAXException
  {
    if ((name.equalsIgnoreCase(tagNames[0])) && (isTagClosed()))
    {
      if (this.child != null) {
        return;
      }
      this.coordinateText = "";
      
      OpenTag();
    }
  }
  
  @Override
  public void endElement(String name)
    throws SAXException
  {
    // Parsing runs on every end event whose buffered text is non-empty, before the tag name is
    // checked.
    if (this.text.toString().trim().length() != 0) {
      parsePoints(this.text.toString().trim());
    }
    if ((name.equalsIgnoreCase(tagNames[3])) && (isTagOpen()))
    {
      if (this.child != null) {
        return;
      }
      CloseTag();
    }
  }
  
  // XOR-decodes the obfuscated string constants with a five-value rolling key.
  private static String[] decodeStrings()
  {
    String[] encoded = { "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++)
    {
      char[] chars = encoded[n].toCharArray();
      int index = 0;
      while (index < chars.length)
      {
        int key;
        switch (index % 5)
        {
        case 0:
          key = 84;
          break;
        case 1:
          key = 106;
          break;
        case 2:
          key = 40;
          break;
        case 3:
          key = 100;
          break;
        default:
          key = 115;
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
