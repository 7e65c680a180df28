package com.esri.gw.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The password hashing rules: salted SHA-256 (salt first), plain SHA-256, legacy MD5. */
class HashUtilTest
{
    @Test
    void saltIsHashedBeforeThePassword()
    {
        final byte[] salt = "ab".getBytes(StandardCharsets.UTF_8);
        assertEquals(HashUtil.getSHAHash("abc"), HashUtil.getSHAHashWithSalt("c", salt));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HashUtil.getSHAHash("abc"));
    }

    @Test
    void legacyHashIsMd5OfUtf8Text()
    {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.getMD5Hash("abc"));
        assertEquals("3478267b5612791b40988906b3a7897eb6ab501e04b95ed32f99d0afdf669d9c", HashUtil.getSHAHash("pässword"));
    }
}
