/*
 * Builds the ordered list of a tour playlist's entries from SAX events. Opening on tagNames[0]
 * clears the list. While the node is open, each of tagNames[2] to tagNames[5] starts a matching
 * child node. That child receives the events until it reports itself closed, and is then appended
 * to the list. The node itself closes on tagNames[1], but only when no child is active.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The playlist of a tour: its fly-tos, waits, tour controls and animated updates, in order.
 */
public class GxPlaylistNode extends Node {
    /**
     * The list is final and reused: getPrimitives returns this live list, which the next opening
     * clears.
     */
    private final List<Node> primitives = new ArrayList<Node>();

    private static final String[] tagNames = { "", "", "", "", "", "" };

    public GxPlaylistNode(Utils utils) {
        setBodyStore(false);
        this.utils = utils;
    }

    public List<Node> getPrimitives() {
        return primitives;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[0]) && isTagClosed() && child == null) {
            primitives.clear();
            OpenTag();
            return;
        }
        // Only one child is active at a time, and element names that match none of the four are
        // ignored.
        if (child == null) {
            if (name.equalsIgnoreCase(tagNames[2])) {
                child = new GxFlyToNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[3])) {
                child = new GxWaitNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[4])) {
                child = new GxTourControlNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[5])) {
                child = new GxAnimatedUpdateNode(utils);
            }
        }
        if (child != null) {
            child.startElement(name, attributes);
        }
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (child != null) {
            child.endElement(name);
            if (child.isTagClosed()) {
                primitives.add(child);
                child = null;
            }
            // Returning here keeps an end event that a child consumed from also closing the
            // playlist.
            return;
        }
        if (name.equalsIgnoreCase(tagNames[1]) && isTagOpen()) {
            CloseTag();
        }
    }
}
