/*
 * Reads one floating-point value from the text of a SAX element into gxDelayedStart, which
 * getGxDelayedStart returns. startElement resets the value and calls OpenTag when the tag matches
 * tagNames[0], isTagClosed() holds and no child is set. endElement reparses the buffered text on
 * each call, then calls CloseTag when the tag matches tagNames[1], isTagOpen() holds and there is
 * no child. The text buffer, child and open/closed state belong to the Node base class, so a start
 * must come before its end for a value to be bracketed.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxDelayedStartNode extends Node {
    /**
     * Defaults to 0, which also stands for missing or unparsable text, so a parsed 0 and a failed
     * parse look the same to callers.
     */
    double gxDelayedStart = 0;

    public GxDelayedStartNode(Utils utils) {
        this.utils = utils;
    }

    public double getGxDelayedStart() {
        return gxDelayedStart;
    }

    /**
     * Index 0 is matched when an element starts and index 1 when it ends.
     */
    private static final String[] tagNames;
    // Tag names are stored XOR-encoded with a five-value key repeating over the char index.
    static {
        String[] tags = new String[2];
        final char[] tagChars0 = "".toCharArray();
        for (int index = 0; index < tagChars0.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 98;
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
                    key = 45;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 98;
                    break;
            }
            tagChars1[index] = (char) (tagChars1[index] ^ key);
        }

        tags[1] = new String(tagChars1).intern();

        tagNames = tags;
    }

    @Override
    public void startElement(String tag, Attributes attributes) throws SAXException {
        // equalsIgnoreCase lets any capitalisation of the name open the node.
        if (tag.equalsIgnoreCase(tagNames[0])) {
            // A start that comes while the node is already open, or while a child is set, is
            // ignored, so a value being read is not reset partway through.
            if (!isTagClosed()) {
                return;
            }

            if (child != null) {
                return;
            }
            gxDelayedStart = 0;
            OpenTag();
        }
    }

    @Override
    public void endElement(String tag) throws SAXException {
        // This parse runs before the tag is checked, so every end event passed here overwrites
        // gxDelayedStart from the current text. Example: " 2.5 " trims to "2.5" and gives 2.5,
        // "abc" throws NumberFormatException and gives 0, and a null buffer also gives 0.
        if (text != null) {
            try {
                gxDelayedStart = Double.valueOf(text.toString().trim());
            } catch(NumberFormatException e) {
                gxDelayedStart = 0;
            }
        } else {
            gxDelayedStart = 0;
        }

        if (tag.equalsIgnoreCase(tagNames[1])) {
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
