/*
 * Reads one integer from the text of a SAX element into gxDrawOrder, which getGxDrawOrder returns.
 * startElement resets it and calls OpenTag when the tag matches tagNames[0], the node is closed
 * and no child is set. endElement parses the buffered text on each call, then calls CloseTag when
 * the tag matches tagNames[1], the node is open and no child is set. The text buffer, child and
 * tag state come from the Node base class.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxDrawOrderNode extends Node {
    /**
     * Stays 0 when the text is absent or is not a valid int, so 0 cannot be told apart from a
     * failure.
     */
    int gxDrawOrder = 0;

    public GxDrawOrderNode(Utils utils) {
        this.utils = utils;
    }

    public int getGxDrawOrder() {
        return gxDrawOrder;
    }

    /**
     * Index 0 is the name matched on start and index 1 the name matched on end.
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
                    key = 121;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 105;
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
                    key = 121;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 105;
                    break;
            }
            tagChars1[index] = (char) (tagChars1[index] ^ key);
        }

        tags[1] = new String(tagChars1).intern();

        tagNames = tags;
    }

    @Override
    public void startElement(String tag, Attributes attributes) throws SAXException {
        if (tag.equalsIgnoreCase(tagNames[0])) {
            // A start while the node is open or has a child is ignored, which keeps a value being
            // read from being reset.
            if (!isTagClosed()) {
                return;
            }

            if (child != null) {
                return;
            }
            gxDrawOrder = 0;
            OpenTag();
        }
    }

    @Override
    public void endElement(String tag) throws SAXException {
        // Parsing happens before the tag test, so any end event rewrites gxDrawOrder. Example: " 7
        // " gives 7 and "+3" gives 3, while "1.5", a value outside the int range or a null buffer
        // give 0.
        if (text != null) {
            try {
                gxDrawOrder = Integer.parseInt(text.toString().trim());
            } catch(NumberFormatException ex) {
                gxDrawOrder = 0;
            }
        } else {
            gxDrawOrder = 0;
        }

        if (tag.equalsIgnoreCase(tagNames[1])) {
            // Closing happens only from the open state with no child.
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
