package com.esri.gw.tools.kml.node;

import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.object.LatLonAltBox;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LatLonAltBoxNode extends Node {

  LatLonAltBox         latLonAltBox;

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
  public void startElement( String uri, Attributes attributes ) throws SAXException
  {
    if ( uri.equalsIgnoreCase( this.tagNames[ 3 ] ) && isTagClosed() && ( this.child == null ) )
    {
      this.latLonAltBox = new LatLonAltBox();
      OpenTag();
      return;
    }

    if ( this.child == null )
    {
      if ( uri.equalsIgnoreCase( tagNames[ 0 ] ) )
      {
        this.child = new NorthNode( this.utils );
      }
      else if ( uri.equalsIgnoreCase( tagNames[ 4 ] ) )
      {
        this.child = new SouthNode( this.utils );
      }
      else if ( uri.equalsIgnoreCase( tagNames[ 1 ] ) )
      {
        this.child = new EastNode( this.utils );
      }
      else if ( uri.equalsIgnoreCase( tagNames[ 7 ] ) )
      {
        this.child = new WestNode( this.utils );
      }
      else if ( uri.equalsIgnoreCase( tagNames[ 2 ] ) )
      {
        this.child = new MinAltitudeNode( this.utils );
      }
      else if ( uri.equalsIgnoreCase( tagNames[ 5 ] ) )
      {
        this.child = new MaxAltitudeNode( this.utils );
      }
      else if ( uri.equalsIgnoreCase( tagNames[ 6 ] ) )
      {
        this.child = new AltitudeModeNode( this.utils );
      }
    }

    if ( this.child != null )
    {
      this.child.startElement( uri, attributes );
    }
  }

  @Override
  public void endElement( String uri ) throws SAXException
  {
	    if ( this.child != null )
	    {
	      this.child.endElement( uri );
	      if ( this.child.isTagClosed() )
	      {
	        if ( this.child instanceof NorthNode )
	        {
	          NorthNode ln1 = (NorthNode)this.child;
	          this.latLonAltBox.setNorth( ln1.getNorth() );
	        }
	        else if ( this.child instanceof SouthNode )
	        {
	          SouthNode ln2 = (SouthNode)this.child;
	          this.latLonAltBox.setSouth( ln2.getSouth() );
	        }
	        else if ( this.child instanceof EastNode )
	        {
	          EastNode ln3 = (EastNode)this.child;
	          this.latLonAltBox.setEast( ln3.getEast() );
	        }
	        else if ( this.child instanceof WestNode )
	        {
	          WestNode ln4 = (WestNode)this.child;
	          this.latLonAltBox.setWest( ln4.getWest() );
	        }
	        else if ( this.child instanceof MinAltitudeNode )
	        {
	          MinAltitudeNode ln5 = (MinAltitudeNode)this.child;
	          this.latLonAltBox.setMinAltitude( ln5.getMinAltitude() );
	        }
	        else if ( this.child instanceof MaxAltitudeNode )
	        {
	          MaxAltitudeNode ln6 = (MaxAltitudeNode)this.child;
	          this.latLonAltBox.setMaxAltitude( ln6.getMaxAltitude() );
	        }
	        else if ( this.child instanceof AltitudeModeNode )
	        {
	          AltitudeModeNode ln7 = (AltitudeModeNode)this.child;
	          this.latLonAltBox.setAltitudeMode( ln7.getAltitudeMode() );
	        }

	        this.child = null;
	      }
	      return;
	    }

	    if ( uri.equalsIgnoreCase( this.tagNames[ 8 ] ) && isTagOpen() && ( this.child == null ) ) {
	      CloseTag();
	    }
	  }

}
