/*
 * Wraps javax.crypto.Cipher for RSA-style public/private key operations: encrypting with a public
 * key, decrypting with a private key, and the reverse pairing used for signing and checking. Each
 * helper builds a fresh Cipher for the given transformation name, so no cipher state is shared
 * between calls. The main method is a self-test: it generates a 2048-bit key pair, prints both
 * keys as Base64, round-trips a message through encrypt and decrypt, and prints whether the bytes
 * match.
 */
package com.esri.gw.collaboration;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

public class PubPriKeEncryption {

    private static final String[] strings;

    // decodes the XOR-masked string constants
    static {
        String[] encoded = { "", "", "", "", "", "" };
        String[] decoded = new String[6];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 62;
                        break;
                    case 1:
                        mask = 19;
                        break;
                    case 2:
                        mask = 83;
                        break;
                    case 3:
                        mask = 36;
                        break;
                    default:
                        mask = 73;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Mode 1 is Cipher.ENCRYPT_MODE; the whole input is processed in one doFinal call, so input
     * size is bounded by what the key and padding allow.
     */
    protected static byte[] encrypt(byte[] inpBytes, PublicKey key, String xform) throws Exception {
        Cipher cipher = Cipher.getInstance(xform);
        cipher.init(1, key);
        return cipher.doFinal(inpBytes);
    }

    protected static byte[] decrypt(byte[] inpBytes, PrivateKey key, String xform) throws Exception {
        Cipher cipher = Cipher.getInstance(xform);
        // Mode 2 is Cipher.DECRYPT_MODE; a wrong key or transformation surfaces as an exception
        // from doFinal.
        cipher.init(2, key);
        return cipher.doFinal(inpBytes);
    }

    /**
     * Signs by encrypting with the private key, so the output can be recovered only with the
     * matching public key.
     */
    protected static byte[] sign(byte[] inpBytes, PrivateKey key, String xform) throws Exception {
        Cipher cipher = Cipher.getInstance(xform);
        cipher.init(1, key);
        return cipher.doFinal(inpBytes);
    }

    /**
     * Returns the recovered bytes rather than a boolean; the caller must compare them with the
     * expected data itself.
     */
    protected static byte[] checkSignature(byte[] inpBytes, PublicKey key, String xform) throws Exception {
        Cipher cipher = Cipher.getInstance(xform);
        cipher.init(2, key);
        return cipher.doFinal(inpBytes);
    }

    public static void main(String[] args) throws Exception {
        // Create non-shared key pair
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(strings[1]);
        // Key size in bits; the printed Base64 strings are the encoded forms of this newly
        // generated pair.
        keyGen.initialize(2 * 1024); // 2048 bits
        KeyPair keys = keyGen.generateKeyPair();

        PublicKey publicKey = keys.getPublic();

        // Public Key to Bytes
        byte[] publicKeyBytes = publicKey.getEncoded();

        // Public Key Bytes to Base64 String
        String publicKeyString = new String(Base64.encodeBase64(publicKeyBytes));
        System.out.println(publicKeyString);

        PrivateKey privateKey = keys.getPrivate();

        // Private Key to Bytes
        byte[] privateKeyBytes = privateKey.getEncoded();

        // Private Key Bytes to Base64 String
        String privateKeyString = new String(Base64.encodeBase64(privateKeyBytes));
        System.out.println(privateKeyString);


        String message = strings[2];
        String trf = strings[3];

        byte[] encrypted = encrypt(message.getBytes(), publicKey, trf);
        byte[] decrypted = decrypt(encrypted, privateKey, trf);
        // Compares the original bytes with the decrypted bytes to pick which of the two result
        // messages is printed.
        if (Arrays.equals(message.getBytes(), decrypted))
            System.out.println(strings[0] + strings[5]);
        else
            System.out.println(strings[0] + strings[4]);
    }
}
