/*
 * Carries an OAuth 2.0 request's properties across a round trip as one encrypted string.
 * fromOAuth2Request copies fields out of an OAuth2Request, and encrypt writes the set ones plus a
 * random id and the expiry time into a JSONObject whose text goes to a GWCryptographer. decrypt
 * reverses this through fromJson, and toOAuth2Request copies the fields back into a new request.
 * Each new state gets an expiry two minutes ahead, which refresh renews and fromJson replaces with
 * the stored value. The JSON keys come from the static constants and from a table decoded once at
 * class load.
 */
package com.esri.gw.oauth2;

import com.esri.gw.security.GWCryptographer;
import com.esri.gw.tools.kml.node.Node;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONObject;

import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the OAuth 2.0 request properties that are carried encrypted as relay state.
 */
public class OAuth2RelayState {

    /**
     * Each of these constants is used as a JSON key by both encrypt and fromJson, so the writer
     * and the reader must keep using the same constant for a field; changing one side leaves relay
     * states already handed out unreadable for that field.
     */
    private static final String $id = "";
    private static final String $clientId = "";
    private static final String $clientSecret = "";
    private static final String $redirectUri = "";
    private static final String $responseType = "";
    private static final String $state = "";
    private static final String $scope = "";
    private static final String $display = "";
    private static final String $parent = "";
    private static final String $expires = "";
    private static final String $expiration = "";
    private static final String $locale = "";
    private static final String $join = "";
    private static final String $hideCancel = "";
    private static final String $hideLinks = "";
    private static final String $deviceId = "";
    private static final String $registerDevice = "";
    private static final String $username = "";
    private static final String $resetPassword = "";
    private static final String $sessionName = "";
    private static final String $enableMfa = "";
    private static final String $mfaSecretKey = "";
    private static final String $troubleshootUsername = "";
    private static final String $forgotMy = "";
    private static final String $forgotPasswordSessionId = "";
    private static final String $style = "";

    /**
     * Filled once by the static initializer below and then only read: encrypt and fromJson use
     * entries as JSON keys, and encrypt and decrypt use them as exception and log messages. Writer
     * and reader refer to the same field by different indexes (for example 12 in encrypt and 27 in
     * fromJson), so any edit to the table must keep each writing index paired with its reading
     * index.
     */
    private static final String decodedStrings[];
    static {
        // The loop below runs to strings.length, so this array must hold at least 31 entries or
        // the initializer throws ArrayIndexOutOfBoundsException and the class fails to load.
        String encoded[] = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        // Sized 31 to match the highest index in use, decodedStrings[30] in decrypt.
        String strings[] = new String[31];
        // Each entry is XOR-decoded with a repeating five-value key
        for (int index = 0; index < strings.length; index++) {
            char[] data = encoded[index].toCharArray();
            for (int i = 0; i < data.length; i++) {
                int next;
                // The key value is chosen by position modulo 5, so the pattern restarts every five
                // characters; for example the character at position 7 takes case 2, because 7 % 5
                // = 2.
                switch (i % 5) {
                  case 0: next = (data[i] ^ 0x01); break;
                  case 1: next = (data[i] ^ 0x0A); break;
                  case 2: next = (data[i] ^ 0x56); break;
                  case 3: next = (data[i] ^ 0x45); break;
                  default: next = (data[i] ^ 0x21);
                }
                // XOR of a char with a value below 0x100 stays within the char range, so the cast
                // loses nothing.
                data[i] = (char)next;
            }
            // Interning makes each decoded string the pooled instance for its text.
            strings[index] = new String(data).intern();
        }
        decodedStrings = strings;
    }

    /**
     * Used only by decrypt, which logs the cause at warn level before wrapping it.
     */
    private static final Log LOG = LogFactory.getLog(OAuth2RelayState.class.getName());

    /**
     * A single static generator shared by all instances; encrypt draws the random id entry from
     * it.
     */
    private static final Random random = new Random();

