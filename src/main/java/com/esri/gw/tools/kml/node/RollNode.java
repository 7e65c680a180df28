/*
 * Reads a single double from the element body; opening clears it to 0, and each end event parses
 * the gathered text again before the closing tag is tested.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The roll of a Camera or a Model, in degrees.
 */
public class RollNode extends Node {
    double roll = 0;

    private static final String[] tags = {
        "",
        ""
    };

    public RollNode(Utils utils) {
        this.utils = utils;
    }

    public double getRoll() {
        return roll;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        roll = 0;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            // Trimmed text is parsed with Double.valueOf, so "-15" yields -15.0, while text that
            // is not a number, or no text at all, yields 0; values outside any angle range are
            // kept as given.
            try {
                roll = Double.valueOf(text.toString().trim()).doubleValue();
            } catch (NumberFormatException e) {
                roll = 0;
            }
        } else {
            roll = 0;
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
