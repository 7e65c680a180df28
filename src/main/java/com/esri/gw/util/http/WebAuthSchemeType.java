package com.esri.gw.util.http;

/**
 * The schemes by which the gateway signs in to a web server.
 */
public enum WebAuthSchemeType
{
    BASIC_AUTH,
    NTLM,
    PKI
}
