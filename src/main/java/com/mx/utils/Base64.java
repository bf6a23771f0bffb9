/*
 * Wraps java.util.Base64, encoding without line breaks. Decoding uses the MIME decoder, which
 * ignores characters outside the alphabet.
 */
package com.mx.utils;

/**
 * Standard-alphabet Base64 with padding. Decoding skips line breaks.
 */
public final class Base64 {
    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
