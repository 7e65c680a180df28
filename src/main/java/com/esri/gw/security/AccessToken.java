/*
 * Holds the claims of an access token and moves them to and from an encrypted string. The claims
 * are its kind (OAuth2 or classic), user, org ids, absolute expiry in epoch milliseconds, server
 * id, two flags and two session generations. encrypt serializes the token to JSON with a random
 * nonce and passes it to a GWCryptographer. The static decrypt reverses this, but sends any
 * plaintext that isLegacyToken accepts to a delimited-format parser, which builds a classic token.
 * Both factory methods set a 30-minute expiry, and the org-id setters keep at most one of the
 * client and device org ids set.
 */
package com.esri.gw.security;

import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONObject;

import java.util.Random;

public class AccessToken {

    public static final int DEFAULT_EXPIRATION_MINUTES = 30;
    public static final int DEFAULT_EXPIRATION_MINUTES_IMPLICIT_GRANT = 120;
    private static final int ZERO = 0;
    /**
     * 20160 minutes is 14 days × 24 hours × 60 minutes.
     */
    private static final int MAX_EXPIRATION_MINUTES = 20160; // 2 weeks

    /**
     * decrypt reads this field first to choose the token type before parsing the rest.
     */
    public static String TOKEN_TYPE_FIELD = "";

    private static final String NONCE_FIELD = "";
    private static final String USERNAME_FIELD = "";
    private static final String USER_ORG_ID_FIELD = "";
    private static final String EXPIRES_FIELD = "";
    private static final String SERVER_ID_FIELD = "";
    private static final String SSL_FIELD = "";
    private static final String IMPERSONATED_FIELD = "";
    private static final String DEVICE_ID_FIELD = "";
    private static final String CLIENT_ID_FIELD = "";
    private static final String CLIENT_ORG_ID_FIELD = "";
    private static final String DEVICE_ORG_ID_FIELD = "";
    private static final String CLASSIC_CLIENT_ID_FIELD = "";
    private static final String USER_SESSION_VERSION_FIELD = "";
    private static final String APP_SESSION_VERSION_FIELD = "";

    /**
     * Shared by all instances and used only for the nonce in toJSON.
     */
    private static final Random random = new Random();

    // Masked strings, unmasked once when the class is loaded
    private static final String[] STRINGS = unmask(new String[]{"", "", "", "", ""});

    private AccessTokenType type;
    private String username;
    private String userOrgId;
    private long expires;
    private String serverId;
    private boolean ssl;
    private boolean impersonated;
    private int userSessionGeneration;
    private int appSessionGeneration;
    private String oauthClientId;
    private String deviceId;
    private String oauthClientOrgId;
    private String deviceOrgId;
    private String classicClientId;
    
    /**
     * The message code and text are never serialized. copy carries them over explicitly, and an
     * encrypt/decrypt round trip drops them.
     */
    private String messageCode;
    private String message;

    private AccessToken(AccessTokenType type) {
        this.type = type;
    }

    /**
     * An OAuth2 token starts with no user or client fields; callers fill them in through the
     * setters.
     */
    public static AccessToken newOAuth2AccessToken() {
        AccessToken accessToken = new AccessToken(AccessTokenType.OAUTH2);
        accessToken.setExpiresInMinutes(DEFAULT_EXPIRATION_MINUTES);
        return accessToken;
    }

    public static AccessToken newClassicAccessToken(String username,
        String classicClientId, int userSessionGeneration) {
        AccessToken accessToken = new AccessToken(AccessTokenType.CLASSIC);
        accessToken.username = username;
        accessToken.classicClientId = classicClientId;
        accessToken.userSessionGeneration = userSessionGeneration;
        accessToken.setExpiresInMinutes(DEFAULT_EXPIRATION_MINUTES);
        return accessToken;
    }

    public AccessTokenType getTokenType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getOAuthClientId() {
        return oauthClientId;
    }

    public void setOauthClientId(String oauthClientId) {
        this.oauthClientId = oauthClientId;
    }

    public String getOauthClientOrgId() {
        return oauthClientOrgId;
    }

    public void setOauthClientOrgId(String oauthClientOrgId) {
        // A null argument is ignored rather than clearing the field. Once set, the value can only
        // be replaced, or cleared by setting a device org id.
        if (oauthClientOrgId != null) {
            this.oauthClientOrgId = oauthClientOrgId;
            this.deviceOrgId = null;
        }
    }

    public String getDeviceOrgId() {
        return deviceOrgId;
    }

    public void setDeviceOrgId(String deviceOrgId) {
        // Mirrors setOauthClientOrgId: a non-null device org id clears the client org id, and null
        // changes nothing.
        if (deviceOrgId != null) {
            this.deviceOrgId = deviceOrgId;
            this.oauthClientOrgId = null;
        }
    }

    public String getUserOrgId() {
        return userOrgId;
    }

