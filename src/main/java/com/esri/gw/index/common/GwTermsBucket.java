package com.esri.gw.index.common;

/**
 * A value of a terms aggregation and the number of documents holding it.
 */
public class GwTermsBucket {

    private final String key;
    private final long docCount;

    public GwTermsBucket(String key, long docCount) {
        this.key = key;
        this.docCount = docCount;
    }
}
