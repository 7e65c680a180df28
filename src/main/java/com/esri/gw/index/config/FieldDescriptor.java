/*
 * Describes how one schema field is indexed, stored, sorted and analyzed, along with the shadow
 * fields kept for it. Only the name is fixed at construction. All other settings are null, false
 * or empty until set, and toString prints them on one line.
 */
package com.esri.gw.index.config;

import com.esri.gw.index.common.FieldIndexingType;
import com.esri.gw.index.common.FieldSortType;
import com.esri.gw.index.common.FieldStoreType;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/**
 * How a field of the index schema is indexed, stored, sorted and analyzed, with its shadow fields.
 */
public class FieldDescriptor {

    private final String fieldName;
    private FieldIndexingType indexingType;
    private FieldStoreType storeType;
    private FieldSortType sortType;
    /**
     * False by default; only when this is true does toString show the sortType.
     */
    private boolean sortable;
    /**
     * Null means no analyzer is named for this field, and toString then leaves it out.
     */
    private Analyzer analyzer;
    /**
     * Handed out live by getShadowFields; addShadowField appends to it.
     */
    private final List<ShadowFieldDescriptor> shadowFields = new ArrayList<>();

    public FieldDescriptor(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public FieldIndexingType getIndexingType() {
        return indexingType;
    }

    public void setIndexingType(FieldIndexingType indexingType) {
        this.indexingType = indexingType;
    }

    public FieldStoreType getStoreType() {
        return storeType;
    }

    public void setStoreType(FieldStoreType storeType) {
        this.storeType = storeType;
    }

    public FieldSortType getSortType() {
        return sortType;
    }

    public void setSortType(FieldSortType sortType) {
        this.sortType = sortType;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    public void setAnalyzer(Analyzer analyzer) {
        this.analyzer = analyzer;
    }

    public boolean hasShadowFields() {
        return !shadowFields.isEmpty();
    }

    public List<ShadowFieldDescriptor> getShadowFields() {
        return shadowFields;
    }

    public void addShadowField(ShadowFieldDescriptor shadowField) {
        shadowFields.add(shadowField);
    }

    /**
     * For example, "title ANALYZED YES sortable STRING" prints when there is no analyzer and no
     * shadow fields, or "title ANALYZED YES unsorted" when sortable is false. An analyzer adds its
     * class name, and shadow fields add the list text, in which each shadow field prints itself.
     */
    @Override
    public String toString() {
        return fieldName + " " + indexingType + " " + storeType + " " + (sortable ? "sortable " + sortType : "unsorted")
                + (analyzer == null ? "" : " " + analyzer.getClass().getName()) + (shadowFields.isEmpty() ? "" : " " + shadowFields);
    }
}
