package com.esri.gw.content;

import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemDependencyList;

/**
 * Finds the items and URLs that an item depends on.
 */
public interface GWItemDependencyParser {

	/**
	 * @param item the item
	 * @return its dependencies, or null where it has none to tell
	 */
	GWItemDependencyList parse(GWItem item);
}
