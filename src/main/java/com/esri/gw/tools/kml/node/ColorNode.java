/*
 * Hands the trimmed text of one color element to a Color object. Each opening builds a new Color,
 * so a Color that getColor returned earlier is not changed by later elements. With no text, the
 * new Color keeps its defaults.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Color;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A color, aabbggrr.
 */
public class ColorNode extends Node {
    Color color = new Color();

    private static final String[] tags = {
        "",
        ""
    };

    public ColorNode(Utils utils) {
        this.utils = utils;
    }

    public Color getColor() {
        return color;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        color = new Color();

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            // Parsing the text is left to Color.setColor.
            color.setColor(text.toString().trim());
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
