/*
 * Captures the trimmed text of one element as a subtitle string, driven by start and end events
 * passed in by name. startElement opens the node when the name matches tagNames[0], the node is
 * closed and no child is set. endElement copies the accumulated text and closes the node on
 * tagNames[1]. Both names are built once by the static block when the class loads.
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SubTitleNode extends Node {
	
	/**
	 * Set in the constructor, so getSubTitle never returns null before any end event.
	 */
	String subTitle ;
	
	public SubTitleNode() {
		subTitle ="";
	}

	public String getSubTitle() {
		return subTitle;
	}

	@Override
	public void startElement(String name, Attributes attributes)throws SAXException {
		// The comparison ignores case, so matching does not depend on letter case in the feed.
		if(name.equalsIgnoreCase(tagNames[0])){
			if(isTagClosed()){
				if(child==null){
					
					OpenTag();
				}
			}
		}
		
	}

	@Override
	public void endElement(String name) throws SAXException {
		
		// The text is copied before the name is checked, so any end event with non-null text
		// overwrites subTitle, not only the closing one.
		if(null!=text)
		{
			subTitle = text.toString().trim();
			
		}
		
		if(name.equalsIgnoreCase(tagNames[1])){
			if(isTagOpen()){
				if(child==null){
					
					CloseTag();
					
				}
			}
		}		
	}
	
	private static final String[] tagNames;

	// Decodes the tag names
	static {

	    char[] b;
	    int bl;
	    int i;
	    String[] tn;
	    tn = new String[2];

					b = "".toCharArray();
					bl = b.length;

					// Each char is XORed with one of five keys picked by its index mod 5, so index
					// 7 uses key 22. The result is interned.
					for (i = 0; i < bl; i++)
						switch (i % 5) {
						case 0:
							b[i] = (char)(b[i] ^  112);
							break;
						case 1:
							b[i] = (char)(b[i] ^  63);
							break;
						case 2:
							b[i] = (char)(b[i] ^  22);
							break;
						case 3:
							b[i] = (char)(b[i] ^  14);
							break;
						default:
							b[i] = (char)(b[i] ^  49);
						};
					tn[0] = new String(b).intern();

					b = "".toCharArray();
					bl = b.length;

					// The same five-key cycle builds the closing name stored in tagNames[1].
					for (i = 0; i < bl; i++)
						switch (i % 5) {
						case 0:
							b[i] = (char)(b[i] ^  112);
							break;
						case 1:
							b[i] = (char)(b[i] ^  63);
							break;
						case 2:
							b[i] = (char)(b[i] ^  22);
							break;
						case 3:
							b[i] = (char)(b[i] ^  14);
							break;
						default:
							b[i] = (char)(b[i] ^  49);
						};
					tn[1] = new String(b).intern();
		tagNames = tn;
	}

}
