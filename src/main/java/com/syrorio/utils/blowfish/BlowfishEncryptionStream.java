package com.syrorio.utils.blowfish;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
* This is a <code>FilterOutputStream</code> that allows data to be
* blowfish ecrypted between the program and an
* <code>OutputStream</code>.  The two classes
* <code>BlowfishEncryptionStream</code> and
* <code>BlowfishDecryptionStream</code> allow for
* easy encryption and decryption between programs and
* streams.<p>
*
* The data is encrypted in blocks of data.  Each block has the
* following structure:
*
*<table border>
*<tr>
*    <td> <b>Name </b> </td>
*    <td> <b>Size </b> </td>
*    <td> <b>Description</b> </td>
*</tr>
*<tr>
*    <td> Encrypted Size </td>
*    <td> 4 bytes </td>
*    <td> This is the size of the rest of the block: the 4 bytes
*         of <code>Data Size</code> plus the data rounded up to a
*         multiple of 8, since blowfish encrypts data in blocks of 8.</td>
*</tr>
*<tr>
*    <td> Data Size </td>
*    <td> 4 bytes </td>
*    <td> This is the size of the data after it has been decrypted.
*         This is usefull so that any padding bytes can be stripped
*         off.</td>
*</tr>
*<tr>
*    <td> encrypted data </td>
*    <td> the data size rounded up to a multiple of 8 </td>
*    <td> This is the encrypted data block.  Only
*    <code>data size</code> bytes will be left, the rest
*    of the bytes are padding bytes.
*    </td>
*</tr>
*</table>
*
* @see java.io.OutputStream
* @see java.io.FilterOutputStream
*/
public class BlowfishEncryptionStream extends FilterOutputStream {

   /**
    * This is the minimum size of a buffer block.  Smaller
    * entered values are replaced with this value.
    */
   public static final int MIN_BLOCK_SIZE = 512;

   /**
    * This is the default size of a buffer block.
    */
   public static final int DEFAULT_BLOCK_SIZE = 16384;

   /**
    * This is the maximum buffer size - ie. when the buffer size exceeds
    * this, the underlying output stream's write method will be called with
    * MAX_BLOCK_SIZE bytes to write out.
    */
   private int MAX_BLOCK_SIZE = DEFAULT_BLOCK_SIZE;

   /**
    * This is the buffer of bytes to write to.  Write currently is just
    * an options to lump together a few writes.
    */
   private byte[] buffer = null;

   /**
    * The amount of buffer filled.
    */
   private int buffered = 0;

   /**
    * The blowfish tool.
    */
   private Blowfish bf;

   /**
    * The undrlying output stayem
    */
   private OutputStream out;

/**
    * 'Constructor'.
    *
    * @param out original output stream
    * @param key key to encryption with
    */
    public BlowfishEncryptionStream(OutputStream out, byte[] key) {
      this(out, key, DEFAULT_BLOCK_SIZE);
   }

    /**
    * 'Constructor'.
    *
    * @param out original output stream
    * @param key key to encryption with
    * @param blocksiz size of block to use during encryption
    */
    public BlowfishEncryptionStream(OutputStream out, byte[] key, int blocksiz) {
       super(out);
       this.out = out;

       // Values below 512, including 0 and negatives, become 512.
       if (blocksiz < MIN_BLOCK_SIZE) {
         blocksiz = MIN_BLOCK_SIZE;
       }
       MAX_BLOCK_SIZE = blocksiz;
       buffer = new byte[blocksiz];

       // Init blowfish
       bf = new Blowfish();
       bf.init(key);
    }

    /**
    * 'Constructor'.  The <code>old</code> flag is ignored.
    */
    public BlowfishEncryptionStream(OutputStream out, byte[] key, boolean old) {
       this(out, key);
    }

    /**
    * 'Constructor'.
    *
    * @param out original output stream
    * @param key key to encrypt with
    */
    public BlowfishEncryptionStream(OutputStream out, String key) {
       this(out, key, DEFAULT_BLOCK_SIZE);
    }

