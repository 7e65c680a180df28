/*
 * Reads one element's text as a latitude during SAX parsing, using the same open and close rules
 * as the other Node subclasses. Text that cannot be parsed as a number, or that the inherited
 * isYValid rejects, is stored as 0.0, so the value is never left unparsed. The value can also be
 * set directly through the setter.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LatitudeNode
  extends Node
{
  private static final String[] tagNames = getTagNames();
  double latitude = 0.0D;
  
  private static String[] getTagNames()
  {
    String[] names = new String[2];
    
    names[0] = decode("'o3");
    
    names[1] = decode("T\\|L\0042/");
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
        key = 71;
        break;
      case 1: 
        key = 124;
        break;
      case 2: 
        key = 67;
        break;
      case 3: 
        key = 50;
        break;
      default: 
        key = 86;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  public double getLatitude()
  {
    return this.latitude;
  }
  
  public void setLatitude(double latitude)
  {
    this.latitude = latitude;
  }
  
  @Override
  public void startElement(String name, Attributes attributes)
    throws SAXException
  {
    if (!name.equalsIgnoreCase(tagNames[1])) {
      return;
    }
    if (!isTagClosed()) {
      return;
    }
    if (this.child != null) {
      return;
    }
    // The reset ensures an element without usable text yields 0.0 instead of a value left from an
    // earlier element.
    this.latitude = 0.0D;
    
    OpenTag();
  }
  
  @Override
  public void endElement(String name)
    throws SAXException
  {
    if (this.text != null) {
      try
      {
        // For example, the text " 12.5 " is trimmed and parsed to 12.5, while "abc" throws
        // NumberFormatException and falls through to 0.0.
        this.latitude = Double.valueOf(this.text.toString().trim()).doubleValue();
        // The range check is done by Node's isYValid, and a rejected value is replaced by 0.0
        // rather than kept.
        if (!isYValid(this.latitude)) {
          this.latitude = 0.0D;
        }
      }
      catch (NumberFormatException e)
      {
        this.latitude = 0.0D;
      }
    }
    if (!name.equalsIgnoreCase(tagNames[0])) {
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
