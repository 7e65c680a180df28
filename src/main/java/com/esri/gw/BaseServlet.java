package com.esri.gw;

import javax.servlet.http.HttpServlet;

/**
 * Base class of the gateway's servlets.
 */
public abstract class BaseServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
}
