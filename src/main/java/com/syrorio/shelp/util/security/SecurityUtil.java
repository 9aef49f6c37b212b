/*
 * Keeps one process-wide random generator, seeded once from an entropy gatherer, and uses it to
 * make IDs, symmetric keys, readable codes and a lazily built RSA key pair; it also wraps Blowfish
 * encryption around message conversion. All shared static state is guarded by LOCK, and every
 * entry point that draws random data calls init first, so the generator is seeded before first
 * use. The RSA pair is built at most once by startup, either on the caller's thread through the
 * getters or in the background through getMyPublicKeySync.
 */
package com.syrorio.shelp.util.security;

import utils.stream.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.entropy.TimedEntropyWrap;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageUtils;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.random.SecureRandomWrap;
import com.syrorio.utils.rsa.RSADecryptor;
import com.syrorio.utils.rsa.RSAEncryptor;
import com.syrorio.utils.rsa.RSAKeyGen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class SecurityUtil {
	/**
	 * Number of entropy bytes used to seed the generator in init.
	 */
	public static final int seedbytes=128;
	/**
	 * Symmetric key size in bits; generateSymmetricKey divides it by 8, so 676 gives 84 bytes.
	 */
	public static int sym_keysize=676;
	public static int rsa_keysize=1536;
	static GenericRandom rnd=new SecureRandomWrap();
	static EntropyGatherer ent=new TimedEntropyWrap();	
	static String[] myPublicKey;
	static RSADecryptor myDecryptor;
	static boolean inited=false;
	static Object LOCK=new Object();

	public static long nextSecureID() {
		init();
		synchronized(LOCK) {
			return rnd.nextLong();
		}
	}
	
	public static void init() {
		synchronized(LOCK) {
			if(!inited) {
				// The inited flag is read and set under LOCK, so the generator is seeded only once
				// even if several threads call init together.
				rnd.init(ent.getBytes(seedbytes));
				inited=true;
			}
		}
	}
	
	/**
	 * Builds ten key pairs and prints the mean time per pair; integer division drops fractions of
	 * a millisecond.
	 */
	public static void testPubkeyGenSpeed(int keysize) {
		long t=System.currentTimeMillis();
		
		for(int i=0;i<10;i++) {
			RSAKeyGen rsa_keygen=new RSAKeyGen(keysize,rnd,ent,true);
			rsa_keygen.getPublicKey();
		}
		
		t=System.currentTimeMillis()-t;
		
		System.out.println(keysize+" bits = "+(t/10)+"ms");
	}
	
	public static void startup() {
		init();
		
		synchronized(LOCK) {
			// The null check under LOCK means only the first caller generates the pair, and later
			// callers reuse it.
			if(myDecryptor==null) {
				RSAKeyGen rsa_keygen=new RSAKeyGen(rsa_keysize,rnd,ent,true);				
				BigInteger[] pub_key=rsa_keygen.getPublicKey();
				
				myPublicKey=new String[2];
				// The public key is stored as the decimal strings of both BigIntegers, in the
				// order getRSAEncryptor reads them back.
				myPublicKey[0]=pub_key[0].toString();
				myPublicKey[1]=pub_key[1].toString();
				
				myDecryptor=new RSADecryptor(rsa_keygen.getPrivateKeyCRT());
			}
		}
	}
	
	public static Object getLOCK() {
		return LOCK;
	}
	
	public static RSADecryptor getMyRSADecryptor() {
		init();
		startup();
		return myDecryptor;
	}
	
	public static String[] getMyPublicKey() {
		init();
		startup();
		return myPublicKey;
	}
	
	/**
	 * Returns at once and does not wait for the key; it only starts a background thread when no
	 * key exists yet. Several threads may start, but startup's locked check means only one pair is
	 * generated.
	 */
	public static void getMyPublicKeySync() {
		init();		
		synchronized(LOCK) {
			if(myDecryptor==null) {			
				new GetKeyThread().start();
			}
		}			
	}
	
	public static void WARNING_resetAll() {
		sym_keysize=676;
		// Resets the RSA size to 1024, not the 1536 set at class load, and replaces LOCK with a
		// new object.
		rsa_keysize=1024;
		rnd=new SecureRandomWrap();
		ent=new TimedEntropyWrap();
		myPublicKey=null;
		myDecryptor=null;
		inited=false;
		LOCK=new Object();
	}

	public static RSAEncryptor getRSAEncryptor(String[] pubkey) {
		init();
		BigInteger[] cpub_key=new BigInteger[2];
		// Each string must be a decimal integer, or BigInteger throws NumberFormatException.
		cpub_key[0]=new BigInteger(pubkey[0]);
		cpub_key[1]=new BigInteger(pubkey[1]);
		RSAEncryptor rsa_enc=new RSAEncryptor(cpub_key);
		return rsa_enc;
	}
	
	public static byte[] generateSymmetricKey() {
		return generateSymmetricKey(sym_keysize/8, true);
	}
	
	public static byte[] generateSymmetricKey(int length, boolean setFirstByteTo1) {
		init();
		
		synchronized(LOCK) {
			byte[] keyb=new byte[length];
			rnd.nextBytes(keyb);
			
			//Optionally force the first byte to 1
			if(setFirstByteTo1) {
				// Runs after filling, so byte 0 is always exactly 1 when requested.
				keyb[0]=1;
			}
			
			return keyb;
		}
	}
	
	/**
	 * Reverses writeMessage: it reads the bytes, Blowfish-decrypts them, then converts them back
	 * to a Message.
	 */
	public static Message readMessage(InputStream bin,Blowfish bfish) throws IOException {
		//Read N bytes
		byte[] dat = StreamUtils.readNBytes(bin,512000000);
		//Mangle using symmetric encryption read from bin
		dat=bfish.decryptSecure(dat,0,true);
		
		//Convert to message
		return MessageUtils.bytesToMessage(dat);		
	}

	public static void writeMessage(OutputStream bout,Message m,Blowfish bfish) throws IOException {
		//Convert to bytes
		byte[] dat = MessageUtils.messageToBytes(m);

		//Mangle using symmetric encryption sent over bout
		dat=bfish.encryptSecure(dat,0,dat.length,true);
		
		//Send N bytes
		StreamUtils.writeBytes(bout,dat);
		bout.flush();		
	}

	/**
	 * The ciphertext becomes the single element of a new Message, which is the element
	 * decryptMessage reads at index 0.
	 */
	public static Message encryptMessage(Message m,Blowfish bfish) {
		//Convert to bytes
		byte[] dat = MessageUtils.messageToBytes(m);

		//Mangle using symmetric encryption
		dat=bfish.encryptSecure(dat,0,dat.length,true);
		
		Message t=new Message();
		t.append(dat);
		return t;
	}

	public static Message decryptMessage(Message m,Blowfish bfish) {
		//Get encrypted payload
		byte[] dat = (byte[]) m.get(0);
		dat=bfish.decryptSecure(dat,0,true);
		return MessageUtils.bytesToMessage(dat);
	}
	
	static class GetKeyThread extends Thread {
		public GetKeyThread() {
			super("GetKeyThread");
		}

		public void run() {
			init();
			startup();
		}
	}
	
	public static String generateNonAmbiguousCode(int codeLength) {
		// Two random bytes are fetched per wanted character, because rejected characters use up
		// bytes; the loop below refills when they run out.
		byte[] keyb=generateSymmetricKey(codeLength*2,false);

		StringBuffer buffer=new StringBuffer();
		final String AMBIG_LETTERS="0O1QIL";
		int keyIndex=0;
		for(int i=0;i<codeLength;i++) {
			char newChar='0';
			boolean okChar=false;
			while(!okChar) {
				if(keyIndex==keyb.length) {
					keyb=generateSymmetricKey(codeLength*2,false);
					//start reading the new bytes from the beginning
					keyIndex=0;
				}
				
				//get the char
				int nextByte=keyb[keyIndex++];
				// Maps the signed byte to 0..255 before the modulo; for example, -56 becomes 200,
				// and 200 % 34 is 30, which is the digit '4'.
				if(nextByte<0) {
					nextByte+=256;
				}
				
				nextByte%=34;
				
				// Values 0 to 25 map to 'A' to 'Z', and 26 to 33 map to '0' to '7'; those listed
				// in AMBIG_LETTERS are rejected and redrawn.
				if(nextByte<26) {
					newChar=(char) ('A'+nextByte);
				} else {
					// 0-based
					newChar=(char) ('0'+(nextByte-26));
				}
				
				//Check if it is an ambiguous character
				if(AMBIG_LETTERS.indexOf(newChar)==-1) {
					//not ambiguous, okay
					okChar=true;
				}
			}
			buffer.append(newChar);
		}
		
		return buffer.toString();
	}
}
