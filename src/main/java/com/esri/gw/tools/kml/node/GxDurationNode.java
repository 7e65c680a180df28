/*
 * Reads one floating-point value from the text of a SAX element into gxDuration, which
 * getGxDuration returns. startElement resets it and calls OpenTag when the tag matches
 * tagNames[1], the node is closed and no child is set. endElement parses the buffered text on each
 * call, then calls CloseTag when the tag matches tagNames[0], the node is open and no child is
 * set. Here the two indexes are used the other way round from the sibling nodes, so index 1 opens
 * and index 0 closes.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxDurationNode extends Node {
    /**
     * 0 is the default and the fallback, so an unreadable duration reads as 0.
     */
    double gxDuration = 0;

    public GxDurationNode(Utils utils) {
        this.utils = utils;
    }

    public double getGxDuration() {
        return gxDuration;
    }

    private static final String[] tagNames;

    // Tag names are stored XOR-encoded with a five-value key repeating over the char index.
    static {
        String[] tags = new String[2];
        final char[] tagChars0 = "".toCharArray();
        for (int index = 0; index < tagChars0.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 55;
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
                    key = 38;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 55;
                    break;
            }
            tagChars1[index] = (char) (tagChars1[index] ^ key);
        }

        tags[1] = new String(tagChars1).intern();

        tagNames = tags;
    }

    @Override
    public void startElement(String tag, Attributes attributes) throws SAXException {
        // Start matching uses index 1, not index 0 as the sibling nodes do, and it ignores case.
        if (tag.equalsIgnoreCase(tagNames[1])) {
            // A start while the node is open or has a child is ignored, so a duration being read
            // is not reset.
            if (!isTagClosed()) {
                return;
            }

            if (child != null) {
                return;
            }
            gxDuration = 0;
            OpenTag();
        }
    }

    @Override
    public void endElement(String tag) throws SAXException {
        // Runs on every end event, before the tag test. Example: "12.75" gives 12.75, an empty or
        // non-numeric string throws NumberFormatException and gives 0, and a null buffer gives 0.
        if (text != null) {
            try {
                gxDuration = Double.valueOf(text.toString().trim());
            } catch (NumberFormatException e) {
                gxDuration = 0;
            }
        } else {
            gxDuration = 0;
        }

        // Index 0 closes the node, but only when it is open and has no child.
        if (tag.equalsIgnoreCase(tagNames[0])) {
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
