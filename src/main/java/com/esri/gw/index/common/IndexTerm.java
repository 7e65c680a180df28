/*
 * An immutable pair of a field name and the value that field must hold exactly.
 */
package com.esri.gw.index.common;

import java.io.Serializable;

/**
 * A field name and the value it must hold.
 */
public class IndexTerm implements Serializable {

    /**
     * A fixed value, so the serialized form stays readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final String fieldValue;

    public IndexTerm(String fieldName, String fieldValue) {
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }
}
