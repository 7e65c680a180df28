/*
 * Reads one decimal number from a matched element during SAX parsing and keeps it in
 * maxSessionLength, which getMaxSessionLength returns. startElement checks the name against
 * tagNames[1], clears the value and calls OpenTag when the inherited tag is closed and no child is
 * active. endElement parses the inherited text buffer, then checks the name against tagNames[0]
 * before calling CloseTag. The static block fills tagNames when the class loads.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MaxSessionLengthNode extends Node {
    
    /**
     * Stays 0.0 when text is missing or not a number.
     */
    double maxSessionLength = 0;
    
    private static final String[] tagNames = new String[2];

    // Decodes the XOR-encoded tag names
    static {
        String[] encoded = { "", "" };
        for (int n = 0; n < tagNames.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            // The key depends only on index modulo 5, so index 4 and index 9 both use the default
            // key, 38.
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 38;
                    break;
                }
                chars[index] = (char)(chars[index] ^ key);
                index++;
            }
            tagNames[n] = new String(chars).intern();
        }
    }
    
    public MaxSessionLengthNode(Utils utils){
        this.utils = utils;
    }
    
    public double getMaxSessionLength() {
        return maxSessionLength;
    }
    
    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        // This node opens on tagNames[1] and closes on tagNames[0], the reverse of
        // MaxFadeExtentNode's order.
        if(!name.equalsIgnoreCase(tagNames[1]))
            return;
        if(!isTagClosed())
            return;
        
        if(child!=null)
            return;
        
        maxSessionLength = 0.0;
        
        OpenTag();
    }
    
    @Override
    public void endElement(String name) throws SAXException {
        
        // Every endElement call that reaches this node reparses text, whatever its name: " 30 "
        // gives 30.0, while null text or "1,5" gives 0.0.
        try {
            if(text != null)
                maxSessionLength = Double.valueOf(text.toString().trim()).doubleValue();
            else
                maxSessionLength = 0.0;
        } catch (NumberFormatException e) {
            maxSessionLength = 0.0;
        }
        
        if(!name.equalsIgnoreCase(tagNames[0]))
            return;
        if(!isTagOpen())
            return;
        
        if(child!=null)
            return;
        
        // Reached only for tagNames[0] while the tag is open and no child is active.
        CloseTag();
    }
}