    private String clientId;
    private String clientSecret;
    private String redirectUri;
    private String responseType;
    private String state;
    private String scope;
    private String display;
    private String parent;
    private String locale;
    private String join;
    /**
     * Absolute expiry as epoch milliseconds, compared against System.currentTimeMillis in
     * isExpired.
     */
    private long expires;
    /**
     * Kept apart from expires; its meaning depends on expirationParamSet, so that a stored zero
     * can be told apart from a value never set.
     */
    private int expirationParam;
    /**
     * Set only by setExpirationParam and never cleared. encrypt, toOAuth2Request and
     * fromOAuth2Request test it before passing expirationParam on.
     */
    private boolean expirationParamSet;
    private boolean hideCancel;
    private boolean hideLinks;
    private boolean showSocialLogins;
    private String deviceId;
    private boolean registerDevice;
    private String username;
    private boolean resetPassword;
    private String sessionName;
    private boolean enableMfa;
    private String mfaSecretKey;
    private String troubleshootUsername;
    private String forgotMy;
    private String forgotPasswordSessionId;
    private String style;
    private boolean socialLogin;
    private String socialLoginProviderName;
    private String socialUserId;
    private String socialUserEmail;
    private String socialUserFullname;
    private String socialUserFirstName;
    private String socialUserLastName;
    private String socialUserAccountId;
    private boolean autoAccountCreateForSocial;
    private boolean hideEnterpriseLogins;
    private boolean linkUserRequest;
    private String socialProviders;
    private String activationCode;

    /**
     * Every instance starts with a two-minute lifetime. fromOAuth2Request keeps this fresh window,
     * while fromJson overwrites it with the stored value.
     */
    public OAuth2RelayState() {
        super();
        // 1000*60*2 is 120,000 ms, computed in int without overflow and then widened when added to
        // the long clock value.
        expires = System.currentTimeMillis() + 1000*60*2;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String uri) {
        redirectUri = uri;
    }

    public String getResponseType() {
        return responseType;
    }

    public String getState() {
        return state;
    }

    public String getScope() {
        return scope;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String newDisplay) {
        display = newDisplay;
    }

    public String getParent() {
        return parent;
    }

    public long getExpires() {
        return expires;
    }

    /**
     * Same as isExpired(0): the state counts as expired once the current time is past expires.
     */
    public boolean isExpired() {
        return isExpired(0);
    }

    /**
     * Computes expires minus now and reports expired when that margin is more negative than the
     * tolerance. Example: with expires=10000 and now=10500 the margin is -500, which is not
     * expired for tolerance 1000 (-500 < -1000 is false) but is expired for tolerance 200. At
     * exactly now == expires the margin is 0, which is not expired.
     */
    public boolean isExpired(long tolerance) {
        try {
        return (expires - System.currentTimeMillis()) < (-1 * tolerance);
        } catch (OAuth2Exception e) {
            throw e;
        }
    }

    /**
     * Restarts the two-minute window from the current time. expirationParam is left as it is.
     */
    public void refresh() {
        expires = System.currentTimeMillis() + 1000*60*2;
    }

    /**
     * The expiration parameter carried between the request and the relay state.
     * @return the value of the expires param
     */
    public int getExpirationParam() {
        return expirationParam;
    }

    /**
     * True once setExpirationParam has been called, even with 0. This is what lets a zero
     * parameter survive encrypt and fromJson.
     */
    public boolean isExpirationParamSet() {
        return expirationParamSet;
    }

