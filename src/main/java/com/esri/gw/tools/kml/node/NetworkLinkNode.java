/*
 * Builds a NetworkLink from a stream of SAX-style start and end events. Each recognized nested
 * element is handed to a dedicated child node, and that node's result is copied into the
 * NetworkLink once the child reports its tag closed. Only one child is active at a time, and every
 * event goes to it while it exists, so the child handles any deeper nesting itself. The
 * networkLink field is created only when the opening element arrives with the tag closed and no
 * child active. Element names are looked up by index in the tagNames table filled by the static
 * initializer.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.NetworkLink;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Uses state inherited from Node: the child slot, the utils reference, and the open or closed tag
 * flag that OpenTag and CloseTag drive.
 */
public class NetworkLinkNode extends Node {

    /**
     * Null until the opening element reaches startElement. Each later opening, while the tag is
     * closed and no child is active, replaces it with a fresh object and a new id.
     */
    NetworkLink networkLink;

    /**
     * The same Utils instance is passed to every child node and to the NetworkLink, and its
     * generateId supplies the link's id.
     */
    public NetworkLinkNode(Utils utils) {
        this.setBodyStore(false);
        this.utils = utils;
    }

    /**
     * Returns null if no opening element has been processed yet.
     */
    public NetworkLink getNetworkLink() {
        return networkLink;
    }

