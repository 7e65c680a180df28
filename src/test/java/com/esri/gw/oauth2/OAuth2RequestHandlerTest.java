package com.esri.gw.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.Fakes;
import com.esri.gw.GWException;
import com.esri.gw.GWRequestFactory;
import com.esri.gw.HttpException;
import com.esri.gw.WebAppServer;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWDevice;
import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemInfo;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.db.GWDatabaseImpl;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** OAuth2 sign-in as the start joins it: the handler, the provider that it takes from the security manager, the content manager. */
class OAuth2RequestHandlerTest
{
    private static WebAppServer app;
    private static OAuth2Provider provider;

    @BeforeAll
    static void start() throws Exception
    {
        app = WebAppServer.start(Map.of());
        provider = app.part(OAuth2Provider.class);
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    /** The call threw a GWException with a cause of that type in its chain. */
    private static void failsWith(Class<?> cause, Executable call)
    {
        Throwable e = assertThrows(GWException.class, call);
        while(e != null && !cause.isInstance(e))
            e = e.getCause();
        assertNotNull(e, "no " + cause.getSimpleName() + " in the cause chain");
    }

    @Test
    void everyJobRequestIsAnInvalidUrl()
    {
        // the route names are hidden (empty) and the path splits into its characters, so the first token ("o") is no
        // route: authorize, signin, approve, token (code, refresh and app grants), signout, registerDevice, createApp,
        // the app requests (show, update, resetSecret, unregister, device) and saml/* all take this one path
        final HttpServletRequest req = Fakes.request("/oauth2/token", Map.of("", "json"));
        final HttpException e = assertThrows(HttpException.class, () ->
            app.part(OAuth2RequestHandler.class).service(req, Fakes.response(new ByteArrayOutputStream()), app.part(GWRequestFactory.class).getGWRequest(req, null)));
        assertEquals(400, e.getErrorCode());
        assertEquals("throwInvalidUrlHE", e.getStackTrace()[0].getMethodName());
    }

    @Test
    void whatTheGrantsCarryEncryptedEndsAtTheHiddenCipher()
    {
        // the relay state (authorize to sign in), the authorization code (code grant) and the refresh token (refresh
        // grant) are encrypted with the token cryptographer, whose cipher name is hidden (empty): each ends in a 400
        // OAuth2Exception over the cryptographer's SecurityException
        final OAuth2Request code = new OAuth2Request();
        code.setCode("abc");
        final OAuth2Request refresh = new OAuth2Request();
        refresh.setRefreshToken("abc");
        for(Executable call : List.<Executable>of(() -> provider.encryptRelayState(new OAuth2RelayState()), () -> provider.newRelayState("abc"),
            () -> provider.validateAuthorizationCode(code), () -> provider.validateRefreshToken(refresh)))
        {
            final OAuth2Exception e = assertThrows(OAuth2Exception.class, call);
            assertEquals(400, e.getErrorCode());
            assertTrue(e.getCause() instanceof SecurityException);
        }
        // without a code or a refresh token the grant is refused before anything is decrypted
        assertNull(assertThrows(OAuth2Exception.class, () -> provider.validateAuthorizationCode(new OAuth2Request())).getCause());
        assertNull(assertThrows(OAuth2Exception.class, () -> provider.validateRefreshToken(new OAuth2Request())).getCause());
    }

    @Test
    void aSocialSignInsRelayStateGoesBackIntoItsRequest()
    {
        final OAuth2RelayState social = new OAuth2RelayState();
        social.setSocialLogin(true);
        social.setAutoCreateAccountForSocial(true);
        assertTrue(social.toOAuth2Request().isAutoAccountCreateForSocial());
    }

    @Test
    void theAppGrantChecksTheClientSecret()
    {
        // the app and its item as the database's cache serves them (its key prefixes are hidden: a key is the id)
        app.part(GWDatabaseImpl.class).getCache().set("c1", new GWRegisteredApp().setClientId("c1").setClientSecret("s1").setItemId("i1"));
        app.part(GWDatabaseImpl.class).getCache().set("i1", new GWItem().setId("i1"));
        final OAuth2Request grant = new OAuth2Request();
        grant.setClientId("c1");
        grant.setClientSecret("wrong");
        // a wrong secret is refused (400) before any token is made
        final OAuth2Exception refused = assertThrows(OAuth2Exception.class, () -> provider.generateAppAccessToken(grant));
        assertEquals(400, refused.getErrorCode());
        assertNull(refused.getCause());
        // with the right secret the app's token is made, and its encryption ends at the hidden cipher
        grant.setClientSecret("s1");
        assertTrue(assertThrows(SecurityException.class, () -> provider.generateAppAccessToken(grant)).getCause() instanceof SecurityException);
    }

    @Test
    void aTokenGoesOnlyToARegisteredRedirectUri()
    {
        // an app that registered no redirect URI accepts none: the request is refused before its user is looked up
        app.part(GWDatabaseImpl.class).getCache().set("c3", new GWRegisteredApp().setClientId("c3").setItemId("i1"));
        final OAuth2Request request = new OAuth2Request();
        request.setClientId("c3");
        request.setRedirectUri("https://elsewhere.example/");
        request.setUsername("u3");
        assertEquals(OAuth2Exception.INVALID_REDIRECT_URI_ERROR_TYPE,
            assertThrows(OAuth2Exception.class, () -> provider.generateAccessToken(request)).getErrorType());
    }

    @Test
    void signOutExpiresTheCookieUnderItsHiddenName()
    {
        // the handler's and the SAML handler's sign-out start here: the oauth2 cookie's name is hidden (empty), and the
        // servlet API refuses a cookie with a blank name
        final HttpServletRequest fake = Fakes.request(Map.of());
        final HttpServletRequest req = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> "getServerName".equals(method.getName()) ? "localhost" : method.invoke(fake, args));
        assertThrows(IllegalArgumentException.class, () -> provider.deleteOAuth2Cookie(req, Fakes.response(new ByteArrayOutputStream()), ""));
    }

    @Test
    void appsAndDevicesEndAtTheDatabase()
    {
        final GWContent content = app.part(GWContent.class);
        final GWItem item = new GWItem().setId("i2");
        // an item whose type does not match the hidden (empty) pattern of the types that may be registered is refused
        assertEquals(400, assertThrows(HttpException.class, () ->
            content.registerApp(new GWRegisteredApp(), item, new GWItemInfo().setType("x"))).getErrorCode());
        // one of type "" gets a new client id and secret; the secret is stored encrypted, which ends at the hidden cipher
        final GWRegisteredApp registered = new GWRegisteredApp();
        failsWith(SecurityException.class, () -> content.registerApp(registered, item, new GWItemInfo().setType("")));
        assertNotNull(registered.getClientId());
        // a reset gives it a new secret, stored the same way
        final String secret = registered.getClientSecret();
        failsWith(SecurityException.class, () -> content.updateRegisteredAppSecret(registered));
        assertNotEquals(secret, registered.getClientSecret());
        // the lookup by client id that every app request starts with, the update, the unregistration and a device's
        // registration run their hidden (empty) statements, which MariaDB refuses
        for(Executable call : List.<Executable>of(() -> app.part(GWDatabaseImpl.class).getRegisteredAppByClientId("c2"),
            () -> content.updateRegisteredApp(registered), () -> content.unregisterApp(item, new GWItemInfo()),
            () -> content.registerDevice(new GWDevice().setClientId("c2"))))
            failsWith(SQLException.class, call);
    }
}
