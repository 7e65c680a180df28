/*
 * One query part that groups other parts, joined as a whole by its own clause.
 */
package com.esri.gw.index.common;

import java.util.List;

/**
 * Parts joined into one part.
 */
public class BoolQueryInfo implements QueryInfoItf {

    private final Clause clause;
    /**
     * The list passed in, stored as is; later changes to it change this part.
     */
    private final List<QueryInfoItf> queryInfoList;

    public BoolQueryInfo(Clause clause, List<QueryInfoItf> queryInfoList) {
        this.clause = clause;
        this.queryInfoList = queryInfoList;
    }

    @Override
    public Clause getClause() {
        return clause;
    }

    /**
     * A group has no text of its own; its parts carry theirs.
     */
    @Override
    public String getQueryStr() {
        return null;
    }

    public List<QueryInfoItf> getQueryInfoList() {
        return queryInfoList;
    }
}
