package com.esri.gw.db.dynamo;

import java.util.Arrays;
import java.util.List;

/**
 * A condition on one attribute of a DynamoQuery: the attribute name, the comparison and its values.
 */
public class DynamoCondition {

	private final String key;
	private final DynamoComparisonOperator operator;
	private final List<String> values;

	public DynamoCondition(String key, DynamoComparisonOperator operator, String... values) {
		this.key = key;
		this.operator = operator;
		this.values = Arrays.asList(values);
	}

	public String getKey() {
		return key;
	}

	public DynamoComparisonOperator getOperator() {
		return operator;
	}

	public List<String> getValues() {
		return values;
	}
}
