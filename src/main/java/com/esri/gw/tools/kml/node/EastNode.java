/*
 * Captures a double-valued east coordinate from SAX callbacks, using the same open and close
 * sequence as the draw-order node. A matching start name, with the tag closed and no child, resets
 * east and opens the tag. A matching end name closes the open tag, and getEast returns whatever
 * the last end callback parsed.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EastNode extends Node {
    /**
     * Falls back to 0 when text is missing or Double.valueOf rejects it, so a real 0 looks the
     * same as a failed parse.
     */
    double east = 0;
	
    public EastNode(Utils utils) {
        this.utils = utils;
    }
    
    public double getEast() {
        return east;
    }
    
    @Override
    public void startElement(String name, Attributes attrs) throws SAXException {
        if (!name.equalsIgnoreCase(elementNames[1]))
            return;

        if (!isTagClosed())
            return;             
        
        if (child == null) {
            east = 0;
            OpenTag();            
        }        
    }
	
    @Override
    public void endElement(String name) throws SAXException {
        if (text != null) {
            try {
                east = Double.valueOf(text.toString().trim());
            } catch (NumberFormatException e) {
                east = 0;
            }
        } else {
            east = 0;
        }
        
        if (!name.equalsIgnoreCase(elementNames[0]))
            return;

        if (!isTagOpen())
            return;  
        
        if (child == null) {
            CloseTag();
        }
    }
    
    /**
     * Each entry is decoded once at class load. Index 1 guards startElement and index 0 guards
     * endElement.
     */
    private static final String[] elementNames = {decode(""), decode("")};

    // Element names are stored XOR-encoded with a five-value rolling key.
    private static String decode(String encoded) {
        // Each char is XORed with the key picked by index % 5, so the sixth char reuses the first
        // key. Applying the same key a second time restores the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
