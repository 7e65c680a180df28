package com.esri.gw.index.common;

/**
 * How a query part joins the others: may, must or must not match.
 */
public enum Clause {
    SHOULD, MUST, MUST_NOT
}
