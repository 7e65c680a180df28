/*
 * Parses one element's text as a double minimum altitude, following SAX-style startElement and
 * endElement calls. startElement resets the value to 0.0 and opens the node, provided isTagClosed
 * passes and no child is set. endElement parses the inherited text buffer, then closes the node
 * when the closing name matches. Both names come from tagNames, which the static initializer fills
 * once.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MinAltitudeNode extends Node {

    /**
     * Defaults to 0.0, which getMinAltitude also reports after absent or unparsable text.
     */
    double minAltitude = 0.0;

    public MinAltitudeNode(Utils utils) {
        this.utils = utils;
    }

    public double getMinAltitude() {
        return minAltitude;
    }

    @Override
    public void startElement(String name, Attributes attributes) throws SAXException {

        // A start that arrives while isTagClosed is false or a child is set is ignored, and it
        // leaves minAltitude untouched.
        if (name.equalsIgnoreCase(tagNames[0])) {

            if (!isTagClosed()) {
                return;
            }

            if (child != null) {
                return;
            }

            minAltitude = 0.0;
            OpenTag();
        }


    }

    @Override
    public void endElement(String name) throws SAXException {
        // Missing or non-numeric text yields 0.
        if (this.text != null) {
            try {
                // The trimmed text "  1500.5 " gives 1500.5, and "1e3" gives 1000.0. Text such as
                // "high" throws and falls through to 0.0.
                minAltitude = Double.valueOf(this.text.toString().trim());
            } catch (NumberFormatException nfe) {
                minAltitude = 0.0;
            }
        } else {
            minAltitude = 0.0;
        }

        // Parsing happens above this name check, so any end element seen while text is non-null
        // overwrites minAltitude, even one that does not close this node.
        if (name.equalsIgnoreCase(tagNames[1])) {
            if (!isTagOpen()) {
                return;
            }

            if (child != null) {
                return;
            }


            CloseTag();
        }


    }

    private static final String[] tagNames;

    static {
        // Decodes the XOR-obfuscated strings that element names are compared against.
        String[] tags = new String[2];
        String[] tagsAlias = tags; 
        int index = 0; 
        String source = "";
        int state = -1;
        decode:
        while (true) {
            // Two passes fill the two slots. With state -1 the loop writes slot 0, then sets index
            // to 1 and state to 0. With state 0 it writes slot 1, assigns tagNames and leaves the
            // labeled loop.
            int prevState = state;
            char[] chars = source.toCharArray();
            int f      = chars.length;
            int p      = 0;
            int l      = f;
            char[] c   = chars;
            int b      = (f != 1? 1:0);
            while (true) {
                if (b != 0) {
                    if (l <= p) {
                        break;
                    }
                    b = 0;
                    continue;
                }

                char[] charsAlias = c;
                int p_ = p;
                while (true) {
                    int num = 0;
                    // Each character is XORed in place with a value picked by its position modulo
                    // 5, so position 6 uses the case 1 value.
                    switch (p % 5) {
                        case 0: num = 88;  break;
                        case 1: num = 15;  break;
                        case 2: num = 103;  break;
                        case 3: num = 24;   break;
                        default:  num = 85 ; 
                    }

                    charsAlias[p_] = (char) (charsAlias[p_] ^ num);
                    p++;
                    if (l != 0) {
                        break;
                    }
                    charsAlias = c;
                    p_ = l;
                }

                b = 1;
            }
            
            // The interned string is the one stored into the current slot.
            String string = new String(c).intern();
            switch (prevState) {
                case 0:  tagsAlias[index] = string;
                    tagNames = tags;
                    break decode;
                default:  tagsAlias[index] = string;
                    tagsAlias = tags;
                    index = 1;
                    source = "";
                    state = 0;
            }
        }
    }
}
