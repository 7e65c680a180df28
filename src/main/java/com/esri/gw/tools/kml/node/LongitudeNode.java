/*
 * Reads one numeric value from a SAX element and exposes it through getLongitude. startElement
 * opens the node, resetting the value to 0.0, only when the name matches the second tagNames entry
 * while the tag is closed and no child exists. endElement reparses the text on every call and
 * closes the node when the name matches the first entry while it is open.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LongitudeNode extends Node {
 
    double longitude = 0.0 ; // default 
    
    public LongitudeNode(Utils utils) {
        this.utils = utils;
    }
    
    public double getLongitude () { return longitude; }
    
    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if ( name.equalsIgnoreCase(tagNames[1]) && isTagClosed() ) {
            if ( child == null ) {
                longitude = 0.0 ; // default value
                OpenTag();
            }
        }
    }

    @Override
    public void endElement(String name) throws SAXException {
        // The value is recomputed on each endElement call, whatever the name; missing or
        // unparseable text gives 0.0, so " -73.25 " yields -73.25 and "abc" yields 0.0.
        if (text != null) {
            try {
                longitude = Double.valueOf(text.toString().trim()).doubleValue();
            } catch ( NumberFormatException e ) {
                longitude = 0.0 ;
            }
        } else {
            longitude = 0.0 ;
        }
        if ( name.equalsIgnoreCase(tagNames[0]) && isTagOpen() && child == null ) {
             CloseTag();
        }
    }

 
    // Tag names stored XOR-encoded
    private static final String[] tagNames = { decode(""), decode("")};

    /**
     * Restores a tag name stored in XOR-encoded form.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key cycles with character position: index 7 gives 7 % 5 = 2, so key 14, and XOR
            // with the same key restores the character.
            switch (index % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // intern returns the pooled instance of the restored name.
        return new String(chars).intern();
    }
     
}//end class
