/*
 * A part that needs a field to hold a value exactly, given as an IndexTerm.
 */
package com.esri.gw.index.common;

/**
 * A field that must hold a value exactly.
 */
public class TermQueryInfo implements QueryInfoItf {

    private final Clause clause;
    private final IndexTerm term;

    public TermQueryInfo(Clause clause, IndexTerm term) {
        this.clause = clause;
        this.term = term;
    }

    @Override
    public Clause getClause() {
        return clause;
    }

    /**
     * There is no free text here; the term holds the field and the value.
     */
    @Override
    public String getQueryStr() {
        return null;
    }

    public IndexTerm getTerm() {
        return term;
    }
}
