/*
 * Reads one numeric value from an element's text and exposes it through getTopFov. The value is
 * reset to 0.0 when the opening tag starts the node, then parsed from the collected text on end
 * events, falling back to 0.0 when the text is missing or not numeric.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TopFovNode extends Node {
   private static final String[] tagNames = new String[]{decode(""), decode("")};
   double topFov = 0.0D;

   public TopFovNode(Utils utils) {
      this.utils = utils;
   }

   public double getTopFov() {
      return this.topFov;
   }

   @Override
   public void startElement(String name, Attributes attributes) throws SAXException {
      if(name.equalsIgnoreCase(tagNames[0]) && this.isTagClosed() && this.child == null) {
         this.topFov = 0.0D;
         this.OpenTag();
      }

   }

   @Override
   public void endElement(String name) throws SAXException {
      // The text is parsed on every end event before the tag check. For example, " 42.5 " gives
      // 42.5, while "abc" or no text gives 0.0.
      if(this.text != null) {
         try {
            this.topFov = Double.valueOf(this.text.toString().trim()).doubleValue();
         } catch (NumberFormatException e) {
            this.topFov = 0.0D;
         }
      } else {
         this.topFov = 0.0D;
      }

      if(name.equalsIgnoreCase(tagNames[1]) && this.isTagOpen() && this.child == null) {
         this.CloseTag();
      }

   }

   // Decodes a string by XOR-ing each char with a repeating five-value key
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 18;
            break;
         case 1:
            key = 36;
            break;
         case 2:
            key = 75;
            break;
         case 3:
            key = 2;
            break;
         default:
            key = 100;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return (new String(chars)).intern();
   }
}
