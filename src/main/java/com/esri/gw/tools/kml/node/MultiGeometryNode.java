/*
 * Builds a MultiGeometry from SAX start and end events. The node opens on one tag name. For each
 * recognised geometry tag it creates a matching child node and forwards every later event to that
 * child until the child reports its tag closed. The closed child's geometry is then appended to
 * the collection and the child slot is cleared, so only one child is active at a time.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.MultiGeometry;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MultiGeometryNode extends Node {

	/**
	 * Tag names are matched case-insensitively by index: index 4 opens this node, index 0 closes
	 * it, and the other entries select the child type.
	 */
	private final static String[] tagNames = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

  /**
   * Null until startElement sees the opening tag; each such tag replaces it with a new, empty
   * collection.
   */
  MultiGeometry multiGeometry;

  public MultiGeometryNode(Utils utils) {
    super();
    // Body text is not gathered here, but Node.characters still passes character events on to the
    // active child.
    setBodyStore(false);
    this.utils = utils;
  }

  // Restores an encoded tag name by XOR-ing each character with a rotating key
  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 52;
          break;
        case 1:
          key = 86;
          break;
        case 2:
          key = 62;
          break;
        case 3:
          key = 94;
          break;
        default:
          key = 93;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  public GeometryNode getGeometry() {
    return multiGeometry;
  }

  @Override
  public void startElement(String name, Attributes attributes) throws SAXException {
    if (name.equalsIgnoreCase(tagNames[4]) && isTagClosed() && child == null) {
      // create the multi geometry
      multiGeometry = new MultiGeometry();
      OpenTag();
      return;
    }
    if (child==null){
    	if(name.equalsIgnoreCase(tagNames[5])){
        child = new MultiGeometryNode(utils);
      }
      else if (name.equalsIgnoreCase(tagNames[2])) {
        child = new PointNode(utils);
      } else if (name.equalsIgnoreCase(tagNames[1])) {
        child = new LineStringNode(utils);
      } else if (name.equalsIgnoreCase(tagNames[6])) {
        child = new LinearRingNode(utils);
      } else if (name.equalsIgnoreCase(tagNames[3])) {
        child = new PolygonNode(utils);
      }
    }
    // The tag that created a child is forwarded to it as well, so the child receives its own start
    // element along with the nested ones.
    if(child != null){
      child.startElement(name, attributes);
    }
  }

  @Override
  public void endElement(String name) throws SAXException {
    if (child != null) {
      child.endElement(name);
      // Point and polygon nodes are added as they are, while the other child types are added
      // through their getGeometry result.
      if (child.isTagClosed()){
        //close child node
      	if (child instanceof MultiGeometryNode) {
      		GeometryNode tGeometry = ((MultiGeometryNode)child).getGeometry();
      		multiGeometry.addGeometry(tGeometry);
        } else if (child instanceof PointNode) {
        	PointNode tPoint = ((PointNode)child);
      		multiGeometry.addGeometry(tPoint);
      	} else if (child instanceof LineStringNode) {
      		GeometryNode tGeometry = ((LineStringNode)child).getGeometry();
      		multiGeometry.addGeometry(tGeometry);
      	} else if (child instanceof LinearRingNode) {
      		GeometryNode tGeometry = ((LinearRingNode)child).getGeometry();
      		multiGeometry.addGeometry(tGeometry);
      	} else if (child instanceof PolygonNode) {
      		PolygonNode tGeometry = ((PolygonNode)child);
      		multiGeometry.addGeometry(tGeometry);
      	}
        child = null;
      }
      // While a child is active, every end event goes to that child, so none of them can close
      // this node.
      return;
    }
    if (name.equalsIgnoreCase(tagNames[0])) {
      if (isTagOpen()) {
        //close root
        if (child==null) {
          CloseTag();
        }
        return;
      }
    }
  }

}
