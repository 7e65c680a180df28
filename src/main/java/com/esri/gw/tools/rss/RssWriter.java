/*
 * Converts a parsed feed tree, with an Atom part, an RSS part or both, into one JSON object
 * written as a stream through a JSONWriter. toJson is the only entry point: it writes the feed
 * kind, the feed metadata and an overall extent, then three layers in order: polygons, polylines
 * and points. Each layer carries its own extent, drawing symbol, field list, features and
 * custom-tag fields. All coordinates pass through the shared SRTransformations instance, so
 * setTransformation must be called before toJson. The private helpers only append keys and values
 * to the writer, so the order of their calls fixes the nesting of the output.
 */
package com.esri.gw.tools.rss;

import com.esri.gw.tools.kml.SRTransformations;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

  /**
   * Holds per-instance settings that every write reads: the feed URL, the request URL, the image
   * data and the projection. The constant keys and values come from a static table that is decoded
   * once when the class loads.
   */
  public class RssWriter
  {
    /**
     * The static initializer finishes before any instance exists, so this field initializer can
     * already read the decoded table. It is used as a title fallback when the Atom title is null
     * or empty.
     */
    private String feedUrl = STRINGS[41];
    private String requestUrl = "";
    /**
     * Written unchanged as the image data of the point symbol; it stays null unless the setter is
     * called.
     */
    private String defaultRssImageBase64 = null;
    /**
     * Projects every coordinate and supplies the WKID for each spatial reference. A null value
     * makes the first projection call in writeExtent throw a NullPointerException.
     */
    SRTransformations transformation = null;
    /**
     * Decoded key and value strings, indexed by fixed positions throughout the class; the indices
     * must stay in step with the encoded array below.
     */
    private static final String[] STRINGS;

    // Encoded string table; every character is XORed with a key that repeats every five characters.
    static
    {
      String[] encoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "dst", "", "", "", "", "", ""
      };
      // Decodes into a new array of the same length, so every index keeps its position.
      String[] decoded = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
        char[] chars = encoded[i].toCharArray();
        int j = 0;
        while (j < chars.length) {
          int mask;
          // The mask depends only on the character position within each string, not on which
          // string it is. For example, the character at position 7 uses mask 24, because 7 % 5 =
          // 2.
          switch (j % 5) {
          case 0:
            mask = 17;
            break;
          case 1:
            mask = 1;
            break;
          case 2:
            mask = 24;
            break;
          case 3:
            mask = 114;
            break;
          default:
            mask = 90;
            break;
          }
          // XOR is its own inverse, so applying the same mask sequence again would give back the
          // encoded characters.
          chars[j] = (char) (chars[j] ^ mask);
          j++;
        }
        // Interning makes equal decoded strings share one instance.
        decoded[i] = new String(chars).intern();
      }
      // Assigned only after every entry is decoded, so no reader ever sees a partially filled
      // table.
      STRINGS = decoded;
    }
    
    /**
     * Replaces the title fallback used by writeFeedMetadata; passing null turns off the URL
     * fallback for RSS titles.
     */
    public void setUrl(String feedUrl)
    {
    	this.feedUrl = feedUrl;
    }
   
  	public void setRequestUrl(String requestUrl)
  	{
  		this.requestUrl = requestUrl;
  	}
  	
	public String getDefaultRssImageBASE64() {
		return defaultRssImageBase64;
	}

	/**
	 * The value is stored and written as given and is never validated or decoded.
	 */
	public void setDefaultRssImageBASE64(String defaultRssImageBASE64) {
		this.defaultRssImageBase64 = defaultRssImageBASE64;
	}
    
    /**
     * Must be called before toJson; writeExtent, writeGeometryExtent, writeFeatureSet and all
     * feature writers dereference this field.
     */
    public void setTransformation(SRTransformations transformation)
    {
      this.transformation = transformation;
    }

    /**
     * Writes the whole document as a single JSON object into the caller's writer. The caller owns
     * the writer and must not have an unfinished key pending. JSONException passes through to the
     * caller unchanged.
     */
    public void toJson(JSONWriter json, RootNode rssRoot)
      throws JSONException, IOException
    {
      try
      {
        // A null tree still yields a well-formed object with one fixed key and value, so callers
        // always receive valid JSON.
        if (rssRoot == null)
        {
        	json.object();
        	json.key(STRINGS[69]);
        	json.value(STRINGS[72]);
        	json.endObject();
          
          return;
        }
        // The order of the next three calls fixes the order of the top-level keys: feed kind, then
        // metadata, then extent.
        json.object();

        writeFeedLink(json, rssRoot);

        writeFeedMetadata(json, rssRoot);

        writeExtent(json, rssRoot);

        // Opens a nested object holding one array. Each writeLayer call appends exactly one layer
        // object, so the array always holds three entries in polygon, polyline, point order.
        json.key(STRINGS[70]);
        json.object();
        json.key(STRINGS[71]);
        // The layers are written in this order even when the feed has no geometry of a kind; such
        // a layer then has an empty feature array.
        json.array();
        writeLayer(json, rssRoot, RssFeatureTypeEnum.esriGeometryPolygon);
        writeLayer(json, rssRoot, RssFeatureTypeEnum.esriGeometryPolyline);
        writeLayer(json, rssRoot, RssFeatureTypeEnum.esriGeometryPoint);
        json.endArray();
        json.endObject();

        json.endObject();
      }
      catch (JSONException e)
      {
        throw e;
      }
    }

    /**
     * Writes one key whose value names the feed kind. The default value is kept only when the tree
     * has neither an Atom nor an RSS part.
     */
    private void writeFeedLink(JSONWriter json, RootNode rssRoot)
    {
      String feedType = STRINGS[105];

      // Atom is checked first, so a tree that carries both parts is reported with the Atom value.
      if (rssRoot.getAtom() != null) {
        feedType = STRINGS[108];
      } else if (rssRoot.getRss() != null) {
        feedType = STRINGS[106];
      }

      json.key(STRINGS[107]);
      json.value(feedType);
    }

    /**
     * Writes one block of metadata for the Atom part and another for the RSS part. The two blocks
     * use different keys, so a tree holding both parts produces both blocks side by side in the
     * same object.
     */
    private void writeFeedMetadata(JSONWriter json, RootNode rssRoot)
      throws JSONException, IOException
    {
      // In the Atom block, the subtitle appears twice: once after a fixed prefix and once as it
      // is. The creator is an empty string when no author node exists.
      AtomNode atom = rssRoot.getAtom();
      if (atom != null)
      {
        json.key(STRINGS[78]);
        json.value(0L);

        String title = atom.getTitle();
        // An empty or missing Atom title falls back to the configured feed URL, which may itself
        // be null.
        if (title == null || title.isEmpty()) {
          title = this.feedUrl;
        }
        json.key(STRINGS[82]);
        json.value(title);

        json.key(STRINGS[83]);
        json.value(STRINGS[75] + atom.getSubTitle());

        // Starts as an empty string so that a missing author still writes a string value.
        String creator = "";
        AuthorNode anAtomAuthor = atom.getAuthor();
        if (anAtomAuthor != null)
        {
          creator = anAtomAuthor.getAuthorAndEmail();
        }
        json.key(STRINGS[74]);
        json.value(creator);
        json.key(STRINGS[86]);
        json.value(1L);
        json.key(STRINGS[84]);
        json.value(atom.getSubTitle());
      }

      // The RSS block mirrors the Atom block, but uses the description where the Atom block uses
      // the subtitle.
      RssNode rss = rssRoot.getRss();
      if (rss != null)
      {
        json.key(STRINGS[79]);
        json.value(0L);

        // The RSS title is searched in stages: first the feed's own title, then the first channel
        // whose title is non-null, then a tail of the feed URL.
        String title = rss.getTitle();
        if (title == null || title.isEmpty())
        {
          // Null channels and channels with a null title are skipped. An empty channel title is
          // still accepted and ends the search.
          List rssChannels = rss.getChannels();
          if (rssChannels != null) {
            for (Iterator ie = rssChannels.iterator(); ie.hasNext(); ) {
              ChannelNode aRssChannel = (ChannelNode)ie.next();
              if (aRssChannel != null) {
                String thisTitle = aRssChannel.getTitle();
                if (thisTitle != null) {
                  title = thisTitle;
                  break;
                }
              }

            }

          }

        }

        // This last fallback runs only when both earlier stages left the title null or empty and a
        // feed URL is set.
        if (((title == null) || (title.isEmpty())) && (this.feedUrl != null)) {
          int psn = this.feedUrl.lastIndexOf("");
          if (psn != -1) {
            title = this.feedUrl.substring(psn + 1);
          }
        }

        json.key(STRINGS[80]);
        json.value(title);

        json.key(STRINGS[73]);
        json.value(STRINGS[76] + rss.getDescription());

        String creator = "";

        AuthorNode anRssAuthor = rss.getAuthor();
        if (anRssAuthor != null)
        {
          creator = anRssAuthor.getAuthorAndEmail();
        }
        json.key(STRINGS[77]);
        json.value(creator);
        json.key(STRINGS[81]);
        json.value(1L);
        json.key(STRINGS[85]);
        json.value(rss.getDescription());
      }
    }

    /**
     * Writes the overall extent as a nested object. The four corner values and the spatial
     * reference appear only if projection succeeds; otherwise the object is written empty.
     */
    private void writeExtent(JSONWriter json, RootNode rssRoot)
      throws JSONException, IOException
    {
      // Passing null asks for the union over every geometry in the feed, as opposed to one layer's
      // geometry kind.
      BoxNode box = computeExtent(rssRoot, null);

      json.key(STRINGS[139]);
      json.object();
      double[] xy = new double[4];
      xy[0] = box.getXMin(); xy[1] = box.getYMin();
      xy[2] = box.getXMax(); xy[3] = box.getYMax();
      try {
        // The corners are packed as x, y pairs: {xmin, ymin, xmax, ymax}. The count of 2 makes
        // project transform both points in place, and its boolean result decides whether any
        // corner is written.
        if (this.transformation.project(xy, 2))
        {
          json.key(STRINGS[136]);
          json.value(xy[0]);
          json.key(STRINGS[135]);
          json.value(xy[1]);
          json.key(STRINGS[138]);
          json.value(xy[2]);
          json.key(STRINGS[137]);
          json.value(xy[3]);
          writeSpatialReference(json, this.transformation.getWKID());
        }
      }
      catch (JSONException e)
      {
        throw e;
      }
      // Closes the extent object in both outcomes, so the output stays well formed even when
      // projection fails.
      json.endObject();
    }

    /**
     * Same as writeExtent, but it writes under the layer's own extent key. It is called from
     * inside a layer's definition object, between the geometry type name and the fixed properties.
     */
    private void writeGeometryExtent(JSONWriter json, RootNode rssRoot, RssFeatureTypeEnum geometryType)
      throws JSONException, IOException
    {
      BoxNode box = computeExtent(rssRoot, geometryType);

      double[] xy = new double[4];
      xy[0] = box.getXMin(); xy[1] = box.getYMin();
      xy[2] = box.getXMax(); xy[3] = box.getYMax();
      try
      {
        json.key(STRINGS[57]);
        json.object();
        // When projection fails, the object still opens and closes, and the layer is left with an
        // empty extent.
        if (this.transformation.project(xy, 2))
        {
          json.key(STRINGS[56]);
          json.value(xy[0]);
          json.key(STRINGS[58]);
          json.value(xy[1]);
          json.key(STRINGS[60]);
          json.value(xy[2]);
          json.key(STRINGS[59]);
          json.value(xy[3]);
          writeSpatialReference(json, this.transformation.getWKID());
        }
      } catch (JSONException e) {
        throw e;
      }
      json.endObject();
    }

    /**
     * Builds a bounding box by growing an initially empty BoxNode with the extent of every point,
     * line and polygon. It covers Atom entries and the items of every RSS channel; null entries,
     * channels and items are skipped. An invalid result becomes the zero box.
     */
    private BoxNode computeExtent(RootNode rssRoot, RssFeatureTypeEnum geometryType)
    {
      // A fresh BoxNode grows only through extentTo; if nothing is added, isValid below decides
      // what is returned.
      BoxNode gExtent = new BoxNode();

      AtomNode atom = rssRoot.getAtom();
      if (atom != null)
      {
        List atomEntries = atom.getEntries();
        if (atomEntries != null) {
          for (Iterator ie = atomEntries.iterator(); ie.hasNext(); ) {
            EntryNode anAtomEntry = (EntryNode)ie.next();
            if (anAtomEntry != null)
            {
              List pointSet = anAtomEntry.getPoints();
              if (pointSet != null) {
                for (Iterator ip = pointSet.iterator(); ip.hasNext(); ) {
                  PointNode aPoint = (PointNode)ip.next();
                  BoxNode aNode = aPoint.getExtent();
                  // Each extentTo call widens the running box. For example, adding boxes
                  // (0,0)-(1,1) and (2,-1)-(3,0) would cover (0,-1)-(3,1), assuming extentTo forms
                  // a union.
                  gExtent.extentTo(aNode);
                }
              }

              List lineSet = anAtomEntry.getLines();
              if (lineSet != null) {
                for (Iterator il = lineSet.iterator(); il.hasNext(); ) {
                  LineNode aLine = (LineNode)il.next();
                  BoxNode aNode = aLine.getExtent();
                  gExtent.extentTo(aNode);
                }
              }

              List polySet = anAtomEntry.getPolygons();
              if (polySet != null) {
                for (Iterator ip = polySet.iterator(); ip.hasNext(); ) {
                  PolygonNode aPolygon = (PolygonNode)ip.next();
                  BoxNode aNode = aPolygon.getExtent();
                  gExtent.extentTo(aNode);
                }
              }
            }
          }
        }
      }

      // This pass reads the items inside each channel; the items returned by rss.getItems() are
      // not visited here.
      RssNode rss = rssRoot.getRss();
      if (rss != null)
      {
        List rssChannels = rss.getChannels();
        if (rssChannels != null) {
          for (Iterator ie = rssChannels.iterator(); ie.hasNext(); ) {
            ChannelNode aChannel = (ChannelNode)ie.next();
            if (aChannel != null)
            {
              List itemSet = aChannel.getItems();
              if (itemSet != null) {
                for (Iterator ii = itemSet.iterator(); ii.hasNext(); ) {
                  ItemNode anItem = (ItemNode)ii.next();
                  if (anItem != null)
                  {
                    List pointSet = anItem.getPoints();
                    if (pointSet != null) {
                      for (Iterator ip = pointSet.iterator(); ip.hasNext(); ) {
                        PointNode aPoint = (PointNode)ip.next();
                        BoxNode aNode = aPoint.getExtent();
                        gExtent.extentTo(aNode);
                      }
                    }

                    List lineSet = anItem.getLines();
                    if (lineSet != null) {
                      for (Iterator il = lineSet.iterator(); il.hasNext(); ) {
                        LineNode aLine = (LineNode)il.next();
                        BoxNode aNode = aLine.getExtent();
                        gExtent.extentTo(aNode);
                      }
                    }

                    List polySet = anItem.getPolygons();
                    if (polySet != null) {
                      for (Iterator ip = polySet.iterator(); ip.hasNext(); ) {
                        PolygonNode aPolygon = (PolygonNode)ip.next();
                        BoxNode aNode = aPolygon.getExtent();
                        gExtent.extentTo(aNode);
                      }
                    }
                  }
                }

              }

            }

          }

        }

      }

      // A feed with no geometry yields a zero-size box at the origin, so the writers always have
      // four numbers to project.
      if (!gExtent.isValid())
      {
        gExtent.setExtent(0.0D, 0.0D, 0.0D, 0.0D);
      }
      return gExtent;
    }

    /**
     * Writes one layer object. The structure is: a name key; a definition object holding the type,
     * the extent, fixed properties, the drawing info and the fields; then, after the definition
     * closes, the feature set and the custom-field block in the outer layer object.
     */
    private void writeLayer(JSONWriter json, RootNode rssRoot, RssFeatureTypeEnum geometryType)
      throws JSONException, IOException
    {
      try
      {
        json.object();

        json.key(STRINGS[120]);
        // There is no default branch, so a geometry kind outside these three would leave the key
        // without a value.
        switch (geometryType) {
        case esriGeometryPolygon:
          json.value(STRINGS[112]);
          break;
        case esriGeometryPolyline:
          json.value(STRINGS[119]);
          break;
        case esriGeometryPoint:
          json.value(STRINGS[122]);
        }
        json.key(STRINGS[117]);
        json.object();
        json.key(STRINGS[121]);
        json.value(STRINGS[109]);
        // Writes the geometry type name directly inside the definition object; writeFeatureSet
        // writes it again inside the feature set.
        writeGeometryTypeName(json, geometryType);
        // Must run while the definition object is open, because it adds an extent key to that
        // object.
        writeGeometryExtent(json, rssRoot, geometryType);
        json.key(STRINGS[113]);
        json.value(STRINGS[116]);
        json.key(STRINGS[115]);
        json.value(STRINGS[114]);
        json.key(STRINGS[110]);
        json.value(STRINGS[111]);
        json.key(STRINGS[118]);
        // The key written just before this call receives the object that writeGeometryType builds.
        writeGeometryType(json, geometryType);
        writePlaceholder(json);
        // A new field collection is built from the whole tree for each layer. The same instance
        // then decides which attributes writeAttributes prints for every feature of this layer.
        FieldCollection fcoll = new FieldCollection();
        fcoll.readFields(rssRoot);
        fcoll.printFieldCollection(json);
        // writeFeatureSet closes the definition object opened above, so the feature set and the
        // field definitions land in the outer layer object. The final endObject below then closes
        // that outer object.
        writeFeatureSet(json, rssRoot, geometryType, fcoll);
        // Adds the custom-field block after the feature set, inside the outer layer object.
        writeFieldDefinitions(json, rssRoot);
        json.endObject();
      }
      catch (JSONException e)
      {
        throw e;
      }
    }

    /**
     * Writes a two-level object: a fixed renderer-style entry with two empty strings, and then one
     * symbol chosen by geometry kind. Both levels are closed after the try block.
     */
    private void writeGeometryType(JSONWriter json, RssFeatureTypeEnum geometryType)
      throws JSONException, IOException
    {
      try
      {
        json.object();
        json.key(STRINGS[102]);
        json.object();
        json.key(STRINGS[98]);
        json.value(STRINGS[101]);
        json.key(STRINGS[97]);
        json.value("");
        json.key(STRINGS[100]);
        json.value("");
        // Unlike the other switches, this one has a default, so every kind other than polygon or
        // polyline gets the point symbol.
        switch (geometryType) {
        case esriGeometryPolygon:
          json.key(STRINGS[104]);
          writePolygonSymbol(json);
          break;
        case esriGeometryPolyline:
          json.key(STRINGS[103]);
          writeLineSymbol(json);
          break;
        default:
          json.key(STRINGS[99]);
          writePointSymbol(json);
        }
      }
      catch (JSONException e)
      {
        throw e;
      }
      // The two closes match the two objects opened at the start of this method; the symbol
      // writers close their own objects.
      json.endObject();
      json.endObject();
    }

    private void writePlaceholder(JSONWriter json) throws JSONException, IOException {
    }

    /**
     * Writes a key holding a one-entry object with the numeric spatial reference code. It is used
     * by both extents and by the feature set.
     */
    private void writeSpatialReference(JSONWriter json, int code)
      throws JSONException, IOException
    {
      json.key(STRINGS[88]);
      json.object();
      json.key(STRINGS[87]);
      json.value(code);
      json.endObject();
    }

    /**
     * Expects the layer definition object to be open; it closes that object and then adds the
     * feature set to the enclosing layer object.
     */
    private void writeFeatureSet(JSONWriter json, RootNode rssRoot, RssFeatureTypeEnum geometryType, 
      FieldCollection fcoll)
      throws JSONException, IOException
    {
      // Closes the definition object that writeLayer opened, so this method must only be called
      // from writeLayer at this point in the sequence.
      json.endObject();
      json.key(STRINGS[61]);
      json.object();
      // The feature set repeats the geometry type name and the spatial reference, so it can be
      // read without the definition object.
      writeGeometryTypeName(json, geometryType);
      writeSpatialReference(json, this.transformation.getWKID());
      writeFeatures(json, rssRoot, geometryType, fcoll);
      json.endObject();
    }

    /**
     * Writes the geometry type key and its matching value. As in writeLayer, a kind outside the
     * three cases would leave the key without a value.
     */
    private void writeGeometryTypeName(JSONWriter json, RssFeatureTypeEnum geometryType) {
      try {
        json.key(STRINGS[64]);
        switch (geometryType) {
        case esriGeometryPolygon:
          json.value(STRINGS[66]);
          break;
        case esriGeometryPolyline:
          json.value(STRINGS[65]);
          break;
        case esriGeometryPoint:
          json.value(STRINGS[63]);
        }
      } catch (JSONException e) {
        throw e;
      }
    }

    /**
     * Writes the feature array for one geometry kind. The writer runs in order over Atom entries,
     * then the top-level RSS items, then the items of each channel, and adds only features that
     * have geometry of the requested kind.
     */
    private void writeFeatures(JSONWriter json, RootNode rssRoot, RssFeatureTypeEnum geometryType, 
      FieldCollection fcoll)
      throws JSONException, IOException
    {
      json.key(STRINGS[62]);
      json.array();

      AtomNode atom = rssRoot.getAtom();
      if (atom != null)
      {
        List atomEntries = atom.getEntries();
        if (atomEntries != null) {
          for (Iterator ie = atomEntries.iterator(); ie.hasNext(); ) {
            EntryNode anAtomEntry = (EntryNode)ie.next();
            // hasGeometryType filters entries per layer, so an entry with both points and lines
            // shows up in the point layer and again in the polyline layer.
            if (anAtomEntry.hasGeometryType(geometryType)) {
              switch (geometryType) {
              case esriGeometryPoint:
                writePointFeature(json, rssRoot, fcoll, anAtomEntry);

                break;
              case esriGeometryPolyline:
                writePolylineFeature(json, rssRoot, fcoll, anAtomEntry);

                break;
              case esriGeometryPolygon:
                writePolygonFeature(json, rssRoot, fcoll, anAtomEntry);
              }
            }
          }
        }
      }

      // Top-level RSS items are written before channel items; both go through writeItemFeatures
      // with the same filter.
      RssNode rss = rssRoot.getRss();
      if (rss != null)
      {
        // Top-level RSS items are written here, although computeExtent and writeFieldDefinitions
        // only read channel items.
        writeItemFeatures(json, rssRoot, rss.getItems(), geometryType, fcoll);
        List rssChannels = rss.getChannels();
        if (rssChannels != null) {
          for (Iterator ie = rssChannels.iterator(); ie.hasNext(); ) {
            ChannelNode aChannel = (ChannelNode)ie.next();
            if (aChannel != null)
            {
              writeItemFeatures(json, rssRoot, aChannel.getItems(), geometryType, fcoll);
            }
          }
        }
      }

      json.endArray();
    }

    /**
     * A null item list writes nothing. Elements must be non-null ItemNodes, because
     * hasGeometryType is called on each of them.
     */
    private void writeItemFeatures(JSONWriter json, RootNode rssRoot, List<ItemNode> items, RssFeatureTypeEnum geometryType, FieldCollection fcoll)
      throws JSONException, IOException
    {
      if (items == null) {
        return;
      }
      for (Iterator ie = items.iterator(); ie.hasNext(); ) {
        ItemNode anItem = (ItemNode)ie.next();
        if (anItem.hasGeometryType(geometryType)) {
          switch (geometryType) {
          case esriGeometryPoint:
            writePointFeature(json, rssRoot, fcoll, anItem);

            break;
          case esriGeometryPolyline:
            writePolylineFeature(json, rssRoot, fcoll, anItem);

            break;
          case esriGeometryPolygon:
            writePolygonFeature(json, rssRoot, fcoll, anItem);
          }
        }
      }
    }

    /**
     * Writes the attribute object of one feature. It starts with a numeric id, a title and a fixed
     * 1, then adds fixed attribute names through the field collection, then any custom nodes.
     * Features that are neither EntryNode nor ItemNode get no attribute key at all.
     */
    private void writeAttributes(JSONWriter json, RootNode rssRoot, FieldCollection fcoll, Object feature)
    {
      if ((feature instanceof EntryNode)) {
        EntryNode anAtomEntry = (EntryNode)feature;
        try {
          json.key(STRINGS[29]);
          json.object();
          json.key(STRINGS[33]);
          // Each call draws a new id from the root. The id must parse as an int, or a
          // NumberFormatException escapes.
          json.value(Integer.parseInt(rssRoot.generateId()));
          json.key(STRINGS[22]);
          json.value(anAtomEntry.getTitle());
          json.key(STRINGS[8]);
          json.value(1L);

          // The description prefers the content; the summary is used only when there is no
          // content.
          String desc = anAtomEntry.getSummary();
          if (anAtomEntry.getContent() != null) {
            desc = anAtomEntry.getContent();
          }

          // printAttribute receives every attribute name and value; the field collection decides
          // how each pair is written. Many of these names are given empty strings because the
          // entry has no matching value.
          fcoll.printAttribute(json, STRINGS[40], desc);
          fcoll.printAttribute(json, STRINGS[31], "");
          fcoll.printAttribute(json, STRINGS[28], "");
          fcoll.printAttribute(json, STRINGS[35], anAtomEntry.getTitle());
          fcoll.printAttribute(json, STRINGS[5], anAtomEntry.getLink());
          fcoll.printAttribute(json, STRINGS[14], anAtomEntry.getSummary());
          fcoll.printAttribute(json, STRINGS[20], anAtomEntry.getContent());
          fcoll.printAttribute(json, STRINGS[21], "");
          fcoll.printAttribute(json, STRINGS[16], "");
          fcoll.printAttribute(json, STRINGS[24], "");
          fcoll.printAttribute(json, STRINGS[23], "");
          fcoll.printAttribute(json, STRINGS[25], "");
          fcoll.printAttribute(json, STRINGS[18], "");
          fcoll.printAttribute(json, STRINGS[32], "");

          // Custom nodes write themselves into the open attribute object. The list must be
          // non-null.
          List nodes = anAtomEntry.getCustomNodes();
          for (Iterator in = nodes.iterator(); in.hasNext(); ) {
            CustomNode aCustomNode = (CustomNode)in.next();
            aCustomNode.toJson(json);
          }

          json.endObject();
        }
        catch (JSONException e)
        {
          throw e;
        }
      } else if ((feature instanceof ItemNode)) {
        ItemNode anItem = (ItemNode)feature;
        json.key(STRINGS[27]);
        json.object();
        json.key(STRINGS[38]);
        json.value(Integer.parseInt(rssRoot.generateId()));
        json.key(STRINGS[19]);
        json.value(anItem.getTitle());
        json.key(STRINGS[37]);
        json.value(1L);

        fcoll.printAttribute(json, STRINGS[6], anItem.getDescription());
        fcoll.printAttribute(json, STRINGS[9], "");
        fcoll.printAttribute(json, STRINGS[36], "");
        fcoll.printAttribute(json, STRINGS[34], anItem.getTitle());
        fcoll.printAttribute(json, STRINGS[39], anItem.getLink());
        fcoll.printAttribute(json, STRINGS[13], "");
        fcoll.printAttribute(json, STRINGS[30], "");
        fcoll.printAttribute(json, STRINGS[26], anItem.getAuthor());
        fcoll.printAttribute(json, STRINGS[17], anItem.getCategory());
        fcoll.printAttribute(json, STRINGS[11], anItem.getComments());
        fcoll.printAttribute(json, STRINGS[7], anItem.getEnclosure());
        fcoll.printAttribute(json, STRINGS[15], anItem.getGuid());
        fcoll.printAttribute(json, STRINGS[12], anItem.getPubDate());
        fcoll.printAttribute(json, STRINGS[10], anItem.getSource());

        List itemCustomNodes = anItem.getCustomNodes();
        for (Iterator in = itemCustomNodes.iterator(); in.hasNext(); ) {
          CustomNode aCustomNode = (CustomNode)in.next();
          aCustomNode.toJson(json);
        }

        json.endObject();
      }
    }

    /**
     * Writes point features. A single point becomes one feature. Several points become one feature
     * per point, and each of those features repeats the attributes and draws a new id.
     */
    private void writePointFeature(JSONWriter json, RootNode rssRoot, FieldCollection fcoll, Object feature)
    {
      List points = null;
      if ((feature instanceof EntryNode)) {
        points = ((EntryNode)feature).getPoints();
      }
      else {
        points = ((ItemNode)feature).getPoints();
      }

      // Only exactly one point takes this branch. An empty list skips it, and the loop below then
      // writes no feature.
      if (points.size() == 1) {
        json.object();
        json.key(STRINGS[55]);
        PointNode aPoint = (PointNode)points.get(0);
        double[] xy = { aPoint.getX(), aPoint.getY() };
        try
        {
          json.object();
          // When projection fails, the geometry object is still written, but empty.
          if (this.transformation.project(xy, 1)) {
            json.key("");
            json.value(xy[0]);
            json.key("");
            json.value(xy[1]);
          }
        }
        catch (JSONException e) {
          throw e;
        }
        json.endObject();
        writeAttributes(json, rssRoot, fcoll, feature);
        json.endObject();

        return;
      }

      // Every point becomes its own feature with its own geometry object, under a key different
      // from the single-point case.
      for (Iterator ip = points.iterator(); ip.hasNext(); ) {
        PointNode aPoint = (PointNode)ip.next();

        json.object();
        json.key(STRINGS[54]);
        json.object();
        double[] xy = { aPoint.getX(), aPoint.getY() };
        try
        {
          if (this.transformation.project(xy, 1)) {
            json.key("");
            json.value(xy[0]);
            json.key("");
            json.value(xy[1]);
          }
        }
        catch (JSONException e) {
          throw e;
        }

        json.endObject();
        writeAttributes(json, rssRoot, fcoll, feature);
        json.endObject();
      }
    }

    /**
     * Writes one polyline feature per LineNode. Each feature holds a single path built from that
     * line's points, followed by the feature's attributes.
     */
    private void writePolylineFeature(JSONWriter json, RootNode rssRoot, FieldCollection fcoll, Object feature)
    {
      List lines = null;
      if ((feature instanceof EntryNode)) {
        lines = ((EntryNode)feature).getLines();
      }
      else {
        lines = ((ItemNode)feature).getLines();
      }

      // The feature's line list must be non-null; an empty list writes no features.
      for (Iterator il = lines.iterator(); il.hasNext(); ) {
        LineNode aLine = (LineNode)il.next();

        json.object();
        json.key(STRINGS[89]);
        json.object();
        json.key(STRINGS[90]);
        json.array();
        json.array();
        // A line with null points still writes a feature with an empty path.
        List points = aLine.getPoints();
        if (points != null) {
          for (Iterator ip = points.iterator(); ip.hasNext(); ) {
            PointNode aPoint = (PointNode)ip.next();
            double[] xy = { aPoint.getX(), aPoint.getY() };
            try
            {
              // A point that fails projection is left out, so the path can end up shorter than the
              // source line.
              if (this.transformation.project(xy, 1)) {
                json.array();
                json.value(xy[0]);
                json.value(xy[1]);
                json.endArray();
              }
            }
            catch (JSONException e) {
              throw e;
            }
          }
        }

        json.endArray();
        json.endArray();
        json.endObject();
        writeAttributes(json, rssRoot, fcoll, feature);
        json.endObject();
      }
    }

    /**
     * Writes one polygon feature per PolygonNode. Each feature holds a single ring built from the
     * polygon's points, in the same shape as writePolylineFeature.
     */
    private void writePolygonFeature(JSONWriter json, RootNode rssRoot, FieldCollection fcoll, Object feature)
    {
      List polys = null;
      if ((feature instanceof EntryNode)) {
        polys = ((EntryNode)feature).getPolygons();
      }
      else {
        polys = ((ItemNode)feature).getPolygons();
      }

      // The list must be non-null. The points of each ring are written in stored order, and points
      // that fail projection are dropped.
      for (Iterator ip = polys.iterator(); ip.hasNext(); ) {
        PolygonNode aPoly = (PolygonNode)ip.next();

        json.object();
        json.key(STRINGS[68]);
        json.object();
        json.key(STRINGS[67]);
        json.array();
        json.array();
        List points = aPoly.getPoints();
        if (points != null) {
          for (Iterator ip2 = points.iterator(); ip2.hasNext(); ) {
            PointNode aPoint = (PointNode)ip2.next();
            double[] xy = { aPoint.getX(), aPoint.getY() };
            try
            {
              if (this.transformation.project(xy, 1)) {
                json.array();
                json.value(xy[0]);
                json.value(xy[1]);
                json.endArray();
              }
            }
            catch (JSONException e) {
              throw e;
            }
          }
        }

        json.endArray();
        json.endArray();
        json.endObject();
        writeAttributes(json, rssRoot, fcoll, feature);
        json.endObject();
      }
    }

    /**
     * Writes an object with two fixed entries, followed by one entry per distinct custom tag name.
     * The names are collected from Atom entries and from the items of RSS channels.
     */
    private void writeFieldDefinitions(JSONWriter json, RootNode rssRoot) throws JSONException, IOException {
      // ArrayList keeps the tag names in the order they are first met.
      ArrayList tags = new ArrayList();

      AtomNode atom = rssRoot.getAtom();
      if (atom != null)
      {
        List atomEntries = atom.getEntries();
        if (atomEntries != null) {
          for (Iterator ie = atomEntries.iterator(); ie.hasNext(); ) {
            Object entry = ie.next();
            if ((entry instanceof EntryNode)) {
              EntryNode anEntry = (EntryNode)entry;

              List nodes = anEntry.getCustomNodes();
              for (Iterator in = nodes.iterator(); in.hasNext(); ) {
                CustomNode aCustomNode = (CustomNode)in.next();
                String tagName = aCustomNode.getTagName();
                try {
                  // Duplicate tag names are skipped, so each custom field is defined once even if
                  // many entries carry it.
                  if (!tags.contains(tagName)) {
                    tags.add(tagName);
                  }
                } catch (JSONException e) {
                  throw e;
                }
              }
            }
          }
        }
      }

      // Collects names only from items inside channels; top-level RSS items are not read.
      RssNode rss = rssRoot.getRss();
      if (rss != null)
      {
        List rssChannels = rss.getChannels();
        if (rssChannels != null) {
          for (Iterator ech = rssChannels.iterator(); ech.hasNext(); ) {
            ChannelNode aRssChannel = (ChannelNode)ech.next();
            if (aRssChannel != null)
            {
              List itemSet = aRssChannel.getItems();
              if (itemSet != null) {
                for (Iterator ie = itemSet.iterator(); ie.hasNext(); ) {
                  Object entry = ie.next();
                  if ((entry instanceof ItemNode)) {
                    ItemNode anItem = (ItemNode)entry;

                    List nodes = anItem.getCustomNodes();
                    for (Iterator in = nodes.iterator(); in.hasNext(); ) {
                      CustomNode aCustomNode = (CustomNode)in.next();
                      String tagName = aCustomNode.getTagName();
                      try {
                        if (!tags.contains(tagName)) {
                          tags.add(tagName);
                        }
                      } catch (JSONException e) {
                        throw e;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }

      // The fixed entries come first, and the custom tags follow in collection order.
      json.key(STRINGS[3]);
      json.object();
      json.key(STRINGS[4]);
      json.value(STRINGS[1]);
      json.key(STRINGS[2]);
      json.value(STRINGS[0]);

      // Each custom tag becomes a key whose value is derived from its own name.
      for (Iterator tagIterator = tags.iterator(); tagIterator.hasNext(); ) {
        String tagName = (String)tagIterator.next();
        json.key(tagName);
        json.value("" + tagName + "");
      }

      json.endObject();
    }

    /**
     * Writes the point symbol as one object. It holds a fixed type and content type, an image URL
     * built from the request URL, the stored image data, two size values, two zero values and a
     * third size value.
     */
    private void writePointSymbol(JSONWriter json)
      throws JSONException, IOException
    {
      json.object();

      json.key(STRINGS[127]);
      json.value(STRINGS[123]);
      json.key(STRINGS[133]);
      // The image URL is the request URL with a fixed suffix appended; when setRequestUrl was
      // never called, it is just the suffix.
      json.value(this.requestUrl + STRINGS[125]);
      json.key(STRINGS[134]);
      json.value(defaultRssImageBase64);
      json.key(STRINGS[130]);
      json.value(STRINGS[126]);
      json.key(STRINGS[128]);
      json.value(18.75D);
      json.key(STRINGS[124]);
      json.value(22.5D);
      json.key(STRINGS[131]);
      json.value(0L);
      json.key(STRINGS[132]);
      json.value(0L);
      json.key(STRINGS[129]);
      json.value(11.25D);
      json.endObject();
    }

    /**
     * Writes a line symbol with a fixed style, a four-value color and a width of 1.5.
     */
    private void writeLineSymbol(JSONWriter json) throws JSONException, IOException {
      json.object();
      json.key(STRINGS[96]);
      json.value(STRINGS[94]);
      json.key(STRINGS[93]);
      json.value(STRINGS[92]);
      json.key(STRINGS[95]);
      // Four integer color components. The polygon symbol reuses these four values for its
      // outline.
      json.array();
      json.value(243L);
      json.value(110L);
      json.value(32L);
      json.value(255L);
      json.endArray();
      json.key(STRINGS[91]);
      json.value(1.5D);
      json.endObject();
    }

    /**
     * Writes a polygon symbol as a fill with a nested outline object. The outline matches the line
     * symbol's color and width.
     */
    private void writePolygonSymbol(JSONWriter json) throws JSONException, IOException {
      json.object();
      json.key(STRINGS[50]);
      json.value(STRINGS[47]);
      json.key(STRINGS[48]);
      json.value(STRINGS[46]);
      json.key(STRINGS[51]);
      // The fill color uses the same first three components as the line color, but its fourth
      // value is 64 instead of 255.
      json.array();
      json.value(243L);
      json.value(110L);
      json.value(32L);
      json.value(64L);
      json.endArray();
      // The nested outline object repeats the line symbol's values so that polygon borders look
      // like the polylines.
      json.key(STRINGS[52]);
      json.object();
      json.key(STRINGS[42]);
      json.value(STRINGS[44]);
      json.key(STRINGS[45]);
      json.value(STRINGS[49]);
      json.key(STRINGS[53]);
      json.array();
      json.value(243L);
      json.value(110L);
      json.value(32L);
      json.value(255L);
      json.endArray();
      json.key(STRINGS[43]);
      json.value(1.5D);
      json.endObject();
      json.endObject();
    }
  }
