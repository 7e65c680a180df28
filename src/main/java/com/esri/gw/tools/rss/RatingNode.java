/*
 * Captures the trimmed text of a rating element during SAX parsing. startElement resets rating to
 * empty and opens the node when the element matching strings[1] arrives while the node is closed
 * and has no child. endElement copies the current text into rating and closes the node on the
 * element matching strings[0].
 */
package com.esri.gw.tools.rss;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RatingNode extends Node {
	/**
	 * Starts as an empty string and is cleared each time the node opens.
	 */
	String rating = "";
	private static final String[] strings;
	
	public String getRating(){	
		return rating;
	}


  @Override
  public void startElement(String localName, Attributes attributes) throws SAXException{
	  if(localName.equalsIgnoreCase(strings[1])){
	    if(this.isTagClosed()){
	      if(this.child == null){
    	    rating = "";
    	    OpenTag();
	      }
	    }
	  }
	}
	
	@Override
	public void endElement(String localName) throws SAXException{	
	  // Runs on each end event, before the tag name is checked, so any later end event with
	  // non-null text replaces the stored rating.
	  if(text != null){
	    rating = text.toString().trim();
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
	    case 0: { key = (char) ( 0x7f ); break; }
	    case 1: { key = (char) ( 0x4c ); break; }
	    case 2: { key = (char) ( 0x43 ); break; }
	    case 3: { key = (char) ( 0x7e ); break; }
	    default: { key = (char) ( 0x12 ); break; }
	  }
	  ch[i] = (char) (ch[i] ^ key);
	}
}
// Each entry is copied into a char array, transformed character by character with a key chosen by
// index modulo five, then interned.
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
	    case 0: { key = (char) ( 0x7f ); break; }
	    case 1: { key = (char) ( 0x4c ); break; }
	    case 2: { key = (char) ( 0x43 ); break; }
	    case 3: { key = (char) ( 0x7e ); break; }
	    default: { key = (char) ( 0x12 ); break; }
	  }
	  ch[i] = (char) (ch[i] ^ key);
	}
}
values[1] = new String(ch).intern();
// The table becomes visible only after both entries are built, through the single assignment the
// final field allows.
strings = values; }
  
}
