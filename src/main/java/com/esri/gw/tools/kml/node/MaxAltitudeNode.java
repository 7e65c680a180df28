/*
 * Reads one numeric value from a SAX element and exposes it through getMaxAltitude. startElement
 * opens the node, resetting the value to 0.0, only when the name matches the first tagNames entry
 * while the tag is closed and no child exists. endElement reparses the text on every call and
 * closes the node on a match with the second entry while it is open.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MaxAltitudeNode extends Node {
 
    double maxAltitude = 0.0 ; // default 
   
    public MaxAltitudeNode(Utils utils) {
        this.utils = utils;
    }
    
    public double getMaxAltitude () { 
       return maxAltitude ; 
    }
    
    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if ( name.equalsIgnoreCase(tagNames[0]) && isTagClosed() ) {
            if ( child == null ) {
                 maxAltitude = 0.0 ; // default value
                 OpenTag();
            }
        }
    }


    @Override
    public void endElement(String name) throws SAXException {
        // Runs before the name check, so any end event overwrites the value; null or non-numeric
        // text becomes 0.0, while " 1500 " becomes 1500.0.
        if (text != null) {
            try {
                maxAltitude = Double.valueOf(text.toString().trim()).doubleValue();
            } catch ( NumberFormatException e ) {
                maxAltitude = 0.0 ;
            }
        } else {
            maxAltitude = 0.0 ;
        }
        // Closing needs the node open with no child, so a repeated end tag leaves the state
        // unchanged.
        if ( name.equalsIgnoreCase(tagNames[1]) && isTagOpen() && child == null ) 
             CloseTag();
       
    }

    // Tag names stored XOR-encoded
    private static final String[] tagNames = { decode(""), decode("")} ;

    /**
     * Restores a tag name stored in XOR-encoded form.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // For index 3 the key is 24, and index 8 reuses it since 8 % 5 = 3.
            switch (index % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
    
}
