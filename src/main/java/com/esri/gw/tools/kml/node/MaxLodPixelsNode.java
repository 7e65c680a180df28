/*
 * Reads one decimal number from a matched element during SAX parsing and keeps it in maxLodPixels,
 * which getMaxLodPixels returns. startElement checks the name against tagNames[0], sets the value
 * to -1.0 and calls OpenTag when the inherited tag is closed and no child is active. endElement
 * parses the inherited text buffer, then checks the name against tagNames[1] before calling
 * CloseTag.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MaxLodPixelsNode extends Node {
    
    /**
     * Starts at -1 and is reset to -1.0 by startElement, but endElement always overwrites it, so
     * after any end event it is -1 only when the text itself reads -1.
     */
    double maxLodPixels = -1;
    
    private static final String[] tagNames = new String[2];

    // Decodes the XOR-encoded tag names
    static {
        String[] encoded = { "", "" };
        for (int n = 0; n < tagNames.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            // Index 3 uses case 3's key, 16, and index 8 does too, because 8 modulo 5 is 3.
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 125;
                    break;
                }
                chars[index] = (char)(chars[index] ^ key);
                index++;
            }
            tagNames[n] = new String(chars).intern();
        }
    }
    
    public MaxLodPixelsNode(Utils utils){
        this.utils = utils;
    }
    
    public double getMaxLodPixels() {
        return maxLodPixels;
    }
    
    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        if(!name.equalsIgnoreCase(tagNames[0]))
            return;
        if(!isTagClosed())
            return;
        
        if(child!=null)
            return;
        
        // Only this reset uses -1.0; the failure paths in endElement use 0.0 instead.
        maxLodPixels = -1.0;
        
        OpenTag();
    }
    
    @Override
    public void endElement(String name) throws SAXException {
        
        // The parse comes before the name check: " 256 " gives 256.0, while null text or "abc"
        // gives 0.0, not -1.
        try {
            if(text != null)
                maxLodPixels = Double.valueOf(text.toString().trim()).doubleValue();
            else
                maxLodPixels = 0.0;
        } catch (NumberFormatException e) {
            maxLodPixels = 0.0;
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
