package com.syrorio.utils.blowfish;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The Blowfish block cipher (64-bit blocks, 16 rounds). Keys of any length are taken: the key bytes
 * are XORed cyclically into the 18-entry P-array, so bytes past the 72nd have no effect.
 * <p>
 * The initial P-array and S-boxes are the fractional hex digits of pi, as the cipher defines them;
 * they are computed once (Machin's formula) rather than listed.
 * <p>
 * The *Secure methods work on whole messages in CBC mode with a zero IV, so each call stands alone.
 * Their flag only chooses random (true) or zero (false) padding on encryption; decryption reads
 * either.
 */
public class Blowfish {

    /** The first 18 + 1024 32-bit words of pi's fraction: P-array, then S-boxes 0 to 3. */
    private static final int[] PI = piWords(18 + 1024);

    /**
     * One generator shared by every instance; it only fills the padding bytes.
     */
    private static final SecureRandom PAD = new SecureRandom();

    private final int[] P = new int[18];
    private final int[] S = new int[1024];

    /**
     * An unkeyed cipher: the tables hold pi's digits until init is called.
     */
    public Blowfish() {
        System.arraycopy(PI, 0, P, 0, 18);
        System.arraycopy(PI, 18, S, 0, 1024);
    }

    private static int[] piWords(int n) {
        // 64 guard bits take up the rounding error of the series, and shiftRight(64) drops them.
        // For n = 1042 that is 33408 bits.
        int bits = 32 * n + 64;
        // Machin's formula: pi = 16 arctan(1/5) - 4 arctan(1/239). shiftLeft(4) multiplies by 16
        // and shiftLeft(2) by 4.
        BigInteger pi = arctan(5, bits).shiftLeft(4).subtract(arctan(239, bits).shiftLeft(2)).shiftRight(64);
        // pi * 2^(32n): the first byte holds the integer part 3, the words follow
        byte[] b = pi.toByteArray();
        int[] w = new int[n];
        for (int i = 0; i < n; i++) {
            // Offset 1 skips the byte holding 3. The value needs 32n+2 bits, so the array has 4n+1
            // bytes and no sign byte.
            w[i] = (int) getLong(b, 1 + 4 * i, 4);
        }
        return w;
    }

    /** arctan(1/x) * 2^bits, by its Taylor series */
    private static BigInteger arctan(int x, int bits) {
        BigInteger xx = BigInteger.valueOf((long) x * x);
        // The first term is 2^bits / x. Each later term divides by x^2 again, and the loop ends
        // when integer division reaches zero.
        BigInteger term = BigInteger.ONE.shiftLeft(bits).divide(BigInteger.valueOf(x));
        BigInteger sum = term;
        for (int k = 1; term.signum() != 0; k++) {
            term = term.divide(xx);
            BigInteger t = term.divide(BigInteger.valueOf(2 * k + 1));
            // Odd k subtracts and even k adds: x - x^3/3 + x^5/5 - ...
            sum = (k % 2 == 1) ? sum.subtract(t) : sum.add(t);
        }
        return sum;
    }

    /**
     * Sets the key (key schedule).
     *
     * @param key one or more key bytes
     */
    public void init(byte[] key) {
        // The tables are reset first, so a second init does not build on the previous key.
        System.arraycopy(PI, 0, P, 0, 18);
        System.arraycopy(PI, 18, S, 0, 1024);
        int k = 0;
        for (int i = 0; i < 18; i++) {
            int d = 0;
            for (int j = 0; j < 4; j++) {
                // The key must hold at least one byte, because key[0] is always read. A 5-byte key
                // gives P[0] bytes 0-3 and P[1] bytes 4,0,1,2.
                d = (d << 8) | (key[k] & 0xff);
                k = (k + 1) % key.length;
            }
            P[i] ^= d;
        }
        // Starting from an all-zero block, each encryption takes the previous output. The outputs
        // replace P and then S in order: 9 + 512 = 521 encryptions.
        long lr = 0;
        for (int i = 0; i < 18; i += 2) {
            // This uses the P entries already replaced, so this order is part of the cipher.
            lr = encrypt((int) (lr >>> 32), (int) lr);
            P[i] = (int) (lr >>> 32);
            P[i + 1] = (int) lr;
        }
        for (int i = 0; i < 1024; i += 2) {
            lr = encrypt((int) (lr >>> 32), (int) lr);
            S[i] = (int) (lr >>> 32);
            S[i + 1] = (int) lr;
        }
    }

    /**
     * Sets the key from the UTF-8 bytes of a string.
     */
    public void init(String key) {
        init(key.getBytes(StandardCharsets.UTF_8));
    }

    private int f(int x) {
        // Each byte of x indexes its own 256-word S-box, at offsets 0, 256, 512 and 768.
        return ((S[x >>> 24] + S[256 + ((x >>> 16) & 0xff)]) ^ S[512 + ((x >>> 8) & 0xff)]) + S[768 + (x & 0xff)];
    }

    /**
     * Encrypts one 64-bit block given as its big-endian halves.
     *
     * @return the cipher block, left half in the high 32 bits
     */
    public long encrypt(int L, int R) {
        for (int i = 0; i < 16; i += 2) {
            L ^= P[i];
            R ^= f(L);
            R ^= P[i + 1];
            L ^= f(R);
        }
        L ^= P[16];
        R ^= P[17];
        // R goes to the high half, which undoes the swap of the last round.
        return ((long) R << 32) | (L & 0xffffffffL);
    }

    /**
     * Decrypts one 64-bit block given as its big-endian halves.
     *
     * @return the plain block, left half in the high 32 bits
     */
    public long decrypt(int L, int R) {
        // Decryption is encryption with P used in reverse order.
        for (int i = 17; i > 1; i -= 2) {
            L ^= P[i];
            R ^= f(L);
            R ^= P[i - 1];
            L ^= f(R);
        }
        L ^= P[1];
        R ^= P[0];
        return ((long) R << 32) | (L & 0xffffffffL);
    }

    /**
     * Known-answer self-test on a private instance (the key of this one is left alone).
     *
     * @return true if the cipher gives the published results
     */
    public boolean test() {
        Blowfish bf = new Blowfish();
        // Every check keys bf again, so the keys of the checks do not affect each other. The last
        // check also confirms that decrypt inverts encrypt.
        bf.init(new byte[8]);
        if (bf.encrypt(0, 0) != 0x4EF997456198DD78L) {
            return false;
        }
        byte[] ones = new byte[8];
        Arrays.fill(ones, (byte) 0xff);
        bf.init(ones);
        if (bf.encrypt(-1, -1) != 0x51866FD5B85ECB8AL) {
            return false;
        }
        bf.init(new byte[] { 0x30, 0, 0, 0, 0, 0, 0, 0 });
        return bf.encrypt(0x10000000, 1) == 0x7D856F9A613063F2L && bf.decrypt(0x7D856F9A, 0x613063F2) == 0x1000000000000001L;
    }

    /**
     * Encrypts len bytes of data.
     *
     * @param random fill the padding with random bytes rather than zeros
     * @return [4 bytes big-endian len][len rounded up to 8 bytes of ciphertext]
     */
    public byte[] encryptSecure(byte[] data, int off, int len, boolean random) {
        byte[] b = pad(data, off, len, 4, random);
        // The length word sits in the head space that pad left and is not encrypted. For len 13
        // the result is 4 + 16 = 20 bytes.
        putLong(b, 0, len, 4);
        cbcEncrypt(b, 4, b.length - 4, 0);
        return b;
    }

    /**
     * Decrypts what encryptSecure made, starting at off.
     *
     * @param random the flag given to encryptSecure; the padding is dropped either way
     * @return the len plain bytes
     */
    public byte[] decryptSecure(byte[] data, int off, boolean random) {
        int len = (int) getLong(data, off, 4);
        // This rounds up to whole blocks, the same way pad does: 13 gives 16.
        int rounded = (len + 7) & ~7;
        byte[] b = Arrays.copyOfRange(data, off + 4, off + 4 + rounded);
        long iv = 0;
        for (int i = 0; i < rounded; i += 8) {
            long c = getLong(b, i, 8);
            // Plain block = D(cipher) XOR previous cipher block. iv must hold the cipher block c,
            // not the plain result.
            putLong(b, i, decrypt((int) (c >>> 32), (int) c) ^ iv, 8);
            iv = c;
        }
        // The padding bytes are cut off, whatever they held.
        return Arrays.copyOf(b, len);
    }

    /**
     * Writes the ciphertext of len bytes of buf as encryptSecure makes it, without the length word.
     */
    public void streamSecure(byte[] buf, int len, OutputStream out, boolean random) throws IOException {
        byte[] b = pad(buf, 0, len, 0, random);
        cbcEncrypt(b, 0, b.length, 0);
        out.write(b);
    }

    /**
     * A keyed hash: len bytes that depend on every byte of the data and on the key. The data,
     * zero-padded, is CBC-encrypted twice, the second pass chained on from the last block of the
     * first.
     */
    public byte[] hashSecure(byte[] data, int off, int len) {
        byte[] b = pad(data, off, len, 0, false);
        // The inner call runs first. Its last cipher block becomes the IV of the second pass, so
        // every output byte depends on all of the data.
        cbcEncrypt(b, 0, b.length, cbcEncrypt(b, 0, b.length, 0));
        // Cutting back to len drops the encrypted padding. An empty input gives an empty hash.
        return Arrays.copyOf(b, len);
    }

    /** Copies data into a new array after head bytes, padded to a multiple of 8. */
    private static byte[] pad(byte[] data, int off, int len, int head, boolean random) {
        // The size is rounded up to a multiple of 8: 0 gives 0, 1 gives 8, 8 gives 8, 9 gives 16.
        // A new array is already zero, which gives the zero padding.
        byte[] b = new byte[head + ((len + 7) & ~7)];
        System.arraycopy(data, off, b, head, len);
        if (random && b.length > head + len) {
            byte[] r = new byte[b.length - head - len];
            PAD.nextBytes(r);
            System.arraycopy(r, 0, b, head + len, r.length);
        }
        return b;
    }

    /** CBC-encrypts len bytes of b in place, returning the last cipher block. */
    private long cbcEncrypt(byte[] b, int off, int len, long iv) {
        for (int i = off; i < off + len; i += 8) {
            long v = getLong(b, i, 8) ^ iv;
            iv = encrypt((int) (v >>> 32), (int) v);
            putLong(b, i, iv, 8);
        }
        return iv;
    }

    private static long getLong(byte[] b, int off, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            // The bytes are read big-endian. & 0xff stops negative bytes from sign-extending over
            // the bits already read.
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    private static void putLong(byte[] b, int off, long v, int n) {
        for (int i = n - 1; i >= 0; i--) {
            // The cast keeps the low byte, so the last byte is filled first.
            b[off + i] = (byte) v;
            v >>>= 8;
        }
    }
}
