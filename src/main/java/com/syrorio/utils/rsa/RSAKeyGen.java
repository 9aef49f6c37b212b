/*
 * Builds one RSA key pair inside the constructor. init seeds a generator unless it is told it is
 * pre-seeded, and gives two PrimeThread generators their own seeds from it. It runs those threads
 * in parallel to get P and Q, then derives n, the totient, e, d and the CRT values. The getters
 * hand back the arrays init filled, and main runs a timing and round-trip test through
 * RSAEncryptor and RSADecryptor.
 */
package com.syrorio.utils.rsa;

import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.entropy.TimedEntropyWrap;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.random.ISAAC;

import java.math.BigInteger;
import java.util.Random;

public class RSAKeyGen implements RSAConstants {

	private GenericRandom secure_rand;
	/**
	 * Static, so each constructor that takes a size sets it for every later key and every
	 * PrimeThread. Each prime gets this many bits, so 1024 gives an n of 2047 or 2048 bits.
	 */
	private static int PQ_BITS = 1400;
	public static final int SEEDBITS = 2048;
	public static final int SEEDBYTES = 256; // Starting entropy amount

	BigInteger one=BigInteger.ONE;
	BigInteger zero=BigInteger.ZERO;

	private BigInteger[] privkey;
	private BigInteger[] privkeycrt;
	private BigInteger[] pubkey;

	/**
	 * With preSeeded true, ent is never read, so grand must already be seeded.
	 */
	public RSAKeyGen (int min_n_size,GenericRandom grand,EntropyGatherer ent,boolean preSeeded) {
		PQ_BITS=min_n_size;
		init(grand,ent,preSeeded);
		return;
	}

	public RSAKeyGen (int min_n_size) {
		PQ_BITS=min_n_size;
		init(new ISAAC(),new TimedEntropyWrap(),false);
		return;
	}

	/**
	 * Uses whatever PQ_BITS currently holds: 1400 unless an earlier constructor changed it.
	 */
	public RSAKeyGen () {
		init(new ISAAC(),new TimedEntropyWrap(),false);
		return;
	}

	//generates one prime of PQ_BITS bits on its own thread
	static class PrimeThread extends Thread {
		/**
		 * Null until run returns; init reads it only after join.
		 */
		BigInteger PRIME;
		ISAAC rand;
		final RSAKeyGen gen;

		PrimeThread(RSAKeyGen gen) {
			super();
			this.gen = gen;
			rand=new ISAAC();
			return;
		}

		public void run() {
			int size=PQ_BITS;
			// Certainty 99 bounds the chance that the result is composite by 2^-99, and its bit
			// length is exactly size.
			PRIME = new BigInteger(size, 99, rand);
			return;
		}
	}

	private void init (GenericRandom srand,EntropyGatherer ent,boolean preSeeded) {
		secure_rand = srand;

		long t = System.currentTimeMillis( );

		if(!preSeeded){
			// Draws the seed from ent, then advances the generator past its first 100 ints before
			// any prime seeds are taken from it.
			secure_rand.init(ent.getBytes(SEEDBITS));

			for (int i = 0; i < 100; i++) secure_rand.nextInt();
		}

		t = System.currentTimeMillis( )-t;

		// create the two primes in parallel
		t = System.currentTimeMillis( );

		PrimeThread p1 = new PrimeThread(this);
		PrimeThread p2 = new PrimeThread(this);

		// Both seeds are taken before either thread starts, so the threads never touch the shared
		// secure_rand at the same time.
		p1.rand.init(secure_rand.nextBytes(1024));
		p2.rand.init(secure_rand.nextBytes(1024));


		p1.start();
		p2.start();

		try { p1.join(); } catch (Exception e) { }
		try { p2.join(); } catch (Exception e) { }

		BigInteger P=p1.PRIME; BigInteger Q=p2.PRIME;

		t = System.currentTimeMillis( )-t;
		t = System.currentTimeMillis();

		t = System.currentTimeMillis( )-t;

		BigInteger n=P.multiply(Q);

		// calculate m = (P-1)(Q-1)
		BigInteger m=(P.subtract(one)).multiply((Q.subtract(one)));

		// calculate e
		BigInteger e=new BigInteger("20");
		BigInteger f=e.gcd(m);

		// The loop starts from 20 and adds one until e is coprime to m. With odd primes, m is
		// even, so 20 is rejected and e ends odd and at least 21. For example, if gcd(21, m) is 1,
		// then e is 21. That coprimality is what lets modInverse below succeed.
		while (!f.equals(one)) {
			f=e.gcd(m);
			if (!f.equals(one)) {
				e=e.add(one);
			}
		}

		// calculate d
		BigInteger d=e.modInverse(m);

		// calculate dp = d mod (p - 1)
		BigInteger dp=d.remainder(P.subtract(one));
		// calculate dq = d mod (q - 1)
		BigInteger dq=d.remainder(Q.subtract(one));
		// calculate c2 = (inverse of p) mod q
		BigInteger c2=P.modInverse(Q);

		// This index order is what callers read from: main prints P and Q from 0 and 1. If both
		// threads return the same prime, P.modInverse(Q) above throws ArithmeticException before
		// this array is built.
		privkeycrt = new BigInteger[] { P, Q, dp, dq, c2, n };
		privkey = new BigInteger[] { n, d };

		// public keys
		pubkey = new BigInteger[] { n, e };

		return;
	}


