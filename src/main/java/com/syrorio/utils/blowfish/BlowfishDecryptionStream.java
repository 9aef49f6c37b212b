package com.syrorio.utils.blowfish;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
* This is a <code>FilterInputStream</code> that allows data to be
* blowfish decrypted between the program and an
* <code>InputStream</code>.  The two classes
* <code>BlowfishEncryptionStream</code> and
* <code>BlowfishDecryptionStream</code> allow for
* easy encryption and decryption between programs and
* streams.<p>
*
* The reading routine checks for a closed stream.
*
* @see java.io.InputStream
* @see java.io.FilterInputStream
*/
public class BlowfishDecryptionStream extends FilterInputStream {
    /**
     * Matches the -1 that InputStream.read returns at end of data, so callers can test for either.
     */
    private int END_OF_STREAM = -1;

    /**
    * The data is encrypted in blocks of data.  This is the initial
    * size of the decrypted data buffer; the buffer grows when a
    * larger block is decrypted.
    * Currently, the block size is 4096.<p>
    */
    private int MAX_BLOCK_SIZE = 4096;

    /**
    * The buffer of data blocks themselves.  After reading in data
    * from the underlying input stream, the decrypted data is
    * stored at the end of this buffer.
    * Currently, the block size is 4096.<p>
    */
    private byte[] buffer = new byte[MAX_BLOCK_SIZE];

    /**
    * The current pointer in the current block.
    */
    private int pointer = buffer.length;

    /**
    * The blowfish class.  This is used as the encryption routine.
    */
    private Blowfish bf;


    /**
     * Every constructor sets this to the same stream as the inherited in field, and all reads go
     * through this reference.
     */
    private InputStream in;

    /**
    * The boolean which keeps track if the stream is closed or not.
    */
    private boolean stream_closed = false;

    /**
    * 'Constructor'.
    *
    * @param in original input stream
    * @param key key to decrypt with
    */
    public BlowfishDecryptionStream(InputStream in, byte[] key) {
       super(in);
       this.in = in;
       bf = new Blowfish();
       bf.init(key);
    }

    /**
    * 'Constructor'.
    *
    * @param in original input stream
    * @param key key to decrypt with
    */
    public BlowfishDecryptionStream(InputStream in, String key) {
       super(in);
       this.in = in;
       bf = new Blowfish();
       bf.init(key);
    }

    /**
    * 'Constructor'.
    *
    * @param in original input stream
    * @param bf blowfish object to use
    */
    public BlowfishDecryptionStream(InputStream in, Blowfish bf) {
       super(in);
       this.in = in;
       this.bf = bf;
    }

    /**
    * Runs the blowfish test routine.
    */
    public void resetToSupportTestError() {
          bf.test();
    }

    /**
    * The buffered input stream cannot be backtracked.
    */
    public void reset() {
    }

    /**
    * The buffered input stream cannot be backtracked.
    */
    public void mark(int readlimit) {
    }

    /**
    * The buffered stream doesnt support mark.
    *
    * @return always false.
    */
    public boolean markSupported() {
      return false;
    }

    /**
    * Skip over up to n bytes, at most one block per call - however
    * the skipped data is still decrypted.
    */
    public long skip(long n) throws IOException {
       if (n <= 0) {
         return 0;
       }
       byte[] b = new byte[MAX_BLOCK_SIZE];
       // Reads at most 4096 bytes per call, however large n is; those bytes are decrypted and
       // dropped.
       int skipped = read(b, 0, (int) Math.min(n, b.length));
       return skipped < 0 ? 0 : skipped;
    }

    /**
    * The current block is in memory RAM so it is possible to
    * give a guarantee of how much data is available.
    *
    * @return quantity of data available for reading without
    * having to read from the underlying stream.
    */
    public int available() throws IOException {
       // Decrypted data sits at the end of buffer, so pointer counts up to buffer.length. Since
       // pointer starts there, this is 0 until the first block is read.
       return buffer.length - pointer;
    }

    /**
    * Read one byte from the stream and return it.
    * If there are no more bytes available then
    * an <code>END_OF_STREAM</code> is returned.
    *
    * @return the next byte in the stream or <code>END_OF_STREAM</code>
    */
    public int read() throws IOException {
       // readBuffer can return with no data when the underlying stream yields 0 bytes, so this
       // repeats until a byte arrives or the end is seen.
       while (true) {
         if (available() != 0) {
           // Masking gives 0..255, so a data byte of 0xff is not confused with END_OF_STREAM.
           return buffer[pointer++] & 0xff;
         }
         readBuffer();
         if (stream_closed) {
           return END_OF_STREAM;
         }
       }
    }

