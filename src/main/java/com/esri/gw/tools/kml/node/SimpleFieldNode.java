/*
 * Builds a field description from SAX events. A start element matching tagNames[2], arriving while
 * this node is closed and has no child, stores the name and type attributes and opens the node.
 * After that, a start element matching tagNames[3] creates a DisplayNameNode child, and events are
 * routed to it until it closes; the closed child is then kept as displayName. An end element
 * matching tagNames[4] closes this node, but only while it is open and has no active child.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SimpleFieldNode extends Node {
    private String type = null;
    private String name = null;
    private DisplayNameNode displayName = null;
    /**
     * Decoded once at class load. Indexes in use: 0 is the type attribute, 1 the name attribute, 2
     * the opening element, 3 the child element and 4 the closing element.
     */
    private final static String[] tagNames = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    public SimpleFieldNode(Utils utils) {
        super();
        setBodyStore(false);
        this.utils = utils;
    }

    // Tag names are stored XOR-encoded with a rolling five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public String getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public DisplayNameNode getDisplayName() {
        return this.displayName;
    }


    @Override
    public void startElement(String name, Attributes attributes)
            throws SAXException {
        // A match while already open, or while a child is active, skips this branch and falls
        // through to child routing below.
        if (name.equalsIgnoreCase(tagNames[2]) && isTagClosed()) {
            if (child == null) {
                this.name = attributes.getValue(tagNames[1]);
                type = attributes.getValue(tagNames[0]);
                OpenTag();
                return;
            }
        }
        // Only one child is tracked at a time, so a new DisplayNameNode is created only when no
        // child is active.
        if (child == null && name.equalsIgnoreCase(tagNames[3])) {
            child = new DisplayNameNode(utils);
        }
        // The element that just created the child is also passed to it, so the child sees its own
        // opening element.
        if (child != null) {
            child.startElement(name, attributes);

        }
    }

    @Override
    public void endElement(String name)
            throws SAXException {

        // The child sees end events first. Returning once it closes keeps that same end event from
        // also being tested as this node's closing element.
        if (child != null) {
            child.endElement(name);
            if (child.isTagClosed()) {
                if (child instanceof DisplayNameNode) {
                    displayName = (DisplayNameNode) child;
                }
                child = null;
                return;
            }
        }
        if (!name.equalsIgnoreCase(tagNames[4])) {
            return;
        }
        if (!isTagOpen()) {
            return;
        }
        if (child != null) {
            return;
        }
        CloseTag();
    }
}
