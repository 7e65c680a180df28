/*
 * Collects the trimmed text of an element into a language string while taking part in SAX parsing
 * as a Node. startElement checks the opening name against one decoded tag name, and endElement
 * checks the closing name against the other. Both methods rely on state inherited from Node,
 * namely the text buffer, the child and the open or closed status, so a tag opens only when the
 * node is closed with no child, and closes only when it is open with no child.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LanguageNode
  extends Node
{
  private static final String[] tagNames = getTagNames();
  String language = "";
  
  private static String[] getTagNames()
  {
    String[] names = new String[2];
    
    names[0] = decode("\033\023\027d");
    
    names[1] = decode("+\035!cuh");
    return names;
  }
  
  // Tag names are stored XOR-masked with a rotating five-value key.
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      // The key cycles with the character index: character 7 uses key 80, because 7 % 5 is 2.
      switch (i % 5)
      {
      case 0: 
        key = 58;
        break;
      case 1: 
        key = 114;
        break;
      case 2: 
        key = 80;
        break;
      case 3: 
        key = 116;
        break;
      default: 
        key = 6;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  public String getLanguage()
  {
    return this.language;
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
    this.language = "";
    
    OpenTag();
  }
  
  @Override
  public void endElement(String name)
    throws SAXException
  {
    // This runs before the name check, so any end event with non-null text replaces the stored
    // language.
    if (this.text != null) {
      this.language = this.text.toString().trim();
    }
    if (!name.equalsIgnoreCase(tagNames[1])) {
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
