/*
 * Converts interleaved x,y coordinate arrays in place between spatial references given as integer
 * codes, using the projection engine, and then clamps the results to the output system's horizon.
 * The project method resolves both codes and hands the systems to transform. transform routes
 * through geographic systems, unprojecting and reprojecting as needed, and transformGeogcs applies
 * a datum shift between geographic systems. Three static collections are shared by all calls:
 * found geographic transformations, name pairs with none, and horizons per code. getHorizon itself
 * calls project from code 4326 to convert a horizon, so it places an empty cache entry first.
 */
package com.esri.gw.tools.wfs;

import com.esri.sde.sdk.pe.engine.PeArrays;
import com.esri.sde.sdk.pe.engine.PeCSTransformations;
import com.esri.sde.sdk.pe.engine.PeCoordsys;
import com.esri.sde.sdk.pe.engine.PeGTTransformations;
import com.esri.sde.sdk.pe.engine.PeGeogcs;
import com.esri.sde.sdk.pe.engine.PeGeogtran;
import com.esri.sde.sdk.pe.engine.PeHorizon;
import com.esri.sde.sdk.pe.engine.PeInteger;
import com.esri.sde.sdk.pe.engine.PeProjcs;
import com.esri.sde.sdk.pe.engine.PeProjectionException;
import com.esri.sde.sdk.pe.factory.PeFactory;
import com.esri.sde.sdk.pe.factory.PeGTlistExtended;
import com.esri.sde.sdk.pe.factory.PeGTlistExtendedEntry;
import com.esri.sde.sdk.pe.factory.PeGTlistExtendedGTs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SRTransformations
{
  // encoded message table, decoded once when the class is loaded
  private static final String[] MESSAGES = decode(new String[] {
    "", "", "", "", "", "", "", "", "", "", "", "", ""
  });

  private static final Log log = LogFactory.getLog(SRTransformations.class);
  
  /**
   * Keyed by the input geographic system's name followed by the output one's, and filled by
   * transformGeogcs the first time a pair is resolved.
   */
  private static Map<String,PeGeogtran> geogtranCache = new HashMap<String,PeGeogtran>();
  /**
   * Holds keys for which findGeogtran returned nothing, so the search is not repeated and those
   * pairs are left without a datum shift.
   */
  private static List<String> failedGeogtranPairs = new ArrayList<String>();
  /**
   * Maps a code to its horizon as flattened values. An empty array means the system has no usable
   * horizon, or that the horizon is being computed.
   */
  private static Map<Integer,double[]> horizonCache = new HashMap<Integer,double[]>();

  /**
   * Each character is XORed with the key value at its position modulo five, and each result is
   * interned; the output has the same length as the input.
   */
  private static String[] decode(String[] encoded)
  {
    final int[] key = { 110, 3, 95, 45, 96 };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) (chars[i] ^ key[i % 5]);
      }
      decoded[n] = new String(chars).intern();
    }
    return decoded;
  }

  /**
   * pts holds numPts x,y pairs and must have at least 2 * numPts entries. Each value is clamped in
   * place to x in [h0, h2] and y in [h1, h3]. For example, the horizon {-10, -5, 10, 5} turns the
   * point (12, -7) into (10, -5), and the method returns true.
   */
  public static boolean clipHorizon(int inSR, double[] pts, int numPts)
  {
    boolean wasClipped = false;

    double[] horizon = getHorizon(inSR);

    // Only a four-value horizon is used; any other length leaves the points unchanged and returns
    // false.
    if ((horizon == null) || (horizon.length != 4))
      return wasClipped;

    for (int i = 0; i < numPts * 2; i += 2)
    {
      if (pts[i] < horizon[0]) {
        pts[i] = horizon[0];
        wasClipped = true;
      }
      if (pts[(i + 1)] < horizon[1]) {
        pts[(i + 1)] = horizon[1];
        wasClipped = true;
      }
      if (pts[i] > horizon[2]) {
        pts[i] = horizon[2];
        wasClipped = true;
      }
      if (pts[(i + 1)] > horizon[3]) {
        pts[(i + 1)] = horizon[3];
        wasClipped = true;
      }
    }

    return wasClipped;
  }

  public static double[] getHorizon(int inSR)
  {
    double[] ret = null;
    try
    {
      ret = horizonCache.get(Integer.valueOf(inSR));
      if ((ret != null) && (ret.length > 0)) {
        return ret;
      }
      // A cached empty entry returns null without asking the factory again.
      if (ret != null) {
        return null;
      }
      PeCoordsys cs = PeFactory.coordsys(inSR);

      // Geographic or unresolved codes return null without being cached, so the factory is
      // consulted again on each call.
      if ((cs == null) || (!(cs instanceof PeProjcs))) {
        return null;
      }
      PeProjcs projCS = (PeProjcs)cs;
      PeHorizon[] horizons = projCS.horizonGcsGenerate();
      if ((horizons == null) || (horizons.length <= 0)) {
        ret = new double[0];
      } else {
        ret = PeArrays.toSingleDimension(horizons[0].getCoord());
        // marked empty while the horizon itself is projected, so that its projection does not clip against it
        horizonCache.put(Integer.valueOf(inSR), new double[0]);
        List errors = new ArrayList();
        // The placeholder put just above makes this nested project call skip clipping for inSR. If
        // the projection fails, the system is cached as having no horizon.
        if (!project(ret, ret.length / 2, 4326, inSR, errors)) {
          ret = new double[0];
        }
      }

      // an empty entry marks a coordinate system without a usable horizon
      horizonCache.put(Integer.valueOf(inSR), ret);

      return (ret.length > 0) ? ret : null;
    } catch (Throwable irrelevant) {
    }
    return null;
  }

  // messages is filled with strings corresponding to the errors generated
  // upon failure
  public static boolean project(double[] coords, int numCoords, int inSR,
    int outSR, List<String> messages)
  {
    // A null array or a count below one is rejected before anything else happens.
    if ((coords == null) || (numCoords < 1)) {
      throw new IllegalArgumentException(MESSAGES[4]);
    }
    // Identical codes return true with coords untouched and without clipping.
    if (inSR == outSR) {
      return true;
    }
    PeCoordsys inCoordsys = null;
    try
    {
      inCoordsys = PeFactory.coordsys(inSR);
    } catch (Exception e) {
      log.error(MESSAGES[6] + inSR, e);
      messages.add(MESSAGES[6] + inSR + " " + e.toString());
      return false;
    }

    PeCoordsys outCoordsys = null;
    try
    {
      outCoordsys = PeFactory.coordsys(outSR);
    } catch (Exception e) {
      log.error(MESSAGES[6] + outSR, e);
      messages.add(MESSAGES[6] + outSR + " " + e.toString());
      return false;
    }

    if ((inCoordsys == null) || (outCoordsys == null)) {
      log.warn(MESSAGES[0] + inSR + MESSAGES[5] + outSR);
      messages.add(MESSAGES[0] + inSR + MESSAGES[5] + outSR);
      return false;
    }
    try {
      // The transform runs in place, so after a failure coords may already be partly changed.
      transform(coords, numCoords, inCoordsys, outCoordsys);
    } catch (PeProjectionException e) {
      log.warn(MESSAGES[2] + inSR + MESSAGES[1] + outSR, e);
      messages.add(MESSAGES[2] + inSR + MESSAGES[1] + outSR);
      return false;
    }

    // Clipping only runs after a successful transform. A clipped result still returns true, with
    // just a warning logged.
    if (clipHorizon(outSR, coords, numCoords)) {
      log.warn(MESSAGES[3]);
    }

    return true;
  }

  /**
   * Picks one of four paths by whether each system is geographic or projected. Projected
   * coordinates are first converted to their own geographic system, a datum shift is applied
   * between geographic systems, and projection to the output comes last. Any other combination
   * leaves coords unchanged.
   */
  private static void transform(double[] coords, int numCoords,
    PeCoordsys inCS, PeCoordsys outCS)
    throws PeProjectionException
  {
    if (inCS.isEqual(outCS)) {
      log.debug(MESSAGES[8] + inCS + MESSAGES[7] + outCS + "");
      return;
    }
    PeGeogcs inGcs = (inCS instanceof PeGeogcs) ? (PeGeogcs)inCS : null;
    PeGeogcs outGcs = (outCS instanceof PeGeogcs) ? (PeGeogcs)outCS : null;

    PeProjcs inPcs = (inCS instanceof PeProjcs) ? (PeProjcs)inCS : null;
    PeProjcs outPcs = (outCS instanceof PeProjcs) ? (PeProjcs)outCS : null;

    if ((inGcs != null) && (outGcs != null)) {
      transformGeogcs(coords, numCoords, inGcs, outGcs);
      return;
    }

    // The datum shift targets the output projection's geographic system before the projection is
    // applied.
    if ((inGcs != null) && (outPcs != null)) {
      transformGeogcs(coords, numCoords, inGcs, outPcs.getGeogcs());

      PeCSTransformations.geogToProj(outPcs, numCoords, coords);

      return;
    }

    if ((inPcs != null) && (outGcs != null)) {
      PeCSTransformations.projToGeog(inPcs, numCoords, coords);

      transformGeogcs(coords, numCoords, inPcs.getGeogcs(), outGcs);

      return;
    }

    if ((inPcs != null) && (outPcs != null)) {
      PeCSTransformations.projToGeog(inPcs, numCoords, coords);

      transformGeogcs(coords, numCoords, inPcs.getGeogcs(), outPcs.getGeogcs());

      PeCSTransformations.geogToProj(outPcs, numCoords, coords);

      return;
    }
  }

  /**
   * A pair already found to have no transformation returns with coords unchanged, as does a search
   * that comes up empty.
   */
  private static void transformGeogcs(double[] coords, int numCoords, PeGeogcs inGcs, PeGeogcs outGcs)
    throws PeProjectionException
  {
    if (inGcs.isEqual(outGcs)) {
      log.debug(MESSAGES[12] + inGcs + MESSAGES[7] + outGcs + "");
      return;
    }
    String key = inGcs.getName() + outGcs.getName();
    PeGeogtran xform = geogtranCache.get(key);
    if (xform == null) {
      if (failedGeogtranPairs.contains(key)) {
        return;
      }

      xform = findGeogtran(inGcs, outGcs);
      if (xform == null) {
        log.debug(MESSAGES[9] + inGcs + MESSAGES[7] + outGcs + "");

        failedGeogtranPairs.add(key);
      } else {
        log.debug(MESSAGES[11] + xform + MESSAGES[10] + inGcs + MESSAGES[7] + outGcs + "");

        geogtranCache.put(key, xform);
      }
    }
    if (xform != null)
    {
      // A cached transformation may be defined in either direction, so its first geographic system
      // decides whether to run it forward or backward.
      if (inGcs.isEqual(xform.getGeogcs1())) {
        PeGTTransformations.geog1ToGeog2(xform, numCoords, coords, null);
      }
      else
        PeGTTransformations.geog2ToGeog1(xform, numCoords, coords, null);
    }
  }

  /**
   * Takes the first list entry from the engine's query and returns its first non-null
   * transformation, or null when the list or its entries are empty.
   */
  private static PeGeogtran findGeogtran(PeGeogcs inGcs, PeGeogcs outGcs)
    throws PeProjectionException
  {
    PeGTlistExtendedEntry[] xforms = PeGTlistExtended.getGTlist(inGcs, outGcs, 2, 1, null, new PeInteger(0));

    PeGeogtran ret = null;
    if ((xforms == null) || (xforms.length <= 0)) {
      return ret;
    }
    PeGTlistExtendedEntry entry = xforms[0];
    PeGTlistExtendedGTs[] geogtransList = entry.getEntries();
    if ((geogtransList != null) && (geogtransList.length > 0)) {
      for (PeGTlistExtendedGTs extendedEntry : geogtransList) {
        PeGeogtran xform = extendedEntry.getGeogtran();
        if (xform != null) {
          ret = xform;
          break;
        }
      }
    }

    return ret;
  }
}
