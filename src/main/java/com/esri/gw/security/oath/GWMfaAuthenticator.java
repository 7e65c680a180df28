package com.esri.gw.security.oath;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * Time-based one-time codes (TOTP, RFC 6238) of authenticator apps: HMAC-SHA1 of the 30 second time
 * step, six digits; a code of the step before or after is accepted too, for clocks that drift.
 */
public class GWMfaAuthenticator {

    private static final int STEP_SECONDS = 30;
    private static final int WINDOW = 1;
    private static final int MODULO = 1000000;

    /** A new random 160 bit key. */
    public GWMfaAuthenticatorKey createCredentials() {
        byte[] secret = new byte[20];
        new SecureRandom().nextBytes(secret);
        return new GWMfaAuthenticatorKey(new Base32().encodeAsString(secret));
    }

    /** True when the code is the key's code now. */
    public boolean authorize(String secret, int code) {
        if (secret == null || secret.trim().isEmpty() || code < 0 || code >= MODULO) {
            return false;
        }
        byte[] key = new Base32().decode(secret.trim().toUpperCase(Locale.ROOT));
        long step = System.currentTimeMillis() / 1000 / STEP_SECONDS;
        for (int i = -WINDOW; i <= WINDOW; i++) {
            if (code(key, step + i) == code) {
                return true;
            }
        }
        return false;
    }

    /** The key's code of the time step: the HMAC's dynamic truncation (RFC 4226). */
    static int code(byte[] key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0xf;
            return (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % MODULO;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
