package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.security.GWSecurityManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/** Sign-in requests through LoginLogoutRequestHandler as the start joins it, with GWRequests of the start's factory. */
class LoginLogoutRequestHandlerTest
{
    /** A POST of the path with these parameters. */
    private static HttpServletRequest request(String uri, Map<String, String> params)
    {
        final HttpServletRequest base = Fakes.request(params);
        return (HttpServletRequest)Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> switch(method.getName())
            {
                case "getMethod" -> "POST";
                case "getContextPath" -> "";
                case "getRequestURI" -> uri;
                default -> method.invoke(base, args);
            });
    }

    @Test
    void aSignInRequestIsRefusedAsAnInvalidUrl() throws Exception
    {
        try(WebAppServer app = WebAppServer.start(Map.of()))
        {
            // the password check that a sign-in reaches looks the user up first, which MariaDB refuses
            Fakes.refused(GWException.class, () -> app.part(GWSecurityManager.class).getSecurityStore().validateUser("json", "json"));

            // the path separator is hidden: a path splits into its characters, so no path names generatetoken (or login,
            // logout, renewtoken); the request is of the type unknown, which the handler refuses as an invalid URL (400)
            // before any credential, licence or database check. The names of the username, password and format
            // parameters are all hidden (""): one value is all three
            final HttpServletRequest request = request("/generatetoken", Map.of("", "json"));
            final GWRequest gwRequest = app.part(GWRequestFactory.class).getGWRequest(request, null);
            assertEquals(GWRequestType.unknown, gwRequest.getType());
            final HttpException e = assertThrows(HttpException.class,
                () -> app.part(LoginLogoutRequestHandler.class).service(request, Fakes.response(new ByteArrayOutputStream()), gwRequest));
            assertEquals(400, e.getErrorCode());
        }
    }
}
