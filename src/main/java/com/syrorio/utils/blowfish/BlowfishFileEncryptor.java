/*
 * Encrypts a file into a copy named with an added ".fish", or decrypts such a copy back, with the
 * Blowfish class, once its self-test passes. main strips flags, opens buffered data streams, keys
 * the cipher with init and hands the streams to passThrough, which transforms 8-byte blocks. An
 * encrypted file starts with a 4-byte big-endian length of the original, so decryption can drop
 * the zero padding of the last block. After encrypting, unless -nv was given, the new file is
 * decrypted into a temporary file and verify compares it byte by byte with the source.
 */
package com.syrorio.utils.blowfish;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Blowfish implementation for files. Files are encrypted in blowfish's 64-bit (8 byte) blocks
 * 
 */
public class BlowfishFileEncryptor {

    /**
     * Remove the arg "a" from the array
     * 
     * @param args the args
     * @param a the arg to remove
     * 
     * @return the array without the arg "a"
     */
    private static String[] cutArg(String[] args, int a) {
        // Builds an array one shorter, copying entries before index a to the same slot and entries
        // after it down by one; for example {"-nv","k","f"} with a=0 gives {"k","f"}. args must
        // hold at least one entry.
        final String[] newargs = new String[args.length - 1];
        for (int i = 0; i < args.length; i++) {
            if (i != a) {
                if (i < a) {
                    newargs[i] = args[i];
                } else if (i > a) {
                    newargs[i - 1] = args[i];
                }
            }
        }
        return newargs;
    }

