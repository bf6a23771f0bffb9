/*
 * digest pads the message and runs three rounds of 16 steps over each 64-byte block. It adds each
 * block's result into four running words. getMD4 feeds it UTF-8 bytes and renders the 16-byte
 * result as hex.
 */
package com.mx.utils;

import java.io.UnsupportedEncodingException;

/**
 * MD4 message digest (RFC 1320); the JDK offers none.
 */
public final class MD4 {
    private static final int[] S = { 3, 7, 11, 19, 3, 5, 9, 13, 3, 9, 11, 15 };
    private static final int[] R3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };

    private MD4() {
    }

    /**
     * The digest of the UTF-8 bytes of s, as 32 lowercase hex digits.
     */
    public static String getMD4(String s) {
        byte[] digest;
        try {
            digest = digest(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] digest(byte[] msg) {
        // Pad with 0x80, zeros to 56 mod 64, then the bit length, little-endian.
        int n = ((msg.length + 8) / 64 + 1) * 64;
        // n holds the message, the 0x80 byte and the 8-byte length, rounded up to whole blocks.
        // For example, 55 bytes give 64, while 56 bytes give 128, because 56 plus the 0x80 byte
        // leaves no room for the length in the first block.
        byte[] buf = new byte[n];
        System.arraycopy(msg, 0, buf, 0, msg.length);
        buf[msg.length] = (byte) 0x80;
        long bits = (long) msg.length * 8;
        for (int i = 0; i < 8; i++) {
            // The low byte of the bit length is written first.
            buf[n - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
        int[] x = new int[16];
        for (int off = 0; off < n; off += 64) {
            for (int i = 0; i < 16; i++) {
                int p = off + i * 4;
                // Each of the 16 words is read little-endian from four consecutive bytes of the
                // block.
                x[i] = (buf[p] & 0xff) | (buf[p + 1] & 0xff) << 8 | (buf[p + 2] & 0xff) << 16 | (buf[p + 3] & 0xff) << 24;
            }
            int a = h[0], b = h[1], c = h[2], d = h[3];
            for (int r = 0; r < 3; r++) {
                for (int i = 0; i < 16; i++) {
                    int f, k;
                    if (r == 0) {
                        f = (b & c) | (~b & d);
                        k = i;
                    } else if (r == 1) {
                        f = (b & c) | (b & d) | (c & d);
                        // Round two visits the words column by column: step i=1 reads x[4], and
                        // step i=4 reads x[1].
                        k = (i % 4) * 4 + i / 4;
                        f += 0x5a827999;
                    } else {
                        f = b ^ c ^ d;
                        k = R3[i];
                        f += 0x6ed9eba1;
                    }
                    // The shift is taken from S by round and by step mod 4. For example, round 0
                    // cycles through 3, 7, 11 and 19.
                    int t = Integer.rotateLeft(a + f + x[k], S[r * 4 + i % 4]);
                    // Shifting the registers after each step lets one formula serve every step:
                    // the old d becomes the next target, and the new value becomes b.
                    a = d;
                    d = c;
                    c = b;
                    b = t;
                }
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            // The words are written out little-endian, h[0] first, giving 16 bytes.
            out[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
        }
        return out;
    }
}
