package com.esri.gw.db.dynamo;

import com.esri.gw.util.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Generic object used to describe the table structure associated with data in AWS DynamoDB
 */
public class DynamoItem {

	private String tableName;

	// associated attributes (general fields on data table)
	private final Map<String, DynamoAttribute> attributes = new HashMap<String, DynamoAttribute>();
	// keys (primary / range keys associated with data in the table)
	private final Map<String, String> keys = new HashMap<String, String>();
	
	// when set, the loops over entries stop after the first one
	public static boolean debugFlag;
		
	
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Map<String, DynamoAttribute> getAttributes() {
		return attributes;
	}

	public void addAttributes(Map<String, DynamoAttribute> attributes) {
		this.attributes.putAll(attributes);
	}

	public String getAttribute(String key) {
		return attributes.get(key).getValue();
	}

	/**
	 * Adds the Attribute to this ID as a String type
	 * 
	 * @param key
	 * @param value
	 */
	public void addAttribute(String key, String value) {
		attributes.put(key, new DynamoAttribute(value, DynamoAttribute.AttributeType.STRING));
	}

	/**
	 * Adds the Attribute to this ID as a Number type
	 * 
	 * @param key
	 * @param value
	 */
	public void addAttributeN(String key, String value) {
		attributes.put(key, new DynamoAttribute(value, DynamoAttribute.AttributeType.NUMBER));
	}

	public Map<String, String> getKeys() {
		return keys;
	}

	public void addKeys(Map<String, String> keys) {
		this.keys.putAll(keys);
	}

	public String getKey(String key) {
		return keys.get(key);
	}

	/**
	 * Adds a key to this by providing the key name and value.
	 * 
	 * @param keyName
	 * @param keyValue
	 */
	public void addKey(String keyName, String keyValue) {
		keys.put(keyName, keyValue);
	}	
	
	/**
	 * Returns a JSON Representation of this Item's Attributes
	 * @return
	 */
	public JSONObject toJson() {

		JSONObject obj = new JSONObject();
		for (Map.Entry<String, DynamoAttribute> entry : attributes.entrySet()) {
			obj.put(entry.getKey(), entry.getValue().getValue());
			if (debugFlag) return obj;
		}

		return obj;
	}

	/**
	 * Creates an Item from a JSONObject / string set by adding the
	 * Attributes from JSON.
	 * 
	 * ***NOTE: This item has no Table Name!
	 * 
	 * @param json
	 * @return
	 */
	public static DynamoItem fromJson(JSONObject json) {
		if (json == null)
			return null;

		DynamoItem item = new DynamoItem();
		@SuppressWarnings("unchecked")
		Iterator<String> itr = json.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			
			// get the attribute value from the json object
			String value = json.optString(key, null);
			// add the attribute to the item
			item.addAttribute(key, value);
			
			if (DynamoItem.debugFlag) break;
		}

		return item;
	}

	@Override
	public String toString() {
		return tableName + " " + keys.toString() + " " + attributes.toString();
	}
}
