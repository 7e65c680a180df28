/*
 * Builds a container from SAX element events by handing each nested element to one child node at a
 * time. startElement either opens this node on its own tag or picks a child node by tag name and
 * forwards the event to it. endElement forwards closing tags to that child; once the child reports
 * its tag closed, its parsed value is copied into this container (name, styles, region, schemas,
 * features) and the child is cleared. Nested containers get this node as parent, and every tag
 * comparison uses the table filled once in the static initializer.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DocumentNode extends ContainerNode {
	/**
	 * Created lazily by addSchema, so it stays null until the first schema arrives.
	 */
	private List<SchemaNode> schemas = null;
	
	/**
	 * Looked up by fixed slot in startElement and endElement, so reordering entries changes which
	 * tag maps to which child node.
	 */
	private static final String[] tagNames;
	static {
		// decodes the tag name table, one XOR-masked string per pass
		String[] names = new String[24];
		// tmpIdx is the slot the next decoded string goes into, and tmpShift picks the switch case
		// that stores it and advances.
		int tmpIdx = 0;
		// Starting at -1 sends the first pass to the default case, which fills slot 0.
		int tmpShift = -1;
		String tmp = "";
		decode:
		while (true) {
			char[] chars = tmp.toCharArray();
			int len = chars.length;
			int idx = 0;
			for (; idx < len; idx++) {
				int tmpMask;
				// The mask repeats every five characters, so character index 7 uses case 7 % 5 =
				// 2, mask 9.
				switch (idx % 5) {
				case 0: tmpMask = 76; break;
				case 1: tmpMask = 50; break;
				case 2: tmpMask = 9; break;
				case 3: tmpMask = 85; break;
				default: tmpMask = 98;
				}
				// XOR in place on the copied char array, leaving tmp itself untouched.
				chars[idx] ^= tmpMask;
			}
			// Interning makes equal decoded strings share one instance.
			String str = (new String(chars)).intern();
			// Case k stores into slot k + 1 and moves tmpIdx to k + 2, so 24 passes fill slots 0
			// through 23 in order.
			switch (tmpShift) {
			case 0:
				names[tmpIdx] = str;
				tmpIdx = 2;
				tmp = "";
				tmpShift++;
				break;
			case 1:
				names[tmpIdx] = str;
				tmpIdx = 3;
				tmp = "";
				tmpShift++;
				break;
			case 2:
				names[tmpIdx] = str;
				tmpIdx = 4;
				tmp = "";
				tmpShift++;
				break;
			case 3:
				names[tmpIdx] = str;
				tmpIdx = 5;
				tmp = "";
				tmpShift++;
				break;
			case 4:
				names[tmpIdx] = str;
				tmpIdx = 6;
				tmp = "";
				tmpShift++;
				break;
			case 5:
				names[tmpIdx] = str;
				tmpIdx = 7;
				tmp = "";
				tmpShift++;
				break;
			case 6:
				names[tmpIdx] = str;
				tmpIdx = 8;
				tmp = "";
				tmpShift++;
				break;
			case 7:
				names[tmpIdx] = str;
				tmpIdx = 9;
				tmp = "";
				tmpShift++;
				break;
			case 8:
				names[tmpIdx] = str;
				tmpIdx = 10;
				tmp = "";
				tmpShift++;
				break;
			case 9:
				names[tmpIdx] = str;
				tmpIdx = 11;
				tmp = "";
				tmpShift++;
				break;
			case 10:
				names[tmpIdx] = str;
				tmpIdx = 12;
				tmp = "";
				tmpShift++;
				break;
			case 11:
				names[tmpIdx] = str;
				tmpIdx = 13;
				tmp = "";
				tmpShift++;
				break;
			case 12:
				names[tmpIdx] = str;
				tmpIdx = 14;
				tmp = "";
				tmpShift++;
				break;
			case 13:
				names[tmpIdx] = str;
				tmpIdx = 15;
				tmp = "";
				tmpShift++;
				break;
			case 14:
				names[tmpIdx] = str;
				tmpIdx = 16;
				tmp = "";
				tmpShift++;
				break;
			case 15:
				names[tmpIdx] = str;
				tmpIdx = 17;
				tmp = "";
				tmpShift++;
				break;
			case 16:
				names[tmpIdx] = str;
				tmpIdx = 18;
				tmp = "";
				tmpShift++;
				break;
			case 17:
				names[tmpIdx] = str;
				tmpIdx = 19;
				tmp = "";
				tmpShift++;
				break;
			case 18:
				names[tmpIdx] = str;
				tmpIdx = 20;
				tmp = "";
				tmpShift++;
				break;
			case 19:
				names[tmpIdx] = str;
				tmpIdx = 21;
				tmp = "";
				tmpShift++;
				break;
			case 20:
				names[tmpIdx] = str;
				tmpIdx = 22;
				tmp = "";
				tmpShift++;
				break;
			case 21:
				names[tmpIdx] = str;
				tmpIdx = 23;
				tmp = "";
				tmpShift++;
				break;
			// Slot 23 is the last of the 24, so the labeled break leaves the otherwise endless
			// loop here.
			case 22:
				names[tmpIdx] = str;
				break decode;
			// Runs only on the first pass, while tmpShift is still -1.
			default:
				names[tmpIdx] = str;
				tmpIdx = 1;
				tmp = "";
				tmpShift++;
			}
		}
		// Published only after every slot has been written.
		tagNames = names;
	}

	public DocumentNode(Utils utils) {
		super(utils);
		this.setBodyStore(false);
		this.utils = utils;
	}

	/**
	 * Duplicates are kept, and insertion order is preserved.
	 */
	public void addSchema(SchemaNode schema) {
		if (schemas == null)
			schemas = new ArrayList<SchemaNode>();
		schemas.add(schema);
	}

	/**
	 * Returns the live list, or null when no schema was ever added, so callers must check for
	 * null.
	 */
	public List<SchemaNode> getSchemas() {
		return schemas;
	}

	/* Opens this document on its own tag; otherwise creates a child node
	 * for the element by its tag name and forwards the element to it.
	 */
	@Override
	public void startElement(final String tagName, Attributes attributes)
			throws SAXException {
		// The own tag opens this node only when it is closed and no child is active. Otherwise
		// control falls through to child dispatch below.
		if (tagName.equalsIgnoreCase(tagNames[18])) {
			if (isTagClosed() && child == null) {
				// A fresh id from utils is assigned each time this node opens.
				setId(utils.generateId());
				OpenTag();
				return;	
			}	
		} 
		// A new child is chosen only when none is active. While one is active, every start event
		// goes to it, so deeper elements are handled inside that child.
		if(child == null) {
			if(tagName.equalsIgnoreCase(tagNames[17])) {
				child = new NameNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[7])) {
				child = new VisibilityNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[13])) {
				child = new OpenNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[1])) {
				child = new AddressNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[14])) {
				child = new PhoneNumberNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[15])) {
				child = new SnippetNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[4])) {
				child = new DescriptionNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[6])) {
				child = new LookAtNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[2])) {
				child = new TimeSpanNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[23])) {
				child = new TimeStampNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[16])) {
				child = new StyleUrlNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[5])) {
				child = new StyleMapNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[8])) {
				child = new StyleNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[11])) {
				child = new RegionNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[3])) {
				child = new ExtendedDataNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[20])) {
				child = new SchemaNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[19])) {
				child = new PlacemarkNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[21])) {
				child = new GroundOverlayNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[9])) {
				child = new ScreenOverlayNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[10])) {
				child = new NetworkLinkNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[12])) {
				child = new DocumentNode(utils);
			} else if(tagName.equalsIgnoreCase(tagNames[22])) {
				child = new FolderNode(utils);
			}
		}
		// A tag that matched no entry leaves child null, so the element is silently ignored.
		if(child != null) {
			// The child also receives its own opening tag, which lets it open itself the same way
			// this node does.
			child.startElement(tagName, attributes);
		}
	}

	@Override
	public void endElement(String tagName) throws SAXException {
		// End events go to the active child first. This node's own closing tag is checked only
		// when no child is active.
		if (child != null) {
			child.endElement(tagName);
			// check for closed tag of child before calling handler and
			// continuing
			if (child.isTagClosed()) {
				// Each branch moves the closed child's result into this container through the
				// matching setter or adder.
				if (child instanceof NameNode) {
					NameNode node = (NameNode) child;
					setName(node.getName());
				} else if (child instanceof VisibilityNode) {
					VisibilityNode node = (VisibilityNode) child;
					setVisibility(node.getVisibility());
				} else if (child instanceof OpenNode) {
					OpenNode node = (OpenNode) child;
					setOpen(node.getOpen());
				} else if (child instanceof AddressNode) {
					AddressNode node = (AddressNode) child;
					setAddress(node.getAddress());
				} else if (child instanceof PhoneNumberNode) {
					PhoneNumberNode node = (PhoneNumberNode) child;
					setPhoneNumber(node.getPhoneNumber());
				} else if (child instanceof SnippetNode) {
					SnippetNode node = (SnippetNode) child;
					setSnippet(node.getSnippet());
				} else if (child instanceof DescriptionNode) {
					DescriptionNode node = (DescriptionNode) child;
					setDescription(node.getDescription());
				} else if (child instanceof LookAtNode) {
					LookAtNode node = (LookAtNode) child;
					setLookAt(node);
				} else if (child instanceof TimeSpanNode) {
					TimeSpanNode node = (TimeSpanNode) child;
					setTimePrimitive(node);
				} else if (child instanceof TimeStampNode) {
					TimeStampNode node = (TimeStampNode) child;
					setTimePrimitive(node);
				} else if (child instanceof StyleUrlNode) {
					StyleUrlNode node = (StyleUrlNode) child;
					setStyleUrl(node.getStyleUrl());
				} else if (child instanceof StyleMapNode) {
					StyleMapNode node = (StyleMapNode) child;
					// Both style kinds are registered as selectors, and setStyleUrl is also called
					// with the style's id.
					addStyleSelector(node.getStyleMap());
					setStyleUrl(node.getStyleMap().getId());
				} else if (child instanceof StyleNode) {
					StyleNode node = (StyleNode) child;
					addStyleSelector(node.getStyle());
					setStyleUrl(node.getStyle().getId());
				} else if (child instanceof RegionNode) {
					RegionNode node = (RegionNode) child;
					setRegion(node.getRegion());
				} else if (child instanceof ExtendedDataNode) {
					ExtendedDataNode node = (ExtendedDataNode) child;
					setExtendedData(node);
				} else if (child instanceof SchemaNode) {
					SchemaNode node = (SchemaNode) child;
					addSchema(node);
				} else if (child instanceof PlacemarkNode) {
					// feature
					PlacemarkNode node = (PlacemarkNode) child;
					// Placemarks and network links add the wrapped object, while overlays and
					// nested containers add the node itself.
					addFeature(node.getPlacemark());
				} else if (child instanceof GroundOverlayNode) {
					// feature
					GroundOverlayNode node = (GroundOverlayNode) child;
					addFeature(node);
				} else if (child instanceof ScreenOverlayNode) {
					// feature
					ScreenOverlayNode node = (ScreenOverlayNode) child;
					addFeature(node);
				} else if (child instanceof NetworkLinkNode) {
					// feature
					NetworkLinkNode node = (NetworkLinkNode) child;
					addFeature(node.getNetworkLink());
				} else if (child instanceof DocumentNode) {
					// feature
					DocumentNode node = (DocumentNode) child;
					addFeature(node);
					// Parent is linked after the nested container has been added as a feature.
					node.setParent(this);
				} else if (child instanceof FolderNode) {
					// feature
					FolderNode node = (FolderNode) child;
					addFeature(node);
					node.setParent(this);
				}
				// Clearing the child lets the next start event choose a new one. If the child
				// never closes, it keeps receiving every later event.
				child = null;
			}
		} else {
			// With no child active, only slot 0's tag is acted on, and only closes this node if it
			// is currently open.
			if (tagName.equalsIgnoreCase(tagNames[0])) {
				if (isTagOpen() && child == null)
					CloseTag();
			}
		}
	}
}
