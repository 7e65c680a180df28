/*
 * Turns the element body into a double: the value returns to 0 on opening and is recomputed from
 * the collected text on every end event, before the closing tag is checked.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The rotation of an overlay or a LatLonBox, in degrees.
 */
public class RotationNode extends Node {
    double rotation = 0;

    private static final String[] tags = {
        "",
        ""
    };

    public RotationNode(Utils utils) {
        this.utils = utils;
    }

    public double getRotation() {
        return rotation;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        rotation = 0;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            // Double.valueOf on the trimmed body turns "90" into 90.0; a NumberFormatException or
            // missing text sets 0, and there is no clamping, so 450 stays 450.0.
            try {
                rotation = Double.valueOf(text.toString().trim()).doubleValue();
            } catch (NumberFormatException e) {
                rotation = 0;
            }
        } else {
            rotation = 0;
        }

        if (!name.equalsIgnoreCase(tags[0]))
            return;
        if (!isTagOpen())
            return;
        if (child != null)
            return;

        CloseTag();
    }
}
