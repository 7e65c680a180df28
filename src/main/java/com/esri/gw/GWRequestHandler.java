package com.esri.gw;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A handler of the REST requests of one kind, to which DispatchServlet hands them.
 */
public interface GWRequestHandler
{
    /** Called once by the start, after the handler's setters. */
    void init();

    /** Answers the request, whose parts the GWRequest holds. */
    void service(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest) throws ServletException, IOException;
}
