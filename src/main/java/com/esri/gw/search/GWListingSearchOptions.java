package com.esri.gw.search;

import com.esri.gw.data.GWUser;

/**
 * The options of a search of listings: the query, the searching user (and whether only the user's own
 * listings are looked for), the page and the sort.
 */
public class GWListingSearchOptions {

	private GWUser user;
	private boolean myListingsSearch;
	private String query;
	private int start;
	private int num;
	private String sortField;
	private String sortOrder;

	public GWUser getUser() {
		return user;
	}

	public void setUser(GWUser user) {
		this.user = user;
	}

	public boolean isMyListingsSearch() {
		return myListingsSearch;
	}

	public void setMyListingsSearch(boolean myListingsSearch) {
		this.myListingsSearch = myListingsSearch;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}
}
