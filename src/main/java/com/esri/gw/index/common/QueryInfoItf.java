package com.esri.gw.index.common;

/**
 * A part of a search and how it joins the other parts.
 */
public interface QueryInfoItf {

    Clause getClause();

    /** The query text of the part; null for parts that have none. */
    String getQueryStr();
}
