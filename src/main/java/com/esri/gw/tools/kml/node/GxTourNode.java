/*
 * Builds a tour from SAX events by handing one nested element to a GxPlaylistNode and keeping that
 * child once it closes. On the opening name, a closed node with no child opens itself and drops
 * any earlier playlist. Other start events go to the current child, which is created on the
 * child's tag name. End events go to that child until it closes; with no child, the closing name
 * closes this node.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxTourNode extends Node {
    public GxTourNode(Utils utils) {
        this.setBodyStore(false);
        this.utils = utils;
    }

    GxPlaylistNode gxPlaylist = null;

    // tag names, stored encoded and decoded once at class load
    private static final String[] tagNames = { decode(""), decode(""), decode("") };

    /**
     * Uses the same XOR scheme as the other node classes, cycling through five keys by index mod
     * 5, with a different key set.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[1]) && isTagClosed() && child == null) {
            gxPlaylist = null; // reset the value before opening the tag
            OpenTag();
            return;
        }
        // A child is created only when none exists, so nested start events go to the existing
        // playlist node instead of replacing it.
        if (child == null && name.equalsIgnoreCase(tagNames[0])) {
            child = new GxPlaylistNode(utils);
        }

        if (child != null) child.startElement(name, attributes);
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (child != null) {
            child.endElement(name);
            if (child.isTagClosed()) {
                if (child instanceof GxPlaylistNode) {
                    // attribute gets set only if the child is of the expected type
                    gxPlaylist = (GxPlaylistNode) child;
                }
                child = null;
            }
        } else {
            // process only these tags when there are no children

            if (name.equalsIgnoreCase(tagNames[2])) {
                // The open check makes a stray closing name on an already closed node a no-op.
                if (isTagOpen() && child == null) CloseTag();
            }
        }
    }
}
