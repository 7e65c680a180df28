package com.esri.gw.print;

import com.esri.gw.util.json.JSONException;

/**
 * The operationalLayers section of a web map to export (given as JSON or as JSON text): its JSON array, or null when
 * the web map has none.
 */
public class OperationalLayers {
	com.esri.gw.util.json.JSONArray operationalLayers = null;

	public OperationalLayers(com.esri.gw.util.json.JSONObject jsonObj) throws JSONException {
		if (jsonObj == null) {
			throw new JSONException("No web map to read the operationalLayers from");
		}
		Object section = jsonObj.opt("operationalLayers");
		if (section != null) {
			operationalLayers = new com.esri.gw.util.json.JSONArray(section.toString());
		}
	}
}
