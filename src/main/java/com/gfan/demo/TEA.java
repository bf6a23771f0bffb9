package com.gfan.demo;

/**
 * TEA (32 rounds, 128-bit key, big-endian words) over 8-byte blocks. encrypt pads the data with
 * n bytes of value n (1 to 8) up to a whole block, and decrypt removes them.
 */
public class TEA {
    private static final int DELTA = 0x9e3779b9;

    public byte[] encrypt(byte[] data, byte[] key) {
        int pad = 8 - data.length % 8;
        byte[] out = new byte[data.length + pad];
        System.arraycopy(data, 0, out, 0, data.length);
        for (int i = data.length; i < out.length; i++) {
            out[i] = (byte) pad;
        }
        int[] k = words(key, 0, 4);
        for (int off = 0; off < out.length; off += 8) {
            int[] v = words(out, off, 2);
            int sum = 0;
            for (int r = 0; r < 32; r++) {
                sum += DELTA;
                v[0] += ((v[1] << 4) + k[0]) ^ (v[1] + sum) ^ ((v[1] >>> 5) + k[1]);
                v[1] += ((v[0] << 4) + k[2]) ^ (v[0] + sum) ^ ((v[0] >>> 5) + k[3]);
            }
            put(v, out, off);
        }
        return out;
    }

    public byte[] decrypt(byte[] data, byte[] key) {
        byte[] out = data.clone();
        int[] k = words(key, 0, 4);
        for (int off = 0; off + 8 <= out.length; off += 8) {
            int[] v = words(out, off, 2);
            int sum = DELTA << 5;
            for (int r = 0; r < 32; r++) {
                v[1] -= ((v[0] << 4) + k[2]) ^ (v[0] + sum) ^ ((v[0] >>> 5) + k[3]);
                v[0] -= ((v[1] << 4) + k[0]) ^ (v[1] + sum) ^ ((v[1] >>> 5) + k[1]);
                sum -= DELTA;
            }
            put(v, out, off);
        }
        int len = out.length - (out[out.length - 1] & 0xff);
        byte[] plain = new byte[len];
        System.arraycopy(out, 0, plain, 0, len);
        return plain;
    }

    private static int[] words(byte[] b, int off, int n) {
        int[] w = new int[n];
        for (int i = 0; i < n; i++) {
            int p = off + i * 4;
            w[i] = (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | (b[p + 3] & 0xff);
        }
        return w;
    }

    private static void put(int[] v, byte[] b, int off) {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                b[off + i * 4 + j] = (byte) (v[i] >>> (24 - 8 * j));
            }
        }
    }
}
