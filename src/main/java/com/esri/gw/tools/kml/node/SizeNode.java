/*
 * Reads the attributes of one element into an XY holding two numbers and their units. The node
 * opens on a start element matching tagNames[2], but only while closed with no child. It closes on
 * an end element matching tagNames[3] while open. Any attribute that is absent or fails to parse
 * falls back to a default instead of failing the parse.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.UnitsEnum;
import com.esri.gw.tools.kml.object.XY;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SizeNode extends Node {
    /**
     * Null until the first opening; each later opening replaces it with a new XY.
     */
    XY size;
    private final static String[] tagNames = {
            decode(""), decode(""), decode(""), decode("")
    };

    public SizeNode(Utils utils) {
        super();
        setBodyStore(false);
        this.utils = utils;
    }

    // Tag names are stored XOR-encoded with a rolling five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public XY getSize() {
        return size;
    }

    @Override
    public void startElement(String name, Attributes attributes)
            throws SAXException {
        if (!name.equalsIgnoreCase(tagNames[2])) {
            return;
        }
        if (!isTagClosed() || child != null) {
            return;
        }
        size = new XY();
        // A missing attribute makes Double.valueOf(null) throw NullPointerException, and text such
        // as "abc" throws NumberFormatException. Both are caught and give 0.0.
        try {
            size.setX(Double.valueOf(attributes.getValue("")));
        } catch (Exception e) {
            size.setX(0.0);
        }
        try {
            size.setY(Double.valueOf(attributes.getValue("")));
        } catch (Exception e) {
            size.setY(0.0);
        }
        try {
            // Enum valueOf needs the exact constant name, case included. A null or unknown value
            // throws and falls back to fraction.
            size.setXUnits(UnitsEnum.valueOf(attributes.getValue(tagNames[0])));
        } catch (Exception e) {
            size.setXUnits(UnitsEnum.fraction);
        }
        try {
            size.setYUnits(UnitsEnum.valueOf(attributes.getValue(tagNames[1])));
        } catch (Exception e) {
            size.setYUnits(UnitsEnum.fraction);
        }
        // Opened only after every field is set, so getSize never returns a partly filled XY once
        // the node is open.
        OpenTag();
    }

    @Override
    public void endElement(String name)
            throws SAXException {
        if (name.equalsIgnoreCase(tagNames[3])) {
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
