package utils.stream;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import com.syrorio.nodelink.utils.ByteArrayUtils;

/**
 * One direction of a MappedChannel: a ring buffer in a memory-mapped file that one process writes
 * blocks into and another reads them from. The side that creates it (the writer in MappedChannel)
 * initialises the file; the other side waits for that. Blocks may be larger than the ring: they are
 * streamed through it as an int length and the bytes. Both sides poll.
 *
 * The file holds a header (int magic, int closed, long bytes written, long bytes read) and then the
 * ring. Header fields are read and written as volatiles, so the other process sees the ring bytes
 * before the counter that covers them. Once either side closes, writes fail and reads fail when
 * nothing is left to read.
 */
public class MappedFile {

	static final int MAGIC = 0x4D464231;
	/**
	 * The header fields use 24 bytes. The ring starts at byte 64.
	 */
	static final int HEADER = 64;
	static final int O_MAGIC = 0;
	static final int O_CLOSED = 4;
	static final int O_WRITTEN = 8;
	static final int O_READ = 16;

	static final VarHandle INTS = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.BIG_ENDIAN);
	static final VarHandle LONGS = MethodHandles.byteBufferViewVarHandle(long[].class, ByteOrder.BIG_ENDIAN);

	RandomAccessFile raf;
	MappedByteBuffer buf;
	int capacity;
	volatile boolean closed = false;

	/**
	 * The create side sets the file up (it may already exist); the other side waits up to
	 * connectTimeoutMs for it to be set up and open.
	 */
	public MappedFile(File f, int capacity, boolean createSide, long connectTimeoutMs) throws IOException, InterruptedException {
		this.capacity = capacity;
		int size = HEADER + capacity;
		if (createSide) {
			map(f, size);
			// The magic is cleared first and set last. The other side therefore never accepts
			// counters left from an earlier use while they are being reset.
			INTS.setVolatile(buf, O_MAGIC, 0);
			LONGS.setVolatile(buf, O_WRITTEN, 0L);
			LONGS.setVolatile(buf, O_READ, 0L);
			INTS.setVolatile(buf, O_CLOSED, 0);
			INTS.setVolatile(buf, O_MAGIC, MAGIC);
			return;
		}
		long T = System.currentTimeMillis() + connectTimeoutMs;
		// Waits until the file is mapped, marked with MAGIC and not closed. A closed marker left
		// from an earlier use keeps it waiting.
		while (buf == null || (int)INTS.getVolatile(buf, O_MAGIC) != MAGIC || (int)INTS.getVolatile(buf, O_CLOSED) != 0) {
			if (System.currentTimeMillis() > T) {
				if (raf != null) raf.close();
				throw new IOException("Timed out waiting for the other side to set up "+f);
			}
			// The file is mapped only once the create side has grown it to full size. Both sides
			// must pass the same capacity.
			if (buf == null && f.length() >= size) map(f, size);
			Thread.sleep(10);
		}
	}

	private void map(File f, int size) throws IOException {
		raf = new RandomAccessFile(f, "rw");
		if (raf.length() != size) raf.setLength(size);
		buf = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, size);
	}

	/** Blocks until a whole block has been read. */
	public synchronized byte[] readBlock() throws IOException {
		byte[] len = new byte[4];
		read(len);
		// The length comes first, as a 4-byte prefix written by writeBlock.
		byte[] dat = new byte[ByteArrayUtils.readInt(len, 0)];
		read(dat);
		return dat;
	}

	/** Returns once the whole block is in the ring. */
	public synchronized void writeBlock(byte[] d, int off, int len) throws IOException {
		byte[] n = new byte[4];
		ByteArrayUtils.writeInt(n, 0, len);
		write(n, 0, 4);
		write(d, off, len);
	}

	private void read(byte[] dst) throws IOException {
		int off = 0;
		int idle = 0;
		while (off < dst.length) {
			// closed is read first: what was written before the close is then counted in w
			boolean c = isClosed();
			long w = (long)LONGS.getVolatile(buf, O_WRITTEN);
			long r = (long)LONGS.getVolatile(buf, O_READ);
			// The counters are stream totals that only grow. w - r is the number of unread bytes,
			// and a ring position is a counter modulo capacity.
			int n = (int)Math.min(w - r, dst.length - off);
			if (n == 0) {
				if (c) throw new IOException("Mapped file closed");
				idle = pause(idle);
				continue;
			}
			idle = 0;
			copy(r, dst, off, n, false);
			off += n;
			// The read counter is advanced only after the copy, so the writer cannot reuse bytes
			// that are still being copied out.
			LONGS.setVolatile(buf, O_READ, r + n);
		}
	}

	private void write(byte[] src, int off, int len) throws IOException {
		int idle = 0;
		while (len > 0) {
			if (isClosed()) throw new IOException("Mapped file closed");
			long w = (long)LONGS.getVolatile(buf, O_WRITTEN);
			long r = (long)LONGS.getVolatile(buf, O_READ);
			// Free space is capacity minus the unread bytes.
			int n = (int)Math.min(capacity - (w - r), len);
			if (n == 0) {
				idle = pause(idle);
				continue;
			}
			idle = 0;
			copy(w, src, off, n, true);
			off += n;
			len -= n;
			// The counter is published after the bytes, so the reader never counts bytes it cannot
			// see yet.
			LONGS.setVolatile(buf, O_WRITTEN, w + n);
		}
	}

	/** copies n bytes between b at off and the ring at stream position pos */
	private void copy(long pos, byte[] b, int off, int n, boolean toRing) {
		while (n > 0) {
			// Example: with capacity 100, pos 250 and n 70, 50 bytes go at offsets 50 to 99 and 20
			// go at offsets 0 to 19.
			int at = (int)(pos % capacity);
			int k = Math.min(n, capacity - at);
			if (toRing) buf.put(HEADER + at, b, off, k);
			else buf.get(HEADER + at, b, off, k);
			pos += k;
			off += k;
			n -= k;
		}
	}

	private boolean isClosed() {
		return closed || (int)INTS.getVolatile(buf, O_CLOSED) != 0;
	}

	/** yields at first, then sleeps 1 ms, then 10 ms while nothing changes */
	private static int pause(int idle) throws IOException {
		try {
			// idle counts the polls since the last progress: about 100 yields, then 900 sleeps of
			// 1 ms, then 10 ms from there on.
			if (idle < 100) Thread.yield();
			else Thread.sleep(idle < 1000 ? 1 : 10);
		} catch (InterruptedException x) {
			throw new InterruptedIOException();
		}
		return idle + 1;
	}

	/** Marks the file closed for both sides. */
	public void close() {
		if (closed) return;
		closed = true;
		// Sets the shared flag, so the other side's reads fail once the ring is drained. The
		// mapping stays valid after raf is closed, so calls made after close still reach the
		// header.
		INTS.setVolatile(buf, O_CLOSED, 1);
		try {
			raf.close();
		} catch (IOException x) {
		}
	}
}
