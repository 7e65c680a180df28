package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The address of a feature.
 */
public class AddressNode extends Node {
    String address = "";

    private static final String[] tags = {
        decode(""),
        decode("")
    };

    public AddressNode(Utils utils) {
        this.utils = utils;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        address = "";

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null)
            address = text.toString().trim();

        if (!name.equalsIgnoreCase(tags[0]))
            return;
        if (!isTagOpen())
            return;
        if (child != null)
            return;

        CloseTag();
    }

    // Tag names are stored XOR-encoded with a five-value rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
