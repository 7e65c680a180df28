/*
 * Holds one double read from an element's text, starting at 0. startElement resets the value and
 * opens the tag only while the tag is closed and no child is set. endElement re-reads the text on
 * every call, but closes the tag only when the tag is open and no child is set.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The tilt of a Camera, a LookAt or a Model, in degrees.
 */
public class TiltNode extends Node {
    double tilt = 0;

    private static final String[] tags = {
        "",
        ""
    };

    public TiltNode(Utils utils) {
        this.utils = utils;
    }

    public double getTilt() {
        return tilt;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (!name.equalsIgnoreCase(tags[1]))
            return;
        if (!isTagClosed())
            return;
        if (child != null)
            return;

        // Reset here so a tilt from an earlier element never carries into this one.
        tilt = 0;

        OpenTag();
    }

    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            try {
                // The text is trimmed first, so " 45.5 " gives 45.5. Empty text or "abc" throws,
                // and the value falls back to 0.
                tilt = Double.valueOf(text.toString().trim()).doubleValue();
            } catch (NumberFormatException e) {
                tilt = 0;
            }
        } else {
            tilt = 0;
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
