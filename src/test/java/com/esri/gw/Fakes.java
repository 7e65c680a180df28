package com.esri.gw;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Requests and responses held in memory, for code that takes the servlet types outside a container.
 */
public final class Fakes
{
    private Fakes()
    {
    }

    /** A request with these parameters and attributes. */
    public static HttpServletRequest request(Map<String, String> params)
    {
        return request(null, params);
    }

    /** A request of that path (no context path) with these parameters and attributes. */
    public static HttpServletRequest request(String uri, Map<String, String> params)
    {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (HttpServletRequest)Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> {
                switch(method.getName())
                {
                    case "getContextPath": return "";
                    case "getRequestURI": return uri;
                    case "getParameterNames": return Collections.enumeration(params.keySet());
                    case "getParameter": return params.get(args[0]);
                    case "getAttributeNames": return Collections.enumeration(attributes.keySet());
                    case "getAttribute": return attributes.get(args[0]);
                    case "setAttribute": attributes.put((String)args[0], args[1]); return null;
                    default: return null;
                }
            });
    }

    /** A response whose body is written into the given buffer. */
    public static HttpServletResponse response(ByteArrayOutputStream body)
    {
        final ServletOutputStream out = new ServletOutputStream()
        {
            @Override
            public void write(int b)
            {
                body.write(b);
            }

            @Override
            public boolean isReady()
            {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener)
            {
            }
        };
        return (HttpServletResponse)Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
            (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? out : null);
    }
}
