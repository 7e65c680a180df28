package com.esri.gw.index.common;

/**
 * One document found by a search.
 */
public class SearchResult {

    private GwIndexDocument doc;

    public GwIndexDocument getDoc() {
        return doc;
    }

    public void setDoc(GwIndexDocument doc) {
        this.doc = doc;
    }
}
