package com.syrorio.utils.random;

import com.syrorio.utils.BMPFile;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Base class for pseudorandom number generators. Subclasses supply raw 32 bit
 * output through nextUniformInt(); by default nextInt() normalises that output
 * using a second raw value, which can be switched off with setNormalise(false).
 * Remember, the return values can be negative!
 */
public abstract class GenericRandom extends Random {

  /** Reinitialise the PRNG randomly */
  abstract public void init();

  /** Reinitialise the PRNG with the seed specified */
  abstract public void init(int seed);

  /** Reinitialise the PRNG with the seed specified */
  abstract public void init(long seed);

  /** Reinitialise the PRNG with the seed specified - up to max c.length ints */
  abstract public void init(int seed[]);

  /**
   * Reinitialise the PRNG with the seed specified - assumes 4 bytes per int
   */
  public void init(byte seed[]) {
    // Trailing bytes beyond a multiple of 4 are dropped. A 10-byte seed gives 2 ints and ignores
    // the last 2 bytes.
    int c[] = new int[seed.length / 4];

    // Pack each group of 4 bytes into an int, most significant byte first.
    int bi = 0;
    for ( int i = 0; i < c.length; i++ ) {
      // No mask is needed here: shifting by 24 pushes the sign-extended bits out of the int.
      c[i] = seed[bi++] << 24;
      c[i] |= ( seed[bi++] & 0xff ) << 16;
      c[i] |= ( seed[bi++] & 0xff ) << 8;
      c[i] |= ( seed[bi++] & 0xff );
    }
    init(c);
  }

  // ----------------------------------------------------------------
  /*
   * If you have more random data you can use this function to permanently
   * modify the entropy pool, for instance to mix values from more than one
   * /dev/random together. It has a small chance of helping a much smaller
   * chance of damaging the "randomness" of the output. Be warned.
   */
  abstract public void addEntropy(int entropy);

  /**
   * If you have more random data you can use this function to permanently
   * modify the entropy pool, for instance to mix values from more than one
   * /dev/random together. It has a small chance of helping a much smaller
   * chance of damaging the "randomness" of the output. Be warned.
   */
  abstract public void addEntropy(long entropy);

  /**
   * If you have more random data you can use this function to permanently
   * modify the entropy pool, for instance to mix values from more than one
   * /dev/random together. It has a small chance of helping a much smaller
   * chance of damaging the "randomness" of the output. Be warned.
   */
  abstract public void addEntropy(int entropy[]);

  // ----------------------------------------------------------------

  /**
   * Return the maximum number of bits of seed entropy the class can cope with.
   */
  abstract public int getMaximumSeedComplexity();

  // For outputting the underlying data without normalisation
  private boolean normalise = true;

  // Set to false if you don't want the output normalised
  final public void setNormalise(boolean b) {
    normalise = b;
  }

  final public boolean getNormalise() {
    return normalise;
  }

  /** Return true if this is claimed cryptographically secure PRNG [CSPRNG] .. */
  abstract public boolean isCryptographicallySecure();

  /** Return 32 bits of pseudorandom output, as an int. */
  abstract protected int nextUniformInt();

  private long norm = 0;

  /** Return 32 bits of pseudorandom output, as an int. */
  final public int nextInt() {
    // With normalisation on, each call consumes two raw values instead of one.
    int i = nextUniformInt();

    if ( normalise ) {
      // Held in a long so that negating Integer.MIN_VALUE gives 2^31 rather than wrapping.
      norm = nextUniformInt(); // Can end up going +ve or -ve
      if ( norm < 0 )
        norm = -norm; // This can't overflow

      // Pull the value towards zero by the second raw value.
      if ( i < 0 )
        i += norm;
      else
        i -= norm;
    }
    // The result always fits in an int. A negative i moves up by at most 2^31 and a non-negative i
    // moves down by at most 2^31. For example, i=-100 and norm=30 give -70.
    return i;
  }

  /** Return 64 bits of pseudorandom output, as a long. */
  final public long nextLong() {
    long l = nextInt();
    l <<= 32;
    // The mask stops the second int's sign extension from overwriting the high 32 bits.
    l |= ( nextInt() & 0xffffffffL );
    return l;
  }

  /** Return 16 bits of pseudorandom output, as a short. */
  final public short nextShort() {
    // Keeps the top 16 bits of one nextInt().
    short s = (short) ( nextInt() >>> 16 );
    return s;
  }

  /** Return 8 bits of pseudorandom output, as a byte. */
  final public byte nextByte() {
    byte b = (byte) ( nextInt() >>> 24 );
    return b;
  }

  /** Create an array of n random bytes and fill it with random values. */
  final public byte[] nextBytes(int n) {
    byte b[] = new byte[n];
    nextBytes(b);
    return b;
  }

