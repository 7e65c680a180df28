/*
 * Reads a single coordinate pair from one element's text into x and y. startElement opens the node
 * on its tag and clears coordinateText. endElement parses any non-empty buffered text, then closes
 * the node on the matching end tag when no child is active. The getters return whatever the last
 * parse left, which is 0.0 by default.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GmlPosNode extends Node
{
  /**
   * Both stay 0.0 until a parse succeeds, and bad input resets them to 0.0 together.
   */
  double x = 0.0D;
  double y = 0.0D;
  String coordinateText;
  
  /**
   * Returns the X coordinate as a double.
   * 
   * @return the x coordinate as a double.
   */
  public double getX()
  {
    return this.x;
  }
  
  /**
   * Returns the Y coordinate as a double.
   * 
   * @return the y coordinate.
   */
  public double getY()
  {
    return this.y;
  }
  
  /**
   * Parses the text value into the <code>x</code> and <code>y</code> coordinates.
   * @param text the coordinate text
   */
  private void parseCoordinates(String text)
  {
    if (text != null)
    {
      text = text.trim();
      String[] cts = text.split(tagNames[2]);
      try
      {
        // Text that splits into anything other than exactly two tokens leaves x and y untouched,
        // so earlier values survive.
        if ((cts == null) || (cts.length != 2)) {
          return;
        }
      }
      catch (Exception e)
      {
        throw e;
      }
      try
      {
        // The first token is y and the second is x, so ["51.5", "-0.12"] gives x = -0.12 and y =
        // 51.5.
        this.x = Double.parseDouble(cts[1]);
        this.y = Double.parseDouble(cts[0]);
        try
        {
          if ((!isXValid(this.x)) || (!isYValid(this.y)))
          {
            this.y = (this.x = 0.0D);
            return;
          }
        }
        catch (Exception ex)
        {
          throw ex;
        }
        return;
      }
      catch (Exception e) {}
      // Reached only when parsing throws, for example with a NumberFormatException. It zeroes both
      // coordinates, even if x had already been set.
      this.y = (this.x = 0.0D);
    }
  }
  
  private static final String[] tagNames = decodeStrings();
  
  @Override
  public void startElement(String name, Attributes attributes)
    throws SAXException
  {
    if ((name.equalsIgnoreCase(tagNames[1])) && (isTagClosed()))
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
    // Parsing comes before the end-tag check, so buffered text is parsed even on end events for
    // other names.
    if (this.text.toString().trim().length() != 0) {
      parseCoordinates(this.text.toString().trim());
    }
    if ((name.equalsIgnoreCase(tagNames[0])) && (isTagOpen()))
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
    String[] encoded = { "", "", "" };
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
          key = 71;
          break;
        case 2:
          key = 40;
          break;
        case 3:
          key = 102;
          break;
        default:
          key = 25;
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
