/*
 * Static helpers for authentication on servlet requests: they set, find and expire cookies, check
 * a username and password, keep the community's user record in step with the store that checked
 * it, and pull a token from request headers. Every cookie name, header name and provider tag they
 * use is a slot of decodedStrings. The static initializer fills those slots once, when the class
 * loads, so any method can read them without further setup. The three validateAndUpdateUser
 * overloads share one pattern: check the credentials first, and create or update the community
 * user only after that check passes.
 */
package com.esri.gw.security;

import com.esri.gw.HttpException;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserAccess;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.resource.Messages;
import com.esri.gw.util.GWUtil;

import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SecurityUtil {
	/**
	 * Filled by the first five decoding passes; the methods below read only decodedStrings.
	 */
	private static final String firstDecoded, secondDecoded, thirdDecoded, fourthDecoded, fifthDecoded;
	private static final String[] decodedStrings;
	// Decodes the string constants with a repeating five-character XOR key.
	static {
	char[] chars;
	// Eighteen slots, indexes 0 to 17, which the methods below address by number.
	String[] strings = new String[18];String string = "";
	String first = null, second = null, third = null, fourth = null, fifth = null;
int stringsLength;
	char key;
	// Starting the state at 17 sends the first five passes to the scalar fields before any array
	// slot is filled.
	int i = 17;
    decode:
    while (true)
    {
    	chars = string.toCharArray();
    	stringsLength = chars.length;
		for (int j=0; j<stringsLength; j++) {
    		char aChar = chars[j];
    		
    		// The key depends on the character's position mod 5; for example, index 7 gives 7 % 5
    		// = 2 and so uses the case 2 key.
    		switch (j%5) {
    		case 0: key = '2'; break;
    		case 1: key = 'C'; break;
    		case 2: key = 'E'; break;
    		case 3: key = 'h'; break;
    		default: key = 'c'; break;
    		}
    		chars[j] = (char) (aChar ^ key);
    	}
		// Interning lets equal decoded strings share one instance.
		string =  new String(chars).intern();
    	
    	// The value of i decides where each decoded string goes and what comes next: 17 to 21 fill
    	// first to fifth, -1 falls to default for slot 0, and 0 to 16 fill slots 1 to 17. That is
    	// 23 passes before the loop breaks.
    	switch (i)
    	{
    	case 0: strings[1] = string; string = ""; i = 1; continue;
    	case 1: strings[2] = string; string = ""; i = 2; continue;
    	case 2: strings[3] = string; string = ""; i = 3; continue;
    	case 3: strings[4] = string; string = ""; i = 4; continue;
    	case 4: strings[5] = string; string = ""; i = 5; continue;
    	case 5: strings[6] = string; string = ""; i = 6; continue;
    	case 6: strings[7] = string; string = ""; i = 7; continue;
    	case 7: strings[8] = string; string = ""; i = 8; continue;
    	case 8: strings[9] = string; string = ""; i = 9; continue;
    	case 9: strings[10] = string; string = ""; i = 10; continue;
    	case 10: strings[11] = string; string = ""; i = 11; continue;
    	case 11: strings[12] = string; string = ""; i = 12; continue;
    	case 12: strings[13] = string; string = ""; i = 13; continue;
    	case 13: strings[14] = string; string = ""; i = 14; continue;
    	case 14: strings[15] = string; string = ""; i = 15; continue;
    	case 15: strings[16] = string; string = ""; i = 16; continue;
    	// Slot 17 is the last one, so the labelled break ends the loop instead of moving to a new
    	// state.
    	case 16: strings[17] = string; break decode;
    	case 17: first = string; string = ""; i = 18; continue;
    	case 18: second = string; string = ""; i = 19; continue;
    	case 19: third = string; string = ""; i = 20; continue;
    	case 20: fourth = string; string = ""; i = 21; continue;
    	// Setting i to -1 matches no case, so the next pass takes the default branch and fills
    	// slot 0.
    	case 21: fifth = string; string = ""; i = -1; continue;
    	default: strings[0] = string; string = ""; i = 0; continue;
    	}
    }
    decodedStrings = strings;
    firstDecoded = first;
    secondDecoded = second;
    thirdDecoded = third;
    fourthDecoded = fourth;
    fifthDecoded = fifth;
    }

	public static void deleteTokenCookie(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) {
        // An empty value with max age 0 tells the browser to drop the cookie.
        final Cookie c = new Cookie(SecurityUtil.decodedStrings[13], "");
        // The path is set to the context path so that it matches the path addTokenCookie uses; a
        // browser removes a cookie only when name and path match.
        c.setPath(httpServletRequest.getContextPath());
        c.setMaxAge(0);
        httpServletResponse.addCookie(c);
    }
	
	public static Cookie addTokenCookie(final AccessToken accessToken, final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final GWCryptographer gwCryptographer) {
        // The cookie value is the token encrypted by the given cryptographer. No max age is set,
        // so the servlet default applies and the cookie lasts for the browser session.
        final Cookie c = new Cookie(SecurityUtil.decodedStrings[16], accessToken.encrypt(gwCryptographer));
        c.setPath(httpServletRequest.getContextPath());
        httpServletResponse.addCookie(c);
        return c;
    }
	
	public static GWUser validateAndUpdateUser(final String username, final String password, final GWSecurityManager securityManager, final GWCommunity gwc, final GWIdentityStoreProvider identityProvider) {
        // Matching is case-sensitive unless a configured identity provider says otherwise.
        boolean caseSensitive = true;
        if (identityProvider != null && identityProvider.isConfigured()) {
            caseSensitive = identityProvider.isCaseSensitive();
        }
        GWUser gwUser = null;
        if (gwc.doesUserExist(username, caseSensitive)) {
            gwUser = gwc.getUser(username, caseSensitive);
            // If getUser returns null even though the user exists, control falls through to the
            // final return, which gives null.
            if (gwUser != null) {
                // Users tagged with the provider in slot 4 are checked against the local security
                // store. Any other existing user needs a configured identity provider that accepts
                // the password.
                if (gwUser.getProvider() != null && gwUser.getProvider().equals(SecurityUtil.decodedStrings[4])) {
                    if (null == securityManager.getSecurityStore().validateUser(username, password)) {
                        return null;
                    }
                }
                else if (identityProvider == null || !identityProvider.isConfigured() || !identityProvider.validateUser(username, password)) {
                    return null;
                }
                return gwUser;
            }
        }
        else {
            // A user the community does not know can sign in only through a configured identity
            // provider.
            if (identityProvider == null || !identityProvider.isConfigured()) {
                return null;
            }
            if (!identityProvider.validateUser(username, password)) {
                return null;
            }
            // The provider's record is filled with fixed defaults before the community is checked
            // again under the provider's own username.
            gwUser = identityProvider.getUser(username);
            gwUser.setPassword("");
            gwUser.setPreferredView(SecurityUtil.decodedStrings[1]);
            gwUser.setOrganization(null);
            gwUser.setDisabled(false);
            gwUser.setProvider(SecurityUtil.decodedStrings[5]);
            gwUser.setIdpUsername(username);
            gwUser.setSecurityQuestionIdx(-1);
            gwUser.setAccess(GWUserAccess.Public);
            gwUser.setRole(GWUserRole.account_user);
            gwUser.setStorageQuota(2147483648L);
            gwUser.setCreated(new Date(System.currentTimeMillis()));
            // The provider may return a username that differs from the one typed. If that name
            // exists, the stored spelling is copied in and nothing new is registered.
            if (gwc.doesUserExist(gwUser.getUsername(), caseSensitive)) {
                gwUser.setUsername(gwc.getUser(gwUser.getUsername(), caseSensitive).getUsername());
                return gwUser;
            }
            // Registration goes ahead only when the provider allows automatic account creation;
            // otherwise the sign-in fails with null.
            if (!identityProvider.isAutomaticAccountCreationEnabled()) {
                return null;
            }
            // This case-insensitive check throws when a user exists whose name differs only in
            // case, so no second account is created.
            if (gwc.doesUserExist(gwUser.getUsername(), false)) {
                throw new HttpException(SecurityUtil.decodedStrings[0], Messages.getString(SecurityUtil.decodedStrings[6]));
            }
            if (!GWUtil.isValidUserGivenName(gwUser.getUsername())) {
                throw new HttpException(SecurityUtil.decodedStrings[3], Messages.getString(SecurityUtil.decodedStrings[2]));
            }
            // Registration runs only after both existence checks and the name check have passed.
            securityManager.getSecurityStore().registerUser(gwUser, null);
        }
        return gwUser;
    }
	
	public static boolean validateAndUpdateUser(final String username, final String password, final GWSecurityStore securityStore, final GWCommunity gwc) {
        // A null result from the store means the credentials were rejected, and nothing in the
        // community is touched.
        final GWUser validateUser = securityStore.validateUser(username, password);
        if (validateUser == null) {
            return false;
        }
        if (!gwc.doesUserExist(username)) {
            gwc.createUser(validateUser);
            return true;
        }
        final GWUser user = gwc.getUser(username);
        // When email and full name already match, no update is written.
        if (validateUser.getEmail().equals(user.getEmail()) && validateUser.getFullName().equals(user.getFullName())) {
            return true;
        }
        // The store's record replaces the community one, but the access level and disabled flag
        // are copied from the community record so they are kept.
        validateUser.setAccess(user.getAccess());
        validateUser.setDisabled(user.isDisabled());
        gwc.updateUser(validateUser);
        return true;
    }
	
	/**
	 * Syncs the user the same way as the overload above, then also requires the multi-factor code
	 * to be accepted.
	 */
	public static boolean validateAndUpdateUser(final String username, final String password, final String mfaCode, final GWSecurityStore securityStore, final GWCommunity gwc) {
        GWUser validateUser = securityStore.validateUser(username, password);
        if (validateUser != null) {
            if (!gwc.doesUserExist(username)) {
                gwc.createUser(validateUser);
            }
            else {
                final GWUser user = gwc.getUser(username);
                if (!validateUser.getEmail().equals(user.getEmail()) || !validateUser.getFullName().equals(user.getFullName())) {
                    validateUser.setAccess(user.getAccess());
                    validateUser.setDisabled(user.isDisabled());
                    gwc.updateUser(validateUser);
                }
            }
            // The community record has already been created or updated by this point, so it stays
            // changed even when the code is rejected.
            validateUser = securityStore.validateMultiFactorCode(username, mfaCode);
            if (validateUser == null) {
                return false;
            }
            return true;
        }
        else {
            return false;
        }
    }
	
	public static Cookie getAuthCookie(final HttpServletRequest httpServletRequest) {
        // The servlet API returns null when the request has no cookies; that case returns null
        // here.
        final Cookie[] cookies = httpServletRequest.getCookies();
        if (cookies == null) {
            return null;
        }
        for (int i = 0; i < cookies.length; ++i) {
            // Names are compared without regard to case, and the first match is returned.
            if (cookies[i].getName().equalsIgnoreCase(SecurityUtil.decodedStrings[17])) {
                return cookies[i];
            }
        }
        return null;
    }
	
	public static Cookie getGuestAuthCookie(final HttpServletRequest httpServletRequest) {
        final Cookie[] cookies = httpServletRequest.getCookies();
        if (cookies == null) {
            return null;
        }
        for (int i = 0; i < cookies.length; ++i) {
            // Uses the same lookup as getAuthCookie, but with the name in slot 15.
            if (cookies[i].getName().equalsIgnoreCase(SecurityUtil.decodedStrings[15])) {
                return cookies[i];
            }
        }
        return null;
    }
	
	public static String getReferer(final HttpServletRequest httpServletRequest) {
        String requestURL = "";
        // Presence is tested with the header named in slot 8, and the value is read from slot 7.
        // When the header is missing, the base URL of the request is used instead.
        if (httpServletRequest.getHeader(SecurityUtil.decodedStrings[8]) != null) {
            requestURL = httpServletRequest.getHeader(SecurityUtil.decodedStrings[7]);
        }
        else {
            requestURL = GWUtil.getBaseUrl(httpServletRequest);
        }
        return requestURL;
    }
	
	public static String getRequestIP(final HttpServletRequest httpServletRequest) {
        // When the header in slot 14 is present, its value is joined with the remote address
        // before the split; otherwise the remote address alone is used.
        final String header = httpServletRequest.getHeader(SecurityUtil.decodedStrings[14]);
        String remoteAddr;
        if (header != null) {
            remoteAddr = header + "" + httpServletRequest.getRemoteAddr();
        }
        else {
            remoteAddr = httpServletRequest.getRemoteAddr();
        }
        final String[] split = remoteAddr.split("");
        return split[0];
    }
	
	public static void deleteCookie(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final String cookieName, Cookie cookie) {
        // A cookie passed in is blanked and expired as it is. Only a newly built cookie gets the
        // context path.
        if (cookie != null) {
            cookie.setValue("");
            cookie.setMaxAge(0);
            httpServletResponse.addCookie(cookie);
        }
        else {
            cookie = new Cookie(cookieName, "");
            cookie.setPath(httpServletRequest.getContextPath());
            cookie.setMaxAge(0);
            httpServletResponse.addCookie(cookie);
        }
    }
	
	public static String getTokenFromAuthorizationHeader(final HttpServletRequest httpServletRequest) {
        // The header in slot 12 is tried first. The header in slot 11 is tried only when the first
        // gives no usable token, and the result is null when neither does.
        String s = httpServletRequest.getHeader(SecurityUtil.decodedStrings[12]);
        s = extractBearerToken(s);
        if (GWUtil.isEmpty(s)) {
            s = httpServletRequest.getHeader(SecurityUtil.decodedStrings[11]);
            s = extractBearerToken(s);
        }
        return s;
    }
	
	private static String extractBearerToken(String header) {
        if (GWUtil.isEmpty(header)) {
            return null;
        }
        // Returns null for a missing or empty header, or one that lacks the prefix in slot 9.
        if (!header.startsWith(SecurityUtil.decodedStrings[9])) {
            return null;
        }
        // Drops the number of characters equal to the length of slot 10 and trims surrounding
        // whitespace from what is left.
        return header.substring(SecurityUtil.decodedStrings[10].length(), header.length()).trim();
    }
}
