package com.esri.gw.index.config;

/**
 * A fault in the text of an index schema.
 */
public class SchemaConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public SchemaConfigException(String message) {
        super(message);
    }
}