    /**
    * 'Constructor'.
    *
    * @param out original output stream
    * @param key key to encrypt with
    * @param blocksiz size of block to use during encryption
    */
    public BlowfishEncryptionStream(OutputStream out, String key, int blocksiz) {
       super(out);
       this.out = out;

       if (blocksiz < MIN_BLOCK_SIZE) {
         blocksiz = MIN_BLOCK_SIZE;
       }
       MAX_BLOCK_SIZE = blocksiz;
       buffer = new byte[blocksiz];

       // Init blowfish
       bf = new Blowfish();
       bf.init(key);
    }

    /**
    * 'Constructor'.
    *
    * @param out original output stream
    * @param bf blowfish object to use
    */
    public BlowfishEncryptionStream(OutputStream out, Blowfish bf) {
        super(out);
        this.out = out;

        int blocksiz = DEFAULT_BLOCK_SIZE;
        if (blocksiz < MIN_BLOCK_SIZE) {
          blocksiz = MIN_BLOCK_SIZE;
        }
        MAX_BLOCK_SIZE = blocksiz;
        buffer = new byte[blocksiz];

        // Init blowfish
        this.bf = bf;
    }

    /**
    * Runs the blowfish test routine.
    */
    public void resetToSupportTestError() {
      bf.test();
    }

    /**
    * Close (and also flush) the stream
    */
    public void close() throws IOException {
      // FilterOutputStream.close flushes again; that second writeBuffer does nothing because
      // buffered is then 0.
      flush();
      super.close();
    }

    /**
    * Flush the buffer out, ie. write it out to the the underlying
    * stream even if it is not full yet.
    */
    public void flush() throws IOException {
      // Each flush with buffered data emits a complete, possibly short, block, so frequent flushes
      // mean more 8-byte headers and more padding.
      writeBuffer();
      out.flush();
    }

    /**
    * Write the entire buffer out.
    */
    public void write(byte[] b) throws IOException {
      write(b,0,b.length);
    }

    /**
    * Write len bytes of the buffer, writing out full blocks as they fill.
    */
    public void write(byte[] b,int off,int len) throws IOException {
      // There are no range checks; a bad off or len surfaces as IndexOutOfBoundsException from
      // System.arraycopy, possibly after some blocks were already written.
      int max = off+len;
      int index = off;

      // Strictly greater: data that exactly fills the buffer stays buffered until the next write
      // or flush. With a 512 block, 500 bytes buffered and 30 written, 12 bytes fill and send the
      // block, then 18 remain.
      while (buffered + (max - index) > MAX_BLOCK_SIZE) {
        System.arraycopy(b,index,buffer,buffered,MAX_BLOCK_SIZE-buffered);
        index += MAX_BLOCK_SIZE-buffered;
        buffered += MAX_BLOCK_SIZE-buffered;
        writeBuffer();
      }

      System.arraycopy(b,index,buffer,buffered,max-index);
      buffered += max-index;
    }

    /**
    * Write just one byte.
    */
    public void write(int b) throws IOException {
      // A full buffer is sent only when another byte arrives, the same as in the multi-byte write.
      if (buffered == MAX_BLOCK_SIZE) {
        writeBuffer();
      }
      buffer[buffered++] = (byte)b;
    }

    /**
    * Write out the current contents of the buffer to the
    * output stream as one encrypted block.
    */
    private void writeBuffer() throws IOException {
      // An empty buffer writes no block, so the reader never sees a zero-length block from here.
      if (buffered == 0) {
        return;
      }

      // Rounded up to blowfish's 8-byte unit: 13 gives 16, and 16 stays 16.
      int len = buffered;

      // Work out the size of the encrypted part
      int rounded_len = (len / 8) * 8;
      if ( (len % 8) > 0) {
        rounded_len += 8;
      }

      // Write out the Encrypted Size

      int shift = 4 * 8;
      for (int i=0;i<4;i++) {
        shift -= 8;
        // Big-endian, and it counts the 4 Data Size bytes too: 13 bytes of data give 20, written
        // as 00 00 00 14.
        out.write((byte)((rounded_len+4) >>> shift));
      }

      // Write out the Data Size

      shift = 4 * 8;
      for (int i=0;i<4;i++) {
        shift -= 8;
        // The true length, so the reader can drop the padding bytes.
        out.write((byte)(len >>> shift));
      }

      // Write out the encrypted data block

      bf.streamSecure(buffer,buffered,out,true);

      // Reset the buffer for the next incoming data
      buffered = 0;
    }

