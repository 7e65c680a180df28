/*
 * Builds a tour-control value from SAX events by handing one nested element to a GxPlayModeNode
 * and copying out its play mode once that child closes. startElement opens this node on the
 * opening name and resets the play mode to undefined. Otherwise it passes events to the current
 * child, creating that child on the child's tag name. endElement passes events on until the child
 * reports closed, then drops it; with no child, the closing name closes this node.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.PlayModeEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxTourControlNode extends Node {
    public GxTourControlNode(Utils utils) {
        this.setBodyStore(false);
        this.utils = utils;
    }

    private PlayModeEnum gxPlayMode = null;

    // tag names, stored encoded and decoded once at class load
    private static final String[] tagNames = { decode(""), decode(""), decode("") };

    /**
     * Each character is XORed with one of five keys chosen by its index mod 5, so the sixth
     * character reuses the first key; the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public PlayModeEnum getGxPlayMode() {
        return this.gxPlayMode;
    }

    public void setGxPlayMode(PlayModeEnum gxPlayMode) {
        this.gxPlayMode = gxPlayMode;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        // Only a closed node with no pending child reacts to the opening name, so the same name
        // seen while open never resets the play mode.
        if (name.equalsIgnoreCase(tagNames[1]) && isTagClosed() && child == null) {
            gxPlayMode = PlayModeEnum.undefined;
            OpenTag();
            return;
        }
        if (child == null && name.equalsIgnoreCase(tagNames[0])) {
            child = new GxPlayModeNode(utils);
        }
        if (child != null) child.startElement(name, attributes);
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (child != null) {
            child.endElement(name);
            // The play mode is taken only after the child has fully closed, so a partial value is
            // never copied.
            if (child.isTagClosed()) {
                if (child instanceof GxPlayModeNode) {
                    gxPlayMode = ((GxPlayModeNode) child).getGxPlayMode();
                }
                child = null;
            }
        } else {
            if (name.equalsIgnoreCase(tagNames[2])) {
                if (isTagOpen() && child == null) CloseTag();
            }
        }
    }
}
