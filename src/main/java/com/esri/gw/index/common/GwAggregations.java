/*
 * Collects terms aggregations in the order they are added.
 */
package com.esri.gw.index.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The aggregations of a search.
 */
public class GwAggregations {

    private final List<GwTermsAggregation> aggregations = new ArrayList<>();

    public void addAggregation(GwTermsAggregation aggregation) {
        aggregations.add(aggregation);
    }
}
