package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses and collects the content of a KML link name node.
 */
public class LinkNameNode extends Node {
    String linkName = ""; //holds KML LinkName or similar string

    /**
     * Supported tag names, stored XOR-scrambled and restored on class load.
     */
    private static final String[] tagNames;

    static {
        String[] encoded = {"", ""};
        tagNames = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            tagNames[index] = decode(encoded[index]);
        }
    }

    /**
     * Reverses the XOR scrambling of a stored tag name.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 85;
                    break;
                case 1:
                    mask = 17;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 49;
                    break;
                default:
                    mask = 13;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a new LinkName Node.
     *
     * @param u Utility object for the current KML parse.
     */
    public LinkNameNode(Utils u) {
        utils = u;
    }

    /**
     * Return the retrieved name.
     */
    public String getLinkName() {
        return linkName;
    }

    /**
     * Handle the start element event.
     */
    @Override
    public void startElement(String name, Attributes attrs) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[1])) {
            if (isTagClosed() && (child == null)) {
                linkName = "";
                OpenTag();
            }
        }
    }

    /**
     * Handle the end element event.
     */
    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            linkName = text.toString().trim();
        }
        if (name.equalsIgnoreCase(tagNames[0])) {
            if (isTagOpen() && (child == null)) {
                CloseTag();
            }
        }
    }
}
