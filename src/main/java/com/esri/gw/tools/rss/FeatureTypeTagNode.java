/*
 * Records the trimmed text of one element through SAX callbacks, read back by getFeatureTypeTag.
 * Opening happens only on a start tag equal to tagNames[0], ignoring case, while the node is
 * closed. Closing happens only on an end tag equal to tagNames[1] while it is open. A non-null
 * child makes either call return without change.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FeatureTypeTagNode extends Node {
   String featureTypeTag = "";
   private static final String[] tagNames;

   public FeatureTypeTagNode() {
   }

   public String getFeatureTypeTag() {
      return this.featureTypeTag;
   }

   @Override
   public void startElement(String tagName, Attributes attributes) throws SAXException {
      if(tagName.equalsIgnoreCase(tagNames[0])) {
         if(this.isTagClosed()) {
            if(this.child != null) {
               return;
            }

            // Cleared before opening, so a value from an earlier element cannot remain if no new
            // text arrives.
            this.featureTypeTag = "";
            this.OpenTag();
         }
      }

   }

   @Override
   public void endElement(String tagName) throws SAXException {
      if(this.text != null) {
         this.featureTypeTag = this.text.toString().trim();
      }

      if(tagName.equalsIgnoreCase(tagNames[1])) {
         if(this.isTagOpen()) {
            if(this.child != null) {
               return;
            }

            this.CloseTag();
         }
      }

   }

   // Tag names are stored XOR-masked with a repeating 5-character key.
   private static String decode(String masked) {
      int[] key = {115, 53, 106, 40, 49};
      char[] chars = masked.toCharArray();
      for(int i = 0; i < chars.length; i++) {
         // Character i is XORed with key[i % 5]; for example, index 7 uses key[2], which is 106.
         chars[i] = (char)(chars[i] ^ key[i % 5]);
      }
      return new String(chars).intern();
   }

   static {
      tagNames = new String[]{decode(""), decode("")};
   }
}
