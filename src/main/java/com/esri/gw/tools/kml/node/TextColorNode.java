/*
 * Parses a color from the element body: opening installs a new Color, and each end event with
 * collected text passes the trimmed text to Color.setColor before the closing tag is checked.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Color;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The text color of a BalloonStyle, aabbggrr.
 */
public class TextColorNode extends Node {
    Color textColor = new Color();

    private static final String[] tags = {
        "",
        ""
    };

    public TextColorNode(Utils utils) {
        this.utils = utils;
    }

    public Color getTextColor() {
        return textColor;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        // A new object per element, so a Color already returned for an earlier element is not
        // changed by the next one; with no text, the new Color is left as constructed.
        textColor = new Color();

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            textColor.setColor(text.toString().trim());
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
