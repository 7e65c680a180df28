/*
 * Reads export settings from a JSON object: resolution, output width and output height, with
 * defaults 90, 100 and 100 kept whenever a value is missing or cannot be parsed. The settings sit
 * in a nested object stored as a string under a table key. If that object cannot be parsed, every
 * default stands, and only a null input raises an error.
 */
package com.esri.gw.print;

import com.esri.gw.util.json.JSONException;

public class ExportOptions {
	int dpi = 90;
	int width = 100;
	int height = 100;
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}

	public ExportOptions(com.esri.gw.util.json.JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {

			com.esri.gw.util.json.JSONObject exportOptions = null;
			try {
				exportOptions = new com.esri.gw.util.json.JSONObject(
						jsonObj.getString(strings[3]));
			} catch (JSONException fe) {
				// The defaults remain in place for every setting.
				return;
			}

			// DPI
			try {
				dpi = exportOptions.getInt(strings[0]);
			} catch (JSONException ie) {
				// nothing
			}				
			
			// outputSize
			try {
				// Only a split result of exactly two parts is used; the first part loses its
				// leading character and the second its trailing one, so parts "x800" and "600y"
				// give width 800 and height 600.
				String[] outputSizeArr = exportOptions.getString(strings[2]).split(""); 
				if (outputSizeArr.length == 2) {
					// strip the leading char of the first part and the trailing char of the second
					width = new Integer(outputSizeArr[0].substring(1));
					height = new Integer(outputSizeArr[1].substring(0, outputSizeArr[1].length()-1));
				}
			} catch (Exception nfe) {
				// nothing
			}
			
		} else {
			// A null input is the only case that raises an error here.
			throw new JSONException(strings[1]);
		}
	}

	// XOR-decoded string table
	private static final String[] strings;

	static {
		String[] encoded = { "", "", "", "" };
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			strings[index] = decode(encoded[index]);
		}
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mask;
			switch (pos % 5) {
			case 0:
				mask = 115;
				break;
			case 1:
				mask = 95;
				break;
			case 2:
				mask = 113;
				break;
			case 3:
				mask = 16;
				break;
			default:
				mask = 14;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ mask);
		}
		return new String(chars).intern();
	}
}