  /**
   * Fill an array of random bytes with random values. Could be made faster :)
   */
  final public void nextBytes(byte b[]) {
    // Each whole group of 4 bytes is filled from one nextInt(), most significant byte first.
    int len = b.length / 4;
    for ( int i = 0; i < len; i++ ) {
      int n = nextInt();
      b[4 * i] = (byte) ( ( n >> 24 ) & 0xff );
      b[4 * i + 1] = (byte) ( ( n >> 16 ) & 0xff );
      b[4 * i + 2] = (byte) ( ( n >> 8 ) & 0xff );
      b[4 * i + 3] = (byte) ( n & 0xff );
    }
    // This value is drawn even when the length is a multiple of 4. The 1 to 3 leftover bytes are
    // filled from the end backwards, so for length 6, b[5] gets the top byte and b[4] the next.
    int n = nextInt();
    len = b.length % 4;
    if ( len > 0 )
      b[b.length - 1] = (byte) ( ( n >> 24 ) & 0xff );
    if ( len > 1 )
      b[b.length - 2] = (byte) ( ( n >> 16 ) & 0xff );
    if ( len > 2 )
      b[b.length - 3] = (byte) ( ( n >> 8 ) & 0xff );
  }

  /** Return 32 bits (as float) of pseudorandom output, as a float. */
  final public float nextFloat() {
    // Raw bits, so the result can be any float, including negative values, infinities and NaN.
    return Float.intBitsToFloat(nextInt()); // Inefficient
  }

  /** Return 64 bits (as double) of pseudorandom output, as a double. */
  final public double nextDouble() {
    return Double.longBitsToDouble(nextLong()); // Inefficient ?
  }

  /** Reinitialise the PRNG with the seed specified */
  public void setSeed(long seed) {
    init(seed);
  }

  /** Supply the inherited Random methods with bits from this generator. */
  @Override
  protected int next(int bits) {
    return nextInt() >>> ( 32 - bits );
  }

  /** Return a normally distributed double: mean 0, deviation 1. */
  public double nextGaussian() {
    // Turns normalisation off for this call only, as its output isn't uniform, and restores the
    // caller's setting afterwards. Box-Muller on two uniform doubles in [0, 1).
    boolean b = getNormalise();
    setNormalise(false);

    double u = ( ( (long) next(26) << 27 ) + next(27) ) * 0x1.0p-53;
    double v = ( ( (long) next(26) << 27 ) + next(27) ) * 0x1.0p-53;
    double d = Math.sqrt(-2 * Math.log(1 - u)) * Math.cos(2 * Math.PI * v);

    setNormalise(b);

    return d;
  }

  /** Return the approximate numbers per second the PRNG generates */
  final public int numbersPerSec() {
    // The loop update stores elapsed time in t, so the loop ends once a batch takes at least
    // MINTIME ms. Batches run 100, 200, 400 and so on.
    nextInt(); // Warm up before timing

    final long MINTIME = 1000;
    int MAX = 50;

    // Double the batch size until one batch takes at least MINTIME
    long t;
    for ( t = 0; t < MINTIME; t = ( System.currentTimeMillis() - t ) ) {
      MAX *= 2;
      t = System.currentTimeMillis();
      for ( int i = 0; i < MAX; i++ )
        nextInt();
    }
    System.out.println("Numbers = " + MAX + ", t = " + t + "ms");

    // Example: 1600 calls in 1250 ms give 1600 / 1.25 = 1280 per second.
    double d = t;
    d /= 1000.0;
    d = MAX / d;
    return (int) d;
  }

  // ----------------------------------------------------------------
  // Check reseeding consistency, produce timings and an entropy stream.
  // ----------------------------------------------------------------
  public static void main(String[] args) {
    if ( args.length < 1 ) {
      System.out.println("Usage: java GenericRandom <-bmp> <class e.g.\"ISAAC\">");
      System.exit(0);
    }

    boolean BMP = false;
    for ( int i = 0; i < args.length; i++ )
      if ( args[i].equalsIgnoreCase("-bmp") ) {
        BMP = true;
        // Removes "-bmp" by shifting the remaining arguments left, so the loop below treats the
        // rest as class names.
        System.arraycopy(args, i + 1, args, i, args.length - i - 1);
        args = java.util.Arrays.copyOf(args, args.length - 1);
        break;
      }

    // Load up the class and run it through the works :)
    for ( int i = 0; i < args.length; i++ )
      try {
        Class c = Class.forName(args[i]);

        // Needs a public no-argument constructor.
        GenericRandom gr = (GenericRandom) c.newInstance();
        gr.setNormalise(false);

        System.out.println(c + " can generate " + gr.numbersPerSec() + " numbers per second");

        BufferedImage bmp = new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB);
        Graphics g = bmp.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 1000, 1000);
        g.setColor(new Color(0, 0, 0, 40));

