/*
 * Message values are turned into bytes in list order and back again. The type, the count and each
 * tagged value go through a DataOutputStream, and are read back in the same order. Each value is
 * rebuilt with Message's append methods, so its boxed type survives the round trip. A by-reference
 * slice is written with the byte[] tag, so it comes back as a plain byte[] that get() accepts.
 */
package com.syrorio.utils.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Turns a Message into bytes and back. The bytes are: int type, int count, then per value a tag
 * byte (0 null, 1 Integer, 2 Long, 3 Boolean, 4 String, 5 byte[], 6 Double) and its payload,
 * big-endian; String and byte[] carry an int length (String as UTF-8). Malformed bytes give an
 * IllegalArgumentException.
 */
public class MessageUtils {

	public static byte[] messageToBytes(Message m) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeInt(m.type);
			dout.writeInt(m.values.size());
			for (int i = 0; i < m.values.size(); i++) {
				Object o = m.values.get(i);
				if (o == null) {
					dout.writeByte(0);
				} else if (o instanceof Integer) {
					dout.writeByte(1);
					dout.writeInt(((Integer)o).intValue());
				} else if (o instanceof Long) {
					dout.writeByte(2);
					dout.writeLong(((Long)o).longValue());
				} else if (o instanceof Boolean) {
					dout.writeByte(3);
					dout.writeBoolean(((Boolean)o).booleanValue());
				} else if (o instanceof String) {
					dout.writeByte(4);
					// The length counts UTF-8 bytes, not chars: "é" gives 2.
					byte[] b = ((String)o).getBytes("UTF-8");
					dout.writeInt(b.length);
					dout.write(b);
				} else if (o instanceof byte[]) {
					dout.writeByte(5);
					dout.writeInt(((byte[])o).length);
					dout.write((byte[])o);
				} else if (o instanceof Message.Ref) {
					// The caller's buffer is read here, at write time, not when the value was
					// appended.
					Message.Ref r = (Message.Ref)o;
					dout.writeByte(5);
					dout.writeInt(r.len);
					dout.write(r.buf, r.off, r.len);
				} else {
					// Any value not matched above is cast to Double.
					dout.writeByte(6);
					dout.writeDouble(((Double)o).doubleValue());
				}
			}
			dout.flush();
			return bout.toByteArray();
		} catch (IOException x) {
			// a ByteArrayOutputStream does not fail
			throw new RuntimeException(x);
		}
	}

	public static Message bytesToMessage(byte[] dat) {
		try {
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(dat));
			Message m = new Message(din.readInt());
			int n = din.readInt();
			for (int i = 0; i < n; i++) {
				// readByte is signed, so a tag byte above 127 comes out negative and ends in the
				// unknown-tag error.
				int tag = din.readByte();
				if (tag == 0) {
					m.values.add(null);
				} else if (tag == 1) {
					m.append(din.readInt());
				} else if (tag == 2) {
					m.append(din.readLong());
				} else if (tag == 3) {
					m.append(din.readBoolean());
				} else if (tag == 4) {
					m.append(new String(readBytes(din), "UTF-8"));
				} else if (tag == 5) {
					m.append(readBytes(din));
				} else if (tag == 6) {
					m.append(din.readDouble());
				} else {
					throw new IllegalArgumentException("Unknown value tag "+tag+" in message "+m);
				}
			}
			return m;
		} catch (IOException x) {
			// Truncated input ends in EOFException, which becomes this error. Bytes left after the
			// last value are ignored.
			throw new IllegalArgumentException("Malformed message bytes ("+x+")");
		}
	}

	private static byte[] readBytes(DataInputStream din) throws IOException {
		int len = din.readInt();
		// For a byte array stream, available() is the number of bytes left. A corrupt length of
		// 1000 with 20 bytes left is rejected before the array is allocated.
		if (len < 0 || len > din.available()) throw new IOException("Bad length "+len);
		byte[] b = new byte[len];
		din.readFully(b);
		return b;
	}
}
