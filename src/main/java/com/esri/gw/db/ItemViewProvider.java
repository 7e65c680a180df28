package com.esri.gw.db;

import java.util.List;
import java.util.Map;

/**
 * Keeps the view counts of items outside the database.
 */
public interface ItemViewProvider
{
	void increment(String itemId, int step);

	/** The counts known for these items, by item id; items without a count are left out. */
	Map<String, Integer> getViewCounts(List<String> itemIds);

	void setViewCounts(Map<String, Integer> viewCounts);
}
