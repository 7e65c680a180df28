package com.esri.gw.index.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A document of the index: its fields in order (a name may come more than once) and its boost.
 */
public class GwIndexDocument {

    private final List<IndexFieldItf> fields = new ArrayList<>();
    private float boost = 1.0f;

    public void add(IndexFieldItf field) {
        fields.add(field);
    }

    public List<IndexFieldItf> getFields() {
        return fields;
    }

    /** The fields of that name. */
    public List<IndexFieldItf> getFields(String name) {
        List<IndexFieldItf> named = new ArrayList<>();
        for (IndexFieldItf field : fields) {
            if (field.name().equals(name)) {
                named.add(field);
            }
        }
        return named;
    }

    /** The text of the first field of that name, or null when there is none. */
    public String get(String name) {
        for (IndexFieldItf field : fields) {
            if (field.name().equals(name)) {
                return field.stringValue();
            }
        }
        return null;
    }

    public float getBoost() {
        return boost;
    }
}
