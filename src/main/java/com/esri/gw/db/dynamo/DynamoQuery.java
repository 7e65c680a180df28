/*
 * Describes one query of a DynamoDB table as plain state: a table name, key conditions, filters,
 * order, the attributes to return, a limit and a start key. Callers fill it through the setters
 * and add methods, and something else reads it back through the getters to run it.
 */
package com.esri.gw.db.dynamo;

import java.util.ArrayList;
import java.util.List;

/**
 * A query of a DynamoDB table: key conditions, filters, order, limit and the key to start after.
 */
public class DynamoQuery {

	private String tableName;
	/**
	 * Key conditions in the order they were added; getKeys hands out this live list, so any change
	 * to it shows up in the query.
	 */
	private final List<DynamoCondition> keys = new ArrayList<DynamoCondition>();
	/**
	 * Filter conditions, kept apart from the key conditions, in the order they were added; this
	 * list is also handed out live.
	 */
	private final List<DynamoCondition> filters = new ArrayList<DynamoCondition>();
	/**
	 * Results are ascending unless a caller sets this to false.
	 */
	private boolean sortAscending = true;
	/**
	 * Null until set.
	 */
	private List<String> attributesToGet;
	/**
	 * Stays 0 until setLimit is called.
	 */
	private int limit;
	/**
	 * Null until set, for a query that starts at the beginning.
	 */
	private DynamoItem exclusiveStartKey;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<DynamoCondition> getKeys() {
		return keys;
	}

	public void addKey(DynamoCondition key) {
		keys.add(key);
	}

	public List<DynamoCondition> getFilters() {
		return filters;
	}

	public void addFilter(DynamoCondition filter) {
		filters.add(filter);
	}

	public boolean isSortAscending() {
		return sortAscending;
	}

	public void setSortAscending(boolean sortAscending) {
		this.sortAscending = sortAscending;
	}

	public List<String> getAttributesToGet() {
		return attributesToGet;
	}

	public void setAttributesToGet(List<String> attributesToGet) {
		this.attributesToGet = attributesToGet;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public DynamoItem getExclusiveStartKey() {
		return exclusiveStartKey;
	}

	public void setExclusiveStartKey(DynamoItem exclusiveStartKey) {
		this.exclusiveStartKey = exclusiveStartKey;
	}
}
