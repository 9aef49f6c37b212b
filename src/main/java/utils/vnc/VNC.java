/*
 * Speaks the client side of RFB over one socket. connect reads the server version, answers with
 * 3.3, 3.7 or 3.8 and picks a security type. login then authenticates, sends ClientInit, reads
 * ServerInit, asks for a 32-bit true-colour format and the encodings, and starts a daemon reader
 * thread. That thread loops over server messages and passes each framebuffer rectangle to the
 * decoder for its encoding, writing into the image set by setDataInterface. Update requests go out
 * from the caller's thread while the reader runs, and connect must come before login.
 */
package utils.vnc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import utils.vnc.authentication.SecurityTypes;
import utils.vnc.encoders.CoRREDecoder;
import utils.vnc.encoders.CopyRectDecoder;
import utils.vnc.encoders.Encodings;
import utils.vnc.encoders.RREDecoder;
import utils.vnc.encoders.RawDecoder;
import utils.vnc.encoders.ZRLEDecoder;
import utils.vnc.encoders.ZlibDecoder;
import utils.vnc.encoders.datatarget.ImageDataInterface;
import utils.vnc.exceptions.FailedSecurityException;
import utils.vnc.exceptions.UnsupportedSecurityException;
import utils.vnc.ui.ImageChangeListener;
import utils.vnc.utils.PixelInputStream;

/**
 * A VNC (RFB 3.3 to 3.8) client: connects, logs in with VNC password or
 * Apple Diffie-Hellman authentication, then asks for framebuffer updates and
 * decodes them on a reader thread into the image data interface it is given.
 */
public class VNC
{
	public static boolean VNC_DEBUG_ENCODINGS = false;

	Socket socket;
	/**
	 * Kept as a field because the reader thread wraps this same buffered stream after login, so no
	 * bytes buffered during the handshake are lost.
	 */
	BufferedInputStream bin;
	DataInputStream in;
	DataOutputStream out;
	/**
	 * The agreed minor version (3, 7 or 8), which decides how security types are exchanged and
	 * whether a failure reason follows.
	 */
	int minorVersion;
	int securityType;
	PixelFormat pixelFormat;

	ImageChangeListener listener;
	ImageDataInterface image;

	// the zlib streams carry on over the whole connection
	ZlibDecoder zlibDecoder = new ZlibDecoder();
	ZRLEDecoder zrleDecoder = new ZRLEDecoder();

	/**
	 * Opens the connection, agrees the protocol version and picks the security
	 * type.
	 */
	public void connect(VNCSessionSettings settings) throws IOException, UnsupportedSecurityException
	{
		socket = new Socket(settings.getHostname(), settings.getPort());
		// Nagle is turned off so small client messages, such as update requests, go out at once.
		socket.setTcpNoDelay(true);
		bin = new BufferedInputStream(socket.getInputStream());
		in = new DataInputStream(bin);
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

		// The server greeting is exactly 12 bytes: "RFB ", three major digits, a dot, three minor
		// digits and a newline.
		byte[] version = new byte[12];
		in.readFully(version);
		String v = new String(version, "ISO-8859-1");
		if (!v.startsWith("RFB ")) throw new IOException("Not a VNC server: " + v.trim());
		int minor = Integer.parseInt(v.substring(8, 11));
		// Eight or more becomes 8 and seven stays 7; anything else falls back to 3, so a minor of
		// 5 gives 3 and a minor of 10 gives 8.
		minorVersion = minor >= 8 ? 8 : (minor == 7 ? 7 : 3);
		out.write(("RFB 003.00" + minorVersion + "\n").getBytes("ISO-8859-1"));
		out.flush();

		ArrayList types = new ArrayList();
		// In 3.3 the server alone picks the type as a 32-bit value, and the client sends no choice
		// back.
		if (minorVersion == 3)
		{
			int type = in.readInt();
			// Zero means the connection failed; a reason string follows and becomes the exception
			// message.
			if (type == 0) throw new IOException(readString());
			types.add(new Integer(type));
			securityType = SecurityTypes.pickSecurityType(types);
		} else
		{
			// From 3.7 on, the server sends a count and a list of one-byte types, and the client
			// answers with the one it picked.
			int n = in.readUnsignedByte();
			if (n == 0) throw new IOException(readString());
			for (int i = 0; i < n; i++)
			{
				types.add(new Integer(in.readUnsignedByte()));
			}
			securityType = SecurityTypes.pickSecurityType(types);
			out.writeByte(securityType);
			out.flush();
		}
	}