        // We are going to map onto 1000x1000
        long div = Integer.MAX_VALUE;
        // 2^31-1 - (-2^31) = 4294967295, and dividing by 1000 gives 4294967 per pixel. The top few
        // values map to 1000, which fillRect clips.
        div -= ( (long) Integer.MIN_VALUE ); // Get the "distance"
        div /= 1000;

        // ----------------------------------------------------------------
        if ( BMP ) {
          gr.setNormalise(false);
          for ( int h = 0; h < 1000000; h++ ) {
            long x = gr.nextInt();
            x -= ( (long) Integer.MIN_VALUE ); // Move from -2^31 to 2^31 to
                                               // between 0 and 2^32
            long y = gr.nextInt();
            y -= ( (long) Integer.MIN_VALUE );

            x /= div; // Now to between 0 and 1000
            y /= div;

            g.fillRect((int) x, (int) y, 1, 1);
          }
          BMPFile.saveBitmap(c.getName() + "_uniform.bmp", bmp, 1000, 1000);
          System.out.println(c + " wrote uniform distribution BMP ok");

          // The image is not cleared, so the second file also holds the first million points.
          gr.setNormalise(true);
          for ( int h = 0; h < 1000000; h++ ) {
            long x = gr.nextInt();
            x -= ( (long) Integer.MIN_VALUE );
            long y = gr.nextInt();
            y -= ( (long) Integer.MIN_VALUE );
            x /= div;
            y /= div;
            g.fillRect((int) x, (int) y, 1, 1);
          }
          BMPFile.saveBitmap(c.getName() + "_normal.bmp", bmp, 1000, 1000);
          System.out.println(c + " wrote normal distribution BMP ok");
        }
        // ----------------------------------------------------------------

        int seed1 = 0xABCD1234;
        // The int literal is negative, so the long is sign-extended to 0xFFFFFFFFABCD1234L and
        // differs from seed1 as a seed.
        long seed2 = 0xABCD1234;
        int seed3[] = { 0xABCD1234, 0, 0x12345678 };
        int seed4[] = { 0, 0xABCD1234, 0x12345678 };

        int rlen = 50;
        // 50 outputs from each of the 4 seeds. Any repeat across all 200 values is reported as an
        // index pair.
        int rands[] = new int[( 4 * rlen )];
        int off = 0;

        // Collect output from each of the seeds
        gr.init(seed1);
        for ( int j = 0; j < rlen; j++ )
          rands[off + j] = gr.nextInt();
        off += rlen;

        gr.init(seed2);
        for ( int j = 0; j < rlen; j++ )
          rands[off + j] = gr.nextInt();
        off += rlen;

        gr.init(seed3);
        for ( int j = 0; j < rlen; j++ )
          rands[off + j] = gr.nextInt();
        off += rlen;

        gr.init(seed4);
        for ( int j = 0; j < rlen; j++ )
          rands[off + j] = gr.nextInt();

        // Check the collected values to make sure they're unique.
        for ( int j = 0; j < rands.length; j++ )
          for ( int k = j + 1; k < rands.length; k++ )
            if ( rands[j] == rands[k] )
              System.out.println("Warning - " + j + " = " + k);

        // ------------------------------------------------------------
        // Make sure you can get the same numbers out if it is seeded
        // properly
        rands = new int[50];
        gr.init(seed1);
        for ( int j = 0; j < rands.length; j++ )
          rands[j] = gr.nextInt();

        // Reseeding with the same value must reproduce the same sequence, or the mismatching index
        // is printed.
        gr.init(seed1);
        for ( int j = 0; j < rands.length; j++ )
          if ( rands[j] != gr.nextInt() )
            System.out.println("s1 init error @ " + j);

        gr.init(seed2);
        for ( int j = 0; j < rands.length; j++ )
          rands[j] = gr.nextInt();

        gr.init(seed2);
        for ( int j = 0; j < rands.length; j++ )
          if ( rands[j] != gr.nextInt() )
            System.out.println("s2 init error @ " + j);

        gr.init(seed3);
        for ( int j = 0; j < rands.length; j++ )
          rands[j] = gr.nextInt();

        gr.init(seed3);
        for ( int j = 0; j < rands.length; j++ )
          if ( rands[j] != gr.nextInt() )
            System.out.println("s3 init error @ " + j);

        gr.init(seed4);
        for ( int j = 0; j < rands.length; j++ )
          rands[j] = gr.nextInt();

        gr.init(seed4);
        for ( int j = 0; j < rands.length; j++ )
          if ( rands[j] != gr.nextInt() )
            System.out.println("s4 init error @ " + j);
        // ------------------------------------------------------------

        // Write an entropy stream from a randomly seeded generator
        gr.init();
        FileOutputStream fout = new FileOutputStream(c.getName() + ".ent");
        // Writes 1,024,000 bytes.
        fout.write(gr.nextBytes(100 * 10240));
        fout.close();
      }
      catch (Exception e) {
        System.out.println("Error loading " + args[i] + " " + e);
        e.printStackTrace();
      }
  }
}
