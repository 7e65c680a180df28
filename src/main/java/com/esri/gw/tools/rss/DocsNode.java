/*
 * Captures the trimmed text of one element as a docs string. The element opens on a start tag
 * equal to tagNames[0], and only while it is closed and has no child. Each open clears the earlier
 * value. Every end event copies the current text before the tag is checked, and the element closes
 * only on an end tag equal to tagNames[1] while it is open. Tag matching ignores case.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DocsNode extends Node {
	  private static final String[] tagNames;
	  String docs = "";

	  public String getDocs()
	  {
	    return this.docs; } 
	  /**
	   * Reopening clears docs, so a second matching element replaces the value from the first
	   * instead of adding to it.
	   */
	  public void startElement(String tag, Attributes attr) throws SAXException { if (!tag.equalsIgnoreCase(tagNames[0])) {
	      return;
	    }
	    if (!(isTagClosed()))
	    {
	      return; }
	    if (this.child != null)
	    {
	      return; }
	    this.docs = "";

	    OpenTag();
	  }

	  public void endElement(String tag) throws SAXException {
	    // Runs before any tag check, so the value follows the latest text on every end event.
	    if (this.text != null)
	      this.docs = this.text.toString().trim();
	    if (!tag.equalsIgnoreCase(tagNames[1])) {
	      return;
	    }
	    if (!(isTagOpen()))
	    {
	      return; }
	    if (this.child != null)
	    {
	      return; }
	    CloseTag();
	  }

	  // decodes the tag names compared in startElement and endElement
	  static {
	    // XORs each character with one of five keys picked by position mod 5, so positions 0 and 5
	    // share a key; the decoded strings are interned.
	    String[] encoded = new String[] { "", "" };
	    String[] decoded = new String[encoded.length];
	    for (int index = 0; index < encoded.length; index++) {
	      char[] chars = encoded[index].toCharArray();
	      int pos = 0;
	      while (pos < chars.length) {
	        int key;
	        switch (pos % 5) {
	        case 0:
	          key = 102;
	          break;
	        case 1:
	          key = 6;
	          break;
	        case 2:
	          key = 117;
	          break;
	        case 3:
	          key = 125;
	          break;
	        default:
	          key = 53;
	        }
	        chars[pos] = (char) (chars[pos] ^ key);
	        pos++;
	      }
	      decoded[index] = new String(chars).intern();
	    }
	    tagNames = decoded;
	  }
}
