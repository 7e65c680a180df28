/*
 * Parses one decimal number from the element's body: opening resets it to 0, and every end event
 * reparses the collected text before the closing tag is checked.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The right side of the field of view of a PhotoOverlay, in degrees.
 */
public class RightFovNode extends Node {
    double rightFov = 0;

    private static final String[] tags = {
        "",
        ""
    };

    public RightFovNode(Utils utils) {
        this.utils = utils;
    }

    public double getRightFov() {
        return rightFov;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        rightFov = 0;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            // The trimmed body goes through Double.valueOf, so " 30.5 " gives 30.5; unparseable
            // text or no collected text falls back to 0, and no range is enforced.
            try {
                rightFov = Double.valueOf(text.toString().trim()).doubleValue();
            } catch (NumberFormatException e) {
                rightFov = 0;
            }
        } else {
            rightFov = 0;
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
