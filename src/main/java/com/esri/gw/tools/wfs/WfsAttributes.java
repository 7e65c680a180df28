package com.esri.gw.tools.wfs;

import com.esri.gw.util.json.JSONWriter;

import java.util.ArrayList;
import java.util.List;

/** 
 * Structure for storing attributes of a WFS feature or geoObject
 * 
 * 
 */

public class WfsAttributes implements Cloneable
{	
	List<String>        attributeNames  = null;
	List<WfsTypeEnum>   attributeTypes  = null;
	List<String>        attributeValues = null;
	WfsUtils             utils           = new WfsUtils();
	
	/**
	 * Decoded string table used for JSON keys, values and reserved names
	 */
	private static final String[] STRINGS;
	
	static
	{
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", ""
		};
		STRINGS = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++){
			STRINGS[i] = decode(encoded[i]);
		}
	}
	
	/**
	 * Decode an obfuscated string by xor-ing each character with a rotating key
	 * 
	 * @param encoded the encoded string
	 * @return the decoded, interned string
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int key;
			switch(i % 5){
				case 0:
					key = 8;
					break;
				case 1:
					key = 81;
					break;
				case 2:
					key = 120;
					break;
				case 3:
					key = 67;
					break;
				default:
					key = 97;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * constructor
	 */ 
	public WfsAttributes()
	{
		attributeNames  = new ArrayList<String>();
		attributeTypes  = new ArrayList<WfsTypeEnum>();
		attributeValues = new ArrayList<String>();
	}
	
	/**
	 * Add an attribute by name, type and value
	 *  
	 * @param name
	 * @param type
	 * @param value
	 */ 
	public void add(String name, WfsTypeEnum type, String value)
	{
		attributeNames.add(name);
		attributeTypes.add(type);
		attributeValues.add(value);
	}

	/**
	 * update an attribute by name, type and value if name exists.
	 *  
	 * @param name
	 * @param type
	 * @param value
	 */ 
	public void update(String name, WfsTypeEnum type, String value)
	{
		int index = -1;
		for(int i = 0; i < attributeNames.size();i++){
			if(attributeNames.get(i).equalsIgnoreCase(name)){
				index =i;
				break;
			}
		}
		if(index != -1){
			attributeNames.set(index,name);
			attributeTypes.set(index,type);
			attributeValues.set(index,value);
		}
	}
	
	/**
	 * How many attributes 
	 *  
	 * @return number of attributeNames 
	 * @see attributeNames.size()
	 */ 
	public int size()
	{
		return attributeNames.size();
	}
	
	/**
	 * Get the name of the attribute at a specified index
	 *  
	 * @param int attribute index
	 * @return String name of attribute at index 
	 */ 
	public String getName(int index)
	{
		return attributeNames.get(index);
	}
	
	/**
	 * Get the WfsType of the attribute at a specified index
	 *  
	 * @param int attribute index
	 * @return WfsType   attribute type enum at index
	 */ 
	public WfsTypeEnum getType(int index)
	{
		return attributeTypes.get(index);
	}
	
	/**
	 * Get the value of the attribute at a specified index
	 *  
	 * @param int attribute index
	 * @return String attribute value at index 
	 */ 
	public String getValue(int index)
	{
		return attributeValues.get(index);
	}

	/**
	 * Set the value of the attribute at a specified index
	 *  
	 * @param int attribute index
	 * @param String Value to set attribute to
	 */ 
	public void setValue(int index, String value)
	{
		attributeValues.set(index,value);
	}
	
	/**
	 * Set the value of the attribute with specified name
	 * NOTE: automatically converts the value string to the specific type of 
	 * the attribute
	 *  
	 * @param String Name of attribute to set
	 * @param String Value to set attribute to
	 * @return boolean true if value set
	 */ 
	public boolean setValueByName(String name, String value)
	{
		boolean isSet = false;
		for(int i =0;i<attributeNames.size();i++){
			if(attributeNames.get(i).equalsIgnoreCase(name)){
				WfsTypeEnum type = attributeTypes.get(i);
				if(type == WfsTypeEnum.attrBoolean){					
					attributeValues.set(i,Boolean.valueOf(value) ? STRINGS[24] : STRINGS[25]);
					isSet = true;
					break;
				}else
				if(type == WfsTypeEnum.attrDouble){	
					Double nbr = Double.valueOf(value);
					attributeValues.set(i,""+nbr);
					isSet = true;
					break;
				}else
				if(type == WfsTypeEnum.attrInt){	
					Integer nbr = Integer.valueOf(value);
					attributeValues.set(i,""+nbr);
					isSet = true;
					break;
				}else
				if(type == WfsTypeEnum.attrString){					
					attributeValues.set(i,value);
					isSet = true;
					break;
				}
			}
		}
		return isSet;
	}
	/**
	 * Get the value of the atribute with specified name
	 *  
	 * @param String Name of attribute to return with
	 * @return String attribute value  
	 */ 
	public String getValueByName(String name)
	{
		String value = null;
		for(int i =0;i<attributeNames.size();i++){
			if(attributeNames.get(i).equalsIgnoreCase(name)){
				value = attributeValues.get(i);
				break;
			}
		}
		return value;
	}

	/**
	 * Clone this object
	 *  
	 * @return a clone
	 */ 
	@Override
	public WfsAttributes clone()
	{
		WfsAttributes attributes = new WfsAttributes();
		for(int i = 0; i<attributeNames.size();i++){
			attributes.add(attributeNames.get(i),attributeTypes.get(i),attributeValues.get(i));
		}
		return attributes;
	}
	
	/**
	 * write JSON featureSet field metadata to the generator
	 * 
	 * @param generator
	 * @param outFields
	 * @return always false
	 */ 
	public boolean printWfsAttributes(JSONWriter generator, String outFields)
	{
		generator.array();
		{
			generator.object();
			{
				generator.key(STRINGS[3]);
				generator.value(STRINGS[15]);
				
				generator.key(STRINGS[4]);
				generator.value(STRINGS[12]);
				
				generator.key(STRINGS[10]);
				generator.value(STRINGS[16]);
			}
			generator.endObject();
			
			generator.object();
			{
				generator.key(STRINGS[17]);
				generator.value(STRINGS[5]);
				
				generator.key(STRINGS[13]);
				generator.value(STRINGS[0]);
				
				generator.key(STRINGS[9]);
				generator.value(STRINGS[7]);
			}
			generator.endObject();
			
			////////////////////////////////////////////////////////////
			// if listing ALL fields add all to list to return
			////////////////////////////////////////////////////////////
			if(outFields != null){
				if(outFields.equalsIgnoreCase(""))
				{
					for(int i = 0;i<size();i++){
						String name = utils.removeNameSpace(getName(i));
						if (name.equalsIgnoreCase(STRINGS[18]))
							continue;
						
						WfsTypeEnum type = getType(i);
						String fldType = utils.wfsAttributeTypeToEsriFieldType(type);
						generator.object();
						{
							generator.key(STRINGS[2]);
							generator.value(name);
							
							generator.key(STRINGS[14]);
							generator.value(fldType);
							
							generator.key(STRINGS[1]);
							generator.value(name);
						}
						generator.endObject();
					}
					generator.endArray();
					return false;
				}
			}
			
			////////////////////////////////////////////////////////////
			// no outputs were specified in the request
			////////////////////////////////////////////////////////////
			if(outFields == null){
				generator.endArray();
				return false;
			}
			
			/////////////////////////////////////////////////////////////
			// OK fields were specified in the request
			/////////////////////////////////////////////////////////////
			String[]outList = outFields.split("");
			for(String out: outList){
				for(int i = 0;i<size();i++){
					String name = utils.removeNameSpace(getName(i));
					if (name.equalsIgnoreCase(STRINGS[19]))
						continue;
					
					if(name.equalsIgnoreCase(out)){
						WfsTypeEnum type = getType(i);
						String fldType = utils.wfsAttributeTypeToEsriFieldType(type);
						generator.object();
						{
							generator.key(STRINGS[6]);
							generator.value(name);
							
							generator.key(STRINGS[11]);
							generator.value(fldType);
							
							generator.key(STRINGS[8]);
							generator.value(name);
						}
						generator.endObject();
					}
				}
			}
		}
		generator.endArray();
		return false;
	}
	
	/**
	 * write JSON featureSet field aliases to the generator
	 * 
	 * @param generator
	 * @param outFields
	 */ 
	public void printFieldAliases(JSONWriter generator, String outFields)
	{
		generator.object();
		{
			generator.key(STRINGS[20]);
			generator.value(STRINGS[21]);
			
			///////////////////////////////////////////////////////
			// if listing ALL fields add all to list to return
			///////////////////////////////////////////////////////
			if(outFields.equalsIgnoreCase("")){
				for(int i = 0;i<size();i++){
					String name = utils.removeNameSpace(getName(i));
					if (name.equalsIgnoreCase(STRINGS[22]))
						continue;
										
					generator.key(name);
					generator.value(name);
				}
				generator.endObject();
				return;
			}
			
			///////////////////////////////////////////////////////
			// if listing only SOME fields add those in list to list to return
			///////////////////////////////////////////////////////
			String[]outList = outFields.split("");
			for(String out: outList){
				for(int i = 0;i<size();i++){
					String name = utils.removeNameSpace(getName(i));
					if (name.equalsIgnoreCase(STRINGS[23]))
						continue;
					
					if(name.equalsIgnoreCase(out)){
						generator.key(name);
						generator.value(name);
					}
				}
			}
		}
		generator.endObject();
	}
}
