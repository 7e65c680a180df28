/*
 * A query text searched in the listed fields, joined by its clause.
 */
package com.esri.gw.index.common;

/**
 * A query text searched in the given fields.
 */
public class QueryInfo implements QueryInfoItf {

    private final Clause clause;
    private final String queryStr;
    /**
     * The array passed in, stored without copying.
     */
    private final String[] fields;

    public QueryInfo(Clause clause, String queryStr, String[] fields) {
        this.clause = clause;
        this.queryStr = queryStr;
        this.fields = fields;
    }

    @Override
    public Clause getClause() {
        return clause;
    }

    @Override
    public String getQueryStr() {
        return queryStr;
    }

    public String[] getFields() {
        return fields;
    }
}
