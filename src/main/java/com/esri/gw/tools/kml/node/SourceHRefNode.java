/*
 * Holds the trimmed text of one element as a reference string, following the same open and close
 * pattern as the snippet node. It opens on a start element matching tagNames[0] while closed with
 * no child, and closes on an end element matching tagNames[1] while open.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SourceHRefNode extends Node {
    /**
     * Starts empty and is cleared again at each opening, so a closed node keeps only the last
     * element's text.
     */
    String sourceHRef = "";
    private final static String[] tagNames = {
            decode(""), decode("")
    };

    public SourceHRefNode(Utils utils) {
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
                    key = 3;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public String getSourceHRef() {
        return sourceHRef;
    }

    @Override
    public void startElement(String name, Attributes attributes)
            throws SAXException {
        // The nested checks mean a repeated start element while open is ignored rather than
        // resetting the value.
        if (name.equalsIgnoreCase(tagNames[0])) {
            if (isTagClosed()) {
                if (child == null) {
                    sourceHRef = "";
                    OpenTag();
                }
            }
        }
    }

    @Override
    public void endElement(String name)
            throws SAXException {
        // Copied before the name check, so the value tracks the inherited text buffer on each end
        // event, trimmed of surrounding whitespace.
        if (text != null) {
            sourceHRef = text.toString().trim();
        }
        // The close is skipped when the node is already closed or a child is active, so stray end
        // events leave the state unchanged.
        if (name.equalsIgnoreCase(tagNames[1])) {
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
