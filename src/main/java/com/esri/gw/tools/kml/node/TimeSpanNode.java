/*
 * Parses a time span element from a SAX event stream into begin and end dates and reports them as
 * a TimeExtent. The node opens on its own start tag, then creates a BeginNode or EndNode child for
 * each matching nested tag and forwards events to it until that child closes. When a child closes,
 * its date is copied in through setBegin or setEnd and the child slot is cleared, so at most one
 * child is live at a time. The node closes on its end tag only when no child is pending.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.TimeExtent;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TimeSpanNode extends TimePrimitiveNode {
   private static final String[] tagNames = new String[]{decode(""), decode(""), decode(""), decode("")};
   private Date begin;
   private Date end;

   public TimeSpanNode(Utils utils) {
      this.setBodyStore(false);
      this.utils = utils;
   }

   public Date getBegin() {
      return this.begin;
   }

   /**
    * Filling a missing end with the begin makes a span that has only a begin collapse to a single
    * instant. For example, begin T alone gives the extent T..T, and a later setEnd still
    * overwrites the end.
    */
   public void setBegin(Date begin) {
      this.begin = begin;
      if(this.end == null) {
         this.end = begin;
      }

   }

   public Date getEnd() {
      return this.end;
   }

   /**
    * This mirrors setBegin. An end parsed before any begin also becomes the begin, until a begin
    * arrives and replaces it.
    */
   public void setEnd(Date end) {
      this.end = end;
      if(this.begin == null) {
         this.begin = end;
      }

   }

   @Override
   public void startElement(String name, Attributes attributes) throws SAXException {
      if(name.equalsIgnoreCase(tagNames[0]) && this.isTagClosed() && this.child == null) {
         this.OpenTag();
         return;
      }

      // A new child is created only when none is active, so nested start events reach the existing
      // child instead of replacing it.
      if(this.child == null) {
         if(name.equalsIgnoreCase(tagNames[2])) {
            this.child = new BeginNode(this.utils);
         } else if(name.equalsIgnoreCase(tagNames[1])) {
            this.child = new EndNode(this.utils);
         }
      }

      if(this.child != null) {
         this.child.startElement(name, attributes);
      }

   }

   @Override
   public void endElement(String name) throws SAXException {
      if(this.child != null) {
         this.child.endElement(name);
         if(this.child.isTagClosed()) {
            if(this.child instanceof BeginNode) {
               BeginNode beginNode = (BeginNode)this.child;
               this.setBegin(beginNode.getBegin());
            } else if(this.child instanceof EndNode) {
               EndNode endNode = (EndNode)this.child;
               this.setEnd(endNode.getEnd());
            }

            // Returning here stops the child's end event from also being tested as this node's own
            // closing tag.
            this.child = null;
            return;
         }
      }

      if(name.equalsIgnoreCase(tagNames[3]) && this.isTagOpen() && this.child == null) {
         this.CloseTag();
      }
   }

   @Override
   public TimeExtent getTimeExtent() {
      TimeExtent timeExtent = new TimeExtent();
      timeExtent.setBegin(this.begin);
      timeExtent.setEnd(this.end);
      return timeExtent;
   }

   // Decodes a string by XOR-ing each char with a repeating five-value key
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 62;
            break;
         case 1:
            key = 105;
            break;
         case 2:
            key = 9;
            break;
         case 3:
            key = 43;
            break;
         default:
            key = 117;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return (new String(chars)).intern();
   }
}
