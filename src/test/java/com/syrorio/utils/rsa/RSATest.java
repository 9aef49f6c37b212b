/*
 * Generates a 256-bit RSA key pair and checks three things: RSAEncryptor and RSADecryptor
 * round-trip data of several lengths, the padding differs each time, and a block made under
 * another key is rejected.
 */
package com.syrorio.utils.rsa;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class RSATest {

  @Test
  public void encryptDecrypt() {
    RSAKeyGen kgen = new RSAKeyGen(256);
    RSAEncryptor enc = new RSAEncryptor(kgen.getPublicKey());
    RSADecryptor dec = new RSADecryptor(kgen.getPrivateKeyCRT());
    // k is the modulus length in bytes: 32 for a 256-bit modulus.
    int k = (kgen.getPublicKey()[0].bitLength() + 7) / 8;

    Random r = new Random(2);
    // The sizes sit around k minus 11 and also include empty and 1000-byte inputs; each cipher
    // must be a whole number of k-byte blocks.
    int[] sizes = { 0, 1, k - 11, k - 10, 1000 };
    for (int i = 0; i < sizes.length; i++) {
      byte[] data = new byte[sizes[i]];
      r.nextBytes(data);
      byte[] c = enc.encrypt(data);
      assertEquals(0, c.length % k);
      assertArrayEquals(data, dec.decrypt(c));
    }

    // the same data gives another cipher each time (random padding)
    byte[] data = new byte[10];
    assertFalse(java.util.Arrays.equals(enc.encrypt(data), enc.encrypt(data)));

    // a block from another key fails the padding check
    byte[] other = new RSAEncryptor(new RSAKeyGen(256).getPublicKey()).encrypt(data);
    try {
      dec.decrypt(other);
      fail();
    } catch (IllegalArgumentException e) {
      // expected
    }
  }
}
