package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Style;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StyleNode extends Node {

    // Tag names used
    private static final String[] tagNames = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    Style style;

    /**
     * Creates a new instance of StyleNode
     */
    public StyleNode(Utils utils) {
        setBodyStore(false);
        this.utils = utils;
    }

    // Reverses the XOR encoding of the stored tag names
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    public Style getStyle() {
        return style;
    }

    /**
     * This method is called at the beginning of an element. It is provided to create the
     * style and sub-style nodes, like BalloonStyleNode and LabelStyleNode.
     * @param name The name of the element.
     * @param atts the element's attributes.
     */
    @Override
    public void startElement(String name, Attributes atts) throws SAXException {

        if (name.equalsIgnoreCase(tagNames[7]) && isTagClosed() && child == null) {
            style = new Style();
            String id = atts.getValue(tagNames[0]);
            style.setId(id != null ? id : utils.generateId());
            OpenTag();
        } else {
            // create a sub-style node and pass the element to it
            if (child == null) {
                if (name.equalsIgnoreCase(tagNames[6])) {
                    child = new IconStyleNode(utils);
                } else if (name.equalsIgnoreCase(tagNames[5])) {
                    child = new LabelStyleNode(utils);
                } else if (name.equalsIgnoreCase(tagNames[4])) {
                    child = new LineStyleNode(utils);
                } else if (name.equalsIgnoreCase(tagNames[3])) {
                    child = new PolyStyleNode(utils);
                } else if (name.equalsIgnoreCase(tagNames[2])) {
                    child = new BalloonStyleNode(utils);
                } else if (name.equalsIgnoreCase(tagNames[1])) {
                    child = new ListStyleNode(utils);
                }
            }
            if (child != null) {
                child.startElement(name, atts);
            }
        }
    }

    /**
     * This method is called at the end of an element. It's main purpose to close the style sub-elements.
     * @param name  The name of the element.
     */
    @Override
    public void endElement(String name) throws SAXException {
        if (child != null) {
            child.endElement(name);
            if (child.isTagClosed()) {
                if (child instanceof IconStyleNode) {
                    IconStyleNode iconStyleNode = (IconStyleNode) child;
                    style.setIconStyle(iconStyleNode);
                } else if (child instanceof LabelStyleNode) {
                    LabelStyleNode labelStyleNode = (LabelStyleNode) child;
                    style.setLabelStyle(labelStyleNode);
                } else if (child instanceof LineStyleNode) {
                    LineStyleNode lineStyleNode = (LineStyleNode) child;
                    style.setLineStyle(lineStyleNode);
                } else if (child instanceof PolyStyleNode) {
                    PolyStyleNode polyStyleNode = (PolyStyleNode) child;
                    style.setPolyStyle(polyStyleNode);
                } else if (child instanceof BalloonStyleNode) {
                    BalloonStyleNode balloonStyleNode = (BalloonStyleNode) child;
                    style.setBalloonStyle(balloonStyleNode);
                } else if (child instanceof ListStyleNode) {
                    ListStyleNode listStyleNode = (ListStyleNode) child;
                    style.setListStyle(listStyleNode);
                }
                child = null;
            }
        } else if (name.equalsIgnoreCase(tagNames[8]) && isTagOpen() && child == null) {
            CloseTag();
        }
    }
}
