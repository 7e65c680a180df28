/*
 * Parses a single-instant time element from SAX events into one date and exposes it as a
 * TimeExtent whose begin and end are equal. A start event on its own tag opens this node. A
 * matching nested tag then creates a WhenNode child that receives all further events until it
 * closes, after which its date is stored and the child is discarded. The node closes on its end
 * tag once no child is active.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.TimeExtent;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TimeStampNode extends TimePrimitiveNode {
   private static final String[] tagNames = new String[]{decode(""), decode(""), decode("")};
   private Date when;

   public TimeStampNode(Utils utils) {
      this.setBodyStore(false);
      this.utils = utils;
   }

   public Date getWhen() {
      return this.when;
   }

   public void setWhen(Date when) {
      this.when = when;
   }

   @Override
   public void startElement(String name, Attributes attributes) throws SAXException {
      if(name.equalsIgnoreCase(tagNames[2]) && this.isTagClosed() && this.child == null) {
         this.OpenTag();
         return;
      }

      // Only the tag at tagNames[1] creates a child; other nested start events are ignored while
      // no child is active.
      if(this.child == null && name.equalsIgnoreCase(tagNames[1])) {
         this.child = new WhenNode(this.utils);
      }

      if(this.child != null) {
         this.child.startElement(name, attributes);
      }

   }

   @Override
   public void endElement(String name) throws SAXException {
      if(this.child != null) {
         this.child.endElement(name);
         // The date is taken only once the child reports its tag closed, and the early return
         // keeps that end event from closing this node too.
         if(this.child.isTagClosed()) {
            if(this.child instanceof WhenNode) {
               WhenNode whenNode = (WhenNode)this.child;
               this.setWhen(whenNode.getWhen());
            }

            this.child = null;
            return;
         }
      }

      if(name.equalsIgnoreCase(tagNames[0]) && this.isTagOpen() && this.child == null) {
         this.CloseTag();
      }
   }

   @Override
   public TimeExtent getTimeExtent() {
      // Both bounds take the same date, so a stamp never yields a span. If no date was parsed,
      // both bounds are null.
      TimeExtent timeExtent = new TimeExtent();
      timeExtent.setBegin(this.when);
      timeExtent.setEnd(this.when);
      return timeExtent;
   }

   // Decodes a string by XOR-ing each char with a repeating five-value key
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 118;
            break;
         case 1:
            key = 113;
            break;
         case 2:
            key = 115;
            break;
         case 3:
            key = 24;
            break;
         default:
            key = 42;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return (new String(chars)).intern();
   }
}
