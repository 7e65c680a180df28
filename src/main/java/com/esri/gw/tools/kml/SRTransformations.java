/*
 * Converts longitude/latitude points from WGS 84 (4326) into an output spatial reference chosen
 * beforehand. setOutSR resolves that reference from a numeric code or a JSON object, records its
 * geographic system, and keeps the first geographic transformation the engine lists from 4326 to
 * it. project then applies that transformation and, for a projected reference, the projection.
 * Every engine call goes through a synchronized helper on the one static instance, so these calls
 * are serialized across all objects of the class.
 */
package com.esri.gw.tools.kml;

import com.esri.gw.util.json.JSONObject;
import com.esri.sde.sdk.pe.engine.PeCSTransformations;
import com.esri.sde.sdk.pe.engine.PeCoordsys;
import com.esri.sde.sdk.pe.engine.PeGCSExtent;
import com.esri.sde.sdk.pe.engine.PeGTTransformations;
import com.esri.sde.sdk.pe.engine.PeGeogcs;
import com.esri.sde.sdk.pe.engine.PeGeogtran;
import com.esri.sde.sdk.pe.engine.PeInteger;
import com.esri.sde.sdk.pe.engine.PeProjcs;
import com.esri.sde.sdk.pe.engine.PeProjectionException;
import com.esri.sde.sdk.pe.factory.PeFactory;
import com.esri.sde.sdk.pe.factory.PeGTlistExtended;
import com.esri.sde.sdk.pe.factory.PeGTlistExtendedEntry;
import com.esri.sde.sdk.pe.factory.PeGTlistExtendedGTs;

public final class SRTransformations {
	private static final SRTransformations instance = new SRTransformations();

	private synchronized PeCoordsys coordsysFromCode(final int epsg) {
		return PeFactory.coordsys(epsg);
	}

	private synchronized PeCoordsys coordsysFromString(final String projection)
			throws PeProjectionException {
		return PeCoordsys.fromString(projection);
	}

	/**
	 * listCountRET is an engine out-parameter; callers here pass a fresh PeInteger and read only
	 * the returned array.
	 */
	private synchronized PeGTlistExtendedEntry[] getGtList(
			PeCoordsys fromGeogcs, PeCoordsys toGeogcs, int gridPref,
			int pregowned, PeGCSExtent extent, PeInteger listCountRET) {
		return PeGTlistExtended.getGTlist(fromGeogcs, toGeogcs, gridPref,
				pregowned, extent, listCountRET);
	}

	/**
	 * Runs the transformation from its first geographic system to its second; the fallback below
	 * runs it the other way.
	 */
	private synchronized int transformGeog(PeGeogtran theTranform,
			int num_pnts, double[] lng_lat_in, double[] lng_lat_out) {
		return PeGTTransformations.geog1ToGeog2(theTranform, num_pnts,
				lng_lat_in, lng_lat_out);
	}

	private synchronized int transformGeogFallback(PeGeogtran theTranform,
			int num_pnts, double[] lng_lat_in, double[] lng_lat_out) {
		return PeGTTransformations.geog2ToGeog1(theTranform, num_pnts,
				lng_lat_in, lng_lat_out);
	}

	private synchronized int geogToProj(PeProjcs projectionCoordSys,
			int num_pnts, double[] lng_lat) {
		return PeCSTransformations.geogToProj(projectionCoordSys, num_pnts,
				lng_lat);
	}

