/*
 * Builds a StyleMap from an element and the pair elements nested in it during SAX parsing. An
 * opening tag creates the StyleMap and takes its id from an attribute, or from utils.generateId()
 * when that attribute is absent. Each nested pair tag gets a PairNode child, which receives all
 * later start and end events until it reports itself closed. Its pair is then added to the
 * StyleMap, and the child is dropped. The node closes itself on its own end tag once no child is
 * active.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.StyleMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StyleMapNode extends Node {
    public StyleMapNode(Utils utils) {
        setBodyStore(false);
        this.utils = utils;
    }

    StyleMap styleMap;
    public StyleMap getStyleMap() {
        return this.styleMap;
    }



    @Override
    public void startElement(String qName, Attributes atts) throws SAXException {

        if (qName.equalsIgnoreCase(tags[2]) && isTagClosed() && child == null)  {

            styleMap = new StyleMap();
            String id = atts.getValue(tags[3]);
            styleMap.setId(id != null ? id : utils.generateId());
            OpenTag();

            return;
        }
        // Only one child is live at a time, so a pair tag seen while a child exists is passed to
        // that child rather than starting a new one.
        if (child == null && (qName.equalsIgnoreCase(tags[1]))) {
            child = new PairNode(utils);
        }

        if (child != null)
            child.startElement(qName, atts);
    }

    @Override
    public void endElement(String qName) throws SAXException {
        if (this.child != null)  {
            child.endElement(qName);
            if (child.isTagClosed()) {

                if (this.child instanceof PairNode) {

                    PairNode pairNode = (PairNode)this.child;
                    styleMap.addPair(pairNode.getPair());

                }

                // Clearing the child lets the next pair tag create a fresh PairNode and lets this
                // node's own end tag reach the close checks below.
                this.child = null;
            }
            return;
        }

        if (!qName.equalsIgnoreCase(tags[0]))
            return;

        if (!isTagOpen())
            return;

        if (child != null)
            return;

        CloseTag();
    }

    private static final String[] tags = {
            "", "", "", "",
    };

    // Tag names are stored XOR-masked and unmasked when the class loads.
    static {
        for(int x = 0; x < tags.length; x++)
            tags[x] = decode(tags[x]);
    }

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int x = 0; x < chars.length; x++) {
            int key;
            switch (x % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[x] = (char) (chars[x] ^ key);
        }
        return new String(chars).intern();
    }
}
