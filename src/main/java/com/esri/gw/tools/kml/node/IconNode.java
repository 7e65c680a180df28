/*
 * Collects the href of one Icon element into a fresh Icon object. Opening on tagNames[0] creates
 * the Icon. A tagNames[2] element starts an HRefNode child, whose result is copied into the Icon
 * when it closes. The node closes on tagNames[1] once no child is active.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.Icon;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The Icon of an IconStyle or an overlay: the image it names.
 */
public class IconNode extends Node {

    /**
     * This is null until the node first opens, and each opening replaces it.
     */
    Icon icon;

    private static final String[] tagNames = { "", "", "" };

    public IconNode(Utils utils) {
        super();
        setBodyStore(false);
        this.utils = utils;
    }

    public Icon getIcon() {
        return icon;
    }

    @Override
    public void startElement(String qName, Attributes attributes) throws SAXException {
        if (qName.equalsIgnoreCase(tagNames[0]) && isTagClosed()) {
            if (child == null) {
                icon = new Icon();
                this.OpenTag();
            }
        } else if (child == null && qName.equalsIgnoreCase(tagNames[2])) {
            // Other nested elements create no child and are ignored.
            child = new HRefNode(utils);
        }

        if (child != null) {
            child.startElement(qName, attributes);
        }
    }

    @Override
    public void endElement(String qName) throws SAXException {
        if (child != null) {
            child.endElement(qName);
            if (child.isTagClosed()) {
                if (child instanceof HRefNode) {
                    // The href is copied only once the HRefNode reports itself closed.
                    icon.setHref(((HRefNode) child).getHRef());
                }
                child = null;
            }
        } else if (qName.equalsIgnoreCase(tagNames[1]) && isTagOpen()) {
            this.CloseTag();
        }
    }
}
