package com.esri.gw.index.elasticsearch;

/**
 * Where the security data of a user's searches is kept: in the cache, or as index aliases.
 */
public enum SearchSecurityModel {
    MEMCACHED, ALIASES
}
