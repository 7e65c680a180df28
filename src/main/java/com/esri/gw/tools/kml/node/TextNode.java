/*
 * Keeps the trimmed body of the element as balloon text; opening restores the initial value, and
 * each end event with collected text overwrites it.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The text of a BalloonStyle.
 */
public class TextNode extends Node {
    String balloonText = "";

    private static final String[] tags = {
        "",
        ""
    };

    public TextNode(Utils utils) {
        this.utils = utils;
    }

    public String getText() {
        return balloonText;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        balloonText = "";

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        // Unlike the numeric nodes, missing text keeps the current value instead of resetting it;
        // trim drops only outer whitespace, so inner line breaks stay.
        if (text != null)
            balloonText = text.toString().trim();

        if (!name.equalsIgnoreCase(tags[0]))
            return;
        if (!isTagOpen())
            return;
        if (child != null)
            return;

        CloseTag();
    }
}
