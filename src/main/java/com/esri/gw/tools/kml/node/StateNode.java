/*
 * Reads an ItemIconModeEnum value from the text of one element during SAX parsing. startElement
 * arms the node only for a matching tag while it is closed and has no child, and resets state to
 * closed. endElement converts the collected text and closes the node on the matching end tag.
 * closed is the fallback whenever the text is missing or names no constant.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.ItemIconModeEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StateNode extends Node {
    public StateNode(Utils utils) {

        this.utils = utils;
    }

    ItemIconModeEnum state = ItemIconModeEnum.closed;
    public ItemIconModeEnum getState() {
        return state;
    }

    @Override
    public void startElement(String qName, Attributes atts) throws SAXException {
       if (!qName.equalsIgnoreCase(tags[1]))
           return;

        if (!isTagClosed())
            return;

        if (child != null)
            return;

        state = ItemIconModeEnum.closed;

        OpenTag();
    }


    @Override
    public void endElement(String qName) throws SAXException {

        if (text != null) {
            String sVal = text.toString().trim();

            try {
                // valueOf needs the exact constant name after trimming, so a text that differs
                // only in letter case throws and is caught below, which gives closed.
                state = ItemIconModeEnum.valueOf(sVal);
            } catch (Exception e) {
                state = ItemIconModeEnum.closed;
            }
        } else {
            state = ItemIconModeEnum.closed;
        }

        // The conversion above has already run by this point, so an end tag that does not match
        // still updates state.
        if (!qName.equalsIgnoreCase(tags[0]))
            return;

        if (!isTagOpen())
            return;

        if (child != null)
            return;

        CloseTag();
    }

    private static final String[] tags = {
            "", "",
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
                    key = 43;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[x] = (char) (chars[x] ^ key);
        }
        return new String(chars).intern();
    }


}
