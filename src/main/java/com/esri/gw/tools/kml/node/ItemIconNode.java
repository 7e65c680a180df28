/*
 * Builds an ItemIcon from SAX events, acting as one handler in a tree of nested node handlers. A
 * start tag matching tagNames[2] while this node is closed creates a fresh ItemIcon and opens the
 * node. Later matching tags start a StateNode or HRefNode child, and every event goes to that
 * child until it reports closed. When an HRefNode child closes, its value becomes the icon's href,
 * and the node itself closes on tagNames[3].
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.ItemIcon;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemIconNode extends Node{
    
    /**
     * Null until the opening tag is seen, and replaced by a new instance each time the node
     * reopens.
     */
    ItemIcon itemIcon;
    private static final String[] tagNames;

    // Tag names are stored XOR-encoded and decoded once at class load.
    static {
        String[] names = new String[4];
        names[0] = decode("");
        names[1] = decode("");
        names[2] = decode("");
        names[3] = decode("");
        tagNames = names;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key cycles with period five over the character index; index 7, for example, uses
            // the case for 7 % 5 = 2.
            switch (index % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[index] ^= key;
            index++;
        }
        return new String(chars).intern();
    }

    public ItemIconNode(Utils utils) {
        super();
        setBodyStore(false);
        this.utils = utils;
    }

    public ItemIcon getItemIcon() {
        return itemIcon;
    }
    
    @Override
    public void startElement( String qName, Attributes attributes ) throws SAXException
	{
		
		try{
			// Because of the child check, a matching tag that arrives while a child is active goes
			// to that child instead of restarting the icon.
			if (qName.equalsIgnoreCase( tagNames[2] ) && isTagClosed()){
				if (child==null){
					itemIcon = new ItemIcon();
					this.OpenTag();
				}
			}else if (child==null && qName.equalsIgnoreCase( tagNames[0] )){
				child = new StateNode(utils);
				// With GeometryNode.controlFlag nonzero, a tag equal to both tagNames[0] and
				// tagNames[1] gets an HRefNode rather than a StateNode.
				if (GeometryNode.controlFlag != 0 && qName.equalsIgnoreCase( tagNames[1] )){
					child = new HRefNode(utils);
				}
			}else if (child==null && qName.equalsIgnoreCase( tagNames[1] )){
				child = new HRefNode(utils);
			}

			if (child!=null){
                            // A new child receives the same start tag so it can open itself, and
                            // an already active child gets every nested start tag.
                            child.startElement( qName, attributes );
			}
		}catch (SAXException e){
			throw e;
		}
	}

        @Override
        public void endElement( String qName ) throws SAXException
	{
		
		try{
			if (child!=null){
                            child.endElement( qName );
				// StateNode results are dropped and only an HRefNode contributes; clearing child
				// lets the next sibling tag create a fresh handler.
				if (child.isTagClosed()){
					if(child instanceof StateNode){
						//Ignore	
					}else if (child instanceof HRefNode){
						HRefNode hRef = (HRefNode)child;
						itemIcon.setHref(hRef.getHRef());
					}
					child=null;
				}
			}else if (qName.equalsIgnoreCase( tagNames[3] ) && isTagOpen()){
				this.CloseTag();
			}
		}catch (SAXException e){
			throw e;
		}
	}
}
