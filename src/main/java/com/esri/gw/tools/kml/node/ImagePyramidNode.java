/*
 * Builds an image-pyramid record from SAX events by keeping up to four closed child nodes: tile
 * size, maximum width, maximum height and grid origin. startElement opens this node on tagNames[1]
 * and then passes later start tags to one active child, whose type depends on which of four tag
 * names arrives. endElement passes end tags to that child, and once the child reports itself
 * closed, stores it in the matching field and drops it. The node closes on tagNames[5], but only
 * while it is open and has no active child. GeometryNode.controlFlag is a static shared with other
 * node classes, and it decides whether tag matching stops at the first hit.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ImagePyramidNode extends Node
{
  /**
   * Each of these fields stays null until a child of its type closes, and all four are reset to
   * null each time this node reopens.
   */
  TileSizeNode tileSize = null;
  MaxWidthNode maxWidth = null;
  MaxHeightNode maxHeight = null;
  GridOriginNode gridOrigin = null;

  public ImagePyramidNode(Utils utils)
  {
    setBodyStore(false);
    this.utils = utils;
  }

  public TileSizeNode getTileSize() {
    return this.tileSize;
  }

  public MaxWidthNode getMaxWidth() {
    return this.maxWidth;
  }

  public MaxHeightNode getMaxHeight() {
    return this.maxHeight;
  }

  public GridOriginNode isGridOrigin() {
    return this.gridOrigin;
  }

  @Override
  public void startElement(String name, Attributes attributes)
    throws SAXException
  {
    // This node reopens only when it is closed and has no child in progress; the reset stops
    // values from an earlier element from carrying over.
    if (name.equalsIgnoreCase(tagNames[1])) {
      if (isTagClosed()) {
        if (this.child == null) {
          this.tileSize = null;
          this.maxWidth = null;
          this.maxHeight = null;
          this.gridOrigin = null;
          OpenTag();
          return;
        }
      }
    }
    if (this.child == null) {
      // While the shared control flag is zero, the first matching tag ends the search.
      if (name.equalsIgnoreCase(tagNames[4])) {
        this.child = new TileSizeNode(this.utils);
        // With a nonzero flag, the remaining tests still run and a later match would replace this
        // child; the child chosen last then gets the event once, at the end.
        if (GeometryNode.controlFlag == 0) {
          this.child.startElement(name, attributes);
          return;
        }
      }
      if (name.equalsIgnoreCase(tagNames[2])) {
        this.child = new MaxWidthNode(this.utils);
        if (GeometryNode.controlFlag == 0) {
          this.child.startElement(name, attributes);
          return;
        }
      }
      if (name.equalsIgnoreCase(tagNames[0])) {
        this.child = new MaxHeightNode(this.utils);
        if (GeometryNode.controlFlag == 0) {
          this.child.startElement(name, attributes);
          return;
        }
      }
      if (name.equalsIgnoreCase(tagNames[3])) {
        this.child = new GridOriginNode(this.utils);
      }
    }
    // This also passes nested start tags to a child already in progress, so the child sees every
    // element inside it.
    if (this.child != null)
      this.child.startElement(name, attributes);
  }

  @Override
  public void endElement(String name)
    throws SAXException
  {
    if (this.child != null) {
      this.child.endElement(name);
      // Until the child reports itself closed, the child keeps getting end tags and this node
      // cannot close, because its own close check needs no child.
      if (this.child.isTagClosed()) {
        if ((this.child instanceof TileSizeNode)) {
          this.tileSize = ((TileSizeNode)this.child);
          if (GeometryNode.controlFlag == 0) {
            this.child = null;
            return;
          }
        }
        if ((this.child instanceof MaxWidthNode)) {
          this.maxWidth = ((MaxWidthNode)this.child);
          if (GeometryNode.controlFlag == 0) {
            this.child = null;
            return;
          }
        }
        if ((this.child instanceof MaxHeightNode)) {
          this.maxHeight = ((MaxHeightNode)this.child);
          if (GeometryNode.controlFlag == 0) {
            this.child = null;
            return;
          }
        }
        if ((this.child instanceof GridOriginNode))
          this.gridOrigin = ((GridOriginNode)this.child);
        
        // This line is reached when the flag is nonzero or the child is a GridOriginNode; a closed
        // child of a type not listed above is dropped without being stored.
        this.child = null;
        return;
      }
    }

    if (name.equalsIgnoreCase(tagNames[5]))
      if (isTagOpen())
        if (this.child == null)
          CloseTag();
  }

  private static final String[] tagNames;

  // Tag names are stored XOR-encoded and decoded when the class is loaded.
  static {
    String[] encoded = { "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    // The key repeats every five characters, so position 7 uses 7 % 5 = 2 and key 20.
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      int pos = 0;
      while (pos < chars.length) {
        int key;
        switch (pos % 5) {
          case 0:
            key = 107;
            break;
          case 1:
            key = 63;
            break;
          case 2:
            key = 20;
            break;
          case 3:
            key = 81;
            break;
          default:
            key = 43;
            break;
        }
        chars[pos] = (char)(chars[pos] ^ key);
        pos++;
      }
      // Interning makes equal names share one instance, although the matching above uses
      // equalsIgnoreCase.
      decoded[index] = new String(chars).intern();
    }
    tagNames = decoded;
  }
}
