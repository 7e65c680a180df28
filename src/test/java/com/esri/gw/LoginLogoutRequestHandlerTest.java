package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserAccess;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.data.GWUserType;
import com.esri.gw.db.GWDatabaseImpl;
import com.esri.gw.security.GWSecurityManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Sign-in requests through LoginLogoutRequestHandler as the start joins it, with GWRequests of the start's factory. */
class LoginLogoutRequestHandlerTest
{
    /** A POST of the path with these parameters. */
    static HttpServletRequest request(String uri, Map<String, String> params)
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

    /** The call reached MariaDB, which refused the hidden (empty) statement; the code threw it on as a GWException. */
    static void refusedByDatabase(Executable call)
    {
        Throwable cause = assertThrows(GWException.class, call);
        while(cause != null && !(cause instanceof SQLException))
            cause = cause.getCause();
        assertTrue(cause instanceof SQLException);
    }

    @Test
    void signInRequestsAreRefusedAsInvalidUrls() throws Exception
    {
        try(WebAppServer app = WebAppServer.start(Map.of()))
        {
            // the names of the username, password and format parameters are all hidden (""): one value is all three
            final GWUser user = new GWUser();
            user.setUsername("json").setEmail("json@example.org").setPassword("json").setFullName("J");
            user.setAccess(GWUserAccess.Private);
            user.setRole(GWUserRole.account_user);
            user.setUserType(GWUserType.arcgisonly);
            refusedByDatabase(() -> app.part(GWDatabaseImpl.class).createUser(user));
            // the password check that a sign-in reaches looks the user up first
            refusedByDatabase(() -> app.part(GWSecurityManager.class).getSecurityStore().validateUser("json", "json"));

            // the path separator is hidden: a path splits into its characters, so no path names generatetoken, login, logout
            // or renewtoken; each request is of the type unknown, which the handler refuses as an invalid URL (400) before
            // any credential (an empty username too), licence or database check
            final LoginLogoutRequestHandler handler = app.part(LoginLogoutRequestHandler.class);
            for(String[] call : new String[][] {{"/generatetoken", "json"}, {"/login", null}, {"/logout", null}, {"/renewtoken", null}})
            {
                final HttpServletRequest request = request(call[0], (call[1] == null) ? Map.of() : Map.of("", call[1]));
                final GWRequest gwRequest = app.part(GWRequestFactory.class).getGWRequest(request, null);
                assertEquals(GWRequestType.unknown, gwRequest.getType());
                final HttpException e = assertThrows(HttpException.class,
                    () -> handler.service(request, Fakes.response(new ByteArrayOutputStream()), gwRequest));
                assertEquals(400, e.getErrorCode());
            }
        }
    }
}