    /**
     * The expiration parameter carried between the request and the relay state.
     * @param expirationParam new value of the expires param
     */
    public void setExpirationParam(int expirationParam) {
        // Setting the value always marks it as set; there is no way to unset it on an existing
        // instance.
        this.expirationParam = expirationParam;
        expirationParamSet = true;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getJoin() {
        return join;
    }

    public void setJoin(String join) {
        this.join = join;
    }
    
    public boolean isHideCancel() {
        return hideCancel;
    }

    public void setHideCancel(boolean b) {
        hideCancel = b;
    }
    
    public boolean isHideLinks() {
        return hideLinks;
    }
    
    public void setHideLinks(boolean b) {
        hideLinks = b;
    }
    
    public boolean isShowSocialLogins() {
        return showSocialLogins;
    }

    public void setShowSocialLogins(boolean b) {
        showSocialLogins = b;
    }
    
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    
    public boolean isRegisterDevice() {
        return registerDevice;
    }

    public void setRegisterDevice(boolean registerDevice) {
        this.registerDevice = registerDevice;
    }

    public String getUsername() {
        return username;
    }
    
    public boolean isResetPassword() {
        return resetPassword;
    }

    public void setResetPassword(boolean resetPassword) {
        this.resetPassword = resetPassword;
    }

    public String getSessionName() {
        return sessionName;
    }
    
    public void setSessionName(String name) {
        sessionName = name;
    }

    public boolean isEnableMfa() {
        return enableMfa;
    }

    public void setEnableMfa(boolean b) {
        enableMfa = b;
    }

    /**
     * The secret is stored only as a field and as a JSON entry inside the encrypted payload.
     * encrypt omits it when it is empty.
     */
    public void setMfaSecretKey(String key) {
        mfaSecretKey = key;
    }

    public String getMfaSecretKey() {
        return mfaSecretKey;
    }
    
    public String getTroubleshootUsername() {
        return troubleshootUsername;
    }

    public void setTroubleshootUsername(String troubleshootUsername) {
        this.troubleshootUsername = troubleshootUsername;
    }
    
    public String getForgotMy() {
        return forgotMy;
    }

    public void setForgotMy(String forgotMy) {
        this.forgotMy = forgotMy;
    }

    public String getForgotPasswordSessionId() {
        return forgotPasswordSessionId;
    }
    
    public void setForgotPasswordSessionId(String sessionId) {
        forgotPasswordSessionId = sessionId;
    }

    public String getStyle() {
        return style;
    }
    
    public void setStyle(String style) {
        this.style = style;
    }
    
    public boolean isSocialLogin() {
        return socialLogin;
    }
    
    public void setSocialLogin(boolean socialLogin) {
        this.socialLogin = socialLogin;
    }

    public String getSocialLoginProviderName() {
        return socialLoginProviderName;
    }

    public void setSocialLoginProviderName(String name) {
    	socialLoginProviderName = name;
    }
    
    public String getSocialUserId() {
        return socialUserId;
    }
    
    public void setSocialUserId(String id) {
        socialUserId = id;
    }
    
    public String getSocialUserEmail() {
        return socialUserEmail;
    }
    
    public void setSocialUserEmail(String email) {
    	socialUserEmail = email;
    }
    
    public String getSocialUserFullname() {
        return socialUserFullname;
    }
    
    public void setSocialUserFullname(String fullName) {
    	socialUserFullname = fullName;
    }
    
    public String getSocialUserFirstName() {
        return socialUserFirstName;
    }
    
    public void setSocialUserFirstName(String name) {
    	socialUserFirstName = name;
    }
    
    public String getSocialUserLastName() {
        return socialUserLastName;
    }
    
    public void setSocialUserLastName(String name) {
    	socialUserLastName = name;
    }

    /**
     * Returns the account ID associated with the social user.
     * @return account id
     */
    public String getSocialUserAccountId() {
        return socialUserAccountId;
    }

    /**
     * Sets the account ID associated with the social user.
     * @param accountId account id
     */
    public void setSocialUserAccountId(String accountId) {
        this.socialUserAccountId = accountId;
    }

    /**
     * Checks if an account should be created automatically for the social user.
     * @return true if accounts are auto-created for social users
     */
    public boolean isAutoAccountCreateForSocial() {
        return autoAccountCreateForSocial;
    }

    /**
     * Sets if an account should be created automatically for the social user.
     * @param autoAccountCreate true if accounts are auto-created for social users
     */
    public void setAutoCreateAccountForSocial(boolean autoAccountCreate) {
        this.autoAccountCreateForSocial = autoAccountCreate;
    }

    /**
     * Gets if the enterprise login option is hidden.
     * @return true if enterprise logins should be hidden
     */
    public boolean isHideEnterpriseLogins() {
        return hideEnterpriseLogins;
    }

    /**
     * Sets if the enterprise login option is hidden.
     * @param hideAccounts true if enterprise logins should be hidden
     */
    public void setHideEnterpriseLogins(boolean hideAccounts) {
        this.hideEnterpriseLogins = hideAccounts;
    }

    /**
     * Gets if the user wants to link the social provider to this user account.
     * @return true if user wants to link their social provider
     */
    public boolean isLinkUserRequest() {
        return linkUserRequest;
    }

    /**
     * Sets if the user wants to link the social provider to this user account.
     * @param linkUserRequest true if user wants to link their social provider
     */
    public void setLinkUserRequest(boolean linkUserRequest) {
        this.linkUserRequest = linkUserRequest;
    }

    /**
     * Sets the available social providers.
     * @param providers the social providers
     */
    public void setSocialProviders(String providers) {
        this.socialProviders = providers;
    }
    
    /**
     * Gets the available social providers.
     * @return the social providers
     */
    public String getSocialProviders() {
        return socialProviders;
    }

    /**
     * Sets the activation code.
     * @param activationCode the activation code
     */
    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    /**
     * Gets the activation code.
     * @return activationCode
     */
    public String getActivationCode() {
        return activationCode;
    }

    /**
     * Encrypts this relay state into a string with the given cryptographer.
     * @param cryptographer the key ring with secret keys
     * @return encrypted string
     * @throws OAuth2Exception if data cannot be encrypted or JSON conversion fails
     */
    public String encrypt(GWCryptographer cryptographer) throws OAuth2Exception {
        // The static OAuth2Provider.flag is captured before any work. After a successful
        // encryption, and only when Node.enabled is true, the inverse of this captured value is
        // written back. A failure throws before that point, so the flag is left unchanged.
        boolean flag = OAuth2Provider.flag;
        String result;
        try {
            JSONObject json = new JSONObject();
            try {
                // nextInt(65535) yields 0 to 65534, written as hex of up to four digits such as
                // "fffe". Two otherwise identical states therefore usually produce different JSON
                // text. fromJson never reads this entry back.
                json.put($id, Integer.toHexString(random.nextInt(65535)));
                // putIfNotEmpty leaves out values that GWUtil.isEmpty rejects, so null and empty
                // strings both travel as a missing key. fromJson reads most of these back with a
                // null fallback.
                putIfNotEmpty(json, $clientId, clientId);
                putIfNotEmpty(json, $clientSecret, clientSecret);
                putIfNotEmpty(json, $redirectUri, redirectUri);
                putIfNotEmpty(json, $responseType, responseType);
                putIfNotEmpty(json, $state, state);
                putIfNotEmpty(json, $scope, scope);
                putIfNotEmpty(json, $display, display);
                putIfNotEmpty(json, $parent, parent);
                // The expiry is always written, unlike the optional fields, because fromJson
                // restores expires from this entry instead of keeping the constructor's fresh
                // window.
                json.put($expires, expires);
                // Written only when set, so the has() check in fromJson recreates
                // expirationParamSet exactly as it was here.
                if (expirationParamSet) {
                    json.put($expiration, expirationParam);
                }
            } catch(Exception e) {
                throw e;
            }
            try {
                putIfNotEmpty(json, $locale, locale);
                if (!GWUtil.isEmpty(join)) {
                    json.put($join, join);
                }
            } catch(Exception e) {
                throw e;
            }
            try {
                // Only true values are written. An absent key is what stands for false when
                // fromJson reads it with optBoolean.
                if (hideCancel) {
                    json.put($hideCancel, hideCancel);
                }
            } catch(Exception e) {
                throw e;
            }
            try {
                if (hideLinks) {
                    json.put($hideLinks, hideLinks);
                }
            } catch(Exception e) {
                throw e;
            }
            try {
                if (showSocialLogins) {
                    // Written under index 12 but read in fromJson under index 27. Both entries
                    // must name the same key for this flag to round-trip.
                    json.put(decodedStrings[12], showSocialLogins);
                }
            } catch(Exception e) {
                throw e;
            }
            try {
                putIfNotEmpty(json, $deviceId, deviceId);
                if (registerDevice) {
                    json.put($registerDevice, registerDevice);
                }
            } catch(Exception e) {
                throw e;
            }
            try {
                putIfNotEmpty(json, $username, username);
                if (resetPassword) {
                    json.put($resetPassword, resetPassword);
                }
            } catch(Exception e) {
                throw e;
            }
            try {
            	putIfNotEmpty(json, $sessionName, sessionName);
                if (enableMfa) {
                    json.put($enableMfa, enableMfa);
                }
            } catch(Exception e) {
                throw e;
            }
            try {
                putIfNotEmpty(json, $mfaSecretKey, mfaSecretKey);
                putIfNotEmpty(json, $troubleshootUsername, troubleshootUsername);
                putIfNotEmpty(json, $forgotMy, forgotMy);
                putIfNotEmpty(json, $forgotPasswordSessionId, forgotPasswordSessionId);
                putIfNotEmpty(json, $style, style);
                // The social-user fields are written only for a social login. Inside this block
                // autoAccountCreateForSocial is written even when false, unlike the other
                // booleans.
                if (socialLogin) {
                    json.put(decodedStrings[3], socialLogin);
                    putIfNotEmpty(json, decodedStrings[11], socialLoginProviderName);
                    putIfNotEmpty(json, decodedStrings[4], socialUserId);
                    putIfNotEmpty(json, decodedStrings[5], socialUserEmail);
                    putIfNotEmpty(json, decodedStrings[6], socialUserFullname);
                    putIfNotEmpty(json, decodedStrings[13], socialUserFirstName);
                    putIfNotEmpty(json, decodedStrings[7], socialUserLastName);
                    json.put(decodedStrings[1], autoAccountCreateForSocial);
                }
            } catch(Exception e) {
                throw e;
            }
            try {
                // Written whether or not socialLogin is set, unlike the social fields above it.
                // fromJson likewise reads it outside its socialLogin check.
                putIfNotEmpty(json, decodedStrings[14], socialUserAccountId);
                if (hideEnterpriseLogins) {
                    json.put(decodedStrings[9], hideEnterpriseLogins);
                }
            } catch(Exception e) {
                throw e;
            }
            try {
                if (linkUserRequest) {
                    json.put(decodedStrings[10], linkUserRequest);
                }
            } catch(Exception e) {
                throw e;
            }
            // Both strings go through putIfNotEmpty, so empty values come back as null from
            // fromJson's two-argument optString.
            putIfNotEmpty(json, decodedStrings[2], socialProviders);
            putIfNotEmpty(json, decodedStrings[0], activationCode);

            // The complete JSON text is encrypted as one string. Every field that is not written
            // above is absent from the result.
            result = cryptographer.encrypt(json.toString());
        } catch (Exception e) {
            // Any failure, whether a JSON put or the cryptographer itself, leaves the method here
            // as an OAuth2Exception that keeps the cause. The flag update below is then skipped.
            throw new OAuth2Exception(decodedStrings[8], e);
        }
        if (Node.enabled) {
            OAuth2Provider.flag = !flag;
        }
        return result;
    }

    /**
     * Decrypts the encrypted string with secret key into object.
     * @param value the encrypted string
     * @param cryptographer the key ring with secret keys
     * @return object with properties from encrypted data
     * @throws OAuth2Exception if data cannot be decrypted or JSON conversion fails
     */
    public static OAuth2RelayState decrypt(String value, GWCryptographer cryptographer) throws OAuth2Exception {
        // Decryption and parsing share one failure path: the cause is logged at warn level and
        // rethrown wrapped in an OAuth2Exception.
        try {
            String json = cryptographer.decrypt(value);

            // The result is a new instance built only from the decrypted JSON. The caller can test
            // its restored expiry with isExpired.
            return fromJson(new JSONObject(json));
        } catch(Exception e) {
            LOG.warn(decodedStrings[29], e);
            throw new OAuth2Exception(decodedStrings[30], e);
        }
    }

    /**
     * Converts this relay state json object into OAuth 2.0 request object.
     * @return OAuth 2.0 request object
     */
    public OAuth2Request toOAuth2Request() {
        // Copies the carried fields into a new request. troubleshootUsername, forgotMy and
        // forgotPasswordSessionId are not passed on; they stay reachable only through this
        // object's getters.
        OAuth2Request oreq = new OAuth2Request();
        try {
            oreq.setClientId(clientId);
            oreq.setClientSecret(clientSecret);
            oreq.setRedirectUri(redirectUri);
            oreq.setResponseType(responseType);
            oreq.setState(state);
            oreq.setScope(scope);
            oreq.setDisplay(display);
            oreq.setParent(parent);
            // The expiration is passed on only when it was explicitly set, so the request's own
            // set-state stays false otherwise.
            if (expirationParamSet) {
                oreq.setExpiration(expirationParam);
            }
        } catch(OAuth2Exception e) {
            throw e;
        } 
        try {
            oreq.setLocale(locale);
            oreq.setJoin(join);
            oreq.setHideCancel(hideCancel);
            oreq.setHideLinks(hideLinks);
            oreq.setShowSocialLogins(showSocialLogins);
            oreq.setDeviceId(deviceId);
            oreq.setRegisterDevice(registerDevice);
            oreq.setUsername(username);
            oreq.setResetPassword(resetPassword);
            oreq.setSessionName(sessionName);
            oreq.setEnableMfa(enableMfa);
            oreq.setMfaSecretKey(mfaSecretKey);
            oreq.setStyle(style);
            // The social-user fields, including socialUserAccountId, reach the request only for a
            // social login. Otherwise the request keeps its own values for them.
            if (socialLogin) {
                oreq.setSocialLogin(socialLogin);
                oreq.setSocialLoginProviderName(socialLoginProviderName);
                oreq.setSocialUserEmail(socialUserEmail);
                oreq.setSocialUserFullname(socialUserFullname);
                oreq.setSocialUserFirstName(socialUserFirstName);
                oreq.setSocialUserLastName(socialUserLastName);
                oreq.setSocialUserId(socialUserId);
                oreq.setAutoAccountCreateForSocial(autoAccountCreateForSocial);
                oreq.setSocialUserAccountId(socialUserAccountId);
            }
        } catch(OAuth2Exception e) {
            throw e;
        }
        // These four fields are copied whatever the login type, matching how encrypt and fromJson
        // treat them.
        oreq.setHideEnterpriseLogins(hideEnterpriseLogins);
        oreq.setLinkUserRequest(linkUserRequest);
        oreq.setSocialProviders(socialProviders);
        oreq.setActivationCode(activationCode);

        return oreq;
    }

    /**
     * Converts OAuth 2.0 request into relay state json object.
     * @param oreq OAuth 2.0 request object
     * @return relay state json object
     */
    public static OAuth2RelayState fromOAuth2Request(OAuth2Request oreq) {
        // The new state starts with a fresh two-minute expiry from its constructor. The
        // troubleshoot and forgot-password fields are not taken from the request and must be set
        // with their setters before encrypt if they are needed.
        OAuth2RelayState state = new OAuth2RelayState();

        try {
            state.clientId = oreq.getClientId();
            state.clientSecret = oreq.getClientSecret();
            state.redirectUri = oreq.getRedirectUri();
            state.responseType = oreq.getResponseType();
            state.state = oreq.getState();
            state.scope = oreq.getScope();
            state.display = oreq.getDisplay();
            state.parent =  oreq.getParent();
            // The expiration is copied only when the request reports it as set. Going through
            // setExpirationParam also marks it as set here.
            if (oreq.isExpirationSet()) {
                state.setExpirationParam(oreq.getExpiration());
            }
        } catch(OAuth2Exception e) {
            throw e;
        }
        try {
            state.locale = oreq.getLocale();
            state.join = oreq.getJoin();
            state.hideCancel = oreq.isHideCancel();
            state.hideLinks = oreq.isHideLinks();
            state.showSocialLogins = oreq.isShowSocialLogins();
            state.deviceId = oreq.getDeviceId();
            state.registerDevice = oreq.isRegisterDevice();
            state.username = oreq.getUsername();
            state.resetPassword = oreq.isResetPassword();
            state.sessionName = oreq.getSessionName();
            state.enableMfa = oreq.isEnableMfa();
            state.mfaSecretKey = oreq.getMfaSecretKey();
            state.style = oreq.getStyle();
            // socialLogin is copied first because it decides whether the provider and user fields
            // below are copied at all. When it is false they stay null and
            // autoAccountCreateForSocial stays false.
            state.socialLogin = oreq.isSocialLogin();
            if (state.socialLogin) {
                state.socialLoginProviderName = oreq.getSocialLoginProviderName();
                state.socialUserEmail = oreq.getSocialUserEmail();
                state.socialUserFullname = oreq.getSocialUserFullname();
                state.socialUserFirstName = oreq.getSocialUserFirstName();
                state.socialUserLastName = oreq.getSocialUserLastName();
                state.socialUserId = oreq.getSocialUserId();
                state.autoAccountCreateForSocial = oreq.isAutoAccountCreateForSocial();
                state.socialUserAccountId = oreq.getSocialUserAccountId();
            }
        } catch(OAuth2Exception e) {
            throw e;
        }
        state.hideEnterpriseLogins = oreq.isHideEnterpriseLogins();
        state.linkUserRequest = oreq.isLinkUserRequest();
        state.socialProviders = oreq.getSocialProviders();
        state.activationCode = oreq.getActivationCode();

        return state;
    }

    /**
     * Mirror of encrypt. It builds a new state and fills each field from the key encrypt wrote for
     * it. Most strings use an explicit null fallback for missing keys, and the booleans are read
     * with optBoolean.
     */
    private static OAuth2RelayState fromJson(JSONObject json) {
        OAuth2RelayState state = new OAuth2RelayState();

        try {
            state.clientId = json.optString($clientId, null);
            state.clientSecret = json.optString($clientSecret, null);
            state.redirectUri = json.optString($redirectUri, null);
            state.responseType = json.optString($responseType, null);
            state.state = json.optString($state, null);
            state.scope = json.optString($scope, null);
            state.display = json.optString($display, null);
            state.parent = json.optString($parent, null);
            // Replaces the constructor's fresh expiry with the stored one, so the lifetime counts
            // from when the state was last created or refreshed before encryption, not from
            // decryption.
            state.expires = json.optLong($expires);
            // has() rather than the value decides whether the parameter was set, so a stored 0
            // still marks it set.
            if (json.has($expiration)) {
                state.setExpirationParam(json.optInt($expiration));
            }
        } catch(OAuth2Exception e) {
            throw e;
        }
        try {
            state.locale = json.optString($locale, null);
	    state.join = json.optString($join, null);
            state.hideCancel = json.optBoolean($hideCancel);
            state.hideLinks = json.optBoolean($hideLinks);
            state.showSocialLogins = json.optBoolean(decodedStrings[27]);
            state.deviceId = json.optString($deviceId, null);
            state.registerDevice = json.optBoolean($registerDevice);
            state.username = json.optString($username, null);
            state.resetPassword = json.optBoolean($resetPassword);
            state.sessionName = json.optString($sessionName, null);
            state.enableMfa = json.optBoolean($enableMfa);
            state.mfaSecretKey = json.optString($mfaSecretKey, null);
            // These four strings are read with the one-argument optString, without the null
            // fallback used just above. A missing key therefore yields whatever that overload
            // returns, not necessarily null.
            state.troubleshootUsername = json.optString($troubleshootUsername);
            state.forgotMy = json.optString($forgotMy);
            state.forgotPasswordSessionId = json.optString($forgotPasswordSessionId);
            state.style = json.optString($style);
            // Read under index 18 while encrypt wrote index 3. The social fields below are read
            // only when this flag comes back true.
            state.socialLogin = json.optBoolean(decodedStrings[18]);
            if (state.socialLogin) {
                state.socialLoginProviderName = json.optString(decodedStrings[19]);
                state.socialUserId = json.optString(decodedStrings[21]);
                state.socialUserEmail = json.optString(decodedStrings[15]);
                state.socialUserFullname = json.optString(decodedStrings[22]);
                state.socialUserFirstName = json.optString(decodedStrings[25]);
                state.socialUserLastName = json.optString(decodedStrings[17]);
                state.autoAccountCreateForSocial = json.optBoolean(decodedStrings[26]);
            }
        } catch(OAuth2Exception e) {
            throw e;
        }
        // Read regardless of socialLogin, matching encrypt, which also writes it outside the
        // social block.
        state.socialUserAccountId = json.optString(decodedStrings[16]);
        state.hideEnterpriseLogins = json.optBoolean(decodedStrings[28]);
        state.linkUserRequest = json.optBoolean(decodedStrings[24]);
        // The null fallback makes an omitted value come back as null, just as putIfNotEmpty turned
        // an empty value into an omitted key.
        state.socialProviders = json.optString(decodedStrings[23], null);
        state.activationCode = json.optString(decodedStrings[20], null);
        return state;
    }

    /**
     * Central rule for optional strings: a value is written only when GWUtil.isEmpty rejects it as
     * empty, so no key is emitted for null or empty input and the JSON stays limited to the fields
     * actually set.
     */
    private static void putIfNotEmpty(JSONObject json, String key, String val) {
        try {
            if (!GWUtil.isEmpty(val)) {
                json.put(key, val);
            }
        } catch(OAuth2Exception e) {
            throw e;
        }
    }

}
