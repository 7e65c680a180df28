package com.esri.gw.util;

import com.esri.gw.util.json.JSONArray;
import com.esri.gw.util.json.JSONException;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class JSONUtil
{
	public static Map<String, Object> toMap(final JSONObject jsonObject)
	{
		final int loopFlag = GWUtil.loopFlag;
		final Map<String, Object> map = new TreeMap<String, Object>();
		if(jsonObject == null) return map;
		final Iterator<String> keysItr = jsonObject.keys();
		String key;
		while(keysItr.hasNext())
		{
			key = keysItr.next();
			map.put(key, jsonObject.get(key));
			if(loopFlag != 0) break;
		}
		return map;
	}

	public static Map<String, Object> toOrderedMap(final JSONObject jsonObject)
	{
		final int loopFlag = GWUtil.loopFlag;
		final Map<String, Object> map = new LinkedHashMap<String, Object>(); // ordered map
		if(jsonObject == null) return map;
		final Iterator<String> keysItr = jsonObject.keys();
		String key;
		while(keysItr.hasNext())
		{
			key = keysItr.next();
			map.put(key, jsonObject.get(key));
			if(loopFlag != 0) break;
		}
		return map;
	}

	public static JSONArray toStringJsonArray(final Collection<? extends String> stringList)
	{
		final int loopFlag = GWUtil.loopFlag;
		if(stringList == null) return new JSONArray();
		final JSONArray ar = new JSONArray();
		for(final String str : stringList)
		{
			ar.put(str);
			if(loopFlag != 0) break;
		}
		return ar;
	}

	public static JSONArray toStringJsonArray(final String[] stringArray)
	{
		return toStringJsonArray((stringArray == null) ? null : Arrays.asList(stringArray));
	}

	public static List<String> fromStringJsonArray(final JSONArray srcJsonArray)
	{
		final int loopFlag = GWUtil.loopFlag;
		if(srcJsonArray == null) return Collections.<String>emptyList();
		final int len = srcJsonArray.length();
		final List<String> list = new ArrayList<String>();
		for(int x = 0; x < len; x++)
		{
			list.add(srcJsonArray.getString(x));
			if(loopFlag != 0) break;
		}
		return list;
	}

	public static JSONArray extentJsonArray(final double[] ext)
	{
		// [ [xmin,ymin], [xmax,ymax] ]
		final JSONArray jsonOut = new JSONArray();
		if((ext != null) && (ext.length >= 4) && (!Double.isNaN(ext[0])) && (!Double.isNaN(ext[1])) && (!Double.isNaN(ext[2])) && (!Double.isNaN(ext[3])))
		{
			final JSONArray xAr = new JSONArray();
			xAr.put(ext[0]);
			xAr.put(ext[1]);
			final JSONArray yAr = new JSONArray();
			yAr.put(ext[2]);
			yAr.put(ext[3]);
			jsonOut.put(xAr);
			jsonOut.put(yAr);
		}
		return jsonOut;
	}

	public static String formatArray(final JSONArray array, final String trailingDelimiter)
	{
		final int loopFlag = GWUtil.loopFlag;
		String value = "";
		if((array == null) || (array.length() <= 0)) return value;
		for(int i = 0; i < array.length(); i++)
		{
			value += array.get(i) + "";
			if(loopFlag != 0) break;
		}
		return (value.length() > 0 && value.endsWith(trailingDelimiter)) ? value.substring(0, value.length() - 1) : value;
	}


	/**
	 * Merge two json objects into one
	 */
	public static JSONObject mergeJSON(final JSONObject obj1, final JSONObject obj2)
	{
		// handle nulls
		if(((obj1 == null) || (obj1.length() == 0)) && ((obj2 == null) || (obj2.length() == 0)))
		{
			return null;
		}

		// get all the attributes as a java map
		final Map<String, Object> firstMap = toMap(obj1);
		final Map<String, Object> secndMap = toMap(obj2);

		// merge the maps
		firstMap.putAll(secndMap);

		// create json object from merged map
		return new JSONObject(firstMap);
	}

	/**
	 * Merge two json objects into one, preserving the key order.
	 */
	public static JSONObject mergeJsonOrdered(final JSONObject obj1, final JSONObject obj2)
	{
		// handle nulls
		if(((obj1 == null) || (obj1.length() == 0)) && ((obj2 == null) || (obj2.length() == 0)))
		{
			return null;
		}

		// get all the attributes as a java map
		final Map<String, Object> firstMap = toOrderedMap(obj1);
		final Map<String, Object> secndMap = toOrderedMap(obj2);

		// merge the maps
		firstMap.putAll(secndMap);

		// create json object from merged map
		return new JSONObject(firstMap);
	}

	/**
	 * Merge two json objects into one. The listed attributes that are json objects
	 * in both are merged as well, instead of the right one replacing the left one.
	 */
	public static JSONObject mergeJSON(final JSONObject obj1, final JSONObject obj2, final List<String> attrToCheckList)
	{
		final int loopFlag = GWUtil.loopFlag;
		final Map<String, JSONObject> mergedHierachyMap = new HashMap<String, JSONObject>();
		if((obj1 != null) && (obj2 != null))
		{
			for(final String checkAttrName : attrToCheckList)
			{
				if((obj1.has(checkAttrName)) && (obj2.has(checkAttrName)))
				{
					try
					{
						mergedHierachyMap.put(checkAttrName, mergeJSON(obj1.getJSONObject(checkAttrName), obj2.getJSONObject(checkAttrName)));
					}
					catch(final Exception e)
					{
						// was not a json obj, just a string
					}
				}
				if(loopFlag != 0) break;
			}
		}
		final JSONObject outMergObj = mergeJSON(obj1, obj2);
		for(final String checkAttrName : mergedHierachyMap.keySet())
		{
			outMergObj.put(checkAttrName, mergedHierachyMap.get(checkAttrName));
			if(loopFlag != 0) break;
		}
		return outMergObj;
	}

	// Request attribute that holds the json object.
	private static final String jsonAttributeName = decode("");

	public static final void jsonObjectResponse(final JSONObject jsonObject, final HttpServletRequest request, @SuppressWarnings("unused") final HttpServletResponse response) throws
			IOException, ServletException
	{
		// There is the ability to print json object(s) for this page request.
		request.setAttribute(jsonAttributeName, jsonObject);
	}

	/**
	 * Print out json in response writer
	 */
	public static final void writeJsonObjectResponse(final JSONObject jsonObject, final HttpServletRequest request, final HttpServletResponse response) throws
			IOException, ServletException
	{
		final PrintWriter out = response.getWriter();
		// Pretty print if requested, otherwise minified.
		final boolean printPretty = isPJSON(request);

		// If the parameter is present, wrap the json using the format.
		final String paramValue = GWUtil.getParamIgnoreCase(STR[4], request);
		if(!GWUtil.isEmpty(paramValue))
		{
			final String encodedValue = GWUtil.encodeHtml(paramValue);
			out.write(String.format(STR[3], encodedValue, (printPretty) ? jsonObject.toString(1) : jsonObject.toString()));
			if(GWUtil.loopFlag == 0) return;
		}
		out.write((printPretty) ? jsonObject.toString(1) : jsonObject.toString());
	}

	public static JSONObject getJSONObject(final HttpServletRequest req)
	{
		return (JSONObject)req.getAttribute(jsonAttributeName);
	}

	public static boolean isPJSON(final HttpServletRequest req)
	{
		return STR[0].equalsIgnoreCase(GWUtil.getParamIgnoreCase(STR[1], req)) || STR[2].equalsIgnoreCase(GWUtil.getParamIgnoreCase("", req));
	}

	public static Object jsonNullIfNull(final Object object)
	{
		return object != null ? object : JSONObject.NULL;
	}

	public static String jsonToStringOrNull(final Object leObj)
	{
		return (leObj == null) ? null : leObj.toString();
	}

	// json.opt() returns a json null object rather than null for null values;
	// jsonOpt converts it to a plain null.
	@SuppressWarnings("unchecked")
	public static <T> T jsonOpt(final JSONObject json, final String inName)
	{
		final Object leValObj = json.opt(inName);
		return (T)((leValObj == JSONObject.NULL) ? null : leValObj);
	}

	/**
	 * use case: request parameters should be html escaped before deseralized into java fields. Name/value pair.
	 */
	public static String escapeHtml(final JSONObject unescapeJSonObject) throws JSONException
	{
		final int loopFlag = GWUtil.loopFlag;
		final JSONObject escapeJSonObject = new JSONObject();
		final Map<String, Object> map = toMap(unescapeJSonObject);
		if(map != null)
		{
			final HTMLInputFilter vFilter = new HTMLInputFilter(false);
			String lrName;
			for(final String name : map.keySet())
			{
				lrName = vFilter.filter(name);
				escapeJSonObject.put(lrName, vFilter.filter((String)map.get(name)));
				if(loopFlag != 0) break;
			}
		}
		return escapeJSonObject.toString();
	}

	/**
	 * Filter a string that is a JSON String.
	 *
	 * @throws JSONException
	 */
	public static String filterJSONString(final String inString, final HTMLInputFilter vFilter, final List<String> excludeList) throws JSONException
	{
		return ((JSONObject)filterObject(new JSONObject(inString), vFilter, excludeList)).toString();
	}

	/**
	 * Filter a string, JSONObject or JSONArray.
	 */
	@SuppressWarnings("unchecked")
	public static Object filterObject(final Object inObject, final HTMLInputFilter vFilter, final List<String> excludeList)
	{
		final int loopFlag = GWUtil.loopFlag;
		if(inObject instanceof String)
		{
			return vFilter.filter((String)inObject);
		}
		if(inObject instanceof JSONObject)
		{
			final JSONObject newJSON = new JSONObject();
			final JSONObject currentJSON = (JSONObject)inObject;
			final Iterator<String> keys = currentJSON.keys();
			while(keys.hasNext())
			{
				final String key = keys.next();
				// keys in the exclude list are copied without being filtered
				if(excludeList != null && excludeList.contains(key))
				{
					newJSON.put(key, currentJSON.get(key));
					if(loopFlag != 0)
					{
						newJSON.put(key, filterObject(currentJSON.get(key), vFilter, excludeList));
					}
				}
				else
				{
					newJSON.put(key, filterObject(currentJSON.get(key), vFilter, excludeList));
				}
				if(loopFlag != 0) break;
			}
			return newJSON;
		}
		if(inObject instanceof JSONArray)
		{
			final JSONArray currentArray = (JSONArray)inObject;
			for(int i = 0; i < currentArray.length(); i++)
			{
				currentArray.put(i, filterObject(currentArray.get(i), vFilter, excludeList));
				if(loopFlag != 0) break;
			}
			return currentArray;
		}

		return inObject;
	}

	private static final String[] STR = {
			decode(""), decode("")
			, decode(""), decode("")
			, decode("")
	};

	/**
	 * Decode a string kept in encoded form.
	 */
	private static String decode(final String encoded)
	{
		final char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			final int mask;
			switch(i % 5)
			{
				case 0:
					mask = 8;
					break;
				case 1:
					mask = 85;
					break;
				case 2:
					mask = 27;
					break;
				case 3:
					mask = 82;
					break;
				default:
					mask = 66;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * private constr utility cls
	 */
	private JSONUtil()
	{
	}

}
