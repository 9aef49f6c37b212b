package com.syrorio.utils.random;

import java.security.SecureRandom;

/*
 * A GenericRandom backed by java.security.SecureRandom. Seeding and entropy
 * calls are ignored.
 */

public class SecureRandomWrap extends GenericRandom {

  /**
   * Seeds and entropy calls are ignored, so init with the same seed does not reproduce a sequence.
   */
  SecureRandom sr = new SecureRandom();

  /** Return 32 bits of pseudorandom output, as an int. */
  public int nextUniformInt() {
    return sr.nextInt();
  }

  public void init() {
  }

  public void init(int seed) {
  }

  public void init(long seed) {
  }

  public void init(int[] seed) {
  }

  public void addEntropy(int entropy) {
  }

  public void addEntropy(long entropy) {
  }

  public void addEntropy(int[] entropy) {
  }

  public int getMaximumSeedComplexity() {
    // This value is fixed and does not depend on the wrapped generator.
    return 64;
  }

  public boolean isCryptographicallySecure() {
    return true;
  }
}
