package com.esri.gw.db.dynamo;

/**
 * A value of a DynamoItem attribute with its DynamoDB type.
 */
public class DynamoAttribute {

	public enum AttributeType {
		STRING, NUMBER
	}

	private final String value;
	private final AttributeType type;

	public DynamoAttribute(String value, AttributeType type) {
		this.value = value;
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public AttributeType getType() {
		return type;
	}

	@Override
	public String toString() {
		return value;
	}
}
