/*
 * Serializes a KML network link into JSON through a JSONWriter. During a listing pass toKmlJson
 * only records the link's id, and a later call to toKmlNetworkLink writes the full object, but
 * only when that id is among the given folders. Either the Link or the Url node supplies the href
 * and refresh settings, with Link taking precedence. An optional region adds a projected bounding
 * box and level-of-detail limits. Property keys come from a static table built when the class
 * loads.
 */
package com.esri.gw.tools.kml.object;

import com.esri.gw.tools.kml.SRTransformations;
import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.enums.ViewRefreshModeEnum;
import com.esri.gw.tools.kml.node.FeatureNode;
import com.esri.gw.tools.kml.node.LinkNode;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;
import java.util.List;

/**
 * This class represents NetworkLink object.
 * 
 */
public class NetworkLink extends FeatureNode {
  /**
   * Both flags start true and change only through their setters; neither is read by the
   * serialization methods in this class.
   */
  private boolean refreshVisibility = true;
  private boolean flyToView = true;
  /**
   * link and url hold the two forms a network link can carry; when both are set, only link is
   * serialized.
   */
  private LinkNode link;
  private LinkNode url;

  /**
   * Kept alongside the instance passed to the superclass, for the id check and href resolution in
   * toKmlNetworkLink.
   */
  private Utils utils = null;

  // Encoded strings, decoded when the class is loaded.
  private static final String[] KEYS = {
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
  };

  /**
   * Each character is XORed with one of five values picked by its index modulo 5, so index 7 uses
   * 7 % 5 = 2, which is 42; the result is interned so equal keys share one String.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 82;
          break;
        case 1:
          key = 65;
          break;
        case 2:
          key = 42;
          break;
        case 3:
          key = 122;
          break;
        default:
          key = 73;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Constructor
   */
  public NetworkLink(Utils utils){
    super(utils);
    this.utils = utils;
  }

  public boolean isRefreshVisibility() {
    return refreshVisibility;
  }

  public void setRefreshVisibility(boolean refreshVisibility) {
    this.refreshVisibility = refreshVisibility;
  }

  public boolean isFlyToView() {
    return flyToView;
  }

  public void setFlyToView(boolean flyToView) {
    this.flyToView = flyToView;
  }

  /**
   * To KML Link object
   * @return the object
   */
  public LinkNode getLink() {
    return this.link;
  }

  /**
   * Set parse KML Link object
   *
   * @param linkNode LinkNode object
   */
  public void setLink(LinkNode linkNode) {
    this.link = linkNode;
  }

  /**
   * To KML Url object
   * @return the object
   */
  public LinkNode getUrl() {
    return this.url;
  }

  /**
   * Set parse KML Url object
   *
   * @param linkNode LinkNode object
   */
  public void setUrl(LinkNode linkNode) {
    this.url = linkNode;
  }

  /* -------------------------------------------------------------------
  	toKmlJSON
     ------------------------------------------------------------------- */
  public void toKmlJson(final JSONWriter generator, final List<String> networkLinkIds) throws JSONException , IOException {
    // Writes nothing to the generator and only appends this link's id, so ids can be collected
    // before toKmlNetworkLink is called for each link.
    networkLinkIds.add(this.getId());
  }

  /* -------------------------------------------------------------------
  	toKmlNetworkLink
     ------------------------------------------------------------------- */
  public void toKmlNetworkLink(final JSONWriter generator, final String folders, KmlService kmlService) throws JSONException , IOException {

    // The id must parse as an int, or Integer.parseInt throws NumberFormatException; a link whose
    // id is not in folders, as judged by utils.isInList, produces no output at all, not even an
    // empty object.
    if(!this.utils.isInList(folders, Integer.parseInt(this.getId()))){
      return;
    }

    generator.object();

    // Common feature properties go first, into the object just opened.
    toKmlCommonProperties(generator, kmlService);

    if (this.link != null) {

      generator.key(KEYS[23]);
      // The href is resolved against the document URL by utils.guessUrl before it is written.
      generator.value(utils.guessUrl(kmlService.getDocUrl(), this.link.getHref()));

      generator.key(KEYS[22]);
      generator.value(this.link.getRefreshMode().toString());

      generator.key(KEYS[17]);
      generator.value(this.link.getRefreshInterval());

      generator.key(KEYS[1]);
      generator.value(this.link.getViewRefreshMode().toString());

      generator.key(KEYS[7]);
      generator.value(this.link.getViewRefreshTime());

      generator.key(KEYS[3]);
      generator.value(this.link.getViewBoundScale());

      generator.key(KEYS[24]);

      // When no view format is given and the view refresh mode is onStop, a fixed constant from
      // KEYS is written in its place; otherwise the format is written as is, null included.
      if((this.link.getViewFormat() == null) && (this.link.getViewRefreshMode() == ViewRefreshModeEnum.onStop)){
        generator.value(KEYS[25]);

      }else{
        generator.value(this.link.getViewFormat());
      }

      generator.key(KEYS[13]);
      generator.value(this.link.getHttpQuery());

    }else if (this.url != null) {
      generator.key(KEYS[5]);
      generator.value(utils.guessUrl(kmlService.getDocUrl(), this.url.getHref()));

      generator.key(KEYS[16]);
      generator.value(this.url.getRefreshMode().toString());

      generator.key(KEYS[20]);
      generator.value(this.url.getRefreshInterval());

      generator.key(KEYS[15]);
      generator.value(this.url.getViewRefreshMode().toString());

      generator.key(KEYS[12]);
      generator.value(this.url.getViewRefreshTime());

      generator.key(KEYS[2]);
      generator.value(this.url.getViewBoundScale());

      generator.key(KEYS[26]);
      if((this.url.getViewFormat() == null) && (this.url.getViewRefreshMode() == ViewRefreshModeEnum.onStop)){
        generator.value(KEYS[0]);

      }else{
        generator.value(this.url.getViewFormat());
      }
      generator.key(KEYS[18]);
      generator.value(this.url.getHttpQuery());

    }

    if (getRegion() != null) {
      
      generator.key(KEYS[19]);
      generator.object();

      if (this.getRegion().getLatLonAltBox() != null) {
        LatLonAltBox lab = this.getRegion().getLatLonAltBox();
        // The order is west, south, east, north, and after projection the four entries are written
        // back out in that same order under four separate keys.
        double[] latlons = {lab.getWest(), lab.getSouth(), lab.getEast(), lab.getNorth()};

        SRTransformations transformation = kmlService.getTransformation();
        // project works on the array in place; if it returns false the box is skipped, but the
        // region object is still written, possibly empty.
        if (transformation.project(latlons, 2)) {

          generator.key(KEYS[10]);
          generator.object();
          
          generator.key(KEYS[4]);
          generator.value(latlons[0]);
          
          generator.key(KEYS[6]);
          generator.value(latlons[1]);
          
          generator.key(KEYS[21]);
          generator.value(latlons[2]);
          
          generator.key(KEYS[9]);
          generator.value(latlons[3]);
          
          generator.endObject();
        }
      }

      // Level-of-detail limits are written independently of the box, so a region can carry either,
      // both or neither.
      if (this.getRegion().getLod() != null) {
        
        generator.key(KEYS[14]);
        generator.object();
        
        generator.key(KEYS[11]);
        generator.value(this.getRegion().getLod().getMinLodPixels());
        
        generator.key(KEYS[8]);
        generator.value(this.getRegion().getLod().getMaxLodPixels());
        
        generator.endObject();
      }
      
      generator.endObject();
    }
    
    // Closes the object opened before the common properties, after any region object has been
    // closed.
    generator.endObject();
  }

}