    /**
     * Routes one start event in one of three ways: it begins this link, picks a child node for a
     * recognized nested element, or forwards the event to an already active child.
     */
    @Override
    public void startElement(String name, Attributes atts) throws SAXException {
        // This branch fires only when this node is not already open and no child is active. While
        // the node is open with no child, a repeated match of this name is not among the child
        // names below, so it is ignored rather than resetting the object.
        if (name.equalsIgnoreCase(tagNames[5]) && this.isTagClosed() && this.child == null) {
            networkLink = new NetworkLink(utils);
            networkLink.setId(utils.generateId());
            OpenTag();
        } else if (child == null) {
            if (name.equalsIgnoreCase(tagNames[9])) {
                child = new NameNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[16])) {
                child = new VisibilityNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[19])) {
                child = new OpenNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[6])) {
                child = new AddressNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[3])) {
                child = new PhoneNumberNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[18])) {
                child = new SnippetNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[17])) {
                child = new DescriptionNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[4])) {
                child = new LookAtNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[12])) {
                child = new TimeSpanNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[8])) {
                child = new TimeStampNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[14])) {
                child = new StyleUrlNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[15])) {
                child = new StyleMapNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[13])) {
                child = new StyleNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[1])) {
                child = new RegionNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[2])) {
                child = new ExtendedDataNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[11])) {
                child = new RefreshVisibilityNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[20])) {
                child = new FlyToViewNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[10])) {
                child = new LinkNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[7])) {
                child = new UrlNode(utils);
            }
        }

        // A newly chosen child also receives the start event that selected it, so it can open its
        // own tag. An existing child receives every nested start event.
        if (child != null) {
            child.startElement(name, atts);
        }
    }

    /**
     * Routes one end event to the active child first. If no child absorbs it, the method checks
     * whether the event closes this link.
     */
    @Override
    public void endElement(String name) throws SAXException {
        if (child != null) {
            child.endElement(name);
            // When the child closes, its result is copied according to its concrete type. Some
            // setters receive an extracted value (name, visibility, region, and so on), while
            // others receive the child node itself (LookAt, time, ExtendedData, Link, Url).
            if (child.isTagClosed()) {
                if (child instanceof NameNode) {
                    NameNode nameNode = (NameNode) child;
                    networkLink.setName(nameNode.getName());
                } else if (child instanceof VisibilityNode) {
                    VisibilityNode visibilityNode = (VisibilityNode) child;
                    networkLink.setVisibility(visibilityNode.getVisibility());
                } else if (child instanceof OpenNode) {
                    OpenNode openNode = (OpenNode) child;
                    networkLink.setOpen(openNode.getOpen());
                } else if (child instanceof AddressNode) {
                    AddressNode addressNode = (AddressNode) child;
                    networkLink.setAddress(addressNode.getAddress());
                } else if (child instanceof PhoneNumberNode) {
                    PhoneNumberNode phoneNumberNode = (PhoneNumberNode) child;
                    networkLink.setPhoneNumber(phoneNumberNode.getPhoneNumber());
                } else if (child instanceof SnippetNode) {
                    SnippetNode snippetNode = (SnippetNode) child;
                    networkLink.setSnippet(snippetNode.getSnippet());
                } else if (child instanceof DescriptionNode) {
                    DescriptionNode descriptionNode = (DescriptionNode) child;
                    networkLink.setDescription(descriptionNode.getDescription());
                } else if (child instanceof LookAtNode) {
                    LookAtNode lookAtNode = (LookAtNode) child;
                    networkLink.setLookAt(lookAtNode);
                } else if (child instanceof TimeSpanNode) {
                    TimeSpanNode timeSpanNode = (TimeSpanNode) child;
                    // TimeSpan and TimeStamp elements both feed the same setTimePrimitive call.
                    networkLink.setTimePrimitive(timeSpanNode);
                } else if (child instanceof TimeStampNode) {
                    TimeStampNode timeStampNode = (TimeStampNode) child;
                    networkLink.setTimePrimitive(timeStampNode);
                } else if (child instanceof StyleUrlNode) {
                    StyleUrlNode styleUrlNode = (StyleUrlNode) child;
                    networkLink.setStyleUrl(styleUrlNode.getStyleUrl());
                } else if (child instanceof StyleMapNode) {
                    StyleMapNode styleMapNode = (StyleMapNode) child;
                    // An inline StyleMap or Style is added as a style selector, and its id is also
                    // passed to setStyleUrl, the same setter a StyleUrl element uses.
                    networkLink.addStyleSelector(styleMapNode.getStyleMap());
                    networkLink.setStyleUrl(styleMapNode.getStyleMap().getId());
                } else if (child instanceof StyleNode) {
                    StyleNode styleNode = (StyleNode) child;
                    networkLink.addStyleSelector(styleNode.getStyle());
                    networkLink.setStyleUrl(styleNode.getStyle().getId());
                } else if (child instanceof RegionNode) {
                    RegionNode regionNode = (RegionNode) child;
                    networkLink.setRegion(regionNode.getRegion());
                } else if (child instanceof ExtendedDataNode) {
                    ExtendedDataNode extendedDataNode = (ExtendedDataNode) child;
                    networkLink.setExtendedData(extendedDataNode);
                } else if (child instanceof RefreshVisibilityNode) {
                    RefreshVisibilityNode refreshVisibilityNode = (RefreshVisibilityNode) child;
                    networkLink.setRefreshVisibility(refreshVisibilityNode.getRefreshVisibility());
                } else if (child instanceof FlyToViewNode) {
                    FlyToViewNode flyToViewNode = (FlyToViewNode) child;
                    networkLink.setFlyToView(flyToViewNode.getFlyToView());
                } else if (child instanceof LinkNode) {
                    LinkNode linkNode = (LinkNode) child;
                    networkLink.setLink(linkNode);
                } else if (child instanceof UrlNode) {
                    UrlNode urlNode = (UrlNode) child;
                    networkLink.setUrl(urlNode);
                }

                // Clearing child lets the next nested start event select a new child. Returning
                // here keeps the child's closing tag from being tested as this link's own end.
                child = null;
                return;
            }
        }
        
        // Only an end name equal to tagNames[0], compared case-insensitively, can close this node.
        if (!name.equalsIgnoreCase(tagNames[0])) {
            return;
        }

        // An end tag that arrives before this node has opened is ignored.
        if (!isTagOpen()) {
            return;
        }

        // Reached with a child still set only when that child's endElement left it open. The end
        // event then belonged to something nested and must not close this link.
        if (child != null) {
            return;
        }

        CloseTag();
    }

    /**
     * Holds 21 names indexed by position; startElement and endElement refer to them only by index.
     */
    private static final String tagNames[];
    static {
        // Each loop pass produces one string and stores it at index i. The switch then advances i
        // and next, so the passes fill indices 0, 1, ..., 20 in order.
        String strings[] = new String[21];
        String target[] = strings;
        int i = 0;
        String s = "";
        // next starts at -1, so the first pass takes the default branch. That branch fills index 0
        // and sets i = 1 and next = 0, and after it the pass with current = k fills index k + 1.
        byte next = -1;
        outer:
        do {
            // current holds the value next had before this pass, because next is overwritten
            // inside the switch.
            int current = next;
            char encoded[] = s.toCharArray();
            int length = encoded.length;
            int pos = 0;
            char chars[] = encoded;
            // Each character is XOR-ed with a repeating five-value key.
            while (pos < length) {
                char c = chars[pos];
                char key;
                // The key depends on position modulo 5. For example, position 7 gives 7 % 5 = 2
                // and uses case 2's key, while position 9 gives 4 and falls to default.
                switch(pos % 5) {
                case 0:
                    key = '\037';
                    break;

                case 1:
                    key = '\'';
                    break;

                case 2:
                    key = 's';
                    break;

                case 3:
                    key = '\020';
                    break;

                default:
                    key = 't';
                    break;
                }
                // The XOR writes back into the array returned by toCharArray, which is a fresh
                // copy, so s itself is unchanged.
                chars[pos] = (char)(c ^ key);
                pos++;
            }
            // Interning makes equal decoded strings share one instance.
            String decoded = (new String(chars)).intern();
            // current tells which index was just filled and which index and next value the
            // following pass uses.
            switch(current) {
            default:
                target[i] = decoded;
                target = strings;
                i = 1;
                s = "";
                next = 0;
                break;

            case 0:
                target[i] = decoded;
                target = strings;
                i = 2;
                s = "";
                next = 1;
                break;

            case 1:
                target[i] = decoded;
                target = strings;
                i = 3;
                s = "";
                next = 2;
                break;

            case 2:
                target[i] = decoded;
                target = strings;
                i = 4;
                s = "";
                next = 3;
                break;

            case 3:
                target[i] = decoded;
                target = strings;
                i = 5;
                s = "";
                next = 4;
                break;

            case 4:
                target[i] = decoded;
                target = strings;
                i = 6;
                s = "";
                next = 5;
                break;

            case 5:
                target[i] = decoded;
                target = strings;
                i = 7;
                s = "";
                next = 6;
                break;

            case 6:
                target[i] = decoded;
                target = strings;
                i = 8;
                s = "";
                next = 7;
                break;

            case 7:
                target[i] = decoded;
                target = strings;
                i = 9;
                s = "";
                next = 8;
                break;

            case 8:
                target[i] = decoded;
                target = strings;
                i = 10;
                s = "";
                next = 9;
                break;

            case 9:
                target[i] = decoded;
                target = strings;
                i = 11;
                s = "";
                next = 10;
                break;

            case 10:
                target[i] = decoded;
                target = strings;
                i = 12;
                s = "";
                next = 11;
                break;

            case 11:
                target[i] = decoded;
                target = strings;
                i = 13;
                s = "";
                next = 12;
                break;

            case 12:
                target[i] = decoded;
                target = strings;
                i = 14;
                s = "";
                next = 13;
                break;

            case 13:
                target[i] = decoded;
                target = strings;
                i = 15;
                s = "";
                next = 14;
                break;

            case 14:
                target[i] = decoded;
                target = strings;
                i = 16;
                s = "";
                next = 15;
                break;

            case 15:
                target[i] = decoded;
                target = strings;
                i = 17;
                s = "";
                next = 16;
                break;

            case 16:
                target[i] = decoded;
                target = strings;
                i = 18;
                s = "";
                next = 17;
                break;

            case 17:
                target[i] = decoded;
                target = strings;
                i = 19;
                s = "";
                next = 18;
                break;

            case 18:
                target[i] = decoded;
                target = strings;
                i = 20;
                s = "";
                next = 19;
                break;

            // The pass with current = 19 fills index 20, publishes the array to tagNames, and
            // leaves the loop. This is the only exit, so any change to the array size must be
            // matched by the cases here.
            case 19:
                target[i] = decoded;
                tagNames = strings;
                break outer;
            }
        } while(true);
    }
}
