/*
 * Encrypts a string to bytes and decrypts bytes back to a string, with a new Cipher for each call.
 */
package com.mx.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding keyed by the UTF-8 bytes of a 16-character key; text is UTF-8.
 */
public final class AES {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AES() {
    }

    /**
     * The key must encode to 16, 24 or 32 bytes, or init throws. The output length is a multiple
     * of 16 bytes.
     */
    public static byte[] encrypt(String data, String key) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes("UTF-8"));
    }

    public static String decrypt(byte[] data, String key) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), "UTF-8");
    }

    /**
     * A fresh instance per call, so calls share no cipher state.
     */
    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        c.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return c;
    }
}
