/*
 * Collects the trimmed text of one element. The node opens on a start element matching tagNames[0]
 * while closed with no child, resetting the stored value. It closes on an end element matching
 * tagNames[1] while open. This node leaves the body-store setting at its default, and the text
 * comes from the inherited text field.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SnippetNode extends Node {
    /**
     * Empty until read; reset at each opening so an earlier value doesn't carry over.
     */
    String snippet = "";
    private final static String[] tagNames = {
            decode(""), decode("")
    };

    public SnippetNode(Utils utils) {
        super();
        this.utils = utils;
    }

    // Tag names are stored XOR-encoded with a rolling five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public String getSnippet() {
        return snippet;
    }

    @Override
    public void startElement(String name, Attributes attributes)
            throws SAXException {
        if (name.equalsIgnoreCase(tagNames[0]) && isTagClosed()) {
            if (child == null) {
                snippet = "";
                OpenTag();
            }
        }
    }

    @Override
    public void endElement(String name)
            throws SAXException {
        // Runs on every end event, before the name test, so any end element refreshes the value.
        // Text "  hi \n" is stored as "hi".
        if (text != null) {
            snippet = text.toString().trim();
        }
        // Closing requires a matching name, an open tag and no child; any other end event only
        // updates the text.
        if (!name.equalsIgnoreCase(tagNames[1])) {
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
