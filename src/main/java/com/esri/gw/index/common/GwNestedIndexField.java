/*
 * An index field whose value is a whole GwIndexDocument rather than text.
 */
package com.esri.gw.index.common;

/**
 * A field that holds a document of its own.
 */
public class GwNestedIndexField implements IndexFieldItf {

    private final String name;
    private final GwIndexDocument value;

    public GwNestedIndexField(String name, GwIndexDocument value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * Null because the value is a document; so GwIndexDocument.get returns null for a field like
     * this.
     */
    @Override
    public String stringValue() {
        return null;
    }

    public GwIndexDocument value() {
        return value;
    }
}
