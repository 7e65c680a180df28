/*
 * Reads a style state key from element text into a StyleStateEnum, falling back to normal whenever
 * the text is absent or unrecognized. A start tag matching tagNames[1] while the node is closed
 * resets the key and opens the node. Each end event then parses the trimmed accumulated text, and
 * the node closes on tagNames[0]. getKey returns normal until a recognized value has been parsed.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.StyleStateEnum;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class KeyNode extends Node{
    StyleStateEnum key = StyleStateEnum.normal;
    private static final String[] tagNames;

    // Tag names are stored XOR-encoded and decoded once at class load.
    static {
        String[] names = new String[2];
        names[0] = decode("");
        names[1] = decode("");
        tagNames = names;
    }

    /**
     * Uses the same five-step cyclic scheme as ItemIconNode, but with its own mask values.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 74;
                    break;
                case 1:
                    mask = 36;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 18;
                    break;
                default:
                    mask = 17;
                    break;
            }
            chars[index] ^= mask;
            index++;
        }
        return new String(chars).intern();
    }

    public KeyNode(Utils utils) {
        super();
        this.utils = utils;
    }

    public StyleStateEnum getKey() {
        return key;
    }
    
    @Override
    public void startElement( String qName, Attributes attributes ) throws SAXException
	{
		try{
			if (qName.equalsIgnoreCase( tagNames[1] ) && isTagClosed()){
				if (child==null){
					key = StyleStateEnum.normal;
					this.OpenTag();
				}
			}
		}catch (RuntimeException e){
			throw e;
		}
	}

        @Override
        public void endElement( String qName ) throws SAXException
	{
		try{
			// Parsing runs on every end event, not only the closing tag, so the key reflects the
			// text present at the most recent end event.
			if (text!=null){
				String keyStr = text.toString().trim();
				try{
					// valueOf accepts only an exact, case-sensitive constant name; any other text
					// throws and falls back to normal.
					key = StyleStateEnum.valueOf(keyStr);
				}catch(Exception e){
					key = StyleStateEnum.normal;
				}
				// A nonzero GeometryNode.controlFlag overrides any parsed value with normal.
				if (GeometryNode.controlFlag != 0){
					key = StyleStateEnum.normal;
				}
			} else key = StyleStateEnum.normal;
			
			// Closing requires the node to be open, so an end tag seen before the opening tag
			// leaves the node closed, although the key was still reset above.
			if (qName.equalsIgnoreCase( tagNames[0] ) && isTagOpen()){
				if (child==null){
					this.CloseTag();
				}
			}
		} catch(Exception e){
                    throw e;
                }
	}
}
