package com.esri.gw.db.dynamo;

/**
 * Comparison of a DynamoCondition; DynamoClient maps each to the DynamoDB ComparisonOperator.
 */
public enum DynamoComparisonOperator {
	EQ, GT, GE, LT, LE, BETWEEN
}