	/**
	 * Authenticates with {user, password}, initialises the session and starts
	 * the reader thread.
	 */
	public void login(String[] credentials) throws IOException, NoSuchAlgorithmException, FailedSecurityException,
			UnsupportedSecurityException
	{
		try
		{
			// credentials[0] is the user and credentials[1] the password; type 2 uses only the
			// password. securityType is set by connect, so login must follow it.
			if (securityType == 2) vncAuth(credentials[1]);
			else if (securityType == 30) appleAuth(credentials[0], credentials[1]);
			else throw new UnsupportedSecurityException("Security type " + securityType);
		} catch (NoSuchAlgorithmException e)
		{
			// Rethrown as is, because NoSuchAlgorithmException is also a GeneralSecurityException
			// and the next clause would otherwise wrap it.
			throw e;
		} catch (GeneralSecurityException e)
		{
			throw new FailedSecurityException(e);
		}
		// Neither authentication method flushes, so the response goes out here, before the wait
		// for the result.
		out.flush();

		// The security result is a 32-bit value, where zero means success.
		if (in.readInt() != 0)
		{
			// Only 3.8 servers send a reason string after a failure.
			String reason = minorVersion == 8 ? readString() : "Authentication failed";
			socket.close();
			throw new FailedSecurityException(new Exception(reason));
		}

		// ClientInit (shared), then ServerInit
		out.writeByte(1);
		out.flush();
		int width = in.readUnsignedShort();
		int height = in.readUnsignedShort();
		// The server's own format is read only to consume its bytes; it is replaced by rgb32
		// below.
		PixelFormat.read(in);
		String desktopName = readString();

		// Every decoder is given this format, and SetPixelFormat makes the server send pixels in
		// it; the screen size from ServerInit is stored on it.
		pixelFormat = PixelFormat.rgb32();
		pixelFormat.screenWidth = width;
		pixelFormat.screenHeight = height;
		out.writeByte(0); // SetPixelFormat
		// Three padding bytes follow the SetPixelFormat message type.
		out.write(new byte[3]);
		pixelFormat.write(out);

		out.writeByte(2); // SetEncodings
		// A padding byte, then the count and each encoding as a 32-bit value, in the order the
		// array lists them.
		out.writeByte(0);
		out.writeShort(Encodings.ALL_ENCODINGS_ORDERED.length);
		for (int i = 0; i < Encodings.ALL_ENCODINGS_ORDERED.length; i++)
		{
			out.writeInt(Encodings.ALL_ENCODINGS_ORDERED[i]);
		}
		out.flush();
		System.out.println("[VNC] Logged in to '" + desktopName + "' " + width + "x" + height);

		Thread reader = new Thread("VNC reader")
		{
			public void run()
			{
				try
				{
					// The thread ends on any IOException, including a closed socket; being a
					// daemon, it does not keep the VM alive.
					readMessages(new PixelInputStream(pixelFormat, bin));
				} catch (IOException e)
				{
					System.out.println("[VNC] Connection ended: " + e);
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * VNC password authentication: the challenge DES-encrypted with the
	 * password, each key byte's bits reversed.
	 */
	private void vncAuth(String password) throws IOException, GeneralSecurityException
	{
		// The 16-byte challenge is encrypted as two 8-byte DES blocks.
		byte[] challenge = new byte[16];
		in.readFully(challenge);
		byte[] key = new byte[8];
		byte[] pw = password.getBytes("ISO-8859-1");
		// Only the first 8 password bytes are used; a shorter password leaves the rest of the key
		// zero.
		for (int i = 0; i < key.length && i < pw.length; i++)
		{
			// Integer.reverse moves bit 0 to bit 31, and shifting right by 24 brings the reversed
			// byte back to the low 8 bits, so 0x01 becomes 0x80 and 0x03 becomes 0xC0.
			key[i] = (byte) (Integer.reverse(pw[i] & 0xFF) >>> 24);
		}
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		out.write(des.doFinal(challenge));
	}

	/**
	 * Apple Remote Desktop authentication: Diffie-Hellman, then user and
	 * password AES-encrypted with the MD5 of the shared secret.
	 */
	private void appleAuth(String user, String password) throws IOException, GeneralSecurityException
	{
		// The server sends the generator, the key length, then the prime and its public key, each
		// keyLength bytes long.
		int generator = in.readUnsignedShort();
		int keyLength = in.readUnsignedShort();
		byte[] prime = new byte[keyLength];
		byte[] serverKey = new byte[keyLength];
		in.readFully(prime);
		in.readFully(serverKey);
		BigInteger p = new BigInteger(1, prime);

		SecureRandom random = new SecureRandom();
		// The private exponent is keyLength*8 random bits reduced modulo p.
		BigInteger privateKey = new BigInteger(keyLength * 8, random).mod(p);
		BigInteger publicKey = BigInteger.valueOf(generator).modPow(privateKey, p);
		BigInteger secret = new BigInteger(1, serverKey).modPow(privateKey, p);

		// A 128-byte block holds the user in bytes 0 to 63 and the password in 64 to 127, each
		// ending in a zero byte, with random fill around them; 128 is a whole number of AES
		// blocks, which NoPadding needs.
		byte[] credentials = new byte[128];
		random.nextBytes(credentials);
		copyTerminated(user, credentials, 0);
		copyTerminated(password, credentials, 64);

		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		// The secret is padded to keyLength bytes before hashing, so leading zero bytes are kept;
		// MD5 yields a 16-byte AES-128 key.
		byte[] aesKey = MessageDigest.getInstance("MD5").digest(toBytes(secret, keyLength));
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
		out.write(aes.doFinal(credentials));
		// The encrypted credentials go first, then the client's public key at the same padded
		// length.
		out.write(toBytes(publicKey, keyLength));
	}

	private static void copyTerminated(String s, byte[] dest, int offset) throws IOException
	{
		byte[] b = s.getBytes("UTF-8");
		// At most 63 bytes are copied, so the terminating zero still fits in the 64-byte slot;
		// longer strings are cut.
		int n = Math.min(b.length, 63);
		System.arraycopy(b, 0, dest, offset, n);
		dest[offset + n] = 0;
	}

	/** The number as exactly length unsigned big-endian bytes */
	private static byte[] toBytes(BigInteger n, int length)
	{
		// toByteArray can carry an extra leading sign byte or be short. Taking the low bytes
		// right-aligned handles both: 129 bytes for a length of 128 drops the sign byte, and 127
		// bytes gains one leading zero.
		byte[] b = n.toByteArray();
		byte[] result = new byte[length];
		int copy = Math.min(b.length, length);
		System.arraycopy(b, b.length - copy, result, length - copy, copy);
		return result;
	}

	private String readString() throws IOException
	{
		// RFB strings are a 32-bit length followed by that many bytes; a negative length makes the
		// array allocation throw.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, "ISO-8859-1");
	}

	/**
	 * Where decoded updates are written, and who hears of them (may be null).
	 */
	public void setDataInterface(ImageChangeListener listener, ImageDataInterface image)
	{
		// Both fields are read from the reader thread, so they can be set after login.
		this.listener = listener;
		this.image = image;
	}

	/**
	 * Asks for an update of a rectangle; the first request (index 0) asks for
	 * all of it, later ones for the changes only.
	 */
	public void sendFramebufferUpdateRequest(int requestIndex, int x, int y, int w, int h) throws IOException
	{
		out.writeByte(3);
		// The incremental flag: request index 0 sends 0, a full update, and any other index sends
		// 1, changes only.
		out.writeByte(requestIndex == 0 ? 0 : 1);
		out.writeShort(x);
		out.writeShort(y);
		out.writeShort(w);
		out.writeShort(h);
		out.flush();
	}

	/**
	 * Null until login has read ServerInit.
	 */
	public PixelFormat getCurrentPixelFormat()
	{
		return pixelFormat;
	}

	/**
	 * Runs on the reader thread until the stream throws. An unknown message type also ends it,
	 * because its length is unknown and it cannot be skipped.
	 */
	void readMessages(PixelInputStream in) throws IOException
	{
		while (true)
		{
			int type = in.readUnsignedByte();
			if (type == 0)
			{
				readFramebufferUpdate(in);
			} else if (type == 1)
			{
				// SetColourMapEntries, not used with true colour
				in.readUnsignedByte();
				in.readUnsignedShort();
				// The first colour index is skipped; each entry is three 16-bit values, 6 bytes in
				// all.
				in.skipBytes(6 * in.readUnsignedShort());
			} else if (type == 3)
			{
				// ServerCutText
				in.skipBytes(3);
				// The 32-bit text length follows the three padding bytes, and the text is skipped.
				in.skipBytes(in.readInt());
			} else if (type != 2)
			{
				// 2 is Bell
				throw new IOException("Unknown server message " + type);
			}
		}
	}

	void readFramebufferUpdate(PixelInputStream in) throws IOException
	{
		// A padding byte follows the message type.
		in.readUnsignedByte();
		int rectangles = in.readUnsignedShort();
		// Read once, so a setDataInterface call during an update does not switch targets between
		// rectangles.
		ImageDataInterface image = this.image;
		for (int i = 0; i < rectangles; i++)
		{
			int x = in.readUnsignedShort();
			int y = in.readUnsignedShort();
			int w = in.readUnsignedShort();
			int h = in.readUnsignedShort();
			int encoding = in.readInt();
			// Each decoder must consume exactly its rectangle's bytes; an unknown encoding ends
			// the loop, since the stream cannot be realigned.
			switch (encoding)
			{
			case Encodings.RAW_ENCODING:
				RawDecoder.doRawDecoding(in, x, y, w, h, image, pixelFormat);
				break;
			case Encodings.COPYRECT_ENCODING:
				CopyRectDecoder.doDecoding(in, x, y, w, h, image, pixelFormat);
				break;
			case Encodings.RRE_ENCODING:
				RREDecoder.doDecoding(in, x, y, w, h, image, pixelFormat);
				break;
			case Encodings.CORRE_ENCODING:
				CoRREDecoder.doDecoding(in, x, y, w, h, image, pixelFormat);
				break;
			case Encodings.ZLIB_ENCODING:
				zlibDecoder.doDecoding(in, x, y, w, h, image, pixelFormat);
				break;
			case Encodings.ZRLE_ENCODING:
				zrleDecoder.doDecoding(in, x, y, w, h, image, pixelFormat);
				break;
			default:
				throw new IOException("Unknown encoding " + encoding);
			}
		}
		// The listener is told once per update, after all its rectangles are written.
		if (listener != null) listener.imageChanged();
	}
}
