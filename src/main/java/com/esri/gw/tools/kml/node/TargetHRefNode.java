package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TargetHRefNode extends Node {

    // Tag names used
    private static final String[] tagNames = {
        decode(""),
        decode("")
    };

    String targetHRef = "";

    /**
     * Creates a new instance of TargetHRefNode
     */
    public TargetHRefNode(Utils utils) {
        this.utils = utils;
    }

    // Reverses the XOR encoding of the stored tag names
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /* Gets the target href */
    
    public String getTargetHRef() {
        return targetHRef;
    }

    /**
     * Starts the target href.
     * @param name The name of the element.
     * @param atts The element's attributes.
     */
    @Override
    public void startElement(String name, Attributes atts) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[1]) && isTagClosed() && child == null) {
            targetHRef = "";
            OpenTag();
        }
    }

    /**
     * Gets the descendents text of the target href node.
     * @param name The name of the element.
     */
    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            targetHRef = text.toString().trim();
        }
        if (name.equalsIgnoreCase(tagNames[0]) && isTagOpen() && child == null) {
            CloseTag();
        }
    }
}
