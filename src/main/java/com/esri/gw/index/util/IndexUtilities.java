package com.esri.gw.index.util;

import org.apache.lucene.util.Version;

/**
 * What the index configuration takes from the search library.
 */
public class IndexUtilities {

    /** The version of Lucene the search server runs. */
    public Version getLuceneVersion() {
        return Version.LATEST;
    }
}
