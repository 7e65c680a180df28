package com.esri.gw.index.config;

import java.util.HashMap;

/**
 * How the fields of an index weigh in its searches.
 */
public class QueryConfigurer {

    private final HashMap<String, Float> fieldBoostMap;

    public QueryConfigurer(HashMap<String, Float> fieldBoostMap) {
        this.fieldBoostMap = fieldBoostMap;
    }

    public HashMap<String, Float> getFieldBoostMap() {
        return fieldBoostMap;
    }
}
