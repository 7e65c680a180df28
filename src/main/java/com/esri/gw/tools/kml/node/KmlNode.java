/*
 * Parses KML through SAX callbacks and collects the top-level features it finds into one
 * KmlService. With no feature in progress, a start tag matching one of six stored tag names
 * creates the matching node object, and later start, text and end events go to that node,
 * including those of nested elements. When the node reports its tag closed, endElement hands its
 * result to the service and clears currentNode so the next top-level feature can begin. The
 * version attribute is read from the tag stored at TAG_KML whether or not a feature is in
 * progress.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.KmlService;

import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlNode extends DefaultHandler
{
    /**
     * Built once per handler in the constructor and filled by endElement; getKml returns this same
     * instance.
     */
    private KmlService kmlService = null;
    private Utils utils = null;

    public KmlService getKml()
    {
        return kmlService;
    }

    public KmlNode(Utils utils)
    {
        this.utils = utils;
        kmlService = new KmlService(utils);
    }

    private static final String[] tagNames;
    static
    {
        // tag names are stored XOR-encoded and decoded once at class load
        tagNames = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
    }

    /**
     * Each char is XORed with a key chosen by its position modulo 5, so index 7 gives 7 % 5 = 2
     * and key 83; intern() returns the canonical string instance.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Null between top-level features; holds only the outermost recognized feature, since nested
     * matches are forwarded rather than replacing it.
     */
    Node currentNode;

    @Override
    public void startElement(String nsURI, String strippedName,
                             String tagName, Attributes e) throws SAXException
    {
        String name;
        // A SAX parser without namespace processing may report an empty local name, so the
        // qualified name is used instead.
        if (strippedName == null || "".equals(strippedName))
            name = tagName;
        else
            name = strippedName;

        if (name.equalsIgnoreCase(tagNames[TAG_KML]))
        {
            // Attributes.getValue gives null when the attribute is absent, and that null is passed
            // to the service as is.
            String version = e.getValue(tagNames[TAG_VERSION]);
            kmlService.setKmlVersion(version);
        }

        // The tag checks run only when no feature is open, so a tag nested inside an open feature
        // goes to that feature.
        if (currentNode == null)
        {
            if (name.equalsIgnoreCase(tagNames[TAG_PLACEMARK]))
                currentNode = new PlacemarkNode(utils);
            else if (name.equalsIgnoreCase(tagNames[TAG_GROUNDOVERLAY]))
                currentNode = new GroundOverlayNode(utils);
            else if (name.equalsIgnoreCase(tagNames[TAG_SCREENOVERLAY]))
                currentNode = new ScreenOverlayNode(utils);
            else if (name.equalsIgnoreCase(tagNames[TAG_NETWORKLINK]))
                currentNode = new NetworkLinkNode(utils);
            else if (name.equalsIgnoreCase(tagNames[TAG_DOCUMENT]))
                currentNode = new DocumentNode(utils);
            else if (name.equalsIgnoreCase(tagNames[TAG_FOLDER]))
                currentNode = new FolderNode(utils);
        }

        if (currentNode != null)
            currentNode.startElement(name, e);
    }

    @Override
    public void endElement(String nsURI, String strippedName, String tagName) throws SAXException
    {
        String name;
        if (strippedName == null || "".equals(strippedName))
            name = tagName;
        else
            name = strippedName;

        // End tags outside any recognized feature are ignored.
        if (currentNode == null)
            return;

        currentNode.endElement(name);

        // Placemark and network-link nodes hand over the object they built, while the other four
        // hand over the node itself.
        if (currentNode.isTagClosed())
        {
            if(currentNode instanceof PlacemarkNode)
            {
            	PlacemarkNode placemarkNode = (PlacemarkNode) currentNode;
                kmlService.addFeature(placemarkNode.getPlacemark());
            }
            else if(currentNode instanceof GroundOverlayNode)
            {
                GroundOverlayNode groundOverlayNode = (GroundOverlayNode) currentNode;
                kmlService.addFeature(groundOverlayNode);
            }
            else if(currentNode instanceof ScreenOverlayNode)
            {
                ScreenOverlayNode screenOverlayNode = (ScreenOverlayNode) currentNode;
                kmlService.addFeature(screenOverlayNode);
            }
            else if(currentNode instanceof NetworkLinkNode)
            {
                NetworkLinkNode networkLinkNode = (NetworkLinkNode) currentNode;
                kmlService.addFeature(networkLinkNode.getNetworkLink());
            }
            else if(currentNode instanceof DocumentNode)
            {
                DocumentNode documentNode = (DocumentNode) currentNode;
                kmlService.addFeature(documentNode);
                // Document and folder nodes are linked back to the service after being added.
                documentNode.setParent(kmlService);
                List<?> schemas = documentNode.getSchemas();
                if (schemas != null)
                {
                    for (Iterator<?> s = schemas.iterator(); s.hasNext();)
                    {
                        // Each schema entry must be a SchemaNode, or this cast throws
                        // ClassCastException.
                        SchemaNode element = (SchemaNode) s.next();
                        kmlService.addSchema(element);
                    }
                }
            }
            else if(currentNode instanceof FolderNode)
            {
                FolderNode folderNode = (FolderNode) currentNode;
                kmlService.addFeature(folderNode);
                folderNode.setParent(kmlService);
            }
            // Clearing here lets the next top-level start tag create a new node.
            currentNode = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Text outside a recognized feature is dropped.
        if (currentNode != null)
            currentNode.characters(ch, start, length);
    }

    // indexes into tagNames
    private static final int     TAG_KML                = 0;
    /**
     * These values are declared out of order but cover 0 through 7 once each, matching the eight
     * array entries, so any reordering of tagNames must be mirrored here.
     */
    private static final int     TAG_VERSION            = 1;
    private static final int     TAG_NETWORKLINK        = 3;
    private static final int     TAG_FOLDER             = 4;
    private static final int     TAG_DOCUMENT           = 2;
    private static final int     TAG_GROUNDOVERLAY      = 5;
    private static final int     TAG_SCREENOVERLAY      = 7;
    private static final int     TAG_PLACEMARK          = 6;
    
}
