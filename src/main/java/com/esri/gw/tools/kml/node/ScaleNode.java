/*
 * Parses a scale factor from the element body; opening restores the default 1.0, and every end
 * event parses the collected text again before the closing tag is tested.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The scale of an icon or a label.
 */
public class ScaleNode extends Node {
    double scale = 1.0;

    private static final String[] tags = {
        "",
        ""
    };

    public ScaleNode(Utils utils) {
        this.utils = utils;
    }

    public double getScale() {
        return scale;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        scale = 1.0;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            // The fallback here is 1.0 rather than 0, so text that fails Double.valueOf, or no
            // text, gives a neutral scale, while " 2 " gives 2.0.
            try {
                scale = Double.valueOf(text.toString().trim()).doubleValue();
            } catch (NumberFormatException e) {
                scale = 1.0;
            }
        } else {
            scale = 1.0;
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
