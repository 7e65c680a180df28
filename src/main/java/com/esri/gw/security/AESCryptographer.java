/*
 * Derives a 16-byte key from a password and pairs it with a fixed 16-byte IV. It uses them to turn
 * text into cipher bytes, written out as Base64 with URL-friendly character swaps, and to reverse
 * that. The key and IV are built once in the constructor and only read afterwards. Each encrypt or
 * decrypt call builds a fresh Cipher from them, so calls share no Cipher state. A string decrypts
 * back only when both instances were built from the same password.
 */
package com.esri.gw.security;

import com.esri.gw.db.Cryptographer;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class AESCryptographer implements GWCryptographer {

    private IvParameterSpec ivSpec = null;
    private SecretKeySpec keySpec = null;
    private final Base64 base64 = new Base64();

    private final static byte[] iv = new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06,
            0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10};

    // Masked strings, unmasked once when the class is loaded
    private final static String[] STRINGS = unmask(new String[]{"", "", "", "", "", "", "", "", "", "", "", ""});

    /**
     * The prefix marks a password that is itself stored encrypted and must be decrypted before its
     * bytes become key material.
     */
    private String prefix = STRINGS[7];

    /**
     * Uses the default password from the string table, and never checks it for the prefix.
     */
    public AESCryptographer() throws SecurityException {
        this(STRINGS[4], false);
    }

    public AESCryptographer(String password) throws SecurityException {
        this(password, false);
    }

    public AESCryptographer(String password, boolean checkEncryption) throws SecurityException {

        // A password that carries the prefix is itself stored encrypted
        if (checkEncryption) {
            // Only a prefixed password is changed: the prefix is stripped and the remainder goes
            // through Cryptographer.decrypt, whose result becomes the key source.
            try {
              if (password.startsWith(prefix)) {
                    password = password.substring(prefix.length());
                    password = new Cryptographer().decrypt(password);
                }
            } catch (UnsupportedEncodingException e) {}
        }

        byte[] passwordBytes = password.getBytes();

        // For 128-bit (16-byte), make sure our array is 16-bytes long
        byte[] passwordKey = new byte[16];

        // Shorter passwords leave trailing zero bytes and longer ones are cut to 16 bytes. For
        // example, "secret" fills bytes 0 to 5 and leaves 6 to 15 zero, while a 20-byte password
        // keeps only bytes 0 to 15.
        int len = passwordBytes.length;
        if (len > passwordKey.length) {
            len = passwordKey.length;
        }
        System.arraycopy(passwordBytes, 0, passwordKey, 0, len);

        // The IV bytes are the same for every instance, so only the password distinguishes one
        // instance's output from another's.
        ivSpec = new IvParameterSpec(iv, 0, iv.length);
        keySpec = new SecretKeySpec(passwordKey, STRINGS[8]);
    }

    public String encrypt(String text) throws SecurityException, UnsupportedEncodingException {

        // Any failure here, from cipher setup to encoding, is rethrown as a SecurityException with
        // the STRINGS[1] prefix and the cause's message.
        try {
            Cipher cipher = getEncryptCipher();
            byte[] encrypted = cipher.doFinal(text.getBytes(STRINGS[0]));

            // Convert to Base64
            byte[] b64Bytes = base64.encode(encrypted);

            // Reconstruct byte array into a String (Ascii Safe)
            StringBuffer buf = new StringBuffer(b64Bytes.length);
            // Base64 output is ASCII, so casting each byte to char yields the same text, one
            // character per byte.
            for (int i = 0; i < b64Bytes.length; i++) {
                buf.append((char)b64Bytes[i]);
            }
            String returnStr = buf.toString();

            // Swap the Base64 characters that are awkward in URL paths
            returnStr = returnStr.replace('+', '-').replace('/', '_').replace('=', '.');

            // '-', '_' and '.' never occur in standard Base64 output, so decrypt can undo the swap
            // without ambiguity. For example, "ab+/cd==" is returned as "ab-_cd..".
            return returnStr;
        }
        catch (Exception e) {
            throw new SecurityException(STRINGS[1] + e.getMessage());
        }
    }


    public String decrypt(String encryptedString) throws SecurityException, UnsupportedEncodingException {

        try {
            // This exception is thrown inside the try, so the caller sees it rewrapped, with the
            // STRINGS[10] prefix in front of the STRINGS[11] text.
            if (null == encryptedString) {
                throw new SecurityException(STRINGS[11]);
            }

            Cipher cipher = getDecryptCipher();

            // Convert back from Ascii-Safe variation to Base64 variation
            String decodedEncryptedString = encryptedString.replace('_', '/').replace('-', '+').replace('.', '=');

            // By now the string has exactly the Base64 text encrypt produced before its swap.
            byte[] encryptedText = base64.decode(decodedEncryptedString.getBytes());
            
            // Any exception from decoding or doFinal is reported through the catch below with the
            // STRINGS[10] prefix.
            byte[] decrypted = cipher.doFinal(encryptedText);
            return new String(decrypted, STRINGS[9]);
        } catch (Exception e) {
            throw new SecurityException(STRINGS[10] + e.getMessage());
        }
    }


    /**
     * STRINGS[5] must name the same algorithm, mode and padding as STRINGS[2] in getDecryptCipher,
     * or decrypt cannot reverse encrypt.
     */
    private Cipher getEncryptCipher() throws SecurityException {

        try {
            Cipher cipher = Cipher.getInstance(STRINGS[5]);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return cipher;
        } catch (Exception e) {
            throw new SecurityException(STRINGS[6] + e.getMessage());
        }
    }


    private Cipher getDecryptCipher() throws SecurityException {

        try {
            Cipher cipher = Cipher.getInstance(STRINGS[2]);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher;
        } catch (Exception e) {
            throw new SecurityException(STRINGS[3] + e.getMessage());
        }
    }

    // Each character is XOR-ed with a rotating five-value key
    private static String[] unmask(String[] masked) {
        // Each entry is processed on its own, with the key index restarting at 0. The results are
        // interned.
        final int[] key = {107, 50, 124, 24, 4};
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
}
