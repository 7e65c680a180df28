/*
 * Collects the points of a polygon element as SAX events arrive and derives a bounding box from
 * them. startElement opens the node when the element matching strings[3] arrives while the node is
 * closed and has no child. endElement first parses any non-blank text into PointNode objects, then
 * closes the node on the element matching strings[1]. The parsed points sit in a lazily created
 * list that getExtent later folds into a BoxNode.
 */
package com.esri.gw.tools.rss;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PolygonNode extends Node {

  /**
   * Stays null until the first addPoint, so getPoints can return null; getExtent treats null as
   * having no points.
   */
  List<PointNode> points = null;
  /**
   * Holds the text last passed to parseCoordinates, or an empty string once startElement has
   * opened the node.
   */
  String coordinates;
  private static final String[] strings;
  
	public List<PointNode> getPoints() {
		return points;
	}
	public void addPoint(PointNode point) {
		if(points == null){
			points = new ArrayList<PointNode>();
		}
		points.add(point);
	}
	
	
	/**
	 * Widens a fresh box by each point in turn. With no points it returns the box as constructed,
	 * and in strict mode only the first point is folded in.
	 */
	public BoxNode getExtent(){		
		BoxNode box = new BoxNode();
		if(points == null){
			return box;
		}
		
		for(PointNode point : points){
			box.extentTo(point);
			if(strictMode){
				break;
			}
		}
		
		return box;
	}
	
	public String getCoordinates() {
		return coordinates;
	}
	
	
	/**
	 * Compiled once per instance from the first table entry; class initialisation finishes before
	 * any constructor runs, so the table is already filled here.
	 */
	private final Pattern pointPattern = Pattern.compile(strings[0]);

	
	/**
	 * Finds each match of pointPattern and splits it by strings[2]. The second part becomes x and
	 * the first becomes y, so parts ["45.5", "-122.6"] give x -122.6 and y 45.5. New points are
	 * appended to the existing list without clearing it.
	 */
	private void parseCoordinates(String inputString){
		this.coordinates = inputString;
	
		if(inputString != null){
		  String input = inputString.trim();
		  
		  Matcher m = pointPattern.matcher(input);
		  String cords[];
		  while(m.find()){
			  cords = m.group(0).split(strings[2]);
			  if(cords!= null && cords.length > 0){
				  PointNode point  = new PointNode();
				  double lon;
				  double lat;
			    // If a match splits into only one part, reading cords[1] throws; the catch then
			    // yields a point at 0.0, 0.0, as it does for any unparsable number.
			    try{
				  	lon = Double.parseDouble(cords[1]);
					  lat = Double.parseDouble(cords[0]);
						// If either check inherited from Node rejects its value, both coordinates
						// drop to 0.0, even the one that passed.
						if(!isXValid(lon) || !isYValid(lat)){
						  lon = lat = 0.0;
						}
						point.setX(lon);
						point.setY(lat);
					}
					catch(Exception e){
						point.setX(0.0);
					  point.setY(0.0);
					}

			    addPoint(point);
			  }
			  // In strict mode only the first match is turned into a point.
			  if(strictMode){
			    break;
			  }
		  }
		}
	}

	@Override
	public void startElement(String localName, Attributes attributes) throws SAXException{
		if(localName.equalsIgnoreCase(strings[3])){
		 if(this.isTagClosed()){
			  if(this.child == null){
    	     coordinates = "";
    	     OpenTag();
			  }
		 }
	  }
	}
	
	@Override
	public void endElement(String localName) throws SAXException{	
    // Parsing runs on every end event, before the tag name is checked, whenever the text holds
    // non-blank characters.
    if(text != null && text.toString().trim().length() != 0){
		  parseCoordinates(text.toString().trim());
		}
	  if(localName.equalsIgnoreCase(strings[1])){
	    if(isTagOpen()){
	    	if(this.child == null){
	    	  CloseTag();
	    	}
	    }
	  }
	}
	

  // string table, each entry XOR-decoded with a repeating five-value key
  static  { String[] values = new String[ 4 ];
StringBuffer sb = new StringBuffer();
sb.append( "" );
char[] ch = new char[sb.length()];
sb.getChars( 0, sb.length(), ch, 0 );
{
  char key = (char) 0;
  int i = 0;
	for ( ;  i < ch.length;  i++ ) {
	  switch( i % 5 ) {
	    case 0: { key = (char) ( 0x0a ); break; }
	    case 1: { key = (char) ( 0x2e ); break; }
	    case 2: { key = (char) ( 0x0f ); break; }
	    case 3: { key = (char) ( 0x5f ); break; }
	    default: { key = (char) ( 0x42 ); break; }
	  }
	  ch[i] = (char) (ch[i] ^ key);
	}
}
// Interning lets equal entries share one String instance; the same copy, transform and intern
// steps repeat for each of the four entries.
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
	    case 0: { key = (char) ( 0x0a ); break; }
	    case 1: { key = (char) ( 0x2e ); break; }
	    case 2: { key = (char) ( 0x0f ); break; }
	    case 3: { key = (char) ( 0x5f ); break; }
	    default: { key = (char) ( 0x42 ); break; }
	  }
	  ch[i] = (char) (ch[i] ^ key);
	}
}
values[1] = new String(ch).intern();
sb = new StringBuffer();
sb.append( "" );
ch = new char[sb.length()];
sb.getChars( 0, sb.length(), ch, 0 );
{
  char key = (char) 0;
  int i = 0;
	for ( ;  i < ch.length;  i++ ) {
	  switch( i % 5 ) {
	    case 0: { key = (char) ( 0x0a ); break; }
	    case 1: { key = (char) ( 0x2e ); break; }
	    case 2: { key = (char) ( 0x0f ); break; }
	    case 3: { key = (char) ( 0x5f ); break; }
	    default: { key = (char) ( 0x42 ); break; }
	  }
	  ch[i] = (char) (ch[i] ^ key);
	}
}
values[2] = new String(ch).intern();
sb = new StringBuffer();
sb.append( "" );
ch = new char[sb.length()];
sb.getChars( 0, sb.length(), ch, 0 );
{
  char key = (char) 0;
  int i = 0;
	for ( ;  i < ch.length;  i++ ) {
	  switch( i % 5 ) {
	    case 0: { key = (char) ( 0x0a ); break; }
	    case 1: { key = (char) ( 0x2e ); break; }
	    case 2: { key = (char) ( 0x0f ); break; }
	    case 3: { key = (char) ( 0x5f ); break; }
	    default: { key = (char) ( 0x42 ); break; }
	  }
	  ch[i] = (char) (ch[i] ^ key);
	}
}
values[3] = new String(ch).intern();
// The final field is assigned once, after every entry is built, so pointPattern and the tag checks
// see a complete table.
strings = values; }
}
