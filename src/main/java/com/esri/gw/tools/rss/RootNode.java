/*
 * Acts as the SAX handler that routes parse events to one top-level feed node at a time and keeps
 * the finished result. startElement and endElement normalise the element name. startElement
 * creates an AtomNode or RssNode when none is active, and both methods forward events to that
 * child. Once the child reports its tag closed, endElement files it under atom or rss and clears
 * child so a following top-level element can start a new one. characters feeds both the shared
 * text buffer and the active child.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RootNode
    extends DefaultHandler
{

    /**
     * This is the feed node currently receiving events, or null between top-level feeds.
     */
    Node child;
    AtomNode atom;
    RssNode rss;
    private static final String tagNames[];
    StringBuilder textBuffer;
    /**
     * Holds the next id handed out by generateId, starting at 1.
     */
    int idCounter;

    public RootNode()
    {
        idCounter = 1;
    }

    public AtomNode getAtom()
    {
        return atom;
    }

    public RssNode getRss()
    {
        return rss;
    }

    public String generateId()
    {
        // Post-increment means the first call returns "1" and leaves the counter at 2.
        return String.valueOf(idCounter++);
    }

    @Override
    public void startElement(String name, String localName, String qName, Attributes attributes)
        throws SAXException
    {
        // Falls back to the qualified name when the parser supplies no local name.
        String tagName = localName;
        if(tagName == null || "".equals(tagName))
            tagName = qName;
        int namespacePosition;
        // A separator that is absent or at position 0 leaves the name untouched; otherwise
        // everything up to and including it is dropped.
        if((namespacePosition = tagName.indexOf("")) > 0)
            tagName = tagName.substring(namespacePosition + 1);
        if(child == null)
        {
            boolean checkRss = true;
            if(tagName.equalsIgnoreCase(tagNames[2]))
            {
                child = new AtomNode(this);
                // After an Atom match the RSS test runs only in strict mode, where it would
                // replace the AtomNode if the name also matched.
                checkRss = Node.strictMode;
            }
            if(checkRss && (tagName.equalsIgnoreCase(tagNames[0]) || tagName.equalsIgnoreCase(tagNames[1])))
                child = new RssNode();
        }
        if(child != null)
            child.startElement(tagName, attributes);
    }

    @Override
    public void endElement(String name, String localName, String qName)
        throws SAXException
    {
        String tagName = localName;
        if(tagName == null || "".equals(tagName))
            tagName = qName;
        int namespacePosition;
        if((namespacePosition = tagName.indexOf("")) > 0)
            tagName = tagName.substring(namespacePosition + 1);
        if(child == null)
            return;
        child.endElement(tagName);
        // The child stays active until it reports its tag closed.
        if(!child.isTagClosed())
            return;
        if(child instanceof AtomNode)
            atom = (AtomNode)child;
        if(child instanceof RssNode)
            rss = (RssNode)child;
        // A later finished feed of the same kind overwrites the stored one.
        child = null;
    }

    @Override
    public void characters(char ch[], int start, int length)
        throws SAXException
    {
        if(textBuffer == null)
            textBuffer = new StringBuilder();
        // Every chunk is kept here whether or not a child is active.
        textBuffer.append(ch, start, length);
        if(child != null)
            child.characters(ch, start, length);
    }

    static 
    {
        String[] names = new String[3];
        names[0] = decode("");
        names[2] = decode("");
        names[1] = decode("");
        tagNames = names;
    }

    // Each character is XOR-ed with a five-value rotating key.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            int key;
            switch(i % 5)
            {
            case 0:
                key = 55;
                break;

            case 1:
                key = 110;
                break;

            case 2:
                key = 115;
                break;

            case 3:
                key = 30;
                break;

            default:
                key = 40;
                break;
            }
            // Each position takes its key from index modulo 5, so index 5 uses 55 again, the same
            // as index 0.
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
