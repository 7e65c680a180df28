package com.esri.gw.tools.kml;

public class AttributeField {

	String attributeName = "";
	
	String attributeType = defaultType;
	
	long attributeLength = 0L;
	
	private static final String defaultType;
	
	static {
		// decode the XOR-encoded string constant
		char[] arrayOfChar = "".toCharArray();
		int i = 0;
		while (i < arrayOfChar.length)
		{
			int k;
			switch (i % 5)
			{
			case 0: 
				k = 12;
				break;
			case 1: 
				k = 93;
				break;
			case 2: 
				k = 86;
				break;
			case 3: 
				k = 88;
				break;
			default: 
				k = 10;
			}
			arrayOfChar[i] = ((char)(arrayOfChar[i] ^ k));
			i++;
		}
		defaultType = new String(arrayOfChar).intern();
	}

	/**
	 * Constructor
	 */
	public AttributeField(String name, String type, long length) {
		this.attributeName = name;
		this.attributeType = type;
		this.attributeLength = length;
	}

	/**
  	 * 
  	 * <b>Description:</b><br> Getter for get the attribute name.
  	 * 
  	 * @return the attribute name
  	 */
	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * 
	 * <b>Description:</b><br> Setter for set the attribute name.
	 * 
	 * @param attributeName
	 *            The attribute name to set
	 */
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	/**
	 * 
	 * <b>Description:</b><br> Getter for get the attribute type.
	 * 
	 * @return the attribute type
	 */
	public String getAttributeType() {
		return attributeType;
	}

	/**
	 * 
	 * <b>Description:</b><br> Setter for set the attribute type.
	 * 
	 * @param attributeType
	 *            The attribute type to set
	 */
	public void setAttributeType(String attributeType) {
		this.attributeType = attributeType;
	}

	/**
	 * 
	 * <b>Description:</b><br> Getter for get the attribute length.
	 * 
	 * @return the attribute length
	 */
	public long getAttributeLength() {
		return attributeLength;
	}

	/**
	 * 
	 * <b>Description:</b><br> Setter for set the attribute length.
	 * 
	 * @param attributeLength
	 *            The attribute length to set
	 */
	public void setAttributeLength(long attributeLength) {
		this.attributeLength = attributeLength;
	}


}
