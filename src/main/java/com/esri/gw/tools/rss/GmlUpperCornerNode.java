package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GmlUpperCornerNode extends Node
{
  double x = 0.0D;
  double y = 0.0D;
  String coordinateText;
  
  /**
   * Returns the <code>x</code> coordinate of the upper corner.
   * 
   * @return the x coordinate as a double.
   */
  public double getX()
  {
    return this.x;
  }
  
  /**
   * Returns the <code>y</code> coordinate of the upper corner.
   * 
   * @return the y coordinate as a double.
   */
  public double getY()
  {
    return this.y;
  }
  
  /**
   * Parses the text value into the <code>x</code> and <code>y</code> coordinates of the upper corner.
   * @param text the coordinate text
   */
  private void parseCorner(String text)
  {
    if (text != null)
    {
      text = text.trim();
      String[] cts = text.split(tagNames[0]);
      try
      {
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
      this.y = (this.x = 0.0D);
    }
  }
  
  private static final String[] tagNames = decodeStrings();
  
  @Override
  public void startElement(String name, Attributes attributes)
    throws SAXException
  {
    if ((name.equalsIgnoreCase(tagNames[2])) && (isTagClosed()))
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
    if (this.text.toString().trim().length() != 0) {
      parseCorner(this.text.toString().trim());
    }
    if ((name.equalsIgnoreCase(tagNames[1])) && (isTagOpen()))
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
          key = 9;
          break;
        case 1:
          key = 51;
          break;
        case 2:
          key = 40;
          break;
        case 3:
          key = 56;
          break;
        default:
          key = 120;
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
