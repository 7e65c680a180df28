/*
 * Collects three axis factors from X, Y and Z child elements: the opening tag resets all three to
 * 1.0, each child receives events until it closes, and its value then overwrites the matching
 * axis. Opening uses index 0 and closing uses index 1.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The scale of a Model along its x, y and z axes.
 */
public class Scale3DNode extends Node {
    /**
     * Axes without a child stay at 1.0, so a body with only a Y child of 2.5 gives x 1.0, y 2.5
     * and z 1.0.
     */
    private double x = 1.0;
    private double y = 1.0;
    private double z = 1.0;

    private static final String[] tagNames = { "", "", "", "", "" };

    public Scale3DNode(Utils utils) {
        setBodyStore(false);
        this.utils = utils;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if (name.equalsIgnoreCase(tagNames[0]) && isTagClosed() && child == null) {
            x = 1.0;
            y = 1.0;
            z = 1.0;
            OpenTag();
            return;
        }
        if (child == null) {
            if (name.equalsIgnoreCase(tagNames[2])) {
                child = new XNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[3])) {
                child = new YNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[4])) {
                child = new ZNode(utils);
            }
        }
        if (child != null) {
            child.startElement(name, attributes);
        }
    }

    @Override
    public void endElement(String name) throws SAXException {
        // Any event that reaches an active child ends here, closed or not, so the close check
        // below only runs when no child is active.
        if (child != null) {
            child.endElement(name);
            if (child.isTagClosed()) {
                if (child instanceof XNode) {
                    x = ((XNode) child).getX();
                } else if (child instanceof YNode) {
                    y = ((YNode) child).getY();
                } else if (child instanceof ZNode) {
                    z = ((ZNode) child).getZ();
                }
                child = null;
            }
            return;
        }
        if (name.equalsIgnoreCase(tagNames[1]) && isTagOpen()) {
            CloseTag();
        }
    }
}
