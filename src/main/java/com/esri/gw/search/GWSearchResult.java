package com.esri.gw.search;

import com.esri.gw.data.GWItem;

/**
 * One entry of a page of search results: an item found.
 */
public class GWSearchResult {

	private final GWItem item;

	public GWSearchResult(GWItem item) {
		this.item = item;
	}

	public GWItem getItem() {
		return item;
	}
}