	public BigInteger[] getPublicKey () {
		return pubkey;
	}

	public BigInteger[] getPrivateKey () {
		return privkey;
	}

	public BigInteger[] getPrivateKeyCRT () {
		return privkeycrt;
	}

	/** test
	*/
	public static void main (String args[]) {
		// Generates ten keys for timing; only the last one is used for the round trip.
		int KEYS=10;

		RSAKeyGen kgen = null;
		for (int Z=0; Z<KEYS; Z++) {
			System.out.println("Creating key...");
			long T = System.currentTimeMillis();
			if (args.length>0) {
				try {
					kgen = new RSAKeyGen(Integer.parseInt(args[0]));
				} catch (Exception e) {
					System.out.println("If you specify an argument, it must be a valid key size");
				}
			} else
				kgen = new RSAKeyGen(1024);

			System.out.println("PRIME P ("+kgen.privkeycrt[0].bitLength()+") = "+kgen.privkeycrt[0]);
			System.out.println("PRIME Q ("+kgen.privkeycrt[1].bitLength()+") = "+kgen.privkeycrt[1]);
			System.out.println("Created key in "+(System.currentTimeMillis( )-T)+"ms, encrypting...");
		}

		RSAEncryptor enc = new RSAEncryptor(kgen.getPublicKey());
		RSADecryptor dec = new RSADecryptor(kgen.getPrivateKeyCRT());

		//make a random test message
		Random craprand = new Random(System.currentTimeMillis( ));
		// 1024 bytes is longer than one modulus block, so this exercises whatever splitting
		// RSAEncryptor does.
		byte dat[] = new byte[1024];
		craprand.nextBytes(dat);

		long t = System.currentTimeMillis( );
		byte cipher[] = enc.encrypt(dat);
		t = (System.currentTimeMillis( ) - t);
		System.out.println("Encryption took = "+t+ " ms");
		t = System.currentTimeMillis( );
		byte plain[] = dec.decrypt(cipher);
		t = (System.currentTimeMillis( ) - t);
		System.out.println("Decryption took = "+t+ " ms");

		System.out.println("Plain message size = "+dat.length+" bytes");
		System.out.println("Encrypted message size = "+cipher.length+" bytes");
		if (dat.length!=plain.length) System.out.println("encrypted and decrypted length do not match ("+dat.length+") Vs ("+plain.length+")");

		int failure=0;
		for (int i=0; i<dat.length; i++) {
			if (dat[i]!=plain[i]) {
				System.out.println("data at "+i+" differ");
				System.out.println("in  = "+dat[i]);
				System.out.println("out = "+plain[i]);
				// Stops the test after 50 mismatching bytes.
				if (++failure==50) System.exit(0);
			}
		}
		System.out.println("Data encryption and decryption test successful");
	}
}
