/*
 * Builds one container node of a KML tree from SAX start and end callbacks, using tag names looked
 * up in a decoded string table. A matching start tag opens the node and gives it a generated id.
 * While it is open, each recognised nested tag creates exactly one active child node, and every
 * later callback is forwarded to that child until the child reports itself closed. The child's
 * result is then copied into this node's properties or feature list, and the child is cleared. The
 * node closes only on its closing tag, and only when no child is in progress.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 *   Represents a Folder KML element.<br> Features contained within a Folder:
 *   Folder, Document, NetworkLink, GroundOverlay, ScreenOverlay and Placemark
 */

public class FolderNode extends ContainerNode {
  /**
   * Filled once by the static initializer; every tag comparison in this class indexes into this
   * table, so reordering its entries changes which tag maps to which child type.
   */
  private static final String[] kmlTagNames;

  static {
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", ""
    };
    // The decoded table has the same length and order as the encoded one, so an index means the
    // same entry in both.
    kmlTagNames = new String[encoded.length];
    for(int index = 0; index < encoded.length; index++) {
      kmlTagNames[index] = decode(encoded[index]);
    }
  }

  // Each character is XORed with a key that cycles every five positions
  private static String decode(String value) {
    // Works on a copy of the characters, so the key position restarts at zero for each string; for
    // example, index 7 gives 7 % 5 = 2 and uses the third key.
    char[] chars = value.toCharArray();
    for(int index = 0; index < chars.length; index++) {
      int key;
      switch(index % 5) {
        case 0:
          key = 29;
          break;
        case 1:
          key = 60;
          break;
        case 2:
          key = 54;
          break;
        case 3:
          key = 23;
          break;
        default:
          key = 103;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    // Interning makes equal decoded names share one String instance.
    return new String(chars).intern();
  }

  public FolderNode(Utils utils) {
    super(utils);
    // Set before any callback arrives; its effect is defined in the superclass.
    setBodyStore(false);
    this.utils = utils;
  }

  @Override
  public void startElement(String name, Attributes attributes)
      throws SAXException {
    // Opening requires the node to be closed and no child to be active; in that case the id is
    // assigned before the tag is marked open.
    if(name.equalsIgnoreCase(kmlTagNames[13]) && isTagClosed()) {
      if(child == null) {
        setId(utils.generateId());
        OpenTag();
        return;
      }
    }

    // Each block of this chain creates a child only when none exists yet, so the first matching
    // entry wins and later blocks do nothing; a nested tag that arrives while a child is active
    // leaves the child unchanged.
    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[6])))
      if(child == null) {
        child = new NameNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[11])))
      if(child == null) {
        child = new VisibilityNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[18])))
      if(child == null) {
        child = new OpenNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[1])))
      if(child == null) {
        child = new AddressNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[7])))
      if(child == null) {
        child = new PhoneNumberNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[15])))
      if(child == null) {
        child = new SnippetNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[19])))
      if(child == null) {
        child = new DescriptionNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[8])))
      if(child == null) {
        child = new LookAtNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[9]))) {
      if(child == null) {
        child = new TimeSpanNode(utils);
      }
    }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[16])))
      if(child == null) {
        child = new TimeStampNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[4])))
      if(child == null) {
        child = new StyleUrlNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[17])))
      if(child == null) {
        child = new StyleMapNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[20])))
      if(child == null) {
        child = new StyleNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[5])))
      if(child == null) {
        child = new RegionNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[2])))
      if(child == null) {
        child = new ExtendedDataNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[21])))
      if(child == null) {
        child = new PlacemarkNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[0])))
      if(child == null) {
        child = new GroundOverlayNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[14])))
      if(child == null) {
        child = new ScreenOverlayNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[12])))
      if(child == null) {
        child = new NetworkLinkNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[10])))
      if(child == null) {
        child = new DocumentNode(utils);
      }

    if((child != null) || (name.equalsIgnoreCase(kmlTagNames[3])))
      if(child == null) {
        child = new FolderNode(utils);
      }

    // Forwards both the tag that created the child and any deeper tags; a name that matches no
    // entry while no child is active is ignored.
    if(child != null)
      child.startElement(name, attributes);
  }

  @Override
  public void endElement(String name)
      throws SAXException {
    // The child always sees the end tag first, so nested closing tags are consumed by the child
    // and never close this node early.
    if(child != null) {
      child.endElement(name);

      // Only a closed child is merged; an open one keeps receiving callbacks and control falls to
      // the checks below.
      if(child.isTagClosed()) {
        if((child instanceof NameNode)) {
          NameNode node = (NameNode) child;
          setName(node.getName());
        }
        else if((child instanceof VisibilityNode)) {
          VisibilityNode node = (VisibilityNode) child;
          setVisibility(node.getVisibility());
        }
        else if((child instanceof OpenNode)) {
          OpenNode node = (OpenNode) child;
          setOpen(node.getOpen());
        }
        else if((child instanceof AddressNode)) {
          AddressNode node = (AddressNode) child;
          setAddress(node.getAddress());
        }
        else if((child instanceof PhoneNumberNode)) {
          PhoneNumberNode node = (PhoneNumberNode) child;
          setPhoneNumber(node.getPhoneNumber());
        }
        else if((child instanceof SnippetNode)) {
          SnippetNode node = (SnippetNode) child;
          setSnippet(node.getSnippet());
        }
        else if((child instanceof DescriptionNode)) {
          DescriptionNode node = (DescriptionNode) child;
          setDescription(node.getDescription());
        }
        else if((child instanceof LookAtNode)) {
          LookAtNode node = (LookAtNode) child;
          // Both nodes are stored as objects here, while text children such as the name are
          // reduced to their values.
          setLookAt(node);
        }
        else if((child instanceof TimeSpanNode)) {
          TimeSpanNode node = (TimeSpanNode) child;
          setTimePrimitive(node);
        }
        else if((child instanceof TimeStampNode)) {
          TimeStampNode node = (TimeStampNode) child;
          setTimePrimitive(node);
        }

        else if((child instanceof StyleUrlNode)) {
          StyleUrlNode node = (StyleUrlNode) child;
          setStyleUrl(node.getStyleUrl());
        }
        else if((child instanceof StyleMapNode)) {
          StyleMapNode node = (StyleMapNode) child;
          // The selector is registered before the style URL is set from its id, so the URL points
          // at a selector this container holds.
          addStyleSelector(node.getStyleMap());
          setStyleUrl(node.getStyleMap().getId());
        }
        else if((child instanceof StyleNode)) {
          StyleNode node = (StyleNode) child;
          addStyleSelector(node.getStyle());
          setStyleUrl(node.getStyle().getId());
        }
        else if((child instanceof RegionNode)) {
          RegionNode node = (RegionNode) child;
          setRegion(node.getRegion());
        }
        else if((child instanceof ExtendedDataNode)) {
          ExtendedDataNode node = (ExtendedDataNode) child;
          setExtendedData(node);
        }
        else if((child instanceof PlacemarkNode)) {
          PlacemarkNode node = (PlacemarkNode) child;
          addFeature(node.getPlacemark());
        }
        else if((child instanceof GroundOverlayNode)) {
          GroundOverlayNode node = (GroundOverlayNode) child;
          addFeature(node);
        }
        else if((child instanceof ScreenOverlayNode)) {
          ScreenOverlayNode node = (ScreenOverlayNode) child;
          addFeature(node);
        }
        else if((child instanceof NetworkLinkNode)) {
          NetworkLinkNode node = (NetworkLinkNode) child;
          addFeature(node.getNetworkLink());
        }
        else if((child instanceof DocumentNode)) {
          DocumentNode node = (DocumentNode) child;
          addFeature(node);
          // Nested containers are added as features and then linked back to this node as their
          // parent.
          node.setParent(this);
        }
        else if((child instanceof FolderNode)) {
          FolderNode node = (FolderNode) child;
          addFeature(node);
          node.setParent(this);
        }

        // Clearing the child lets the next nested start tag create a new child through the chain
        // above.
        child = null;
        // Returning here means the end tag that closed the child is never also tested as this
        // node's own closing tag.
        return;
      }
    }

    // Any end tag other than the closing entry, or one that arrives while this node is not open,
    // is ignored.
    if((!name.equalsIgnoreCase(kmlTagNames[22])) || (!isTagOpen())) {
      return;
    }

    // A child that is still open blocks closing, so a closing tag meant for that child cannot
    // close this node.
    if(child == null) {
      CloseTag();
    }
  }
}
