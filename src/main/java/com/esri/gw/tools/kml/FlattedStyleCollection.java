package com.esri.gw.tools.kml;

import com.esri.gw.tools.kml.enums.StyleStateEnum;
import com.esri.gw.tools.kml.object.Pair;
import com.esri.gw.tools.kml.object.Style;
import com.esri.gw.tools.kml.object.StyleMap;
import com.esri.gw.tools.kml.object.StyleSelector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlattedStyleCollection {
	Map<String,Style> styles;  //Map of Style objects
	Map<String,StyleMap> styleMaps;  //Map of StyleMap objects
	private Map<String,String> aliases;  //Map of aliases that exist in collection of Style objects
	/**
	 * Constructor
	 */
	public FlattedStyleCollection() {
		styleMaps = new HashMap<String,StyleMap>();
		styles = new HashMap<String, Style>();
		aliases = new HashMap<String,String>();
	}

	/**
	 * 
	 * <b>Description:</b><br> add a entry to style collection
	 * @param id id of style 
	 * @param selector the style selector to add
	 */
	public void addStyle(String id, StyleSelector selector) {
		if (selector == null) {
			return;
		}
		if (selector instanceof StyleMap) {
			styleMaps.put(id, (StyleMap) selector);
		} else if (selector instanceof Style) {
			styles.put(id,(Style) selector);
		}
	}

	/**
	 * 
	 * <b>Description:</b><br> figure out which styles already exist in the collection
	 */
	public void createAliases() {
		Map<String, Style> temp = new HashMap<String, Style>();
		Style style;
		boolean isMatched;

		for (Object oIDKey : styles.keySet().toArray()) {
			String tempIDKey = (String) oIDKey;
			isMatched = false;
			String actualIDKey = "";
			style = styles.get(tempIDKey);

			Object[] priorIDKeyArray = temp.keySet().toArray();
			for (int i = 0; i < priorIDKeyArray.length; i++) {
				actualIDKey = (String) priorIDKeyArray[i];

				//Create an alias if we already have the same style
				if (style.isEquals(styles.get(actualIDKey))) {
					isMatched = true;
					break;
				}
			}
			if (isMatched == true) {
				aliases.put(tempIDKey, actualIDKey);
			} else {
				temp.put(tempIDKey, style);
			}

		}
		styles = temp;
	}

	/**
	 * 
	 * <b>Description:</b><br> Find a Style by it's ID
	 * @param id The id of the style to look up
	 * @return either a style or null
	 */
	public Style findStyle(String id) {
		return styles.get(id);
	}

	/**
	 * 
	 * <b>Description:</b><br> Find a style by it's ID or it's alias
	 * @param id the id of the style to find
	 * @return the style found
	 */
	public Style findStyleByNameOrAlias(String id) {
		Style style = styles.get(id);
		String sAliasID;

		//If Style is found, return Style
		if (style != null) {
			return style;
		}

		//Style not found, try it as a StyleMap
		sAliasID = findStyleNameInStyleMaps(id);
		style = styles.get(sAliasID);

		//Try the StyleMap with it's substituted name
		if (style != null) {
			return style;
		}


		//Try to find this style by means of alias
		sAliasID = aliases.get(sAliasID);
		style = styles.get(sAliasID);

		//Try the style by finding the alias
		if (style != null) {
			return style;
		}

		//Now that we can't find a Style nor a StyleMap, look for the alias
		sAliasID = aliases.get(id);
		style = styles.get(sAliasID);

		//Look for the style using the alias
		if (style != null) {
			return style;
		}

		//Return null
		return null;
	}

	/**
	 * 
	 * <b>Description:</b><br> if our style has duplicate, substitute for an alias and keep
	 * only one copy of the style
	 * @param id the id of a potential collapsed style
	 * @return a style id which matches the styled that was collapsed if there isn't one,
	 * it just returns id of style
	 */
	public String substituteForAliases(String id) {
		String sNewID = aliases.get(id);
		if (sNewID == null) {
			sNewID = id;
		}
		return sNewID;
	}

	/**
	 * 
	 * <b>Description:</b><br> find a style name associated with this style map
	 * @param id id of style map
	 * @return the name of the normal-state style found in the style map
	 */
	public String findStyleNameInStyleMaps(String id) {
		String styleName;
		List<Pair> styleMapPairs;

		//Loop through all StyleMaps looking for the one we want
		for (String sStyleMapID : styleMaps.keySet()) {
			if (sStyleMapID.equalsIgnoreCase(id)) {
				styleMapPairs = styleMaps.get(sStyleMapID).getPairs();

				//Found the style map, return the style in it
				if (styleMapPairs != null) {
					for (Pair pair : styleMapPairs) {
						StyleStateEnum ssEnum = pair.getKey();
						if (ssEnum != null && ssEnum == StyleStateEnum.normal) {
							styleName = pair.getStyleUrl();
							if (styleName != null) {
								if (styleName.startsWith("")) {
									styleName = styleName.substring(1);
								}
								return styleName;
							}
						}
					}
				}
			}
		}		
		return null;
	}

	/**
	 * This method writes to the console a list of styles. 
	 */
	public void printTest() {
		Style tester;

		System.out.println(debugLabels[0]);

		Object oID;
		String sID;
		Object[] keyset = styles.keySet().toArray();

		for (int i = 0; i < keyset.length; i++) {
			oID = keyset[i];
			sID = (String) oID;
			tester = styles.get(sID);
			System.out.println(i + debugLabels[5] + sID + debugLabels[2] + tester.toString()); 
		}

		System.out.println();
		System.out.println(debugLabels[4]);

		String sKey, sAliasValue;
		Object o;
		Object[] keys = aliases.keySet().toArray();

		for (int i = 0; i < keys.length; i++) {
			o = keys[i];
			sKey = (String) o;
			sAliasValue = aliases.get(sKey);
			System.out.println(i + debugLabels[1] + sKey + debugLabels[3] + sAliasValue); 
		}
	}

	

	
	

	private static final String[] debugLabels;
	
	static
	{
		// decode the XOR-encoded string constants
		String[] arrayOfString = { "", "", "", "", "", "" };
		for (int arrayOfStringIndex = 0; arrayOfStringIndex < arrayOfString.length; arrayOfStringIndex++)
		{
			char[] arrayOfChar = arrayOfString[arrayOfStringIndex].toCharArray();
			int i = 0;
			while (i < arrayOfChar.length)
			{
				int m;
				switch (i % 5)
				{
				case 0: 
					m = 25;
					break;
				case 1: 
					m = 123;
					break;
				case 2: 
					m = 96;
					break;
				case 3: 
					m = 112;
					break;
				default: 
					m = 42;
				}
				arrayOfChar[i] = ((char)(arrayOfChar[i] ^ m));
				i++;
			}
			arrayOfString[arrayOfStringIndex] = new String(arrayOfChar).intern();
		}
		debugLabels = arrayOfString;
	}
}
