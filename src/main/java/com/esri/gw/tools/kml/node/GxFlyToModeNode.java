/*
 * Turns the text of a SAX element into a GxFlyToModeEnum value held in gxFlyToMode and returned by
 * getGxFlyToModeNode. Of the four names in tagNames, index 0 opens the element, index 2 closes it,
 * and indexes 1 and 3 are the text values that map to smooth and bounce. startElement resets the
 * mode to undefined and calls OpenTag when the node is closed and has no child. endElement maps
 * the buffered text on each call, then calls CloseTag when the end tag matches, the node is open
 * and there is no child. The text buffer and the open/closed state come from the Node base class.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.GxFlyToModeEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxFlyToModeNode extends Node {
    /**
     * undefined is the starting value, the value after each reset, and the result for any text
     * that matches neither mode name.
     */
    GxFlyToModeEnum gxFlyToMode = GxFlyToModeEnum.undefined;

    public GxFlyToModeNode(Utils utils) {
        this.utils = utils;
    }

    /**
     * Returns the mode from the last endElement call, or undefined before any end or after a reset
     * by startElement.
     */
    public GxFlyToModeEnum getGxFlyToModeNode() {
        return gxFlyToMode;
    }

    /**
     * Holds four names: 0 is the start tag, 1 the smooth value, 2 the end tag and 3 the bounce
     * value.
     */
    private static final String[] tagNames;

    // Tag names and mode values are stored XOR-encoded with a five-value key repeating over the char index.
    static {
        String[] tags = new String[4];
        final char[] tagChars0 = "".toCharArray();
        for (int index = 0; index < tagChars0.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 17;
                    break;
            }
            tagChars0[index] = (char) (tagChars0[index] ^ key);
        }

        tags[0] = new String(tagChars0).intern();

        final char[] tagChars1 = "".toCharArray();
        for (int index = 0; index < tagChars1.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 17;
                    break;
            }
            tagChars1[index] = (char) (tagChars1[index] ^ key);
        }

        tags[1] = new String(tagChars1).intern();

        final char[] tagChars2 = "".toCharArray();
        for (int index = 0; index < tagChars2.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 17;
                    break;
            }
            tagChars2[index] = (char) (tagChars2[index] ^ key);
        }

        tags[2] = new String(tagChars2).intern();

        final char[] tagChars3 = "".toCharArray();
        for (int index = 0; index < tagChars3.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 17;
                    break;
            }
            tagChars3[index] = (char) (tagChars3[index] ^ key);
        }

        tags[3] = new String(tagChars3).intern();

        tagNames = tags;
    }

    @Override
    public void startElement(String tag, Attributes attributes) throws SAXException {
        if (tag.equalsIgnoreCase(tagNames[0])) {
            // A repeated start while the node is open, or while a child is set, is ignored so the
            // mode is not cleared partway through.
            if (!isTagClosed()) {
                return;
            }

            if (child != null) {
                return;
            }
            gxFlyToMode = GxFlyToModeEnum.undefined;
            OpenTag();
        }
    }

    @Override
    public void endElement(String tag) throws SAXException {
        // Mapping happens before the tag test, so every end event reassigns gxFlyToMode from the
        // current text.
        if (text != null) {
            // Trimming lets the value match when surrounding whitespace is present, and the
            // comparisons below ignore case.
            String sGxFlyToMode = text.toString().trim();
            // Text equal to tagNames[1], ignoring case, gives smooth, and text equal to
            // tagNames[3] gives bounce. Anything else, including tagNames[2] used as text, gives
            // undefined.
            if (sGxFlyToMode.equalsIgnoreCase(tagNames[1])) {
                gxFlyToMode = GxFlyToModeEnum.smooth;
            } else if (sGxFlyToMode.equalsIgnoreCase(tagNames[3])) {
                gxFlyToMode = GxFlyToModeEnum.bounce;
            } else {
                gxFlyToMode = GxFlyToModeEnum.undefined;
            }
        } else {
            // A null text buffer also leaves the mode undefined.
            gxFlyToMode = GxFlyToModeEnum.undefined;
        }

        // The end tag is tagNames[2], not tagNames[1], because index 1 holds a mode value.
        if (tag.equalsIgnoreCase(tagNames[2])) {
            // Closing needs the open state and no child, which mirrors the guards in startElement.
            if (!isTagOpen()) {
                return;
            }
            if (child != null) {
                return;
            }

            CloseTag();
        }
    }
}
