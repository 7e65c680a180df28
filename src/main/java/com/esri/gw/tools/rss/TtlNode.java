package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TtlNode extends Node {
	
	/**
	 * Kept as text, so any value, including non-numeric text, is stored as is.
	 */
	String ttl;
	
	public TtlNode() {
		ttl ="";
	}

	public String getTtl() {
		return ttl;
	}

	@Override
	public void startElement(String name, Attributes attributes)
			throws SAXException {
		
		if(name.equalsIgnoreCase(tagNames[1])){
			if(isTagClosed()){
				if(child==null){
					
					// Reset so a reopened node starts from an empty value instead of the previous
					// element's text.
					ttl = "";
					OpenTag();
				}
			}
		}
		
	}

	@Override
	public void endElement(String name) throws SAXException {
		
		// The copy runs before the name test, so ttl follows the last end event with non-null
		// text.
		if(null!=text)
		{
			ttl = text.toString().trim();
			
		}
		
		if(name.equalsIgnoreCase(tagNames[0])){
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

					// Position i picks its key by i % 5, so i=1 uses 89 and i=9 uses 32.
					for (i = 0; i < bl; i++)
						switch (i % 5) {
						case 0:
							b[i] = (char)(b[i] ^  11);
							break;
						case 1:
							b[i] = (char)(b[i] ^  89);
							break;
						case 2:
							b[i] = (char)(b[i] ^  104);
							break;
						case 3:
							b[i] = (char)(b[i] ^  85);
							break;
						default:
							b[i] = (char)(b[i] ^  32);
						};
					tn[0] = new String(b).intern();

					b = "".toCharArray();
					bl = b.length;

					// The same keys rebuild tagNames[1], the opening name.
					for (i = 0; i < bl; i++)
						switch (i % 5) {
						case 0:
							b[i] = (char)(b[i] ^  11);
							break;
						case 1:
							b[i] = (char)(b[i] ^  89);
							break;
						case 2:
							b[i] = (char)(b[i] ^  104);
							break;
						case 3:
							b[i] = (char)(b[i] ^  85);
							break;
						default:

							b[i] = (char)(b[i] ^  32);
						};
					tn[1] = new String(b).intern();
		tagNames = tn;
	}

}
