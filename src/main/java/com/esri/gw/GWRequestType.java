package com.esri.gw;

/**
 * The kind of a REST request, taken from the first token of its path.
 */
public enum GWRequestType
{
    unknown, root, admin, content, community, login, logout, generatetoken, renewtoken, accounts, portals, oauth2, search, files
}
