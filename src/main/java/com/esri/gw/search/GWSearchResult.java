package com.esri.gw.search;

/**
 * One entry of a page of search results.
 */
public class GWSearchResult {
}
