package com.esri.gw.index.common;

import java.util.List;

/**
 * What a search found: the number of matches, the documents returned and the aggregations.
 */
public class SearchResults {

    private int numOfResults;
    private List<SearchResult> results;
    private GwAggregations aggregations;

    public int getNumOfResults() {
        return numOfResults;
    }

    public void setNumOfResults(int numOfResults) {
        this.numOfResults = numOfResults;
    }

    public List<SearchResult> getResults() {
        return results;
    }

    public void setResults(List<SearchResult> results) {
        this.results = results;
    }

    public void setAggregations(GwAggregations aggregations) {
        this.aggregations = aggregations;
    }
}
