/*
 * Serializes a KML placemark as one JSON feature: a geometry entry, then a properties object
 * holding the common feature properties, the id of the resolved style and the timing values.
 * Geometry output and the spatial extent are delegated to the geometry node, and the time extent
 * to the time primitive. The caller's KmlService supplies the flattened style collection used for
 * the style lookup. clone builds a new placemark carrying the same property values.
 */
package com.esri.gw.tools.kml.object;

import com.esri.gw.tools.kml.SRTransformations;
import com.esri.gw.tools.kml.Utils;
import com.esri.gw.tools.kml.node.FeatureNode;
import com.esri.gw.tools.kml.node.GeometryNode;
import com.esri.gw.tools.kml.node.TimeSpanNode;
import com.esri.gw.tools.kml.node.TimeStampNode;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;
import java.util.Date;

/**
 * This class represents Placemark object.
 * 
 */
public class Placemark extends FeatureNode {

  /**
   * May be null: the feature then gets a null geometry and getExtent returns null.
   */
  private GeometryNode geometry;

  private Utils utils = null;

  // Encoded strings, decoded when the class is loaded.
  private static final String[] KEYS = {
    decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
  };

  /**
   * Each character is XORed with one of five values chosen by its index modulo 5, so index 3 uses
   * 65; the result is then interned.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 69;
          break;
        case 1:
          key = 108;
          break;
        case 2:
          key = 10;
          break;
        case 3:
          key = 65;
          break;
        default:
          key = 64;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Constructor
   */
  public Placemark(Utils utils){
    super(utils);
    this.utils = utils;
  }

  /**
   * To KML Geometry.
   *
   * @return The value of Geometry object
   */
  public GeometryNode getGeometry() {
    return this.geometry;
  }

  /**
   * Set parse KML Geometry
   *
   * @param geometryNode GeometryNode object
   */
  public void setGeometry(GeometryNode geometryNode) {
    this.geometry = geometryNode;
  }

  /* -------------------------------------------------------------------
  	toKmlFeature
     ------------------------------------------------------------------- */
  public void toKmlFeature(final JSONWriter generator, final SRTransformations transformation,
                           KmlService kmlService
                           ) throws JSONException, IOException {
    generator.object();

    // The geometry node writes its own value for this key using the supplied transformation; a
    // missing geometry yields an explicit null rather than an omitted key.
    generator.key(KEYS[1]);

    if (this.geometry != null) {
      this.geometry.toKmlJson(generator, transformation);
    } else {
      generator.value(null);
    }

    
    generator.key(KEYS[2]);
    generator.object();

    this.toKmlCommonProperties(generator, kmlService);

    String styleName = this.getStyleUrl();

    // Get style.
    Style style = kmlService.getFlattedStyleCollection().findStyleByNameOrAlias(styleName);

    generator.key(KEYS[4]);

    // An unresolved style still writes the key, with an empty string as its value.
    if (style != null) {
      generator.value(style.getId());
    } else {
      generator.value("");
    }


    // Only TimeSpanNode and TimeStampNode are handled; any other time primitive adds nothing.
    if (this.getTimePrimitive() != null) {

      if (this.getTimePrimitive() instanceof TimeSpanNode) {
        TimeSpanNode tsn = (TimeSpanNode) this.getTimePrimitive();
        Date begin = tsn.getBegin();

        // Times are written as epoch milliseconds from Date.getTime().
        if (begin != null) {
          
          generator.key(KEYS[5]);
          generator.value(begin.getTime());
          
        }
        Date end = tsn.getEnd();
        // The end is written only alongside a begin and only if it differs, so begin 1000 with end
        // 1000 writes just the begin, and an end without a begin is dropped.
        if (begin != null && end != null) {
          if (begin.getTime() != end.getTime()) {
            
            generator.key(KEYS[3]);
            generator.value(end.getTime());
            
          }
        }
      } else if (this.getTimePrimitive() instanceof TimeStampNode) {

        TimeStampNode tsn = (TimeStampNode) this.getTimePrimitive();

        Long when = null;
        if (tsn.getWhen() != null) {
          when = tsn.getWhen().getTime();
        }

        // Unlike the span keys, this key is written for every timestamp, with a null value when no
        // instant is set.
        generator.key(KEYS[0]);

        generator.value(when);
      }
    }

    // end object for properties.
    generator.endObject();

    // end object for current geometry.
    generator.endObject(); 
  }

  public Extent getExtent(KmlService kmlService) {
    if (this.geometry != null) {
      return this.geometry.getExtent(kmlService);
    }
    return null;
  }

  /**
   * Delegates to the time primitive and returns null when none is set.
   */
  public TimeExtent getTimeExtent(KmlService kmlService) {
    if (this.getTimePrimitive() != null) {
      return this.getTimePrimitive().getTimeExtent();
    }
    return null;
  }

  
  @Override
  public Placemark clone() {
    Placemark placemark = new Placemark(this.utils);
    placemark.setId(this.getId());
    placemark.setTargetId(this.getTargetId());
    placemark.setName(this.getName());
    placemark.setVisibility(this.isVisibility());
    placemark.setOpen(this.isOpen());
    placemark.setAddress(this.getAddress());
    placemark.setPhoneNumber(this.getPhoneNumber());
    placemark.setSnippet(this.getSnippet());
    placemark.setSnippetMaxLines(this.getSnippetMaxLines());
    placemark.setDescription(this.getDescription());
    placemark.setLookAt(this.getLookAt());
    placemark.setTimePrimitive(this.getTimePrimitive());
    placemark.setStyleUrl(this.getStyleUrl());
    placemark.setStyleSelectors(this.getStyleSelectors());
    placemark.setRegion(this.getRegion());
    placemark.setMetadata(this.getMetadata());
    placemark.setExtendedData(this.getExtendedData());
    placemark.setGeometry(this.getGeometry());
    return placemark;
  }
}