    /**
    * Test program.
    */
    public static void main(String[] args) {
      if (args.length == 0) {
        System.out.println("usage BlowfishEncryptionStream "
          + "<test string size>");
        return;
      }

      // A non-numeric argument throws NumberFormatException here, outside the try.
      int size = Integer.parseInt(args[0]);

      try {
        // Block -1 is raised to 512 and 1024 is used as is. size*2 holds all the data in one block
        // when it is at least 512.
        testOneByteRead(size,-1);
        testBufferRead(size,-1);
        testOneByteRead(size,1024);
        testBufferRead(size,1024);
        testOneByteRead(size,size*2);
        testBufferRead(size,size*2);
      } catch (Exception e) {
        e.printStackTrace();
      }
   }

    /**
    * Test program.
    */
    private static void testOneByteRead(int size, int block) {
      System.out.println("Testing one byte reading with data size "+size+", block size "+block);
      try {

         byte[] data = new byte[size];
         byte[] key = new byte[72];

         // Fixed seeds make the data and key the same on every run.
         Random r = new Random(5555);
         Random rr = new Random(6666);

         r.nextBytes(data);
         rr.nextBytes(key);

         byte[] orig = new byte[size];
         // Kept as the reference for comparing the decrypted output.
         System.arraycopy(data,0,orig,0,size);

         ByteArrayOutputStream e_out = new ByteArrayOutputStream();
         BlowfishEncryptionStream f_out = new BlowfishEncryptionStream(e_out,key,block);
         f_out.write(data);
         // Required; without it the last partial block stays in the buffer and the reader sees
         // fewer than size bytes.
         f_out.flush();

         ByteArrayInputStream e_in = new ByteArrayInputStream(e_out.toByteArray());
         BlowfishDecryptionStream f_in = new BlowfishDecryptionStream(e_in,key);


         int i = 0;
         while (true) {
           int n = f_in.read();
           // -1 is returned only at the end; data bytes come back as 0..255.
           if (n == -1) {
             break; // finished
           }
           // Cast back to byte so values above 127 compare equal to the signed originals.
           if ( ((byte)n) != orig[i]) {
             System.out.println("Error - data changed ("+(i)+", "+((byte)n) +", "+orig[i]+")");
             System.exit(0);
           }
           i++;
         }
         System.out.println("EOF");
         // Reaching the end before size bytes means a block was lost or truncated.
         if (i < orig.length) {
           System.out.println("EOF premature ("+i+" < "+orig.length+")");
           return;
         }
         System.out.println("data ok");
      } catch (Exception e) {
        e.printStackTrace();
      }
   }

    /**
    * Test program.
    */
    private static void testBufferRead(int size, int block) {
      System.out.println("Testing buffer reading with data size "+size+", block size "+block);
      try {

         byte[] data = new byte[size];
         byte[] key = new byte[72];

         Random r = new Random(5555);
         Random rr = new Random(6666);

         r.nextBytes(data);
         rr.nextBytes(key);

         byte[] orig = new byte[size];
         System.arraycopy(data,0,orig,0,size);

         ByteArrayOutputStream e_out = new ByteArrayOutputStream();
         BlowfishEncryptionStream f_out = new BlowfishEncryptionStream(e_out,key,block);
         f_out.write(data);
         f_out.flush();

         ByteArrayInputStream e_in = new ByteArrayInputStream(e_out.toByteArray());
         BlowfishDecryptionStream f_in = new BlowfishDecryptionStream(e_in,key);


         int i = 0;
         byte[] buff = new byte[1024];
         int n = 0;
         // n can be 0 when no data is ready, so only -1 ends the loop.
         while (n != -1) {
          n = f_in.read(buff,0,buff.length);
          if (n > 0) {
            for (int x=0;x<n;x++) {
              if (buff[x] != orig[i]) {
               System.out.println("Error - data changed ("+(i)+", "+buff[x]+", "+orig[i]+")");
               System.exit(0);
              }
              i++;
            }
          } else {
            System.out.println("n = 0");
          }
         }

         System.out.println("EOF");
         if (i < orig.length) {
           System.out.println("EOF premature ("+i+" < "+orig.length+")");
           return;
         }
         System.out.println("data ok");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
}
