package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.XY;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The point of the screen about which a ScreenOverlay rotates, with its units.
 */
public class RotationXYNode extends Node {

    XY rotationXY;

    private static final String[] tagNames = { decode(""), decode("") };

    public RotationXYNode(Utils utils) {
        super();
        this.setBodyStore(false);
        this.utils = utils;
    }

    public XY getRotationXY() {
        return rotationXY;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[1])) {
            if (!(this.isTagClosed() && this.child == null)) {
                return;
            }
            rotationXY = utils.createXY(attributes);
            OpenTag();
        }
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[0]) && this.isTagOpen() && this.child == null) {
            CloseTag();
        }
    }

    // Tag names are stored XOR-encoded with a five-value rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
