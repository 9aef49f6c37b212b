/*
 * Sends Messages through MessageWriter and MessageReader. One message holding every kind of value
 * crosses a pipe, and then a malformed frame and the end of the stream must each fail. Two threads
 * also write large messages to one socket writer while the reader checks that each arrives whole
 * and in order per thread.
 */
package com.syrorio.utils.message;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

public class MessageStreamTest {

	@Test
	public void everyValueKindSurvivesWriterAndReader() throws Exception {
		// A 1 MiB pipe buffer lets write finish before read starts on the same thread; with a full
		// buffer, write would block forever.
		PipedInputStream pin = new PipedInputStream(1 << 20);
		PipedOutputStream pout = new PipedOutputStream(pin);
		MessageWriter mout = new MessageWriter(pout);
		MessageReader min = new MessageReader(pin);

		byte[] buf = { 1, 2, 3, 4, 5 };
		Message m = new Message(196611);
		m.append(-7);
		m.append(1L << 40);
		m.append(true);
		m.append("h\u00e9llo");
		m.append(new byte[] { 9, 8 });
		m.append(2.5);
		m.append((Long) null);
		// Appends three bytes from offset 1, that is {2, 3, 4}.
		m.append(buf, 1, 3);
		m.appendRef_WARNING_NO_GETS(buf, 3, 2);
		Message all = new Message(196625);
		// appendAll copies the nine values into a message of another type, and that message is the
		// one sent.
		all.appendAll(m);
		mout.write(all);
		buf[3] = 0; // the reference was read by write

		Message r = min.read();
		assertEquals(196625, r.getType());
		assertEquals(9, r.length());
		assertEquals(Integer.valueOf(-7), r.get(0));
		assertEquals(Long.valueOf(1L << 40), r.get(1));
		assertEquals(Boolean.TRUE, r.get(2));
		assertEquals("h\u00e9llo", r.get(3));
		assertArrayEquals(new byte[] { 9, 8 }, (byte[]) r.get(4));
		assertEquals(Double.valueOf(2.5), r.get(5));
		assertNull(r.get(6));
		assertArrayEquals(new byte[] { 2, 3, 4 }, (byte[]) r.get(7));
		assertArrayEquals(new byte[] { 4, 5 }, (byte[]) r.get(8));
		// The numeric getters convert across kinds: an Integer read as a long, a Long read as a
		// double.
		assertEquals(-7L, r.getAsLong(0));
		assertEquals((double) (1L << 40), r.getAsDouble(1), 0);
		// toString gives the type, then the values, with strings quoted and byte arrays shown by
		// their length.
		assertEquals("196625[-7, 1099511627776, true, \"h\u00e9llo\", byte[2], 2.5, null, byte[3], byte[2]]", r.toString());

		// a malformed body is an IOException, and so is the end of the stream
		pout.write(new byte[] { 0, 0, 0, 9, 0, 0, 0, 1, 0, 0, 0, 1, 42 });
		try {
			min.read();
			fail();
		} catch (IOException x) {
		}
		// After the pipe closes, the next read must fail with EOFException in particular.
		pout.close();
		try {
			min.read();
			fail();
		} catch (EOFException x) {
		}
	}

	@Test
	public void threadsSharingAWriterDoNotInterleave() throws Exception {
		// Two threads writing 30000-byte payloads make concurrent writes on one socket likely to
		// overlap.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket a = new Socket("127.0.0.1", ss.getLocalPort());
		Socket b = ss.accept();
		final MessageWriter mout = new MessageWriter(a.getOutputStream());
		final byte[] big = new byte[30000];
		Thread[] ts = new Thread[2];
		for (int t = 0; t < 2; t++) {
			final int id = t;
			ts[t] = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < 200; i++) {
							Message m = new Message(id);
							m.append(i);
							m.append(big);
							mout.write(m);
						}
					} catch (IOException x) {
						x.printStackTrace();
					}
				}
			};
			ts[t].start();
		}
		MessageReader min = new MessageReader(b.getInputStream());
		int[] next = new int[2];
		for (int i = 0; i < 400; i++) {
			Message m = min.read();
			// Within each type the int field must count up from 0, which proves every message
			// arrived whole and in order.
			assertEquals(next[m.getType()]++, m.getAsInt(0));
			assertTrue(Arrays.equals(big, (byte[]) m.get(1)));
		}
		assertArrayEquals(new int[] { 200, 200 }, next);
		a.close();
		b.close();
		ss.close();
	}
}
