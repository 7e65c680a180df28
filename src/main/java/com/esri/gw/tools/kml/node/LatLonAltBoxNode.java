/*
 * Builds a LatLonAltBox from SAX start and end events for one element and its nested children.
 * startElement creates a fresh box when the opening tag arrives while this node is closed. After
 * that, each recognised nested name creates a child node, and events go to that child until it
 * closes. endElement copies the closed child's value into the box, then clears the child. The
 * node's own closing tag closes it only when no child is active.
 */
package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.LatLonAltBox;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LatLonAltBoxNode extends Node {

  /**
   * Replaced by a new box each time the opening tag is accepted; getLatLonAltBox returns the box
   * from the latest opening, or null if none has happened.
   */
  LatLonAltBox         latLonAltBox;

  /**
   * Positions are fixed: index 3 opens this node, index 8 closes it, and each other index selects
   * one child node type.
   */
  private static final String[] tagNames;

  // Tag names are stored XOR-masked and unmasked when the class is loaded.
  static {
    {
      String[] encoded = { "", "", "", "", "", "", "", "", "" };
      String[] myTemp = new String[9];
      for(int i = 0; i < encoded.length; i++) {
        char c[] = encoded[i].toCharArray();
        int iVal;
        for(int j = 0, length = c.length; length > j; j++) {
          // The mask key cycles every five characters, chosen by j % 5.
          switch(j % 5) {
            case 0:
              iVal = 5;
            break;
            case 1:
              iVal = 52;
            break;
            case 2:
              iVal = 109;
            break;
            case 3:
              iVal = 13;
            break;
            default:
              iVal = 23;
            break;
          }
          c[j] = (char)(c[j]^iVal);
        }
        myTemp[i] = new String(c).intern();
      }
      tagNames = myTemp;
    }
  }

  public LatLonAltBoxNode(Utils tools) {
    setBodyStore( false );
    this.utils = tools;
  }

  public LatLonAltBox getLatLonAltBox() {
    return this.latLonAltBox;
  }

  @Override
  public void startElement( String name, Attributes attributes ) throws SAXException
  {
    // A new box starts only when this node is closed and no child is active; otherwise the name is
    // handled like any nested element below.
    if ( name.equalsIgnoreCase( this.tagNames[ 3 ] ) && isTagClosed() && ( this.child == null ) )
    {
      this.latLonAltBox = new LatLonAltBox();
      OpenTag();
      return;
    }

    // A child is picked only when none is active, so nested events keep going to the current child
    // until it closes; an unmatched name leaves child null and the event is ignored.
    if ( this.child == null )
    {
      if ( name.equalsIgnoreCase( tagNames[ 0 ] ) )
      {
        this.child = new NorthNode( this.utils );
      }
      else if ( name.equalsIgnoreCase( tagNames[ 4 ] ) )
      {
        this.child = new SouthNode( this.utils );
      }
      else if ( name.equalsIgnoreCase( tagNames[ 1 ] ) )
      {
        this.child = new EastNode( this.utils );
      }
      else if ( name.equalsIgnoreCase( tagNames[ 7 ] ) )
      {
        this.child = new WestNode( this.utils );
      }
      else if ( name.equalsIgnoreCase( tagNames[ 2 ] ) )
      {
        this.child = new MinAltitudeNode( this.utils );
      }
      else if ( name.equalsIgnoreCase( tagNames[ 5 ] ) )
      {
        this.child = new MaxAltitudeNode( this.utils );
      }
      else if ( name.equalsIgnoreCase( tagNames[ 6 ] ) )
      {
        this.child = new AltitudeModeNode( this.utils );
      }
    }

    if ( this.child != null )
    {
      // The child also receives the start event that created it, so it can open its own tag.
      this.child.startElement( name, attributes );
    }
  }

  @Override
  public void endElement( String name ) throws SAXException
  {
	    if ( this.child != null )
	    {
	      this.child.endElement( name );
	      // The value is copied only once the child reports its tag closed; before that, end
	      // events are just passed down.
	      if ( this.child.isTagClosed() )
	      {
	        if ( this.child instanceof NorthNode )
	        {
	          NorthNode north = (NorthNode)this.child;
	          this.latLonAltBox.setNorth( north.getNorth() );
	        }
	        else if ( this.child instanceof SouthNode )
	        {
	          SouthNode south = (SouthNode)this.child;
	          this.latLonAltBox.setSouth( south.getSouth() );
	        }
	        else if ( this.child instanceof EastNode )
	        {
	          EastNode east = (EastNode)this.child;
	          this.latLonAltBox.setEast( east.getEast() );
	        }
	        else if ( this.child instanceof WestNode )
	        {
	          WestNode west = (WestNode)this.child;
	          this.latLonAltBox.setWest( west.getWest() );
	        }
	        else if ( this.child instanceof MinAltitudeNode )
	        {
	          MinAltitudeNode minAltitude = (MinAltitudeNode)this.child;
	          this.latLonAltBox.setMinAltitude( minAltitude.getMinAltitude() );
	        }
	        else if ( this.child instanceof MaxAltitudeNode )
	        {
	          MaxAltitudeNode maxAltitude = (MaxAltitudeNode)this.child;
	          this.latLonAltBox.setMaxAltitude( maxAltitude.getMaxAltitude() );
	        }
	        else if ( this.child instanceof AltitudeModeNode )
	        {
	          AltitudeModeNode altitudeMode = (AltitudeModeNode)this.child;
	          this.latLonAltBox.setAltitudeMode( altitudeMode.getAltitudeMode() );
	        }

	        // Clearing the child lets the next sibling element be matched in startElement.
	        this.child = null;
	      }
	      // Returning here means the closing-tag check below is skipped for any event handled by a
	      // child, including the one that closed it.
	      return;
	    }

	    if ( name.equalsIgnoreCase( this.tagNames[ 8 ] ) && isTagOpen() && ( this.child == null ) ) {
	      CloseTag();
	    }
	  }

}