    public void setUserOrgId(String userOrgId) {
        this.userOrgId = userOrgId;
    }

    public String getClassicClientId() {
        return classicClientId;
    }

    public void setClassicClientId(String classicClientId) {
        this.classicClientId = classicClientId;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isSsl() {
        return ssl;
    }

    public boolean isImpersonated() {
        return impersonated;
    }

    public void setImpersonated(boolean impersonated) {
        this.impersonated = impersonated;
    }

    public int getUserSessionGeneration() {
        return userSessionGeneration;
    }

    public void setUserSessionGeneration(int userSessionGeneration) {
        this.userSessionGeneration = userSessionGeneration;
    }

    public int getAppSessionGeneration() {
        return appSessionGeneration;
    }

    public void setAppSessionGeneration(int appSessionGeneration) {
        this.appSessionGeneration = appSessionGeneration;
    }
    
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
    
    public String getMessageCode() {
        return messageCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessageParams(String messageCode, String message) {
        this.messageCode = messageCode;
        this.message = message;
    }

    public long getExpiresInSeconds() {
        // The result turns negative once the token has expired. Integer division truncates toward
        // zero, so 1,500 ms remaining reports 1.
        return (expires - System.currentTimeMillis()) / 1000;
    }

    /**
     * Determines if this token is a weak token: one that has an OAuth client id
     * but neither a username nor an OAuth client org id.
     */
    public boolean isWeakToken () {
      
      if (oauthClientId == null) return false;

      if (username != null) return false;

      // deviceOrgId is not checked, so a token with a client id and a device org id but no
      // username still counts as weak.
      if (oauthClientOrgId != null) return false;

      return true;
    }

    public void setExpiresInMinutes(int expiresMinutes) {
        // A negative value falls back to 30, a value above the maximum is clamped, and 0 makes the
        // token expire now. For example, 30000 becomes 20160, so expires = now + 1,209,600,000 ms.
        // That product fits in an int, so the clamp also keeps the int multiplication from
        // overflowing.
        if (expiresMinutes < ZERO) {
            expiresMinutes = DEFAULT_EXPIRATION_MINUTES;
        } else if (expiresMinutes > MAX_EXPIRATION_MINUTES) {
            expiresMinutes = MAX_EXPIRATION_MINUTES;
        }
        this.expires = System.currentTimeMillis() + expiresMinutes * 60 * 1000;
    }

    public static int getMaxExpirationMinutes() {
        return MAX_EXPIRATION_MINUTES;
    }

    public String encrypt(GWCryptographer crypto) {
        // The fresh nonce means that encrypting an unchanged token twice feeds different plaintext
        // to the cryptographer. Any failure is wrapped with STRINGS[4].
        try {
            return crypto.encrypt(toJSON().toString());
        } catch (Exception e) {
            throw new SecurityException(STRINGS[4], e);
        }
    }

    public static AccessToken decrypt(String accessToken, GWCryptographer crypto) {
        JSONObject json;
        // Failures while decrypting, parsing a legacy token or parsing JSON are wrapped with
        // STRINGS[3]. The type lookup and fromJSON run after the try, so a missing type or expiry
        // field surfaces as the JSON library's own exception.
        try {
            String s = crypto.decrypt(accessToken);
            if (isLegacyToken(s)) {
                return fromLegacyString(s);
            }
            json = new JSONObject(s);
        } catch (Exception e) {
            throw new SecurityException(STRINGS[3], e);
        }
        return fromJSON(AccessTokenType.fromValue(json.getString(TOKEN_TYPE_FIELD)), json);
    }

    /**
     * Creates a copy of this access token
     * 
     * @return a copy of this access token
     */
    public AccessToken copy() {
        // This round-trips through JSON, so values toJSON leaves out come back null or false.
        // Those are strings GWUtil.isEmpty rejects and false flags.
        AccessToken token = fromJSON(this.type, toJSON());
        token.setMessageParams(this.messageCode, this.message);
        return token;
    }

    /**
     * The type comes from the caller, and the nonce is ignored. Absent strings become null, absent
     * flags false and absent generations 0. The expiry is required, and getLong throws when it is
     * missing.
     */
    private static AccessToken fromJSON(AccessTokenType type, JSONObject json) {
        AccessToken accessToken = new AccessToken(type);
        accessToken.username = json.optString(USERNAME_FIELD, null);
        accessToken.userOrgId = json.optString(USER_ORG_ID_FIELD, null);
        accessToken.expires = json.getLong(EXPIRES_FIELD);
        accessToken.serverId = json.optString(SERVER_ID_FIELD, null);
        accessToken.ssl = json.optBoolean(SSL_FIELD, false);
        accessToken.impersonated = json.optBoolean(IMPERSONATED_FIELD, false);
        accessToken.deviceId = json.optString(DEVICE_ID_FIELD, null);
        accessToken.oauthClientId = json.optString(CLIENT_ID_FIELD, null);
        accessToken.oauthClientOrgId = json.optString(CLIENT_ORG_ID_FIELD, null);
        accessToken.deviceOrgId = json.optString(DEVICE_ORG_ID_FIELD, null);
        accessToken.classicClientId = json.optString(CLASSIC_CLIENT_ID_FIELD, null);
        accessToken.userSessionGeneration = json.optInt(USER_SESSION_VERSION_FIELD, ZERO);
        accessToken.appSessionGeneration = json.optInt(APP_SESSION_VERSION_FIELD, ZERO);
        return accessToken;
    }

    private JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // add a random nonce to the serialized attributes
        json.put(NONCE_FIELD, Integer.toHexString(random.nextInt (Short.MAX_VALUE * 2 + 1)));
        json.put(TOKEN_TYPE_FIELD, type.getValue());
        putIfNotEmpty(json, USERNAME_FIELD, username);
        putIfNotEmpty(json, USER_ORG_ID_FIELD, userOrgId);
        // The expiry and both generations are written unconditionally, so a zero generation
        // survives a round trip.
        json.put(EXPIRES_FIELD, expires);
        putIfNotEmpty(json, SERVER_ID_FIELD, serverId);
        putIfTrue(json, SSL_FIELD, ssl);
        putIfTrue(json, IMPERSONATED_FIELD, impersonated);
        putIfNotEmpty(json, DEVICE_ID_FIELD, deviceId);
        putIfNotEmpty(json, CLIENT_ID_FIELD, oauthClientId);
        putIfNotEmpty(json, CLIENT_ORG_ID_FIELD, oauthClientOrgId);
        putIfNotEmpty(json, DEVICE_ORG_ID_FIELD, deviceOrgId);
        putIfNotEmpty(json, CLASSIC_CLIENT_ID_FIELD, classicClientId);
        json.put(USER_SESSION_VERSION_FIELD, userSessionGeneration);
        json.put(APP_SESSION_VERSION_FIELD, appSessionGeneration);
        return json;
    }

    private static void putIfNotEmpty(JSONObject json, String name, String value) {
        if (!GWUtil.isEmpty(value)) {
            json.put(name, value);
        }
    }
    
    private static void putIfTrue(JSONObject json, String name, boolean value) {
        if (value) {
            json.put(name, value);
        }
    }

    /**
     * Parses a token in the legacy delimited format into a classic access token.
     * Fields: username, expiration millis, optional server status (flags and server id)
     * and optional client id.
     */
    private static AccessToken fromLegacyString(String token) {
        // With a limit of 4, any further delimiters stay inside the last field, the client id.
        String[] fields = token.split("", 4);
        String username = fields[0];
        // A non-numeric expiry throws here, inside decrypt's try, so it arrives wrapped with
        // STRINGS[3].
        long expires = Long.valueOf(fields[1]);
        String serverId = null;
        String clientId = null;

        boolean ssl = false;
        boolean impersonated = false;
        if (fields.length > 2) {
          String serverStatus = fields[2]; 
          if (!GWUtil.isEmpty(serverStatus)) {
              // The status holds the flags and then an optional server id. With no second part,
              // the whole text is treated as flags.
              String[] serverStatusFields = serverStatus.split(STRINGS[0]);
              if (serverStatusFields.length > 1) {
                  serverStatus = serverStatusFields[0];
                  serverId = serverStatusFields[1];
              } else {
                serverStatus = serverStatusFields[0];
              }
          }

          // Each flag is found with contains, so the two flags can appear in either order.
          ssl = serverStatus != null ? serverStatus.contains(STRINGS[2]) : false;
          impersonated = serverStatus != null ? serverStatus.contains(STRINGS[1]) : false;
        }

        if (fields.length > 3) {
            clientId = fields[3];
        }

        // Legacy tokens carry no session generation, so -1 is stored. The factory's 30-minute
        // expiry is then replaced by the parsed value.
        AccessToken accessToken = newClassicAccessToken(username, clientId, -1);
        accessToken.expires = expires;
        accessToken.serverId = serverId;
        accessToken.ssl = ssl;
        accessToken.impersonated = impersonated;
        return accessToken;
    }

    private static boolean isLegacyToken(String token) {
      return !token.startsWith("");
    }

    // Each character is XOR-ed with a rotating five-value key
    private static String[] unmask(String[] masked) {
        // Uses the same scheme as AESCryptographer.unmask but with a different key. The key index
        // restarts for each entry.
        final int[] key = {66, 39, 125, 70, 35};
        String[] plain = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ key[i % key.length]);
            }
            plain[n] = new String(chars).intern();
        }
        return plain;
    }

    @Override
    public String toString() {
        // Returns the plaintext JSON with a fresh nonce, so two calls on the same token give
        // different strings.
        return toJSON().toString();
    }
}
