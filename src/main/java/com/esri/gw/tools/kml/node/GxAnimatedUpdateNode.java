/*
 * Builds a composite node from SAX start and end events and holds up to three typed child nodes.
 * The start event for tagNames[2] opens this node. While no child is active, a start event picks a
 * child type by tag name. Later events go to that child until it reports closed. It is then stored
 * in its typed field and released.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxAnimatedUpdateNode extends Node {
    
    /**
     * Each of these fields holds the last finished child of its type. A second child of the same
     * type replaces the first, and a field stays null if no such child occurred.
     */
    GxDurationNode gxDuration = null;
    UpdateNode update = null;
    GxDelayedStartNode gxDelayedStart = null;

    public GxAnimatedUpdateNode(Utils utils) {
        setBodyStore(false);
        this.utils=utils;
    }

    public GxDurationNode getGxDuration() {
        return gxDuration;
    }

    public UpdateNode getUpdate() {
        return update;
    }

    @Override
    public void startElement(String name, Attributes atts) throws SAXException {
        // Opening requires a closed state and no active child. A repeated start event for this tag
        // while open therefore falls through to child selection.
        if (name.equalsIgnoreCase(tagNames[2]) && isTagClosed() && child == null) {
            OpenTag();
        }
        else if (child == null) {
            // A name matching none of the three child tags creates nothing, and nothing is
            // forwarded while child is null, so the event is dropped.
            if (name.equalsIgnoreCase(tagNames[3]))
                child = new GxDurationNode(utils);
            else if (name.equalsIgnoreCase(tagNames[4]))
                child = new UpdateNode(utils);
            else if (name.equalsIgnoreCase(tagNames[1])) 
                child = new GxDelayedStartNode(utils);
        }
        // A newly created child receives this same start event, so it can open itself on its own
        // tag.
        if (child != null)
            child.startElement(name, atts);
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (child != null) {
            child.endElement(name);
            if (child.isTagClosed()) {
                if (child instanceof GxDurationNode) 
                    gxDuration = (GxDurationNode)child;
                else if (child instanceof UpdateNode) 
                    update = (UpdateNode)child;
                else if (child instanceof GxDelayedStartNode) 
                    gxDelayedStart = (GxDelayedStartNode)child;
                child = null;
            }
        }
        else if (name.equalsIgnoreCase(tagNames[0]) && isTagOpen() && child == null) {
            // This node closes only when no child is active, because an end event is first
            // consumed by any child still open.
            CloseTag();
        }
    }
    private static final String tagNames[]; static {
        String[] atags = new String[] {
            "]\037\t\000\022\034\027",
            "K\023\027\022\000\013\023",
            "]\037\t\000\022\r\013\034\031",
            "C\022\013\003\017\r\f\022j=",
            "K\032\022\024"
            };
        // Runs once when the class loads, replacing each entry with its decoded, interned form
        // before any handler reads tagNames.
        for (int n = 0; n < atags.length; n++)
            atags[n] = decode(atags[n]);
        tagNames = atags;
    }

    // Tag names are stored XOR-masked with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            // The key cycles with the character index. For example, index 7 uses slot 7 % 5 = 2,
            // key 36.
            switch (n % 5) {
                case 0: key = 64; break;
                case 1: key = 55; break;
                case 2: key = 36; break;
                case 3: key = 49; break;
                default: key = 14; break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }
}
