/*
 * Builds a LatLonBox object from a SAX stream by handing nested elements to child nodes for north,
 * south, east, west and rotation. startElement starts a new box and opens this node. While the box
 * is open, each recognised child name creates one child node, which then gets the events that
 * follow. endElement passes events to that child until it reports closed, then copies its value
 * into the box by type and clears the slot. This node closes on its own closing name once no child
 * is active.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.LatLonBox;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LatLonBoxNode extends Node{

    /**
     * Replaced by a new box each time the node opens, and filled in by endElement as children
     * close; null before the first opening.
     */
    LatLonBox latLonBox;            
    /**
     * Looked up by index: 6 opens the box, 0 closes it, and 1 to 5 select the north, east,
     * rotation, west and south children.
     */
    private static final String tagNames[];        
    
    // Tag names are stored XOR-encoded and decoded once when the class loads.
    static
    {
        String encoded[] = { "", "", "", "", "", "", "" };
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
                    c1 = '"';
                    break;

                case 1:
                    c1 = 'P';
                    break;

                case 2:
                    c1 = 'q';
                    break;

                case 3:
                    c1 = 'O';
                    break;

                default:
                    c1 = 'I';
                    break;
                }
                ac[j] = (char)(ac[j] ^ c1);
            }
            decoded[i] = (new String(ac)).intern();
        }
        tagNames = decoded;
    }

    public LatLonBoxNode(Utils utils){
        // Body text is not stored here because this node takes its values only from its children.
        setBodyStore(false);
        this.utils = utils;
    }

    public LatLonBox getLatLonBox(){        
        return latLonBox;
    }
 
    @Override
    public void startElement(String name, Attributes attributes)
    throws SAXException
    {
        try
        {
            // The opening name starts a new box only when this node is closed and no child is
            // active; in any other case the event is forwarded to an active child, if there is
            // one.
            if(name.equalsIgnoreCase(tagNames[6]) && isTagClosed())
            {
                if(child == null)
                {
                    latLonBox = new LatLonBox();
                    OpenTag();
                    return;
                }
            } else
            if(child == null)
            {
                if(name.equalsIgnoreCase(tagNames[1]))
                {
                    child = new NorthNode(utils);
                } else
                if(name.equalsIgnoreCase(tagNames[5]))
                {
                    child = new SouthNode(utils);
                } else
                if(name.equalsIgnoreCase(tagNames[2]))
                {
                    child = new EastNode(utils);
                } else
                if(name.equalsIgnoreCase(tagNames[4]))
                {
                    child = new WestNode(utils);
                } else
                if(name.equalsIgnoreCase(tagNames[3]))
                {
                    child = new RotationNode(utils);
                }
            }
            if(child != null)
            {
                child.startElement(name, attributes);
            }
        }
        catch(SAXException pe)
        {
            throw pe;
        }
    }

    @Override
    public void endElement(String name)
    throws SAXException
    {
        try
        {
            if(child != null)
            {
                child.endElement(name);
                // A child hands over its value only once it reports closed, so end events from its
                // inner elements keep going to it until then.
                if(child.isTagClosed())
                {
                    if(child instanceof NorthNode)
                    {
                        NorthNode north = (NorthNode)child;
                        latLonBox.setNorth(north.getNorth());
                    } else
                    if(child instanceof SouthNode)
                    {
                        SouthNode south = (SouthNode)child;
                        latLonBox.setSouth(south.getSouth());
                    } else
                    if(child instanceof EastNode)
                    {
                        EastNode east = (EastNode)child;
                        latLonBox.setEast(east.getEast());
                    } else
                    if(child instanceof WestNode)
                    {
                        WestNode west = (WestNode)child;
                        latLonBox.setWest(west.getWest());
                    } else
                    if(child instanceof RotationNode)
                    {
                        RotationNode rotation = (RotationNode)child;
                        latLonBox.setRotation(rotation.getRotation());
                    }
                    // Clearing the slot lets the next sibling element create its own child; the
                    // setters above depend on latLonBox having been created when the node opened.
                    child = null;
                }
            } else
            if(name.equalsIgnoreCase(tagNames[0]) && isTagOpen())
            {
                if(child == null)
                {
                    CloseTag();
                    return;
                }
            }
        }
        catch(SAXException pe)
        {
            throw pe;
        }
    }
}
