package com.esri.gw.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.Fakes;
import com.esri.gw.GWException;
import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestFactory;
import com.esri.gw.HttpException;
import com.esri.gw.WebAppServer;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The administrators and super users of the settings, GWAdmin and AdminRequestHandler as the start joins them. */
class AdminTest
{
    private static WebAppServer app;

    @BeforeAll
    static void start() throws Exception
    {
        app = WebAppServer.start(Map.of("adminUsers", "Root, ops", "superUsers", "Boss"));
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void adminCheckAndImpersonation()
    {
        // GWAdmin splits the settings on its hidden separator, which is empty: each character, lower-cased, is a name
        final GWAdmin admin = app.part(GWAdmin.class);
        assertTrue(admin.isValidAdminUser("R"));
        assertFalse(admin.isValidAdminUser("root"));
        assertTrue(admin.isValidSuperUser("b"));
        assertFalse(admin.isValidAdminUser("b"));
        assertFalse(admin.isValidSuperUserOrAdmin("x"));
        assertFalse(admin.isValidSuperUserOrAdmin(null));

        // the token's cipher name is hidden: no token can be made, so every request comes without a user, and the
        // handler refuses it (403) before it reads the path
        final HttpServletRequest request = Fakes.request("/api/impersonate/root", Map.of());
        final GWRequest gwRequest = app.part(GWRequestFactory.class).getGWRequest(request, null);
        assertNull(gwRequest.getUsername());
        final HttpException refused = assertThrows(HttpException.class,
            () -> app.part(AdminRequestHandler.class).service(request, Fakes.response(null), gwRequest));
        assertEquals(403, refused.getErrorCode());
        // the impersonated user is looked up in the database, which refuses the hidden statement
        Fakes.refused(GWException.class, () -> admin.impersonate("bob"));
    }
}
