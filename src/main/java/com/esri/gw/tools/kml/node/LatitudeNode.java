/*
 * Reads a single latitude value as a double from element text as SAX callbacks arrive.
 * startElement opens the node and resets latitude to 0 when the name at index 1 arrives while the
 * node is closed. endElement parses the accumulated text on every end event, and closes the node
 * when the name at index 0 arrives while it is open.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LatitudeNode extends Node
{
    double latitude;    
    private static final String tagNames[];    
    
    // Tag names are stored XOR-encoded and decoded once when the class loads.
    static
    {
        String encoded[] = { "", "" };
        String decoded[] = new String[encoded.length];
        for(int i = 0; i < encoded.length; i++)
        {
            char ac[] = encoded[i].toCharArray();
            for(int j = 0; j < ac.length; j++)
            {
                char c1;
                switch(j % 5)
                {
                case 0:
                    c1 = '\'';
                    break;

                case 1:
                    c1 = 'a';
                    break;

                case 2:
                    c1 = '$';
                    break;

                case 3:
                    c1 = 'v';
                    break;

                default:
                    c1 = 'w';
                    break;
                }
                ac[j] = (char)(ac[j] ^ c1);
            }
            decoded[i] = (new String(ac)).intern();
        }
        tagNames = decoded;
    }

    public LatitudeNode(Utils utils){
        latitude = 0.0D;
        this.utils = utils;
    }

    public double getLatitude(){
        return latitude;
    }

    @Override
    public void startElement(String name, Attributes attributes)
    throws SAXException
    {
        if(name.equalsIgnoreCase(tagNames[1]) && isTagClosed())
        {
            if(child == null)
            {
                latitude = 0.0D;
                OpenTag();
                return;
            }
        }
    }

    @Override
    public void endElement(String name)
    throws SAXException
    {
        if(text != null)
            try
            {
                // Parsing runs before the name check, so every end event overwrites latitude: text
                // " 45.5 " trims to 45.5, while missing text or "abc" gives 0.0.
                latitude = Double.valueOf(text.toString().trim()).doubleValue();
            }
            catch(NumberFormatException e)
            {
                latitude = 0.0D;
            }
        else
            latitude = 0.0D;
        // Only the name at index 0 closes the node, and only while it is open, so other end events
        // change the value but not the open state.
        if(name.equalsIgnoreCase(tagNames[0]) && isTagOpen())
        {
            if(child == null)
            {
                CloseTag();
                return;
            }
        }
    }
}
