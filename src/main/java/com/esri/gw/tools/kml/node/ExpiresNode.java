/*
 * Tracks an expiry Date through SAX callbacks with the same open and close steps as the other
 * nodes. A matching start name, a closed tag and no active child clear expires and open the tag.
 * On every end callback the trimmed text goes through utils.parseDate, and a matching end name
 * closes the open tag.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ExpiresNode extends Node {
    /**
     * Null until text has been parsed after a start, so callers of getExpires must handle null.
     */
    Date expires = null;
	
    public ExpiresNode(Utils utils) {
        this.utils = utils;
    }
	
    public Date getExpires() {
        return expires;
    }
    
    @Override
    public void startElement(String name, Attributes attrs) throws SAXException {
        if (!name.equalsIgnoreCase(elementNames[1]))
            return;

        if (!isTagClosed())
            return;
        
        if (child == null) {
            expires = null;
            OpenTag();
        }        
    }
    
    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            // Runs before the end-name check, so any end callback with text set, even one for
            // another element, overwrites expires.
            expires = utils.parseDate(text.toString().trim());
        }
        
        if (!name.equalsIgnoreCase(elementNames[0]))
            return;

        if (!isTagOpen())
            return;
        
        if (child == null) {
            CloseTag();
        }

    }
    
    private static final String[] elementNames = {decode(""), decode("")};

    // Element names are stored XOR-encoded with a five-value rolling key.
    private static String decode(String encoded) {
        // The rolling key repeats every five chars, and XOR with the same key reverses itself.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
