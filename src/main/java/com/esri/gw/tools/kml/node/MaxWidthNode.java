/*
 * Reads one whole number from a matched element during SAX parsing and keeps it in maxWidth, which
 * getMaxWidth returns. startElement checks the name against tagNames[0], clears the value and
 * calls OpenTag when the inherited tag is closed and no child is active. endElement parses the
 * inherited text buffer, then checks the name against tagNames[1] before calling CloseTag. The
 * static block fills tagNames when the class loads.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MaxWidthNode extends Node {
    
    /**
     * Stays 0 when text is missing or cannot be parsed as an int.
     */
    int maxWidth = 0;
    
    private static final String[] tagNames = new String[2];

    // Decodes the XOR-encoded tag names
    static {
        String[] encoded = { "", "" };
        for (int n = 0; n < tagNames.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            // Index 6 uses case 1's key, 35, because 6 modulo 5 is 1.
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 37;
                    break;
                }
                chars[index] = (char)(chars[index] ^ key);
                index++;
            }
            tagNames[n] = new String(chars).intern();
        }
    }
    
    public MaxWidthNode(Utils utils){
        this.utils = utils;
    }
    
    public int getMaxWidth() {
        return maxWidth;
    }
    
    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        // Any failed check returns early, leaving maxWidth and the tag state as they were.
        if(!name.equalsIgnoreCase(tagNames[0]))
            return;
        if(!isTagClosed())
            return;
        
        if(child!=null)
            return;
        
        maxWidth = 0;
        
        OpenTag();
    }
    
    @Override
    public void endElement(String name) throws SAXException {
        
        // The parse comes before the name check: " 640 " gives 640, while "64.0" or "99999999999"
        // (outside int range) throw NumberFormatException and give 0.
        try {
            if(text != null)
                maxWidth = Integer.parseInt(text.toString().trim());
            else
                maxWidth = 0;
        } catch (NumberFormatException e) {
            maxWidth = 0;
        }
        
        if(!name.equalsIgnoreCase(tagNames[1]))
            return;
        if(!isTagOpen())
            return;
        
        if(child!=null)
            return;
        
        // Reached only for tagNames[1] while the tag is open and no child is active.
        CloseTag();
    }
}
