package com.esri.gw.security;

import com.esri.gw.HttpException;
import com.esri.gw.util.GWUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Finds who makes a request: the access token it carries (the bearer credentials of its Authorization
 * header, else its token parameter), decrypted with the cryptographer that made it.
 */
public class GWSecurityRequestHandler {

    /** The HTTP status of a request whose token is not valid. */
    public static final int INVALID_TOKEN = 498;

    private static final String BEARER = "Bearer ";

    private final AESCryptographer crypto;

    public GWSecurityRequestHandler(AESCryptographer crypto) {
        this.crypto = crypto;
    }

    /**
     * The user of the request's access token; null for a request without one.
     *
     * @throws HttpException (498) when the token does not decrypt or has expired
     */
    public AuthenticatedUser extractUserFromRequest(HttpServletRequest request, HttpServletResponse response) {
        String header = request.getHeader("Authorization");
        String tokenText = (header != null && header.regionMatches(true, 0, BEARER, 0, BEARER.length()))
            ? header.substring(BEARER.length()).trim() : request.getParameter("token");
        if (GWUtil.isEmpty(tokenText)) {
            return null;
        }
        AccessToken token;
        try {
            token = AccessToken.decrypt(tokenText, crypto);
        } catch (RuntimeException e) {
            throw new HttpException(INVALID_TOKEN, "Invalid token.", e);
        }
        if (token.getExpires() < System.currentTimeMillis()) {
            throw new HttpException(INVALID_TOKEN, "Token expired.");
        }
        return new AuthenticatedUser(token);
    }
}
