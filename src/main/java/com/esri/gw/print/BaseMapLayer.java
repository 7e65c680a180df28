/*
 * Holds the settings of one base-map layer read from a JSON object: identifier, service address,
 * opacity, service type and several optional tiling and key fields. Each field is read in its own
 * try block, so a missing or mistyped key leaves only that field at its default (null, opacity
 * 1.0, type Tiled) without affecting the others. Only a null input is rejected. Key names and the
 * error text come from an eighteen-entry table built at class load by a position-keyed XOR
 * routine.
 */
package com.esri.gw.print;

import com.esri.gw.util.json.JSONException;

public class BaseMapLayer {
	String id = null;
	String url = null;
	/**
	 * Used when the opacity key is absent or not numeric.
	 */
	double opacity = 1.0; // default value
	/**
	 * Also the result for any unrecognised service type.
	 */
	ServerTypeEnum type = ServerTypeEnum.Tiled; // default value
	String culture = null;
	String key = null;
	String credits = null;
	String layer = null;
	String style = null;
	String format = null;
	String tileMatrixSet = null;
	
	public String getId() {
		return id;
	}
	public String getUrl() {
		return url;
	}
	public double getOpacity() {
		return opacity;
	}
	public ServerTypeEnum getType() {
		return type;
	}
	public String getCulture() {
		return culture;
	}
	public String getKey() {
		return key;
	}
	public String getCredits() {
		return credits;
	}
	public String getLayer() {
		return layer;
	}
	public String getStyle() {
		return style;
	}
	public String getFormat() {
		return format;
	}
	public String getTileMatrixSet() {
		return tileMatrixSet;
	}

	public BaseMapLayer(com.esri.gw.util.json.JSONObject baseMapLayer) throws JSONException {
		

		if (baseMapLayer != null) {
						
			// id
			try {
				id = baseMapLayer.getString(strings[7]);
			} catch (JSONException je) {
			}
			
			// url
			try {
				url = baseMapLayer.getString(strings[15]);
			} catch (JSONException je2) {
			}
			
			// opacity
			try {
				// No range check is applied, so a value such as 1.5 or -0.2 is stored as given.
				opacity = baseMapLayer.getDouble(strings[16]);
			} catch (JSONException je3) {
			}
			
			// serverType (type)
			try {
				String serverType = baseMapLayer.getString(strings[2]);
				// Comparisons are case-insensitive and tried in a fixed order, and the first match
				// wins; the explicit tiled match and the final else both give Tiled, the same as a
				// missing key.
				if (serverType.equalsIgnoreCase(strings[0])) {
					type = ServerTypeEnum.BingMapsRoad;
				} else if (serverType.equalsIgnoreCase(strings[11])) {
					type = ServerTypeEnum.BingMapsAerial;
				} else if (serverType.equalsIgnoreCase(strings[5])) {
					type = ServerTypeEnum.BingMapsHybrid;
				} else if (serverType.equalsIgnoreCase(strings[4])) {
					type = ServerTypeEnum.OpenStreetMap;
				} else if (serverType.equalsIgnoreCase(strings[14])) {
					type = ServerTypeEnum.wmts;
				} else if (serverType.equalsIgnoreCase(strings[8])) {
					type = ServerTypeEnum.Tiled;
				} else {
					type = ServerTypeEnum.Tiled;
				}
			} catch (JSONException je4) {
				// just use default
			}			

			//culture
			try {
				culture = baseMapLayer.getString(strings[17]);
			} catch (JSONException je6) {
			}
			
			//key
			try {
				key = baseMapLayer.getString(strings[12]);
			} catch (JSONException je7) {
			}
			
			//credits
			try {
				credits = baseMapLayer.getString(strings[3]);
			} catch (JSONException je8) {
			}
			
			//layer
			try {
				layer = baseMapLayer.getString(strings[1]);
			} catch (JSONException je9) {
			}
			
			//style
			try {
				style = baseMapLayer.getString(strings[9]);
			} catch (JSONException je10) {
			}
			
			//format
			try {
				format = baseMapLayer.getString(strings[13]);
			} catch (JSONException je11) {
			}
			
			//tileMatrixSet
			try {
				tileMatrixSet = baseMapLayer.getString(strings[10]);
			} catch (JSONException je12) {
			}		
		
		} else {
			// A null layer entry is the only failing case; BaseMap catches this and rethrows it
			// behind its own prefix.
			throw new JSONException(strings[6]);
		}
		
	}

	// XOR-decoded string table
	private static final String[] strings;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			// Indexes used by the constructor refer to positions in this array, so reordering
			// entries changes which key each field reads.
			strings[index] = decode(encoded[index]);
		}
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mask;
			// The mask cycles with position: positions 3 and 8 both use mask 3.
			switch (pos % 5) {
			case 0:
				mask = 69;
				break;
			case 1:
				mask = 72;
				break;
			case 2:
				mask = 8;
				break;
			case 3:
				mask = 3;
				break;
			default:
				mask = 22;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ mask);
		}
		// Interning pools the result, so equal decoded texts share one instance.
		return new String(chars).intern();
	}
	
}
