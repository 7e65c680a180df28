package com.esri.gw.print;

import com.esri.gw.util.json.JSONException;

/**
 * The mapOptions section of a web map to export (given as JSON or as JSON text): its JSON object, or null when
 * the web map has none.
 */
public class MapOptions {
	com.esri.gw.util.json.JSONObject mapOptions = null;

	public MapOptions(com.esri.gw.util.json.JSONObject jsonObj) throws JSONException {
		if (jsonObj == null) {
			throw new JSONException("No web map to read the mapOptions from");
		}
		Object section = jsonObj.opt("mapOptions");
		if (section != null) {
			mapOptions = new com.esri.gw.util.json.JSONObject(section.toString());
		}
	}
}
