/*
 * Collects the entries of a SAX-parsed extended-data element into two ordered lists. Start events
 * open the element, or, when no child is active, create a DataNode or SchemaDataNode as the
 * inherited child. Later events go to that child until it reports closed. The child is then added
 * to its list and the field is cleared, so only one child is active at a time. With no active
 * child, a matching end event closes this node.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ExtendedDataNode extends Node
{
  /**
   * Filled in the order the children close; getDatas hands back this same list, so changes made by
   * callers show up here.
   */
  private List<DataNode> dataNodes = new ArrayList();
  private List<SchemaDataNode> schemaDataNodes = new ArrayList();
  
  /**
   * Index 0 opens this node, indices 2 and 1 start the two child kinds, and index 3 closes this
   * node.
   */
  private static final String[] tagNames = { decode(""), decode(""), decode(""), decode("") };
  
  // Tag names are stored XOR-masked with a repeating five-value key.
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    for (int n = 0; n < chars.length; n++)
    {
      int key;
      switch (n % 5)
      {
        case 0:
          key = 111;
          break;
        case 1:
          key = 2;
          break;
        case 2:
          key = 23;
          break;
        case 3:
          key = 4;
          break;
        default:
          key = 43;
          break;
      }
      chars[n] = (char) (chars[n] ^ key);
    }
    return new String(chars).intern();
  }
  
  public ExtendedDataNode(Utils utils)
  {
    setBodyStore(false);
    this.utils = utils;
  }
  
  public void addData(DataNode data)
  {
    this.dataNodes.add(data);
  }
  
  public List<DataNode> getDatas()
  {
    return this.dataNodes;
  }
  
  public void addSchemaData(SchemaDataNode schemaData)
  {
    this.schemaDataNodes.add(schemaData);
  }
  
  public List<SchemaDataNode> getSchemaDatas()
  {
    return this.schemaDataNodes;
  }
  
  @Override
  public void startElement(String name, Attributes attributes)
    throws SAXException
  {
    // Opening needs the inherited tag state to report closed and no child in progress, so a
    // repeated name inside a child is passed to the child instead.
    if ((name.equalsIgnoreCase(tagNames[0])) && (isTagClosed()) && (this.child == null)) {
      OpenTag();
    } else if ((this.child == null) && (name.equalsIgnoreCase(tagNames[2])))
    {
      this.child = new DataNode(utils);
    }
    else if ((this.child == null) && (name.equalsIgnoreCase(tagNames[1])))
    {
      this.child = new SchemaDataNode(utils);
    }
    // The triggering start event is also forwarded, so a newly built child opens its own tag and
    // an active child receives nested elements.
    if (this.child != null) {
      this.child.startElement(name, attributes);
    }
  }
  
  @Override
  public void endElement(String name)
    throws SAXException
  {
    if (this.child != null)
    {
      this.child.endElement(name);
      // A child stays active through its nested end events and is filed only once its own closing
      // tag sets it closed.
      if (this.child.isTagClosed())
      {
        if ((this.child instanceof DataNode)) {
          addData((DataNode)this.child);
        } else if ((this.child instanceof SchemaDataNode)) {
          addSchemaData((SchemaDataNode)this.child);
        }
        this.child = null;
      }
    }
    else if ((name.equalsIgnoreCase(tagNames[3])) && (isTagOpen()) && (this.child == null))
    {
      CloseTag();
    }
  }
}
