package com.syrorio.utils.random;

import static org.junit.Assert.*;

import org.junit.Test;

public class ISAACTest {

  /** The reference program's output for an all-zero seed: its second set of 256 results. */
  @Test
  public void referenceOutput() {
    ISAAC r = new ISAAC();
    r.init(new int[256]);
    for (int i = 0; i < 256; i++) {
      r.nextUniformInt();
    }
    int[] ref = { 0xf650e4c8, 0xe448e96d, 0x98db2fb4, 0xf5fad54f, 0x433f1afb, 0xedec154a, 0xd8370487, 0x46ca4f9a,
        0x5de3743e, 0x88381097, 0xf1d444eb, 0x823cedb6, 0x6a83e1e0, 0x4a5f6355, 0xc7442433, 0x25890e2e };
    for (int i = 0; i < ref.length; i++) {
      assertEquals("word " + i, ref[i], r.nextUniformInt());
    }
  }

  /** Seeding reproduces the sequence; seeds that differ (int, long, longer than 256 ints) differ. */
  @Test
  public void seeding() {
    ISAAC r = new ISAAC();
    r.init(0xABCD1234);
    long a = r.nextLong();
    r.init(0xABCD1234);
    assertEquals(a, r.nextLong());
    r.init((long) 0xABCD1234);
    assertTrue(a != r.nextLong());

    int[] seed = new int[257];
    r.init(seed);
    long zero = r.nextLong();
    seed[256] = 1;
    r.init(seed);
    assertTrue(zero != r.nextLong());

    r.init(seed);
    r.addEntropy(5L);
    assertTrue(zero != r.nextLong());
  }

  /** Held as a Random, nextGaussian gives normal values: mean 0, deviation 1. */
  @Test
  public void gaussianValues() {
    ISAAC isaac = new ISAAC();
    isaac.init(1234);
    java.util.Random r = isaac;
    double sum = 0, squares = 0;
    for (int i = 0; i < 10000; i++) {
      double d = r.nextGaussian();
      sum += d;
      squares += d * d;
    }
    assertEquals(0, sum / 10000, 0.05);
    assertEquals(1, squares / 10000, 0.1);
    assertTrue(isaac.getNormalise());
  }
}
