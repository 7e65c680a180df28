/*
 * An index field holding text, with how it is stored and indexed. The two-argument constructor
 * uses YES and ANALYZED.
 */
package com.esri.gw.index.common;

/**
 * A field with a text value, stored and analyzed by default.
 */
public class GwIndexField implements IndexFieldItf {

    private final String name;
    private final String value;
    /**
     * Set at construction; there is no getter for it here.
     */
    private final FieldStoreType storeType;
    /**
     * Set at construction; as with storeType, there is no getter for it.
     */
    private final FieldIndexingType indexingType;

    public GwIndexField(String name, String value) {
        this(name, value, FieldStoreType.YES, FieldIndexingType.ANALYZED);
    }

    public GwIndexField(String name, String value, FieldStoreType storeType, FieldIndexingType indexingType) {
        this.name = name;
        this.value = value;
        this.storeType = storeType;
        this.indexingType = indexingType;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String stringValue() {
        return value;
    }
}
