/*
 * Holds one double read from an element's text, starting at 0.0. startElement resets it and opens
 * the tag only while the tag is closed and no child is set. endElement parses the text on every
 * call, but closes the tag only when it is open and no child is set.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The z value of a Model scale.
 */
public class ZNode extends Node {
    double z = 0.0;

    private static final String[] tags = {
        "",
        ""
    };

    public ZNode(Utils utils) {
        this.utils = utils;
    }

    public double getZ() {
        return z;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        // Reset here so a z value from an earlier element does not leak into this one.
        z = 0.0;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            try {
                // The text is trimmed before parsing, so " 3 " gives 3.0. Empty or non-numeric
                // text falls back to 0.0.
                z = Double.valueOf(text.toString().trim()).doubleValue();
            } catch (NumberFormatException e) {
                z = 0.0;
            }
        } else {
            z = 0.0;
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