	/**
	 * Returns false only when no coordinate system resolves or an exception escapes; with no
	 * listed transformation it still returns true and leaves geogtran as it was.
	 */
	public boolean setOutSR(String sr) {
		try {
			// Null or blank input falls back to the default reference held in strings[0].
			if (sr == null || sr.trim().length() <= 0) {
				sr = strings[0];
			}
			sr = sr.trim();
			int wkid = -1;
			// Non-numeric text leaves wkid at -1, so the code lookup is skipped; "3857" gives wkid
			// 3857.
			try {
				wkid = Integer.parseInt(sr);
			} catch (Exception e) {
			}
			if (wkid != -1) {
				coordsys = instance.coordsysFromCode(wkid);
			}
			// The same text is also tried as a JSON object; when it parses, its result overwrites
			// any coordsys from the number branch.
			try {
				JSONObject json_sr = new JSONObject(sr);
				if (!json_sr.isNull(strings[1]))
					coordsys = instance.coordsysFromCode(json_sr
							.getInt(strings[2]));
				else if (!json_sr.isNull(strings[3]))
					coordsys = instance.coordsysFromString(json_sr
							.getString(strings[4]));
			} catch (Exception e) {
			}

			if (coordsys == null) {
				return false;
			}
			// For a projected system, its underlying geographic system is the datum-shift target.
			if (coordsys instanceof PeGeogcs) {
				geogcs = (PeGeogcs) coordsys;
			} else {
				geogcs = ((PeProjcs) coordsys).getGeogcs();
			}
			// transformations from WGS 84 (4326) to the output geographic system
			PeGTlistExtendedEntry[] tran_list = instance.getGtList(
					(PeGeogcs) instance.coordsysFromCode(4326), geogcs, 2, 1,
					null, new PeInteger(0));

			if (null == tran_list || tran_list.length <= 0) {
				return true;
			}
			PeGTlistExtendedGTs[] geog_trans = tran_list[0].getEntries();
			if (null == geog_trans || geog_trans.length <= 0) {
				return true;
			}
			// Keeps the first entry that actually carries a transformation.
			for (PeGTlistExtendedGTs geog : geog_trans) {
				PeGeogtran geogtran = geog.getGeogtran();
				if (null != geogtran) {
					this.geogtran = geogtran;
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private PeGeogtran geogtran = null;
	private PeCoordsys coordsys = null;
	private PeGeogcs geogcs = null;

	public int getWKID() {
		return coordsys.getCode();
	}

	/**
	 * Works in place on interleaved lng,lat pairs, so lng_lat_in needs at least num_pnts*2 values;
	 * the copy allows a rollback.
	 */
	public boolean project(double[] lng_lat_in, int num_pnts) {
		double[] ptsBak = new double[num_pnts * 2];
		for (int i = 0; i < num_pnts * 2; i++) {
			ptsBak[i] = lng_lat_in[i];
		}

		if (geogtran != null) {
			try {
				// The direction is chosen by which side of the transformation matches the output
				// geographic system; engine exceptions are swallowed and caught by the NaN check
				// below.
				if (geogcs.isEqual(geogtran.getGeogcs2())) {
					instance.transformGeog(geogtran, num_pnts, lng_lat_in,
							null);
				} else {
					instance.transformGeogFallback(geogtran, num_pnts,
							lng_lat_in, null);
				}
			} catch (Exception e) {
			}
		}
		if (coordsys instanceof PeProjcs) {
			instance.geogToProj((PeProjcs) coordsys, num_pnts, lng_lat_in);
		}
		// One NaN or infinite value marks the whole batch invalid, so a single point outside the
		// projection's domain restores all points.
		boolean isValid = true;
		for (int i = 0; i < num_pnts * 2; i++) {
			Double d = new Double(lng_lat_in[i]);
			if (d.isNaN() || d.isInfinite()) {
				isValid = false;
				break;
			}
		}
		// restore the original coordinates when the projection failed
		if (!isValid) {
			for (int i = 0; i < num_pnts * 2; i++) {
				lng_lat_in[i] = ptsBak[i];
			}
		}
		return isValid;
	}

	/**
	 * Five decoded strings, used as the default reference and as JSON keys in setOutSR.
	 */
	private static final String[] strings;
	static {
		String[] result = new String[5];
		String[] encoded = { "", "", "", "", "" };
		for (int result_index = 0; result_index < result.length; result_index++) {
			char[] charArray = encoded[result_index].toCharArray();
			int limit = charArray.length;
			int i = 0;
			// each char is XORed with a five-value repeating key
			while (i < limit) {
				char c;
				switch (i % 5) {
				case 0:
					c = (char) 36;
					break;
				case 1:
					c = (char) 33;
					break;
				case 2:
					c = (char) 71;
					break;
				case 3:
					c = (char) 41;
					break;
				default:
					c = (char) 64;
					break;
				}
				charArray[i] = (char) (charArray[i] ^ c);
				i++;
			}
			result[result_index] = new String(charArray).intern();
		}
		strings = result;
	}
}
