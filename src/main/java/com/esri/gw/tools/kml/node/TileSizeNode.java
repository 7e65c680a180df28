package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The size of the tiles of an ImagePyramid, in pixels.
 */
public class TileSizeNode extends Node {
    int tileSize = 256;

    private static final String[] tags = {
        decode(""),
        decode("")
    };

    public TileSizeNode(Utils utils) {
        this.utils = utils;
    }

    public int getTileSize() {
        return tileSize;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        tileSize = 256;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            try {
                tileSize = Integer.parseInt(text.toString().trim());
            } catch (NumberFormatException e) {
                tileSize = 256;
            }
        } else {
            tileSize = 256;
        }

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
                    key = 109;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
