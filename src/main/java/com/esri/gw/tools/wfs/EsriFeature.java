/*
 * Holds one feature's attributes, its geometry and a version string, and writes the feature as one
 * JSON object through a streaming JSONWriter. printOutJson first converts the geometry to the
 * requested feature type. If there is no geometry, or the conversion yields null, nothing is
 * written. Otherwise it writes a nested attribute object, filled through writeAttribute with
 * either every attribute or the ones named in outFields. It may then add the geometry, transformed
 * to the target reference id, and that id. getFullExtent hands off to the geometry.
 */
package com.esri.gw.tools.wfs;

import com.esri.gw.tools.wfs.geom.AbstractGeometry;
import com.esri.gw.tools.wfs.geom.Extent;
import com.esri.gw.util.json.JSONObject;
import com.esri.gw.util.json.JSONWriter;

import java.util.List;

public class EsriFeature {

	// Obfuscated string table, decoded once at class load
	private static final String[] STRINGS = { decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode("") };

	/**
	 * Strips namespace prefixes from attribute names, both for matching against outFields and for
	 * the keys that get written.
	 */
	private WfsUtils wfsUtils = new WfsUtils();

	WfsAttributes wfsAttributes;
	AbstractGeometry geometry;
	String wfsVersion = STRINGS[8];

	/**
	 * Each char is XORed with a mask picked by its position mod 5, so position 7 (7 % 5 = 2) uses
	 * 15. Running the result through again restores the input. Interning makes equal table entries
	 * share one instance.
	 */
	private static String decode(final String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 56;
				break;
			case 1:
				mask = 30;
				break;
			case 2:
				mask = 15;
				break;
			case 3:
				mask = 20;
				break;
			default:
				mask = 17;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public String getWfsVersion() {
		return wfsVersion;
	}

	public void setWfsVersion(String wfsVersion) {
		this.wfsVersion = wfsVersion;
	}

	public WfsAttributes getWfsAttributes() {
		return wfsAttributes;
	}

	public void setWfsAttributes(WfsAttributes wfsAttributes) {
		this.wfsAttributes = wfsAttributes;
	}

	public AbstractGeometry getGeometry() {
		return geometry;
	}

	public void setGeometry(AbstractGeometry geometry) {
		this.geometry = geometry;
	}

	/**
	 * Returns null when there is no geometry, so callers must check for null. errorMessages is
	 * passed down for the geometry to add to.
	 */
	public Extent getFullExtent(final List<String> errorMessages) {
		if (geometry != null) {
			return geometry.getFullExtent(errorMessages);
		} else {
			return null;
		}

	}

	public boolean printOutJson(final JSONWriter generator, final int to,
			final EsriFeatureTypeEnum esriFeatureTypeEnum,
			final boolean isReverse, final String outFields,
			final String returnGeometry, final List<String> errorMessages) {

		boolean success = true;
		// The source wkid is taken from the original geometry before conversion, because transform
		// needs it as the "from" id.
		int wkid = -1;

		if (geometry != null) {
			wkid = geometry.getWkid();
		}

		AbstractGeometry tmpGeom = null;
		if (geometry != null) {
			tmpGeom = geometry.convertGeometryTypeTo(esriFeatureTypeEnum);
		}

		// A feature whose geometry is missing or cannot be converted is skipped without writing
		// anything. Returning true leaves the caller's overall success untouched.
		if (tmpGeom == null) {
			return true;
		}

		// Each object() must be matched by an endObject(). The attribute object is closed before
		// any geometry keys go into the outer object.
		generator.object(); // start

		generator.key(STRINGS[6]);

		generator.object(); // attr start

		generator.key(STRINGS[7]);
		// The first attribute entry is always written, under a fixed key, from a lookup by name.
		// It comes before any outFields filtering.
		generator.value(wfsAttributes.getValueByName(STRINGS[2]));

		// write on demand fields specified by outFields ?
		if (outFields.equalsIgnoreCase("")) {
			for (int cc = 0; cc < wfsAttributes.size(); cc++) {
				writeAttribute(generator, cc);
			}
		} else {
			// filter the result.
			String fieldNames[] = outFields.split("");
			// For each requested name, all attributes are scanned, so output follows outFields
			// order. Matching ignores case and namespace. A repeated name in outFields writes its
			// attribute again.
			for (String fieldName : fieldNames) {

				for (int cc = 0; cc < wfsAttributes.size(); cc++) {
					final String name = wfsUtils.removeNameSpace(wfsAttributes
							.getName(cc));
					if (name.equalsIgnoreCase(fieldName)) {
						writeAttribute(generator, cc);
					}
				}

			}

		}

		generator.endObject(); // attr end

		// Transforming before printing makes the written coordinates and the reported wkid both
		// refer to the target reference `to`.
		if (returnGeometry.equalsIgnoreCase(STRINGS[1])) {
			tmpGeom.transform(wkid, to, errorMessages);
			generator.key(STRINGS[5]);

			final JSONObject geomJsonObject = new JSONObject();
			// A print failure does not abort. The geometry object is still written so the JSON
			// stays balanced, and false is returned to the caller.
			if (!tmpGeom.print2Json(geomJsonObject, errorMessages)) {
				success = false;
			}
			generator.value(geomJsonObject);

			generator.key(STRINGS[3]);
			final JSONObject wkidJsonObject = new JSONObject();
			// The wkid is read after transform, so it reports the converted reference.
			wkidJsonObject.put(STRINGS[4], tmpGeom.getWkid());
			generator.value(wkidJsonObject);
		}

		generator.endObject(); // end

		return success;
	}

	private void writeAttribute(final JSONWriter generator, final int cc) {
		String name = wfsUtils.removeNameSpace(wfsAttributes.getName(cc));
		String value = wfsAttributes.getValue(cc);

		// One named attribute is never written, even when outFields asks for it.
		if (name.equalsIgnoreCase(STRINGS[0])) {
			return;
		}

		WfsTypeEnum type = wfsAttributes.getType(cc);
		// Short values are parsed as int. Unparseable text becomes -1, and so does null, since
		// parseInt(null) throws NumberFormatException. For example, "12" gives 12 and "12.5" gives
		// -1.
		if (type == WfsTypeEnum.attrShort) {
			int intValue = -1;
			try {
				intValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				intValue = -1;
			}
			generator.key(name);
			generator.value(intValue);
		} else if (type == WfsTypeEnum.attrDouble) {
			double doubleValue = -1;
			try {
				// A null value makes Double.valueOf throw NullPointerException, which the general
				// catch turns into -1. For example, "3.5" gives 3.5 and "n/a" gives -1.
				doubleValue = Double.valueOf(value);
			} catch (NumberFormatException e) {
				doubleValue = -1;
			} catch (Exception e) {
				doubleValue = -1;
			}
			generator.key(name);
			generator.value(doubleValue);
		} else {
			// Every other type is written as the raw string.
			generator.key(name);
			generator.value(value);
		}
	}
}
