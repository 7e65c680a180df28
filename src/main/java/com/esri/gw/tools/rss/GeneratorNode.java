/*
 * Collects the trimmed text of one element as the generator, using the open and close state that
 * the Node base class keeps; the tag opens only while it is closed and no child is active.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GeneratorNode extends Node
{
  /**
   * Starts empty and is reset to empty each time the tag opens, so a later element never keeps an
   * earlier value.
   */
  String generator = "";

  private static final String[] tagNames = { "", "" };

  public String getGenerator()
  {
    return this.generator;
  }

  @Override
  public void startElement(String strName, Attributes attr) throws SAXException
  {
    String tagName = tagNames[0];
    if (!strName.equalsIgnoreCase(tagName)) {
      return;
    }

    if (!isTagClosed()) {
      return;
    }
    if (this.child == null)
    {
      this.generator = "";
      OpenTag();
    }
  }

  @Override
  public void endElement(String strName) throws SAXException {
    // Runs before the tag-name check, so the value is refreshed from the collected text on every
    // end element this node receives.
    if (this.text != null) {
      this.generator = this.text.toString().trim();
    }

    String tagName = tagNames[1];
    if (!strName.equalsIgnoreCase(tagName)) {
      return;
    }

    if (!isTagOpen()) {
      return;
    }
    if (this.child == null)
      CloseTag();
  }
}
