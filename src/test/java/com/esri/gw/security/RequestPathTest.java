package com.esri.gw.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.GWFormat;
import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestFactory;
import com.esri.gw.GWRequestType;
import com.esri.gw.HttpException;
import com.esri.gw.WebAppServer;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The request path of the REST API: the request factory, the token check and the filters on /api/*. */
class RequestPathTest
{
    private static WebAppServer app;

    @BeforeAll
    static void start() throws Exception
    {
        app = WebAppServer.start(Map.of());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    /** A GET of the path with these parameters. */
    private static HttpServletRequest request(String uri, Map<String, String> params)
    {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (HttpServletRequest)Proxy.newProxyInstance(RequestPathTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> {
                switch(method.getName())
                {
                    case "getMethod": return "GET";
                    case "getContextPath": return "";
                    case "getRequestURI": return uri;
                    case "getParameterNames": return Collections.enumeration(params.keySet());
                    case "getParameter": return params.get(args[0]);
                    case "getAttribute": return attributes.get(args[0]);
                    case "setAttribute": attributes.put((String)args[0], args[1]); return null;
                    default: return null;
                }
            });
    }

    @Test
    void factoryParsesTheRequestAsTheCodeComputes()
    {
        // the format parameter's name and the path separator are hidden (empty): the parameter named "" gives
        // the format, and the path splits into its characters, the first being the type token
        final GWRequest request = app.part(GWRequestFactory.class).getGWRequest(request("/ab", Map.of("", "json")), null);
        assertEquals(GWFormat.json, request.getFormat());
        assertEquals("/", request.getTypeToken());
        assertEquals(GWRequestType.unknown, request.getType());
        assertEquals(List.of("a", "b"), request.getUriTokens());
        assertNull(request.getUsername());
    }

    @Test
    void aTokenThatDoesNotDecryptIsRefused()
    {
        final HttpException e = assertThrows(HttpException.class, () ->
            app.part(GWRequestFactory.class).getGWRequest(request("/ab", Map.of("token", "abc")), null));
        assertEquals(498, e.getErrorCode());
    }

    @Test
    void dispatchServletFindsNoPartsUnderTheirHiddenKey() throws Exception
    {
        // DispatchServlet reads its parts from the attribute "", which nothing sets: its start fails on the first
        // /api/* request, before the filters run
        final WebAppServer.Response response = app.get("/api/community");
        assertEquals(500, response.status);
        assertTrue(response.body.contains("DispatchServlet"));
        assertTrue(response.body.contains("ServletContext.getAttribute(String)&quot; is null"));
    }
}
