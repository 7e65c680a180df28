/*
 * Maps each user level value to the largest number of users allowed at that level, and converts
 * that map to and from JSON. fromJsonString parses the text and hands it to fromJson. fromJson
 * keeps only keys that GWUserLevel.fromString accepts. getMaxNumberOfUsersPerLevel returns 0 for a
 * null level or one with no entry. A new instance starts with an empty, unmodifiable map, and only
 * fromJson gives it a filled one.
 */
package com.esri.gw.data;

import com.esri.gw.GWException;
import com.esri.gw.util.json.JSONObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GWMaxUsersPerLevel implements Serializable {

  private static final long serialVersionUID = 1L;
  private Map<String, Integer> maxUsersPerLevel;
  private static final String[] STRINGS;
  private static final Log log;

  static {
    STRINGS = new String[] { decode(""), decode("") };
    // The logger is created under the GWAccounts class name, so its messages appear in that
    // category.
    log = LogFactory.getLog("com.esri.gw.account.GWAccounts");
  }

  // Restores a string constant that is stored XOR-encoded with a five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for(int i = 0; i < chars.length; i++) {
      int key;
      switch(i % 5) {
        case 0:
          key = 46;
          break;
        case 1:
          key = 38;
          break;
        case 2:
          key = 89;
          break;
        case 3:
          key = 22;
          break;
        default:
          key = 14;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public GWMaxUsersPerLevel() {
    // Collections.emptyMap is unmodifiable, so fromJson builds a new HashMap and assigns it rather
    // than adding to this map.
    maxUsersPerLevel = Collections.emptyMap();
  }
  
  public int getMaxNumberOfUsersPerLevel(GWUserLevel userLevel) {
    Integer maxUsers = null;
    try {
      if(userLevel != null) {
        // The lookup key is userLevel.getValue(), which must match the JSON keys that fromJson
        // stored.
        maxUsers = this.maxUsersPerLevel.get(userLevel.getValue());
      }
    
      // A missing entry unboxes to 0. For example, a level absent from the JSON yields 0, not an
      // exception.
      return (maxUsers != null) ? maxUsers : 0;
    } catch (GWException e) {
		throw e;
	}
  }

  public static GWMaxUsersPerLevel fromJsonString(String jsonString) {
    JSONObject json = null;
    try {
      // Any parse failure is logged at info level and rethrown as a GWException with the cause
      // attached.
      json = new JSONObject(jsonString);
    } catch (Exception e) {
      log.info(STRINGS[0], e);
      throw new GWException(STRINGS[1], e);
    }
    return fromJson(json);
  }
  
  public static GWMaxUsersPerLevel fromJson(JSONObject json) {
    GWMaxUsersPerLevel maxUsersPerLevelObject = new GWMaxUsersPerLevel();
    Map<String, Integer> map = new HashMap<>();
    
    try {
	    if(json == null) {
	      // A null JSON object gives an instance with an empty, modifiable map.
	      maxUsersPerLevelObject.maxUsersPerLevel = map;
	      return maxUsersPerLevelObject;
	    } else {
	      Iterator<?> keys = json.keys();
	      while(keys.hasNext()) {
	        String key = keys.next().toString();
	        Integer maxUsers = json.optInt(key);
	        try {
	          // A key is kept only when GWUserLevel.fromString returns non-null for it. A
	          // GWException from that call stops the whole parse.
	          if(GWUserLevel.fromString(key) != null && maxUsers != null) {
	            map.put(key, maxUsers);
	          }
	        } catch(GWException e) {
	          throw e;
	        }
	      }
	      maxUsersPerLevelObject.maxUsersPerLevel = map;    
	    }
	    return maxUsersPerLevelObject;
	} catch (GWException e) {
		throw e;
	}
  }

  public String toJsonString() {
    return toJson().toString();
  }
  
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    // The keys come out in HashMap order, so the key order in the output is not fixed.
    for(String key : maxUsersPerLevel.keySet()) {
      Object maxUsers = maxUsersPerLevel.get(key);
      try {
    	  // Null counts are skipped, so such a level is left out of the JSON.
    	  if(maxUsers != null) {
    		  json.put(key, maxUsers);
    	  } 
      } catch (GWException e) {
		throw e;
	  }
    }
    return json;
  }
}
