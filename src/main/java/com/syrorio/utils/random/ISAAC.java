package com.syrorio.utils.random;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Bob Jenkins' ISAAC generator (256 words of state), giving its results in the order the
 * reference code lists them.
 * <p>
 * java.util.Random's constructor seeds through setSeed(long) before this class's fields are
 * initialised, so the fields have no initialisers and init allocates the state.
 */
public class ISAAC extends GenericRandom {

  private int[] mem;
  private int[] rsl;
  private int count;
  private int aa, bb, cc;

  public void init() {
    int[] seed = new int[256];
    SecureRandom sr = new SecureRandom();
    // init() takes 256 words from SecureRandom, the full seed size.
    for ( int i = 0; i < seed.length; i++ )
      seed[i] = sr.nextInt();
    init(seed);
  }

  public void init(int seed) {
    init(new int[] { seed });
  }

  public void init(long seed) {
    // The high word goes first, then the low.
    init(new int[] { (int) ( seed >>> 32 ), (int) seed });
  }

  /** Seeds with up to 256 ints; longer seeds are folded in by XOR. */
  public void init(int seed[]) {
    mem = new int[256];
    rsl = new int[256];
    for ( int i = 0; i < seed.length; i++ )
      rsl[i & 255] ^= seed[i];
    aa = bb = cc = 0;

    int[] x = new int[8];
    Arrays.fill(x, 0x9e3779b9); // the golden ratio
    // x is stirred four times before any seed enters.
    for ( int i = 0; i < 4; i++ )
      mix(x);
    // Pass 0 mixes in the seed. Pass 1 mixes in mem as pass 0 left it, so every seed word reaches
    // every state word.
    for ( int pass = 0; pass < 2; pass++ ) {
      int[] src = pass == 0 ? rsl : mem;
      for ( int i = 0; i < 256; i += 8 ) {
        for ( int j = 0; j < 8; j++ )
          x[j] += src[i + j];
        mix(x);
        System.arraycopy(x, 0, mem, i, 8);
      }
    }
    // The first 256 results are made at once. count 0 marks them all unread.
    isaac();
    count = 0;
  }

  private static void mix(int[] x) {
    x[0] ^= x[1] << 11;  x[3] += x[0]; x[1] += x[2];
    x[1] ^= x[2] >>> 2;  x[4] += x[1]; x[2] += x[3];
    x[2] ^= x[3] << 8;   x[5] += x[2]; x[3] += x[4];
    x[3] ^= x[4] >>> 16; x[6] += x[3]; x[4] += x[5];
    x[4] ^= x[5] << 10;  x[7] += x[4]; x[5] += x[6];
    x[5] ^= x[6] >>> 4;  x[0] += x[5]; x[6] += x[7];
    x[6] ^= x[7] << 8;   x[1] += x[6]; x[7] += x[0];
    x[7] ^= x[0] >>> 9;  x[2] += x[7]; x[0] += x[1];
  }

  /** Makes the next 256 results. */
  private void isaac() {
    // cc counts batches, so the state changes even if mem were to repeat.
    bb += ++cc;
    for ( int i = 0; i < 256; i++ ) {
      int x = mem[i];
      // The shift pattern repeats every 4 words.
      switch ( i & 3 ) {
        case 0: aa ^= aa << 13; break;
        case 1: aa ^= aa >>> 6; break;
        case 2: aa ^= aa << 2; break;
        default: aa ^= aa >>> 16; break;
      }
      // Pairs each word with the one half the array away.
      aa += mem[( i + 128 ) & 255];
      // Bits 2-9 of x choose the word that is read.
      int y = mem[( x >>> 2 ) & 255] + aa + bb;
      mem[i] = y;
      bb = mem[( y >>> 10 ) & 255] + x;
      rsl[i] = bb;
    }
  }

  public void addEntropy(int entropy) {
    addEntropy(new int[] { entropy });
  }

  public void addEntropy(long entropy) {
    addEntropy(new int[] { (int) ( entropy >>> 32 ), (int) entropy });
  }

  /** Adds the words into the state and makes a fresh set of results from it. */
  public void addEntropy(int entropy[]) {
    for ( int i = 0; i < entropy.length; i++ )
      mem[i & 255] += entropy[i];
    isaac();
    count = 0;
  }

  public int getMaximumSeedComplexity() {
    // 256 words of 32 bits = 8192 bits.
    return 256 * 32;
  }

  public boolean isCryptographicallySecure() {
    return true;
  }

  public int nextUniformInt() {
    // count == 256 means every result of the batch has been used.
    if ( count == 256 ) {
      isaac();
      count = 0;
    }
    return rsl[count++];
  }
}
