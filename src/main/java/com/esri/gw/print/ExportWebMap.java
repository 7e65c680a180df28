/*
 * Parses a whole print request by passing the same JSON object to five section parsers in turn:
 * map options, operational layers, base map, export options and layout options. Any section
 * failure stops construction, and sections after the failing one are never built. The exception is
 * rethrown with a fixed prefix followed by the original exception. The getters then return the
 * parsed sections.
 */
package com.esri.gw.print;

import com.esri.gw.util.json.JSONException;

public class ExportWebMap {
	private MapOptions mapOptions = null;
	private OperationalLayers operationalLayers = null;
	private BaseMap baseMap = null;
	private ExportOptions exportOptions = null;
	private LayoutOptions layoutOptions = null;
	
	public MapOptions getMapOptions() {
		return mapOptions;
	}

	public OperationalLayers getOperationalLayers() {
		return operationalLayers;
	}

	public BaseMap getBaseMap() {
		return baseMap;
	}

	public ExportOptions getExportOptions() {
		return exportOptions;
	}

	public LayoutOptions getLayoutOptions() {
		return layoutOptions;
	}

	public ExportWebMap(com.esri.gw.util.json.JSONObject jsonObj) {
		
		try {
			mapOptions = new MapOptions(jsonObj);
			operationalLayers = new OperationalLayers(jsonObj);
			baseMap = new BaseMap(jsonObj);
			exportOptions = new ExportOptions(jsonObj);
			layoutOptions = new LayoutOptions(jsonObj);			
		} catch (JSONException jsonex) {
			// Concatenating the exception uses its toString, so the new message carries the
			// original exception's class name as well as its text.
			throw new JSONException(errorPrefix + jsonex);
		}
	}
	
	/**
	 * Decoded once when the class loads, before any constructor runs.
	 */
	private static final String errorPrefix = decode("");

	// XOR-decodes an obfuscated string
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mask;
			// Masks repeat every five characters: position 5 reuses the mask of position 0.
			switch (pos % 5) {
			case 0:
				mask = 29;
				break;
			case 1:
				mask = 116;
				break;
			case 2:
				mask = 96;
				break;
			case 3:
				mask = 31;
				break;
			default:
				mask = 85;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ mask);
		}
		return new String(chars).intern();
	}
}
