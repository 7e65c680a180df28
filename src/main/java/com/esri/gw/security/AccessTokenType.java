package com.esri.gw.security;

/**
 * The kinds of access token: one handed out through OAuth2, or a classic one bound to a client.
 * A token carries its kind as the value, the constant's name.
 */
public enum AccessTokenType {
    OAUTH2, CLASSIC;

    public String getValue() {
        return name();
    }

    /**
     * The kind whose value this is, case ignored.
     *
     * @throws SecurityException when no kind has that value
     */
    public static AccessTokenType fromValue(String value) {
        for (AccessTokenType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new SecurityException("Unknown token type: " + value);
    }
}
