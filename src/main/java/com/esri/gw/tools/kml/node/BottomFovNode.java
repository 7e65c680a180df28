/*
 * Parses the text of one bottom field-of-view element into a double, which is 0 when the text is
 * absent or unreadable. Start resets the value to 0 and opens the node. End parses the trimmed
 * text and closes the node on a tags[0] name when no child is active.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The bottom side of the field of view of a PhotoOverlay, in degrees.
 */
public class BottomFovNode extends Node {
    double bottomFov = 0;

    private static final String[] tags = {
        "",
        ""
    };

    public BottomFovNode(Utils utils) {
        this.utils = utils;
    }

    public double getBottomFov() {
        return bottomFov;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        bottomFov = 0;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            try {
                // Double.valueOf accepts forms such as "-30", "12.5" or "1e1" (which gives 10.0);
                // text like "abc" throws NumberFormatException and leaves 0.
                bottomFov = Double.valueOf(text.toString().trim()).doubleValue();
            } catch (NumberFormatException e) {
                bottomFov = 0;
            }
        } else {
            bottomFov = 0;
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
