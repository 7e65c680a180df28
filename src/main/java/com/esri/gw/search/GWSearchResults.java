package com.esri.gw.search;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of results: the results, their number, the key of the next page, the total, the 1-based position
 * of the first and the query text.
 */
public class GWSearchResults<T> {

	private List<T> results = new ArrayList<T>();
	private int num;
	private String nextKey;
	private int total;
	private int start;
	private String query;

	public List<T> getResults() {
		return results;
	}

	public void setResults(List<T> results) {
		this.results = results;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getNextKey() {
		return nextKey;
	}

	public void setNextKey(String nextKey) {
		this.nextKey = nextKey;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setStart(int start) {
		this.start = start;
	}
}