    /**
    * Read in a buffer of data.  This is equivelent to calling
    * <code>read(b,0,b.length)</code>.
    *
    * @param b buffer to read into.
    * @return the number of bytes read in
    */
    public int read(byte[] b) throws IOException {
       return read(b,0,b.length);
    }

    /**
    * This attempts to read in len bytes.  Usually it will read in as
    * much as it can - ie. only what it has in the current block.  Then
    * the next time this is called it will read in more data.<p>
    *
    * IMPORTANT: If the stream is closed then an END_OF_STREAM is
    * returned instead of 0 bytes.
    *
    * @param b The buffer to read into
    * @param off the offset of the buffer to start reading into
    * @param len The number of bytes to read in.
    * @return The number of bytes actually read in
    */
    public int read(byte[] b,int off,int len) throws IOException {
       // Try to read in some data
       if (available() == 0) {
         readBuffer();
       }

       // So if there is still no data available then return 0
       if (available() == 0) {
         if (stream_closed) {
          return END_OF_STREAM;
         }
         // Zero means the underlying stream has nothing ready yet, not the end; callers must call
         // again.
         return 0;
       }

       // There is some data available, now only give back
       // what was asked for.
       int max = Math.min(len,available());

       System.arraycopy(buffer,pointer,b,off,max);

       pointer += max;
       return max;
    }

    /**
     * Header and body progress are kept in fields so a block that arrives across several calls
     * resumes where it left off. sizpos counts header bytes and datapos counts body bytes.
     */
    int sizpos = 0;
    byte[] sizb = new byte[4];
    int size = 0;
    int datapos = 0;
    byte[] datab = null;

    /**
    * Read an entire buffer in.  This reads all the data
    * from the underlying stream, decrypts it
    * and then becomes available for reading from subsequent
    * read operations.<p>
    *
    * IMPORTANT: if the end of the stream is reached, the
    * <code>stream_closed</code> variable is set to true.
    */
    private void readBuffer() throws IOException {
       // Test to see if the stream is not read
       // any more
       if (stream_closed) {
         return;
       }

       // First check to see that there isnt already a buffer
       if (available() != 0) {
         return;
       }

       // Check to see if the length of data is in the stream yet
       int n = 0;
       while (sizpos < sizb.length) {
         n = in.read(sizb,sizpos,sizb.length-sizpos);

         // The first end sets stream_closed and loops once more; a second end returns with the
         // flag set and the partial block dropped.
         if (n == END_OF_STREAM) {
           if (stream_closed) {
             return;
           }
           stream_closed = true;
           continue;
         }
         // Nothing is ready now; sizpos is kept and the header read resumes on the next call.
         if (n == 0) {
           return; // there is nothing
         }

         sizpos += n;
       }
       // read the length of the data
       size = 0;
       // Big-endian: bytes 00 00 10 08 give 4104.
       for (int i=0;i<4;i++) {
         size = (size << 8) + (sizb[i] & 0xff);
       } 

       // A first byte of 0x80 or more makes the int negative.
       if (size < 0) {
         throw new IOException("Invalid block size: " + size);
       }

       // Check to see if the entire datablock is in the buffer,
       // growing the data buffer only as the data actually arrives
       if (datapos == 0) {
         // The first allocation is capped at 4096 so a large declared size is not allocated before
         // its data arrives.
         datab = new byte[Math.min(size, MAX_BLOCK_SIZE)];
       }
       n = 0;
       while (datapos < size) {
         if (datapos == datab.length) {
           // Doubles up to size, computed in long so the doubling cannot overflow. For size 20000
           // the lengths go 4096, 8192, 16384, 20000. Once datapos reaches size, datab is exactly
           // size bytes long.
           byte[] grown = new byte[(int) Math.min((long) size, (long) datab.length * 2)];
           System.arraycopy(datab,0,grown,0,datapos);
           datab = grown;
         }
         n = in.read(datab,datapos,datab.length-datapos);
         if (n == END_OF_STREAM) {
           if (stream_closed) {
             return;
           }
           stream_closed = true;
           continue;
         }
         if (n == 0) {
           return; // there is nothing
         }
         datapos += n;
       }

       // read it in and decrypt it
       byte[] decoded = bf.decryptSecure(datab,0,false);

       int dsiz = decoded.length;

       // Now store it into the buffer for read to use
       if (dsiz > buffer.length) {
         // The buffer only grows; later smaller blocks reuse it.
         buffer = new byte[dsiz];
       } 

       // Right-aligned so that available() equals dsiz right after this.
       System.arraycopy(decoded,0,buffer,buffer.length-dsiz,dsiz);

       pointer = buffer.length - dsiz;
       // Reset so the next call starts on a new header.
       sizpos = 0;
       datapos = 0;
    }
}
