package com.esri.gw.print;

import com.esri.gw.util.json.JSONException;

/**
 * The layoutOptions section of a web map to export (given as JSON or as JSON text): its JSON object, or null when
 * the web map has none.
 */
public class LayoutOptions {
	com.esri.gw.util.json.JSONObject layoutOptions = null;

	public LayoutOptions(com.esri.gw.util.json.JSONObject jsonObj) throws JSONException {
		if (jsonObj == null) {
			throw new JSONException("No web map to read the layoutOptions from");
		}
		Object section = jsonObj.opt("layoutOptions");
		if (section != null) {
			layoutOptions = new com.esri.gw.util.json.JSONObject(section.toString());
		}
	}
}
