package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StyleUrlNode extends Node {

    // Tag names used
    private static final String[] tagNames = {
        decode(""),
        decode("")
    };

    String styleUrl = "";

    /**
     * Creates a new instance of StyleUrlNode
     */
    public StyleUrlNode(Utils utils) {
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
                    key = 89;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /* Gets the style url */
    
    public String getStyleUrl() {
        return styleUrl;
    }

    /**
     * Creates the style url.
     * @param name The name of the element.
     * @param atts The element's attributes.
     */
    @Override
    public void startElement(String name, Attributes atts) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[1]) && isTagClosed() && child == null) {
            styleUrl = "";
            OpenTag();
        }
    }

    /**
     * Gets the descendents text of the style url node.
     * @param name The name of the element.
     */
    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            styleUrl = text.toString().trim();
            if (styleUrl.startsWith("")) {
                styleUrl = styleUrl.substring(1);
            }
        }
        if (name.equalsIgnoreCase(tagNames[0]) && isTagOpen() && child == null) {
            CloseTag();
        }
    }
}
