/*
 * Reads an integer draw order from a SAX element stream. startElement resets drawOrder and opens
 * the tag when the start name matches, the tag is closed and no child is active. endElement parses
 * the collected text into drawOrder, then closes the tag if the end name matches and the tag is
 * open. Callers read the result through getDrawOrder after the end callback has run.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DrawOrderNode extends Node {
    /**
     * Stays 0 when text is absent, blank or not an integer, so a real 0 cannot be told apart from
     * a missing value.
     */
    int drawOrder = 0;
	
    public DrawOrderNode(Utils utils) {
        this.utils = utils;
    }
    
    public int getDrawOrder() {
        return drawOrder;
    }
    
    @Override
    public void startElement(String name, Attributes attrs) throws SAXException {
        if (!name.equalsIgnoreCase(elementNames[1]))
            return;

        if (!isTagClosed())
            return;             
        
        if (child == null) {
            drawOrder = 0;
            OpenTag();            
        }        
    }
	
    @Override
    public void endElement(String name) throws SAXException {
        // Parsing runs on every end callback, before the name check. For example, text " 12 "
        // trims to "12" and yields 12, while "1.5" throws and yields 0.
        if (text != null) {
            try {
                drawOrder = Integer.parseInt(text.toString().trim());
            } catch (NumberFormatException e) {
                drawOrder = 0;
            }
        } else {
            drawOrder = 0;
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
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
