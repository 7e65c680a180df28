package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses and collects the content of a KML link description node.
 */
public class LinkDescriptionNode extends Node {
    String linkDescription = ""; //holds KML LinkDescription or similar string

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
                    mask = 123;
                    break;
                case 1:
                    mask = 94;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 94;
                    break;
                default:
                    mask = 47;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a new LinkDescription Node.
     *
     * @param u Utility object for the current KML parse.
     */
    public LinkDescriptionNode(Utils u) {
        utils = u;
    }

    /**
     * Return the retrieved link description.
     */
    public String getLinkDescription() {
        return linkDescription;
    }

    /**
     * Handle the start element event.
     */
    @Override
    public void startElement(String name, Attributes attrs) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[1])) {
            if (isTagClosed() && (child == null)) {
                linkDescription = "";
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
            linkDescription = text.toString().trim();
        }
        if (name.equalsIgnoreCase(tagNames[0])) {
            if (isTagOpen() && (child == null)) {
                CloseTag();
            }
        }
    }
}
