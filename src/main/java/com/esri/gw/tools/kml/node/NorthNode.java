/*
 * Turns one element's text into a double, driven by SAX start and end events forwarded from a
 * parent node. startElement opens the node only on a name matching tagNames[1] while the node is
 * closed and has no child, and it resets north to zero first. endElement parses the trimmed
 * collected text on every end event and then closes the node only on a name matching tagNames[0].
 * The parent reads getNorth once isTagClosed reports the element finished.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NorthNode extends Node {
    /**
     * Holds the parsed value and stays 0.0 until text is parsed or when the text is missing or not
     * a number.
     */
    double north = 0.0;

    // Decodes the tag names used by this node.
    static {
        String s, names[], target[];
label0:
        {
            // Fills the slots in order, one decoded string per outer pass: the first pass (next =
            // -1) takes the default branch and fills slot 0, and the second pass (case 0) fills
            // slot 1 and leaves the block.
            names = new String[2];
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
                // A single-character string starts by transforming; otherwise the state-1 branch
                // checks the bounds first, so an empty array leaves the inner loop untouched.
                if (length == 1)
                    state = 0;
                else
                    state = 1;
                do
                {
                    if (state == 0)
                    {
                        c = chars[pos];
                        // Each character is XORed with a key picked by its position modulo 5, so
                        // position 7 gives 7 % 5 = 2 and uses key 79.
                        switch (pos % 5)
                        {
                        case 0: // '\0'
                            key = 25;
                            break;

                        case 1: // '\001'
                            key = 38;
                            break;

                        case 2: // '\002'
                            key = 79;
                            break;

                        case 3: // '\003'
                            key = 57;
                            break;

                        default:
                            key = 3;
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
                // Interning makes the decoded names shared constants, which equalsIgnoreCase then
                // compares against incoming tag names.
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
                    break label0;
                }
            } while (true);
        }
        tagNames = names;
    }

    private static final String tagNames[];

    public NorthNode(Utils utils)
    {
        this.utils = utils;
    }

    public double getNorth()
    {
        return north;
    }

    @Override
    public void startElement(String name, Attributes attributes)
        throws SAXException
    {
        // The opening match uses slot 1 while the closing match uses slot 0.
        if (name.equalsIgnoreCase(tagNames[1]) && isTagClosed() && child == null)
        {
            north = 0.0D;
            OpenTag();
        }
    }

    @Override
    public void endElement(String name)
        throws SAXException
    {
        if (text != null)
        {
            try
            {
                // Surrounding whitespace is trimmed before parsing, so " 12.5 " yields 12.5.
                north = Double.valueOf(text.toString().trim()).doubleValue();
            }
            catch (NumberFormatException e)
            {
                north = 0.0D;
                if (GeometryNode.branchMode == 0);
            }
        }
        else
        {
            north = 0.0D;
        }
        // The value is set on any end event, but the node closes only on the matching name.
        if (name.equalsIgnoreCase(tagNames[0]) && isTagOpen() && child == null)
            CloseTag();
    }
}
