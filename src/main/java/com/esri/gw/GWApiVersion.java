package com.esri.gw;

/**
 * The version of the REST API a request names in its path.
 */
public enum GWApiVersion
{
    V0, V1
}
