package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpdatedNode extends Node {

	/**
	 * Set to "" in the constructor so getUpdated never returns null.
	 */
	String updated;

	public UpdatedNode() {
		super();
		updated = "";
	}

	public String getUpdated() {
		return updated;
	}

	@Override
	public void startElement(String name, Attributes attributes)
			throws SAXException {

		if(name.equalsIgnoreCase(tagNames[1])){
			if(isTagClosed()){
				if(child==null){
					
					OpenTag();
				}
			}
		}
		
	}

	@Override
	public void endElement(String name) throws SAXException {
		
		if(null!=text)
		{
			// The trimmed copy is taken at any end event where text is non-null, before the name
			// is compared.
			updated = text.toString().trim();
			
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

					// The key is chosen by i % 5, so i=0 uses 81 and i=8 uses 104.
					for (i = 0; i < bl; i++)
						switch (i % 5) {
						case 0:
							b[i] = (char)(b[i] ^  81);
							break;
						case 1:
							b[i] = (char)(b[i] ^  3);
							break;
						case 2:
							b[i] = (char)(b[i] ^  38);
							break;
						case 3:
							b[i] = (char)(b[i] ^  104);
							break;
						default:
							b[i] = (char)(b[i] ^  6);
						};
					tn[0] = new String(b).intern();

					b = "".toCharArray();
					bl = b.length;

					// The same cycle produces tagNames[1], the name that opens the node.
					for (i = 0; i < bl; i++)
						switch (i % 5) {
						case 0:
							b[i] = (char)(b[i] ^  81);
							break;
						case 1:
							b[i] = (char)(b[i] ^  3);
							break;
						case 2:
							b[i] = (char)(b[i] ^  38);
							break;
						case 3:
							b[i] = (char)(b[i] ^  104);
							break;
						default:

							b[i] = (char)(b[i] ^  6);
						};
					tn[1] = new String(b).intern();
		tagNames = tn;
	}

}
