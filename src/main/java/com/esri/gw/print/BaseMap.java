/*
 * Builds the base-map part of a print request from a JSON object. The constructor parses a nested
 * object stored as a string under a table key, takes an optional title from it, and turns each
 * entry of its layer array into a BaseMapLayer kept in list order. Keys and error texts come from
 * a static table that is filled once when the class loads, before any constructor can read it.
 */
package com.esri.gw.print;

import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class BaseMap {
	String title = null;
	List<BaseMapLayer> baseMapLayers = null;

	public List<BaseMapLayer> getBaseMapLayers() {
		return baseMapLayers;
	}	
	
	public BaseMap(com.esri.gw.util.json.JSONObject baseMap) throws JSONException {
		// The list is created before anything else, so a map built through the early return below
		// still gives an empty list rather than null.
		baseMapLayers = new ArrayList<BaseMapLayer>();

		if (baseMap != null) {
			
			// get the baseMap object from the webmap
			com.esri.gw.util.json.JSONObject baseMapObject = null;
			try {
				baseMapObject = new com.esri.gw.util.json.JSONObject(
						baseMap.getString(strings[4]));
			} catch (JSONException jsonException) {
				// A missing or unparsable nested object is not treated as an error; the map simply
				// ends up with no title and no layers.
				return;
			}
			
			// Title
			try {
				title = baseMapObject.getString(strings[2]);
			} catch (JSONException tje) {
				// no title, not exactly an exception
			}
			
			// get the layers array from the baseMap and build each layer
			JSONArray layers = null;
			try {
				layers = new JSONArray(
						baseMapObject.getString(strings[3]));
				for (int f = 0; f < layers.length(); f++) {
					com.esri.gw.util.json.JSONObject layer = layers.getJSONObject(f);
					BaseMapLayer baseMapLayer = null;
					baseMapLayer = new BaseMapLayer(layer);
					baseMapLayers.add(baseMapLayer);
				}
			} catch (JSONException fle) {
				// A failure in the array or in any single layer aborts the whole base map, with
				// the cause's message appended to a fixed prefix; BaseMapLayer's null-entry error
				// arrives here.
				throw new JSONException(strings[0] + fle.getMessage());
			}
			
		} else {
			throw new JSONException(strings[1]);
		}		
	}

	// XOR-decoded string table
	private static final String[] strings;

	static {
		String[] encoded = { "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			// Each table entry is decoded independently and in index order, so an entry's index is
			// fixed by its position in the encoded array.
			strings[index] = decode(encoded[index]);
		}
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mask;
			// The mask repeats every five characters, so position 7 uses the same mask as position
			// 2 (7 % 5 == 2).
			switch (pos % 5) {
			case 0:
				mask = 56;
				break;
			case 1:
				mask = 119;
				break;
			case 2:
				mask = 2;
				break;
			case 3:
				mask = 77;
				break;
			default:
				mask = 7;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ mask);
		}
		// Interning lets equal decoded texts share one pooled instance.
		return new String(chars).intern();
	}

}
