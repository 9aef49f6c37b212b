package utils.stream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 *  Uses two shared memory files to implement a communication channel (one file for each direction)
 *  One would opened such a channel as follows:
 *
 *		MappedChannel mc = MappedChannel.openAsClient(dir,name,timeoutMs);
 *
 *  On the other side, one would open to a matching server such as the following:
 *
 *		MappedChannel mc = MappedChannel.openAsServer(dir,name,timeoutMs);
 *
 *  Once these calls return, the channel may then be used for communication with:
 *
 *		byte[] b = mc.readBlock();   // reads a block of bytes written by the other side
 *
 *		mc.writeBlock(b);   // writes an array of bytes to the other side
 *
 *
 *  You will likely need a separate thread to handle the reading side.
 *
 *  Once a channel is set up, the read/write may be performed asyncronously on each side, and will be received in the other side with the writeBlock calls.
 *  It is likely best to use separate reader and writer threads on each side, corresponding to each side of the mapped files.
 *
 */
public class MappedChannel {

	/**
	 * After construction, in is the file this side reads and out the file it writes.
	 */
	MappedFile in;
	MappedFile out;

	
	private MappedChannel(File dir,String fname,boolean server,long connectTimeout) throws IOException {
		// The "-stoc" file is used as serverFile and the "-ctos" file as clientFile.
		this(new File(dir,fname+"-stoc"),new File(dir,fname+"-ctos"),server,connectTimeout);
	}

	private MappedChannel(File serverFile,File clientFile,boolean server,long connectTimeout) throws IOException {
		System.out.println("[MappedChannel] ServerFile = "+serverFile.getAbsolutePath());
		System.out.println("[MappedChannel] ClientFile = "+clientFile.getAbsolutePath());
		System.out.println("[MappedChannel] isServer = "+server);
		try {
			// Each side passes true for exactly one file: the server for serverFile, the client
			// for clientFile.
			out = new MappedFile(serverFile,50000,server,connectTimeout);
		} catch (InterruptedException x) {
			// An interrupt is rethrown as IOException so callers handle a single exception type.
			throw new IOException("Interrupted");
		}
		try {
			in = new MappedFile(clientFile,50000,!server,connectTimeout);
		} catch (InterruptedException x) {
			throw new IOException("Interrupted");
		}

		// After the swap the server writes serverFile and reads clientFile, and the client does
		// the opposite, so each file carries one direction.
		if (!server) {
			MappedFile tmp = out;
			out=in;
			in=tmp;
		}
	}

	/** the matching method is call writeBlock() */
	public byte[] readBlock() throws IOException {
		return in.readBlock();
	}

	/** the matching method is call readBlock() */
	public void writeBlock(byte[] dat) throws IOException {
		// The whole array goes out as one block for the other side's readBlock.
		out.writeBlock(dat,0,dat.length);
	}





	public static MappedChannel openAsServer(File dir, String name,long timeout) throws IOException {
		return new MappedChannel(dir,name,true,timeout);
	}
	
	public static MappedChannel openAsClient(File dir, String name,long timeout) throws IOException {
		return new MappedChannel(dir,name,false,timeout);
	}

	public static MappedChannel openAsServer(File serverFile, File clientFile,long timeout) throws IOException {
		return new MappedChannel(serverFile,clientFile,true,timeout);
	}
	
	public static MappedChannel openAsClient(File serverFile, File clientFile,long timeout) throws IOException {
		return new MappedChannel(serverFile,clientFile,false,timeout);
	}


	/** closes both mapped files of the channel */
	public void close() {
		// Closes the reading file first, then the writing file.
		in.close();
		out.close();
	}

	
	public static void main(String[] args) throws Exception {
		// "L1" and "L2" run as two processes that each lock one file and then try to lock the
		// other's.
		if (args[0].equals("L1")) {
			new RandomAccessFile("L1","rw").getChannel().lock();
			Thread.sleep(10000);
			new RandomAccessFile("L2","rw").getChannel().lock();
			System.exit(0);
		} else if (args[0].equals("L2")) {
			new RandomAccessFile("L2","rw").getChannel().lock();
			Thread.sleep(15000);
			RandomAccessFile raf = new RandomAccessFile("L1","rw");
			FileChannel ch = raf.getChannel();
			System.out.println("Expect CPU usage now...");
			long rCount=0;
			for (;;) {
				try {
					for (;;) {
						ch.lock();
					}
				} catch (IOException x) {
					rCount++;
					// Retries back off: 1 ms for the first 199 failures, 10 ms up to 399, then 100
					// ms.
					if (rCount<200) Thread.sleep(1);
					else if (rCount<400) Thread.sleep(10);
					else Thread.sleep(100);
				}
			}
		}
		

		// The argument "writer" makes this process the server; any other argument makes it the
		// client. Both sides run a writer and a reader thread.
		MappedChannel mc = new MappedChannel(new File("."),"mappedtest",args[0].equals("writer"),30000);
		new TestWriter(mc).start();
		new TestReader(mc).start();
	}
	
	static class TestWriter extends Thread {
		MappedChannel mc;

		public TestWriter(MappedChannel mc) {
			this.mc = mc;
		}

		public void run(){
			try {
				long T = System.currentTimeMillis()+5000;
				while (System.currentTimeMillis()<T){
					// Random block sizes from 0 to 99,999 bytes, including empty blocks.
					byte[] dat = new byte[(int)(Math.random()*100000)];
					mc.writeBlock(dat);
				}
				System.out.println("Finished writing");
				Thread.sleep(5000);
				mc.close();
			}
			catch (Exception x){
				x.printStackTrace();
			}
		}
	}

	static class TestReader extends Thread {
		MappedChannel mc;
		public TestReader(MappedChannel mc) {
			this.mc = mc;
		}

		public void run(){
			long T = System.currentTimeMillis();
			double tot = 0;
			try {
				// The loop ends only through an exception from readBlock; the rate is then printed
				// and the process exits.
				for (;;){
					byte[] dat = mc.readBlock();
					tot += dat.length;
				}
			}
			catch (Exception x){
				x.printStackTrace();
			}
			// Rate in KiB per second: for example, 10,240,000 bytes over 10 s prints 1000k/sec.
			double sec = System.currentTimeMillis()-T;
			sec /= 1000;
			tot /= 1024;
			System.out.println("Data rate: "+(tot/sec)+"k/sec");
			System.exit(0);
		}
	}

}
