package com.syrorio.utils.crc;

import java.util.Arrays;
import java.util.Random;

/**
 * The abstract CRC. This is used to perform Cyclic Redundancy
 * Checks (CRC's) upon data. CRC's are used to determine if data
 * has possibly changed from one point to another: when the digest
 * taken at the destination differs from the digest taken at the
 * source, there was a change made to the data.
 *
 */
public abstract class CRC
{
	/**
	 * Resets the CRC to the initial state
	 */
	public abstract void reset();
  
	/**
	 * Gets the current digest. This does not clear the CRC.
	 *
	 * @return An array of bytes containing the CRC
	 */
	public abstract byte[] getDigest();

	/**
	 * Adds a byte to the CRC (this is the only method that needs to be 
	 * implemented by subclasses to implement the methods that take bytes).
	 * 
	 * @param b The byte to add to the CRC
	 */
	public abstract void add(byte b);

	/**
	 * Add to CRC using byte array.
	 * 
	 * @param b array of bytes to add
	 */
	public void add(final byte[] b)
	{
		for (int i=0; i<b.length; i++)
			add(b[i]);
	}
  
	/**
	 * Add to CRC using a subset array of bytes.
	 * 
	 * @param b array of bytes to add
	 * @param off offset to start at
	 * @param len length of bytes to add
	 */
	public void add(final byte[] b, int off, int len)
	{
		// len becomes the end index: off 2 with len 3 adds b[2] to b[4].
		len+=off;
		for (int i=off; i<len; i++)
			add(b[i]);
	}

	/**
	 * Add to CRC using native int order.
	 * 
	 * @param n Int to be added
	 */
	public void add(final int n)
	{
		//this order is right
		add((byte)((n>>>24) & 0xFF));
		// Bytes go in most significant first, so 0x01020304 adds 01, 02, 03, 04 in that order.
		add((byte)((n>>>16) & 0xFF));
		add((byte)((n>>>8) & 0xFF));
		add((byte)(n & 0xFF));
	}

	/**
	 * Add to CRC using native long order.
	 * 
	 * @param n Long to be added
	 */
	public void add(final long n)
	{
		//this order is right
		add((byte)((n>>>56) & 0xFF));
		add((byte)((n>>>48) & 0xFF));
		add((byte)((n>>>40) & 0xFF));
		add((byte)((n>>>32) & 0xFF));
		add((byte)((n>>>24) & 0xFF));
		add((byte)((n>>>16) & 0xFF));
		add((byte)((n>>>8) & 0xFF));
		add((byte)(n & 0xFF));
	}

	/**
	 * For repeated testing, not required for use
	 * 
	 * @param args Command line arguments, not currently used
	 */
	public static void main(String[] args) {
		// BlowfishCRC is built with a 4-byte digest.
		final CRC[] crcs = {
			new XOR(),
			new CRC16(),
			new CRC32(),
			new CRC64(),
			new CompoundCRC(),
			new Adler32CRC(),
			new BlowfishCRC(4)
		};

		for (int i=0; i<crcs.length; i++) {
			test(crcs[i]);
		}

	}

	private static boolean compare(byte[] b1, byte[] b2) {
		return Arrays.equals(b1, b2);
	}

	private static byte[] getEmptyTestData(int len) {
		final byte[] b = new byte[len];
		Arrays.fill(b, (byte)0);
		return b;
	}

	private static byte[] getRandomTestData(int len) {
		// Seeding with the length means the same length always gives the same bytes, which the
		// repeated runs in testDigest depend on.
		final Random rand = new Random(len);
		final byte[] b = new byte[len];
		rand.nextBytes(b);
		return b;
	}

	private static byte[] getLinearTestData(int len) {
		final byte[] b = new byte[len];
		// Values wrap every 256 bytes, so index 256 is stored as 0.
		for (int i=0; i<len; i++)
			b[i] = (byte)i;
		return b;
	}

	/**
	 * Test algorithm for accuracy
	 *
	 * @param name name of algorithm
	 * @param crc class to test
	 * @param length length of test string
	 */
	public static void testDigest(final String name, CRC crc, final int length) {
		// Each pattern is digested twice, each time after a reset; a mismatch means the digest
		// depends on state left from before the reset.
		crc.reset();
		crc.add(getEmptyTestData(length));
		byte[] b1 = crc.getDigest();
		crc.reset();
		crc.add(getEmptyTestData(length));
		byte[] b2 = crc.getDigest();
		if (!compare(b1,b2))
			System.out.println(name + " FAILED :" + length + " byte empty data test");

		crc.reset();
		crc.add(getLinearTestData(length));
		b1 = crc.getDigest();
		crc.reset();
		crc.add(getLinearTestData(length));
		b2 = crc.getDigest();
		if (!compare(b1,b2))
			System.out.println(name + " FAILED :" + length + " byte linear data test");

		crc.reset();
		crc.add(getRandomTestData(length));
		b1 = crc.getDigest();
		crc.reset();
		crc.add(getRandomTestData(length));
		b2 = crc.getDigest();
		if (!compare(b1,b2))
			System.out.println(name + " FAILED :" + length + " byte random data test");
	}

	/**
	 * Test speed of algorithm
	 *
	 * @param name name of algorithm
	 * @param crc class to test
	 * @param len length of test string
	 */
	public static void testTime(final String name, CRC crc, final int len) {
		final byte[] b = getRandomTestData(len);
		crc.reset();
		// There is no reset between the 4 adds, and the average is truncated to whole
		// milliseconds.
		final int COUNT = 4;
		long t = System.currentTimeMillis();
		for (int i=0; i<COUNT; i++)
			crc.add(b);
		t = System.currentTimeMillis() - t;
		t = t / COUNT;
		System.out.println(name + " SPEED: " + len + " bytes took " + t + "ms");
	}

	/**
	 * Test likelyhood of collisions.
	 *
	 * @param name name of algorithm
	 * @param crc class to test
	 * @param len length of test string
	 */
	public static void testCollision(final String name, CRC crc, int len) {
		final byte[] b = crc.getDigest();
		// The figure is 2 raised to the digest's bit count: a 4-byte digest gives 2^32, about
		// 4.29e9.
		System.out.println(name + " COLLISIONS: best case 1 collision every " + (Math.pow(2, b.length*8)) + " CRCs");
	}

	/**
	 * Performs all tests on the CRC
	 * 
	 * @param crc CRC to test
	 */
	public static void test(final CRC crc) {
		final String name = crc.getClass().getName();
		System.out.println("Testing CRC " + name);
		// A fresh instance and a reset one must give the same digest.
		byte[] b1 = crc.getDigest();
		crc.reset();
		byte[] b2 = crc.getDigest();
		if (!compare(b1,b2))
			System.out.println(name + " FAILED :empty digest test");
		testDigest(name, crc, 4);
		testDigest(name, crc, 8);
		testDigest(name, crc, 99);
		testDigest(name, crc, 100);
		testDigest(name, crc, 128);
		testDigest(name, crc, 1000);
		testDigest(name, crc, 1024);
		testDigest(name, crc, 10000);
		testDigest(name, crc, 99912);
		testTime(name, crc, 10000);
		testTime(name, crc, 50000);
		testTime(name, crc, 100000);
		testTime(name, crc, 1000000);
		testTime(name, crc, 5000000);
		testCollision(name, crc, 1000);
	}
}
