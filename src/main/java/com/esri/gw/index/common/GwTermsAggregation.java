package com.esri.gw.index.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The counts of the values of a field among the documents found.
 */
public class GwTermsAggregation {

    private String name;
    private long sumOfOtherDocCounts;
    private final List<GwTermsBucket> buckets = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setSumOfOtherDocCounts(long sumOfOtherDocCounts) {
        this.sumOfOtherDocCounts = sumOfOtherDocCounts;
    }

    public void addBucket(GwTermsBucket bucket) {
        buckets.add(bucket);
    }
}
