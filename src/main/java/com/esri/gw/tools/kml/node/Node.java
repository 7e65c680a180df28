/*
 * Base class for the element handlers. It tracks whether one element is open or closed, gathers
 * body text from SAX character events when body storing is on, and passes every character event
 * down to child and childNode. Its startElement and endElement do nothing; subclasses override
 * them to open, close and delegate.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Node implements Cloneable {
  Utils utils = null;

  String id = null;
  String targetId = null;
  /**
   * Subclasses set this to the handler that receives nested events; null means this node handles
   * the events itself.
   */
  Node child = null;
  Node childNode = null;
  /**
   * Created on the first character event and never cleared in this class, so text from several
   * character calls, including those of nested elements, accumulates here.
   */
  StringBuilder text = null;

  boolean tagOpen = false;

  private boolean bodyStore = true;

  public static boolean enabled;
  public static boolean flowFlag;
  public static boolean flowToggle;
  public static int count;
  public static int guardCount;
  public static int planeft;
  public static boolean altFlow;
  public static boolean stateFlag;

  public boolean isBodyStore() {
    return bodyStore;
  }

  public void setBodyStore(boolean isBodyStore) {
    this.bodyStore = isBodyStore;
  }

  public String getId() {
    return this.id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTargetId() {
    return this.targetId;
  }

  public void setTargetId(String targetId) {
    this.targetId = targetId;
  }

  public void OpenTag() {
    this.tagOpen = true;
  }

  public void CloseTag() {
    this.tagOpen = false;
  }

  public boolean isTagOpen() {
    return this.tagOpen;
  }

  public boolean isTagClosed() {
    return !this.tagOpen;
  }

  public void startElement(String name, Attributes attributes) throws SAXException {
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    if (bodyStore) {
      if (text==null) {
        text = new StringBuilder();
      }
      text.append(ch, start, length);
    }
    if (child != null) {
      child.characters(ch, start, length);
    }
    if (childNode != null) {
      childNode.characters(ch, start, length);
    }
  }

  public void endElement(String name) throws SAXException  {
  }

  @Override
  public Object clone() {
    return null;
  }

}
