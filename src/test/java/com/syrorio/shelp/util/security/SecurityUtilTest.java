/*
 * Checks a full key exchange. A generated symmetric key goes out under this process's own RSA
 * public key and comes back unchanged from its RSA decryptor. Two Blowfish instances, keyed from
 * each copy, then carry a sample message across, both as a Message and through a byte stream.
 * Last, generated codes are checked for length and alphabet.
 */
package com.syrorio.shelp.util.security;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.message.Message;

public class SecurityUtilTest {

  /**
   * Builds a type 7 message holding a string, a long and a byte array; assertSample checks exactly
   * these values by index, so the two must change together.
   */
  private static Message sample() {
    Message m = new Message(7);
    m.append("hello");
    m.append(42L);
    m.append(new byte[] { 1, 2, 3 });
    return m;
  }

  private static void assertSample(Message m) {
    assertEquals(7, m.getType());
    assertEquals("hello", m.getAsString(0));
    assertEquals(42L, m.getAsLong(1));
    assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) m.get(2));
  }

  /** A symmetric key sent under the RSA key, then messages encrypted with it both ways. */
  @Test
  public void keyExchangeAndMessages() throws Exception {
    // A 512-bit RSA key keeps generation quick; it is set before the first RSA call in this test.
    SecurityUtil.rsa_keysize = 512;
    byte[] key = SecurityUtil.generateSymmetricKey();
    assertEquals(84, key.length);
    byte[] sent = SecurityUtil.getRSAEncryptor(SecurityUtil.getMyPublicKey()).encrypt(key);
    byte[] got = SecurityUtil.getMyRSADecryptor().decrypt(sent);
    assertArrayEquals(key, got);

    Blowfish mine = new Blowfish();
    mine.init(key);
    Blowfish theirs = new Blowfish();
    theirs.init(got);

    Message enc = SecurityUtil.encryptMessage(sample(), mine);
    // The whole sample travels as a single encrypted field.
    assertEquals(1, enc.length());
    assertSample(SecurityUtil.decryptMessage(enc, theirs));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    SecurityUtil.writeMessage(out, sample(), mine);
    assertSample(SecurityUtil.readMessage(new ByteArrayInputStream(out.toByteArray()), theirs));

    String code = SecurityUtil.generateNonAmbiguousCode(40);
    assertEquals(40, code.length());
    // The pattern leaves out the letters I, L, O and Q and the digits 0, 1, 8 and 9.
    assertTrue(code.matches("[A-HJKMNPR-Z2-7]+"));
  }
}