    /**
     * Encrypts or decrypts a file using blowfish
     * 
     * @param args command line arguments
     */
    public static void main(String[] args) {
        final Blowfish bf = new Blowfish();
        if (!bf.test()) {
            System.out.println("error, test failed");
            return;
        }
        System.out.println("blowfish encryption working ok :)");

        boolean usage = true;
        boolean verify = true;

        // Removes the -nv flag, matched ignoring case, wherever it stands, so that args[0] is then
        // either -d or the key.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-nv")) {
                args = cutArg(args, i);
                verify = false;
            }
        }

        // Encrypting needs two arguments (key, file) and decrypting needs three (-d, key, file);
        // "-d key" alone matches neither branch and leaves usage true, so the help text prints.
        if (args.length > 1) {
            if (args[0].equals("-d") && (args.length > 2)) {
                usage = false;
                try {
                    final String key = args[1];
                    String filename = args[2];

                    final FileInputStream fin = new FileInputStream(filename);
                    // The output name is the input name cut at its last ".fish", matched ignoring
                    // case; for example "notes.txt.FISH" becomes "notes.txt". Without the
                    // extension the program exits before any output file is created.
                    final int n = filename.toLowerCase().lastIndexOf(".fish");
                    if (n == -1) {
                        System.out.println("The file does not have a .fish extenstion");
                        System.exit(0);
                    }
                    filename = filename.substring(0, n);

                    final FileOutputStream fout = new FileOutputStream(filename);

                    final BufferedInputStream bin = new BufferedInputStream(fin);
                    final BufferedOutputStream bout = new BufferedOutputStream(fout);

                    final DataInputStream din = new DataInputStream(bin);
                    final DataOutputStream dout = new DataOutputStream(bout);

                    bf.init(key);
                    // Reads the length header that the encrypt branch writes before the first
                    // block; passThrough uses it to trim the padding from the last decrypted
                    // block.
                    final int size = din.readInt();
                    System.out.println("Decrypting...");
                    passThrough(bf, size, din, dout, false);

                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else if (!args[0].equals("-d")) {
                usage = false;
                try {
                    String key = args[0];
                    String filename = args[1];

                    FileInputStream fin = new FileInputStream(filename);
                    FileOutputStream fout = new FileOutputStream(filename + ".fish");
                    BufferedInputStream bin = new BufferedInputStream(fin);
                    BufferedOutputStream bout = new BufferedOutputStream(fout);

                    DataInputStream din = new DataInputStream(bin);
                    DataOutputStream dout = new DataOutputStream(bout);

                    bf.init(key);
                    // The byte count reported by available() is written as the 4-byte header ahead
                    // of the cipher blocks.
                    int size = fin.available();
                    dout.writeInt(size);
                    System.out.println("Encrypting...");
                    passThrough(bf, size, din, dout, true);

                    if (verify) {
                        // The temporary name is built from the current time, with a counter suffix
                        // added until no file of that name exists; deleteOnExit removes it when
                        // the JVM ends.
                        File tmpout = new File(System.currentTimeMillis() + ".temporary");
                        int n = 0;
                        while (tmpout.exists()) {
                            tmpout = new File(System.currentTimeMillis() + ".temporary_" + ++n);
                        }
                        tmpout.deleteOnExit();

                        fin = new FileInputStream(filename + ".fish");
                        fout = new FileOutputStream(tmpout);

                        bin = new BufferedInputStream(fin);
                        bout = new BufferedOutputStream(fout);

                        din = new DataInputStream(bin);
                        dout = new DataOutputStream(bout);

                        key = args[0];

                        // Keys the cipher again with the same key before the verifying decryption
                        // pass.
                        bf.init(key);
                        size = din.readInt();
                        System.out.println("Verifying (Decrypting)...");
                        passThrough(bf, size, din, dout, false);

                        fin.close();
                        fout.close();

                        FileInputStream tmp1 = new FileInputStream(filename);
                        FileInputStream tmp2 = new FileInputStream(tmpout);

                        System.out.println("Verifying (Comparing)...");
                        // A length or byte mismatch throws an IOException, which the catch below
                        // reports before exiting with status -1.
                        verify(tmp1, tmp2, size);
                        tmp1.close();
                        tmp2.close();
                    }
                } catch (Exception e) {
                    System.out.println("Error:" + e.getMessage());
                    System.exit(-1);
                }

            }
        }
        if (usage) {
            System.out.println("Usage: java Blowfish [-nv] [-d] <key> < file>");
            System.out.println("\t-d\t\tdecrypt (default is to encrypt)");
            System.out.println("\t-nv\t\tdo not verify data");
        }

    }

    /**
     * Verify the decrypted data against the original
     * 
     * @param orig original data
     * @param dec decrypted data
     * @param max expected number of bytes, used for the progress display
     * 
     * @throws IOException if problems, or don't match
     */
    private static void verify(InputStream orig, InputStream dec, int max) throws IOException {

        byte[] b1 = new byte[4096];
        byte[] b2 = new byte[4096];

        // pcmult turns a byte count into a percentage; for max 65536 it is about 0.0015, so 16384
        // bytes print as 25%.
        double pcmult = max;
        pcmult = 100 / pcmult;

        int total = 0;

        while (true) {
            int r1 = 0;
            int r2 = 0;

            int t1 = 0;
            int t2 = 0;

            // Reads until the count reaches 4096 bytes or the stream ends; t1 and t2 hold the byte
            // counts taken from each stream in this pass.
            while (t1 != b1.length) {
                r1 = orig.read(b1, 0, b1.length);
                if (r1 == -1) {
                    break;
                }
                t1 += r1;
            }

            while (t2 != b2.length) {
                r2 = dec.read(b2, 0, b2.length);
                if (r2 == -1) {
                    break;
                }
                t2 += r2;
            }

            // Unequal counts mean one stream is longer than the other.
            if (t1 != t2) {
                throw new IOException("Data do not match");
            }

            for (int i = 0; i < t1; i++) {
                total++;
                if (total % 16384 == 0) {
                    System.out.print("\r" + ((int) (total * pcmult)) + "%");
                }
                if (b1[i] != b2[i]) {
                    throw new IOException("Data do not match");
                }
            }

            // Success is declared only when both streams reach their end in the same pass.
            if (r1 == -1 && r2 == -1) {
                System.out.println("\r100% - all data verified ok");
                return;
            }
        }
    }

    /**
     * Encrypts or decrypts the read data and writes it to the output
     * 
     * @param bf the Blowfish to encrypt it
     * @param size size of the original data (used to drop the padding when decrypting)
     * @param in input stream
     * @param dout output stream
     * @param encrypt Encrypt the output (<code>true</code>) or decrypt the output (<code>false</code>)
     * 
     * @throws IOException Problems reading/writing the data
     */
    private static void passThrough(Blowfish bf, int size, DataInputStream in, DataOutputStream dout, boolean encrypt)
            throws IOException {
        int L = 0;
        int R = 0;
        int ints = 0;

        byte[] intbuffer = new byte[8];

        double pcmult = size;
        pcmult = 100 / pcmult;

        int total = 0;

        int read = 0;
        int written = 0;
        long tmplong;

        while (true) {
            // Clears the block first, so that a short final read leaves zero padding; for a
            // 13-byte file the second read fills 5 bytes and bytes 5 to 7 stay zero.
            for (int i = 0; i < 4; i++) {
                intbuffer[i] = 0x0;
                intbuffer[i + 4] = 0x0;
            }

            // read may return fewer than 8 bytes, and returns -1 only at the end of the stream.
            read = in.read(intbuffer);
            if (read == -1) {
                break;
            }

            // Packs the eight bytes big-endian into two ints; masking with 0xFF stops a negative
            // byte from sign-extending into the higher bits.
            L = (0x000000FF & intbuffer[0]) << 24 | (0x000000FF & intbuffer[1]) << 16
                    | (0x000000FF & intbuffer[2]) << 8 | (0x000000FF & intbuffer[3]);

            R = (0x000000FF & intbuffer[4]) << 24 | (0x000000FF & intbuffer[5]) << 16
                    | (0x000000FF & intbuffer[6]) << 8 | (0x000000FF & intbuffer[7]);

            if (encrypt) {
                tmplong = bf.encrypt(L, R);
            } else {
                tmplong = bf.decrypt(L, R);
            }

            // The cipher returns the two halves in one long, with L in the upper 32 bits and R in
            // the lower 32.
            L = (int) (tmplong >>> 32 & 0xFFFFFFFF);
            R = (int) (tmplong & 0xFFFFFFFF);

            intbuffer[0] = (byte) (0xFF & (L >>> 24));
            intbuffer[1] = (byte) (0xFF & (L >>> 16));
            intbuffer[2] = (byte) (0xFF & (L >>> 8));
            intbuffer[3] = (byte) (0xFF & L);

            intbuffer[4] = (byte) (0xFF & (R >>> 24));
            intbuffer[5] = (byte) (0xFF & (R >>> 16));
            intbuffer[6] = (byte) (0xFF & (R >>> 8));
            intbuffer[7] = (byte) (0xFF & R);

            written += 8;

            total += 8;
            // Prints progress every 16384 bytes, a multiple of the 8-byte step, so total reaches
            // each threshold exactly.
            if (total % 16384 == 0) {
                System.out.print("\r" + ((int) (total * pcmult)) + "%");
            }
            // When decrypting, the block that passes size is cut to size - written + 8 bytes; for
            // size 13 the second block gives written 16, so 13 - 16 + 8 = 5 bytes are written.
            // Encryption always writes full blocks, so a 13-byte file becomes 4 + 16 bytes.
            if (written > size && !encrypt) {
                dout.write(intbuffer, 0, size - written + 8);
            } else {
                dout.write(intbuffer, 0, 8);
            }

            ints += 2;
        }
        // The output is buffered, so this flush pushes the last blocks through; the streams are
        // not closed here.
        dout.flush();
        System.out.println("\r100% - all data " + (encrypt ? "encrypted" : "decrypted") + " ok");
    }

}
