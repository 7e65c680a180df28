/*
 * Reads one element's text as a true/false flag for a SAX-driven node tree. startElement opens the
 * node on a name matching tagNames[0] when it is closed with no child, and clears open. endElement
 * sets open from the trimmed collected text, then closes the node only on a name matching
 * tagNames[2]'s neighbour slot, tagNames[1]. Three decoded strings fill tagNames: slot 0 and slot
 * 1 are the opening and closing names and slot 2 is the keyword compared with the text. The result
 * is read through getOpen after the element closes.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OpenNode extends Node {
    /**
     * Starts false and is set only in endElement, where every path that lacks text or runs with a
     * nonzero branch mode leaves it false.
     */
    boolean open;

    // Decodes the tag names used by this node.
    static {
        String s, names[], target[];
label0:
        {
            // Three passes fill slots 0, 1 and 2 in order: next = -1 goes to the default branch,
            // then case 0 and case 1, the last of which exits the labelled block.
            names = new String[3];
            target = names;
            byte index = 0;
            s = "";
            int next = -1;
            do
            {
                String encoded = s;
                int current = next;
                char chars[] = encoded.toCharArray();
                int length = chars.length;
                int pos = 0;
                char c;
                int key;
                byte state;
                if (length == 1)
                    state = 0;
                else
                    state = 1;
                do
                {
                    if (state == 0)
                    {
                        c = chars[pos];
                        // Each character is XORed with a key picked by position modulo 5; for
                        // example position 4 falls to the default branch and uses key 126.
                        switch (pos % 5)
                        {
                        case 0: // '\0'
                            key = 56;
                            break;

                        case 1: // '\001'
                            key = 72;
                            break;

                        case 2: // '\002'
                            key = 1;
                            break;

                        case 3: // '\003'
                            key = 38;
                            break;

                        default:
                            key = 126;
                            break;
                        }
                        chars[pos] = (char)(c ^ key);
                        pos++;
                        if (length != 0)
                            state = 1;
                        continue;
                    }
                    if (length > pos)
                    {
                        state = 0;
                        continue;
                    }
                    break;
                } while (true);
                // The decoded text is interned so it is one shared instance for later comparisons.
                s = (new String(chars)).intern();
                switch (current)
                {
                default:
                    target[index] = s;
                    target = names;
                    index = 1;
                    s = "";
                    next = 0;
                    break;

                case 0: // '\0'
                    target[index] = s;
                    target = names;
                    index = 2;
                    s = "";
                    next = 1;
                    break;

                case 1: // '\001'
                    target[index] = s;
                    break label0;
                }
            } while (true);
        }
        tagNames = names;
    }

    private static final String tagNames[];

    public OpenNode(Utils utils)
    {
        open = false;
        this.utils = utils;
    }

    public boolean getOpen()
    {
        return open;
    }

    @Override
    public void startElement(String name, Attributes attributes)
        throws SAXException
    {
        if (name.equalsIgnoreCase(tagNames[0]) && isTagClosed() && child == null)
        {
            open = false;
            OpenTag();
        }
    }

    @Override
    public void endElement(String name)
        throws SAXException
    {
        // The branch mode is read once so the same value governs the whole end event.
        int mode = GeometryNode.branchMode;
        if (text != null)
        {
            String value = text.toString().trim();
            // An empty value or the matching keyword marks the node as open.
            if (value.equalsIgnoreCase("") || value.equalsIgnoreCase(tagNames[2]))
                open = true;
            else
                open = false;
        }
        // This check runs after the text test, so a nonzero branch mode overrides a matching
        // keyword and forces open back to false.
        if (text == null || mode != 0)
            open = false;
        // Only the closing name finishes the node; other end events still recompute open from the
        // current text.
        if (name.equalsIgnoreCase(tagNames[1]) && isTagOpen() && child == null)
            CloseTag();
    }
}
