/*
 * Exercises Blowfish at several levels. Single 64-bit blocks are checked against known answers,
 * and the encryption and decryption streams carry data across block boundaries. The
 * length-prefixed secure encrypt and hash calls are checked next, and last the file encryptor's
 * command-line round trip.
 */
package com.syrorio.utils.blowfish;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class BlowfishTest {

  @Test
  public void knownAnswers() {
    Blowfish bf = new Blowfish();
    // A random 72-byte key checks that encrypt and decrypt invert each other; the fixed keys
    // further down have known answers.
    byte[] key = new byte[72];
    new Random(6666).nextBytes(key);
    bf.init(key);
    // The 64-bit block goes in as two ints, high half first, and comes back as one long with the
    // first int in its top 32 bits.
    long c = bf.encrypt(0x01234567, 0x89abcdef);
    assertTrue(bf.test());
    // test() runs on its own instance: the key set here still holds
    assertEquals(0x0123456789abcdefL, bf.decrypt((int) (c >>> 32), (int) c));

    bf.init(new byte[8]);
    assertEquals(0x4EF997456198DD78L, bf.encrypt(0, 0));
    bf.init(new byte[] { (byte) 0xfe, (byte) 0xdc, (byte) 0xba, (byte) 0x98, 0x76, 0x54, 0x32, 0x10 });
    assertEquals(0x0ACEAB0FC6A0A28DL, bf.encrypt(0x01234567, 0x89ABCDEF));
    assertEquals(0x0123456789ABCDEFL, bf.decrypt(0x0ACEAB0F, 0xC6A0A28D));
  }

  /** Encrypted blocks of 512 bytes, read back through a stream that gives 0 to 3 bytes a call. */
  @Test
  public void streamRoundTripAcrossBlocks() throws IOException {
    byte[] data = new byte[2000];
    new Random(5).nextBytes(data);
    ByteArrayOutputStream enc = new ByteArrayOutputStream();
    BlowfishEncryptionStream out = new BlowfishEncryptionStream(enc, "a key", 100);
    out.write(data, 0, 1);
    out.write(data, 1, 511);
    out.write(data[512]);
    out.write(data, 513, 1000);
    out.flush();
    out.write(data, 1513, 487);
    out.close();
    byte[] e = enc.toByteArray();
    // first block: 4 + 512 bytes follow, 512 of them data
    assertArrayEquals(new byte[] { 0, 0, 2, 4, 0, 0, 2, 0 }, Arrays.copyOf(e, 8));

    final Random r = new Random(9);
    // The wrapper hands back at most 0 to 3 bytes per read, so the round trip passes only if the
    // decryption stream copes with short and empty reads.
    BlowfishDecryptionStream in = new BlowfishDecryptionStream(new FilterInputStream(new ByteArrayInputStream(e)) {
      public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, Math.min(len, r.nextInt(4)));
      }
    }, "a key");
    ByteArrayOutputStream dec = new ByteArrayOutputStream();
    byte[] buf = new byte[300];
    int n;
    while ((n = in.read(buf, 0, buf.length)) != -1) {
      dec.write(buf, 0, n);
      // Mixing single-byte reads with 300-byte reads covers both read paths across block edges.
      int one = in.read();
      if (one != -1) {
        dec.write(one);
      }
    }
    assertArrayEquals(data, dec.toByteArray());
  }

  @Test
  public void secureMessagesAndHash() {
    Blowfish bf = new Blowfish();
    bf.init(new byte[84]);
    byte[] data = "thirteen byte".getBytes();
    byte[] e = bf.encryptSecure(data, 0, data.length, true);
    // Thirteen bytes come back as 20: four extra bytes plus 16, which is 13 rounded up to two
    // 8-byte blocks.
    assertEquals(4 + 16, e.length);
    assertArrayEquals(data, bf.decryptSecure(e, 0, true));
    // Each value of the flag is used on both sides here, and both values round-trip.
    assertArrayEquals(data, bf.decryptSecure(bf.encryptSecure(data, 0, data.length, false), 0, false));

    byte[] h = bf.hashSecure(data, 0, data.length);
    // The hash is as long as its input and repeats for the same key and data.
    assertEquals(13, h.length);
    assertArrayEquals(h, bf.hashSecure(data, 0, data.length));
    data[0] ^= 1;
    // a change in the first byte reaches the last bytes of the hash
    assertFalse(Arrays.equals(Arrays.copyOfRange(h, 8, 13), Arrays.copyOfRange(bf.hashSecure(data, 0, 13), 8, 13)));
  }

  @Test
  public void fileEncryptorRoundTrip() throws IOException {
    File dir = Files.createTempDirectory("fish").toFile();
    File f = new File(dir, "data.bin");
    byte[] data = new byte[20005];
    new Random(3).nextBytes(data);
    Files.write(f.toPath(), data);
    // With a key and a path, main writes the path plus .fish; the -d form restores the original
    // file name.
    BlowfishFileEncryptor.main(new String[] { "secret", f.getPath() });
    File fish = new File(dir, "data.bin.fish");
    // 20005 bytes pad to 20008, the next multiple of 8, with four more bytes in front.
    assertEquals(4 + 20008, fish.length());
    f.delete();
    BlowfishFileEncryptor.main(new String[] { "-d", "secret", fish.getPath() });
    assertArrayEquals(data, Files.readAllBytes(f.toPath()));
    f.delete();
    fish.delete();
    dir.delete();
  }
}
