/*
 * Reads one whole number from a matched element during SAX parsing and keeps it in maxHeight,
 * which getMaxHeight returns. startElement checks the name against tagNames[1], clears the value
 * and calls OpenTag when the inherited tag is closed and no child is active. endElement parses the
 * inherited text buffer, then checks the name against tagNames[0] before calling CloseTag. Here
 * the opening and closing checks use the array entries in reverse order.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MaxHeightNode extends Node {
    
    /**
     * Stays 0 when text is missing or cannot be parsed as an int.
     */
    int maxHeight = 0;
    
    private static final String[] tagNames = new String[2];

    // Decodes the XOR-encoded tag names
    static {
        String[] encoded = { "", "" };
        for (int n = 0; n < tagNames.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            // The key repeats every five characters, so index 5 reuses case 0's key, 44.
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 112;
                    break;
                }
                chars[index] = (char)(chars[index] ^ key);
                index++;
            }
            tagNames[n] = new String(chars).intern();
        }
    }
    
    public MaxHeightNode(Utils utils){
        this.utils = utils;
    }
    
    public int getMaxHeight() {
        return maxHeight;
    }
    
    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {
        // If any of these checks fails, the method returns before the value is reset.
        if(!name.equalsIgnoreCase(tagNames[1]))
            return;
        if(!isTagClosed())
            return;
        
        if(child!=null)
            return;
        
        maxHeight = 0;
        
        OpenTag();
    }
    
    @Override
    public void endElement(String name) throws SAXException {
        
        // Every endElement call reaching this node reparses text before the name is checked: " 480
        // " gives 480, while "12.5", "abc" or "3000000000" (outside int range) throw
        // NumberFormatException and give 0.
        try {
            if(text != null)
                maxHeight = Integer.parseInt(text.toString().trim());
            else
                maxHeight = 0;
        } catch (NumberFormatException e) {
            maxHeight = 0;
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
