/*
 * Captures the trimmed text of a publication-date element during SAX parsing. startElement clears
 * pubDate and opens the node when the element matching strings[1] arrives while the node is closed
 * and has no child. endElement copies the current text into pubDate and then closes the node on
 * the element matching strings[0].
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PubDateNode extends Node {
	
	/**
	 * Starts as an empty string and is reset to empty each time the node opens.
	 */
	String pubDate = "";
	private static final String[] strings;
	
	public String getPubDate(){
		return pubDate;
	}

  @Override
  public void startElement(String localName, Attributes attributes) throws SAXException{
	  if(localName.equalsIgnoreCase(strings[1])){
	    if(this.isTagClosed()){
	      if(this.child == null){
    	    pubDate = "";
    	    OpenTag();
	      }
	    }
	  }
	}
	
	@Override
	public void endElement(String localName) throws SAXException{	
	  // This runs on every end event, before the tag name is checked, so any later end event with
	  // non-null text overwrites the stored date.
	  if(text != null){
	    pubDate = text.toString().trim();
	  }
	  if(localName.equalsIgnoreCase(strings[0])){
	    if(isTagOpen()){
	    	if(this.child == null){
	    	  CloseTag();
	    	}
	    }
	  }
	}


  // string table, each entry XOR-decoded with a repeating five-value key
  static  { String[] values = new String[ 2 ];
StringBuffer sb = new StringBuffer();
sb.append( "" );
char[] ch = new char[sb.length()];
sb.getChars( 0, sb.length(), ch, 0 );
{
  char key = (char) 0;
  int i = 0;
	for ( ;  i < ch.length;  i++ ) {
	  switch( i % 5 ) {
	    case 0: { key = (char) ( 0x1c ); break; }
	    case 1: { key = (char) ( 0x53 ); break; }
	    case 2: { key = (char) ( 0x63 ); break; }
	    case 3: { key = (char) ( 0x53 ); break; }
	    default: { key = (char) ( 0x31 ); break; }
	  }
	  ch[i] = (char) (ch[i] ^ key);
	}
}
// Each entry is built by copying the buffer into a char array, transforming it in place by index
// modulo five, and interning the result.
values[0] = new String(ch).intern();
sb = new StringBuffer();
sb.append( "" );
ch = new char[sb.length()];
sb.getChars( 0, sb.length(), ch, 0 );
{
  char key = (char) 0;
  int i = 0;
	for ( ;  i < ch.length;  i++ ) {
	  switch( i % 5 ) {
	    case 0: { key = (char) ( 0x1c ); break; }
	    case 1: { key = (char) ( 0x53 ); break; }
	    case 2: { key = (char) ( 0x63 ); break; }
	    case 3: { key = (char) ( 0x53 ); break; }
	    default: { key = (char) ( 0x31 ); break; }
	  }
	  ch[i] = (char) (ch[i] ^ key);
	}
}
values[1] = new String(ch).intern();
// Assigned only after both entries exist, since the final field allows a single assignment.
strings = values; }
}
