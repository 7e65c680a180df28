package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LodNode extends Node {

    public LodNode(Utils utils) {
        setBodyStore(false);
        this.utils = utils ;
        
    }

    private double minLodPixels; // default 0
    private double maxLodPixels; // default 0
 
    private double minFadeExtent; // default 0
    private double maxFadeExtent; // default 0;
 
    /**
     * getter for the minLodPixels parameter of a KML Lod object
     *
     * @return double MinLodPixels <default 0.0>
     */
    public double getMinLodPixels() {
        return minLodPixels;
    }

    /**
     * Setter for Lod minLodPixels
     *
     * @param minLodPixels
     */
    public void setMinLodPixels(double minLodPixels) {
        this.minLodPixels = minLodPixels;
    }

    /**
     * Getter method for maxLodPixels parameter of a KML Lod Object
     *
     * @return double maxLodPixels <default 0.0>
     */
    public double getMaxLodPixels() {
        return maxLodPixels;
    }
 
    /**
     * Setter for maxLodPixels for a KML Lod Object
     *
     * @param maxLodPixels
     */
    public void setMaxLodPixels(double maxLodPixels) {
        this.maxLodPixels = maxLodPixels;
    }

    /**
     * Getter method for minFadeExtent
     *
     * @return double minFadeExtent <default 0>
     */
    public double getMinFadeExtent() {
        return minFadeExtent;
    }

    /**
     * Setter of minFadeExtent parameter for a KML Lod Object
     *
     * @param minFadeExtent
     */
    public void setMinFadeExtent(double minFadeExtent) {
        this.minFadeExtent = minFadeExtent;
    }
 
    /**
     * Getter method for getting maxFadeExtent parameter of a KML Lod Object
     *
     * @return double maxFadeExtent <default 0>
     */
    public double getMaxFadeExtent() {
        return maxFadeExtent;
    }
    
    /**
     * Setter for maxFadeExtent parameter of a KML Lod Object
     *
     * @param maxFadeExtent
     */
    public void setMaxFadeExtent(double maxFadeExtent) {
        this.maxFadeExtent = maxFadeExtent;
    }

    @Override
    public void startElement(String name, Attributes attributes)
                                                                            throws SAXException {
        if (name.equalsIgnoreCase(tagNames[1]) && isTagClosed()) {
            if (child == null) {
                OpenTag();
                return;
            }
        } else if (child == null) {
 
            if (name.equalsIgnoreCase(tagNames[4])) {
                child = new MinLodPixelsNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[3])) {
                child = new MaxLodPixelsNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[5])) {
                child = new MinFadeExtentNode(utils);
            } else if (name.equalsIgnoreCase(tagNames[2])) {
                child = new MaxFadeExtentNode(utils);
            }
        }
        if ( child != null ) 
            child.startElement(name, attributes);
    }

    @Override
    public void endElement(String name) throws SAXException {
        if ( child != null ) {
            child.endElement(name);
            if ( child.isTagClosed() ) {
                if ( child instanceof MinLodPixelsNode ) {
                    setMinLodPixels(((MinLodPixelsNode)child).getMinLodPixels());
                } else
                if ( child instanceof MaxLodPixelsNode ) {
                    setMaxLodPixels(((MaxLodPixelsNode)child).getMaxLodPixels());
                } else 
                if ( child instanceof MinFadeExtentNode ) {
                    setMinFadeExtent(((MinFadeExtentNode)child).getMinFadeExtent());
                } else 
                if ( child instanceof MaxFadeExtentNode ) {
                    setMaxFadeExtent(((MaxFadeExtentNode)child).getMaxFadeExtent());
                }
                
                child = null ;
            }
        } else
        if (name.equalsIgnoreCase(tagNames[0]) && isTagOpen() && child == null )
            CloseTag();
        
    }

    // Tag names in fixed order, stored XOR-encoded
    private static final String[] tagNames = {decode(""), decode(""), decode(""),
                                              decode(""),
                                              decode(""), decode("")};

    /**
     * Restores a tag name stored in XOR-encoded form.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 40;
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
