package com.esri.gw.index.common;

/**
 * A field of an index document.
 */
public interface IndexFieldItf {

    String name();

    /** The text of the field; null for a field that holds a document. */
    String stringValue();
}
