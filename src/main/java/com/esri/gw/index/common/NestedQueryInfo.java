/*
 * A query part run against the nested documents found under a path, joined by its own clause.
 */
package com.esri.gw.index.common;

/**
 * A part searched in the nested documents under a path.
 */
public class NestedQueryInfo implements QueryInfoItf {

    private final Clause clause;
    private final String path;
    private final QueryInfoItf queryInfo;

    public NestedQueryInfo(Clause clause, String path, QueryInfoItf queryInfo) {
        this.clause = clause;
        this.path = path;
        this.queryInfo = queryInfo;
    }

    @Override
    public Clause getClause() {
        return clause;
    }

    /**
     * There is no text here; the inner part holds the query.
     */
    @Override
    public String getQueryStr() {
        return null;
    }

    public String getPath() {
        return path;
    }

    public QueryInfoItf getQueryInfo() {
        return queryInfo;
    }
}
