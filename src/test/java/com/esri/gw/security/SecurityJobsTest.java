package com.esri.gw.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.Fakes;
import com.esri.gw.GWException;
import com.esri.gw.GWRequest;
import com.esri.gw.GWRequestFactory;
import com.esri.gw.WebAppServer;
import com.esri.gw.account.asm.SecurityEntries;
import com.esri.gw.account.asm.Signature;
import com.esri.gw.cache.MemoryCacheHashImpl;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.data.GWUser;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tokens, server federation, MFA, the blocker and ErrorFilter, as the start joins them. */
class SecurityJobsTest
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

    /** A GET of /x from 127.0.0.1 with these parameters. */
    private static HttpServletRequest request(Map<String, String> params)
    {
        final HttpServletRequest base = Fakes.request(params);
        return (HttpServletRequest)Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> switch(method.getName())
            {
                case "getMethod" -> "GET";
                case "getContextPath" -> "";
                case "getRequestURI" -> "/x";
                case "getRemoteAddr" -> "127.0.0.1";
                default -> method.invoke(base, args);
            });
    }

    @Test
    void tokenValidation()
    {
        // the cipher's name is hidden (empty): the start's cryptographer makes no cipher, so it encrypts and decrypts no token
        final AccessToken token = AccessToken.newClassicAccessToken("alice", "127.0.0.1", -1);
        final SecurityException e = assertThrows(SecurityException.class, () -> token.encrypt(app.part(AESCryptographer.class)));
        assertEquals("Null or empty transformation", e.getCause().getMessage());
        assertThrows(SecurityException.class, () -> AccessToken.decrypt("tampered", app.part(AESCryptographer.class)));

        // the validator takes the token itself: the client prefixes are hidden, so a classic token's client is compared whole
        // with the request's address; a token of no session generation (-1) is checked no further
        final AccessTokenValidator validator = app.part(AccessTokenValidator.class);
        final HttpServletRequest request = request(Map.of());
        assertTrue(validator.validateToken(token, request, false));
        assertFalse(validator.validateToken(AccessToken.newClassicAccessToken("alice", "10.0.0.1", -1), request, false));
        token.setExpires(System.currentTimeMillis() - 1000);
        assertFalse(validator.validateToken(token, request, false));
        assertThrows(SecurityException.class, () -> validator.validateToken(token, request, false, false));
        // a token of a session generation is checked against its user, whose lookup MariaDB refuses (empty statement)
        final AccessToken session = AccessToken.newClassicAccessToken("alice", "127.0.0.1", 0);
        assertFalse(validator.validateToken(session, request, false));
        assertThrows(GWException.class, () -> validator.validateToken(session, request, false, false));
    }

    @Test
    void federationSignature() throws Exception
    {
        // the MAC's name is hidden (empty): no Signature with a key can be made, so no request is signed
        assertThrows(NoSuchAlgorithmException.class, () -> new Signature("secret", new SecurityEntries()));
        // without a key it computes no signature, and refuses a checked request whatever signature (parameter "") it carries
        final Signature keyless = new Signature(true, "", new SecurityEntries());
        final HttpServletRequest signed = request(Map.of("", "signature"));
        assertNull(keyless.generateSignature(signed));
        assertFalse(keyless.checkSignature(signed));
        // the published federation checks a server token by its user first, whose lookup MariaDB refuses; the validator,
        // which hands server tokens to it, answers no
        final AccessToken server = AccessToken.newClassicAccessToken("alice", "127.0.0.1", 0);
        server.setServerId("server1");
        assertThrows(GWException.class, () -> app.part(GWServerFederation.class).validateServerRequest(server, signed));
        assertFalse(app.part(AccessTokenValidator.class).validateToken(server, signed, false));
    }

    @Test
    void multiFactorKeyCodeAndQrImage() throws Exception
    {
        final GWCommunity community = app.part(GWCommunity.class);
        final String key = community.generateMultiFactorAuthKey().getSecretKey();
        assertEquals(32, key.length());
        // the code of the key now (RFC 6238: HMAC-SHA1 of the 30 s step, 6 digits)
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(key), "HmacSHA1"));
        final byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        final int code = (ByteBuffer.wrap(hash, hash[19] & 0xf, 4).getInt() & 0x7fffffff) % 1000000;
        assertTrue(community.validateMultiFactorAuth(key, code));
        assertFalse(community.validateMultiFactorAuth(key, (code + 500000) % 1000000));
        // the sign-in's second step takes no code unchecked from a user with MFA enabled: the store looks up the
        // user's key with its hidden (empty) statement, which MariaDB refuses
        app.part(MemoryCacheHashImpl.class).set("mfa1", new GWUser().setUsername("mfa1").setFavGroupId("fav1").setMfaEnabled(true));
        Fakes.refused(GWException.class, () -> app.part(GWSecurityManager.class).getSecurityStore().validateMultiFactorCode("mfa1", "123456"));

        // the image's prefix and the URI's text around the user, organization, key and issuer are hidden (empty)
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(
            community.generateQRCode("alice", key, "org", "issuer"))));
        assertEquals(150, image.getWidth());
        final int[] pixels = image.getRGB(0, 0, 150, 150, null, 0, 150);
        assertEquals("aliceorg" + key + "issuer", new QRCodeReader().decode(
            new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(150, 150, pixels)))).getText());
    }

    @Test
    void blockerLooksForTheUserWhereTheFactoryKeepsTheRequest()
    {
        // the blocker checks the request's user for a disabled or restricted account: it reads that user from the request
        // attribute "" (hidden), where the start's factory keeps the GWRequest
        final HttpServletRequest request = request(Map.of());
        final GWRequest gwRequest = app.part(GWRequestFactory.class).getGWRequest(request, null);
        assertThrows(ClassCastException.class, () -> app.part(GWSecurityBlocker.class).throwHEIfDisabledOrRestricted(request, gwRequest));
    }

    @Test
    void errorFilterAnswersTheErrorThatReachesIt() throws Exception
    {
        // the first /api/* request starts DispatchServlet, whose start fails (its parts are read under hidden keys) before
        // any filter runs
        assertEquals(500, app.get("/api/x").status);
        // later requests pass ErrorFilter to GZipFilter, which reads its request factory under a hidden key and throws a
        // NullPointerException; that, and no HttpException, is what reaches ErrorFilter. As an internal error it forwards
        // to the page "", which is /api/ again, where the unavailable DispatchServlet answers 404
        assertEquals(404, app.get("/api/x").status);
        // to the client named "" (parameter "" empty) it answers 200 with the error as JSON, pretty-printed (the pretty
        // parameter is "" too); its keys are hidden (""), so the empty message replaced the code 500
        final WebAppServer.Response json = app.get("/api/x?=");
        assertEquals(200, json.status);
        assertEquals("{\"\": {\"\": \"\"}}", json.body);
    }
}
