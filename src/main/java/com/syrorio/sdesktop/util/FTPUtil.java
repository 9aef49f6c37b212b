/*
 * Sends and receives files and folder trees over a message stream. putFile writes a base-directory
 * message and then walks the local tree depth-first. It wraps each folder in enter and exit
 * messages, and sends each file as a header, a run of raw or gzip-compressed data chunks, and an
 * end marker, resuming from start points supplied by the FTPUtilServer. receiveFile reads the same
 * sequence, tracking the current target directory as folders are entered and left, and writes data
 * to a RandomAccessFile, through the InputServer, or to a listener. The shared static
 * BE_SLOW_UNTIL picks small or large read chunks for every sender.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.server.controller.ImmediateFileTransferListener;
import com.syrorio.sdesktop.server.controller.InputServer;
import com.syrorio.utils.crc.CRC64;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;
import utils.stream.GZIPer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

public class FTPUtil implements MSG
	{

	/**
	 * Bytes read per chunk while senders are in slow mode.
	 */
	private static final int BUF_SLOW = 2000;
	/**
	 * Bytes read per chunk otherwise; it is also the size of the send buffer, so BUF_SLOW must
	 * stay no larger.
	 */
	private static final int BUF_FAST = 80000;

	/**
	 * Millisecond time before which senders use BUF_SLOW. Starting at Long.MAX_VALUE keeps senders
	 * slow until SPEED_UP_FOREVER sets it to 0, and it is checked before each read, so a change
	 * applies from the next chunk.
	 */
	public static long BE_SLOW_UNTIL = Long.MAX_VALUE;

	public static void SPEED_UP_FOREVER() {BE_SLOW_UNTIL = 0;}
	public static void SLOW_DOWN_FOREVER() {BE_SLOW_UNTIL = Long.MAX_VALUE;}

	/**
	 * Deletes children depth-first before the directory itself. Only the result of deleting f is
	 * returned, so a child that fails to delete leaves its directory non-empty, and the
	 * directory's own delete then fails.
	 */
	public static boolean deleteFiles(File f)
		{
		if (f.isDirectory())
			{
			File[] files = f.listFiles();
			for (int i=0; i<files.length; i++)
				deleteFiles(files[i]);
			}
		return f.delete();
		}

	/**
	 * Digests at most the first length bytes, or the whole file if it is shorter. A missing file
	 * yields an empty array, which crcsMatch matches only against another empty array.
	 */
	public static byte[] getCRC64(File file, long length) throws IOException
		{
		if (!file.exists())
			return new byte[0];
		InputStream fin = new BufferedInputStream(new FileInputStream(file));
		CRC64 crc = new CRC64();
		crc.reset();
		long total = 0;
		int n = 0;
		byte[] buf = new byte[4096];
		while (n != -1 && total < length)
			{
			long rest = length-total;
			// Caps the last read so bytes past length are never added; for example, length 10000
			// reads 4096, 4096, then 1808.
			if (rest < buf.length)
				n = fin.read(buf, 0, (int) rest);
			else
				n = fin.read(buf);
			if (n > 0)
				{
				for (int i=0; i<n; i++)
					crc.add(buf[i]);
				total += n;
				}
			}
		if (CentralDebugging.FILE_TRANSFER)
			{
			System.out.println("[ReceiveFile] computed CRC for "+file.getName()+" based on bytes 0 to "+total+" (max "+length+")");
			}
		fin.close();
		return crc.getDigest();
		}
	
	/**
	 * Normalizing collapses ".." segments, so base "/data/" with name "../x" gives "/x", which
	 * does not start with "/data" and throws. Both callers pass a path ending in a separator, so
	 * name is appended as a child.
	 */
	private static void checkInside(String path, String name) throws IOException
		{
		Path base = Paths.get(path).normalize();
		Path target = Paths.get(path+name).normalize();
		if (!target.startsWith(base))
			throw new IOException("Invalid file name "+name);
		}

	/**
	 * Equal only when lengths match and every byte matches in order.
	 */
	public static boolean crcsMatch(byte[] crc1, byte[] crc2)
		{
		if (crc1.length != crc2.length)
			return false;
		for (int i=0; i<crc1.length; i++)
			if (crc1[i] != crc2[i])
				return false;
		return true;
		}
	
	/**
	 * Uses a one-element cancel array that nothing sets and no GUI; the start point -1 makes the
	 * server be asked where to resume.
	 */
	public static void putFile(int jobID,int version, FTPUtilServer utilserver, MessageWriter mout, String localdir, String remotedir, String localfile) throws IOException
		{
		putFile(jobID,version, utilserver, mout, localdir, remotedir, localfile, new boolean[1], null);
		}
	
	/**
	 * Frames one session: FTP_BASEDIR with remotedir, the file or tree, then FTP_END with the same
	 * dir. receiveFile requires FTP_BASEDIR first and reads until FTP_END.
	 */
	public static void putFile(int jobID,int version, FTPUtilServer utilserver, MessageWriter mout, String localdir, String remotedir, String localfile, boolean[] cancel, ClientUserInterface gui) throws IOException
		{
		File toput = new File(localdir+File.separatorChar+localfile);
		Message m = new Message(FTP_BASEDIR);
		m.append(remotedir);
		mout.write(m);
		if (CentralDebugging.FILE_TRANSFER)
			System.out.println("[PutFile] basedir "+remotedir);
		putFile(jobID,version, utilserver, mout, remotedir, toput, cancel, gui, -1);
		if (CentralDebugging.FILE_TRANSFER)
			System.out.println("[PutFile] end session");
		m = new Message(FTP_END);
		m.append(remotedir);
		mout.write(m);
		}

	/**
	 * Differs only in passing start point 0, so the top-level file is sent from byte 0 without
	 * querying the server; files inside a folder still use getStartPoints.
	 */
	public static void putFileNoRestart(int jobID,int version, FTPUtilServer utilserver, MessageWriter mout, String localdir, String remotedir, String localfile, boolean[] cancel, ClientUserInterface gui) throws IOException
		{
		File toput = new File(localdir+File.separatorChar+localfile);
		Message m = new Message(FTP_BASEDIR);
		m.append(remotedir);
		mout.write(m);
		if (CentralDebugging.FILE_TRANSFER)
			System.out.println("[PutFile] basedir "+remotedir);
		putFile(jobID,version, utilserver, mout, remotedir, toput, cancel, gui, 0);
		if (CentralDebugging.FILE_TRANSFER)
			System.out.println("[PutFile] end session");
		m = new Message(FTP_END);
		m.append(remotedir);
		mout.write(m);
		}

	/**
	 * A startPoint of -1 means ask utilserver. cancel[0] is checked on entry, before each child,
	 * and before each chunk, so setting it stops the walk at the next check.
	 */
	private static void putFile(int jobID,int version, FTPUtilServer utilserver, MessageWriter mout, String remotedir, File file, boolean[] cancel, ClientUserInterface gui, long startPoint) throws IOException
		{
		boolean GZIP_DATA = false;
		if (cancel[0])
			return;
		if (file.isDirectory())
			{
			if (CentralDebugging.FILE_TRANSFER)
				System.out.println("[PutFile] into folder "+file);
			File[] files = file.listFiles();
			// An unreadable folder returns null and is skipped entirely, with no enter or exit
			// messages.
			if (files != null)
				{
				// Enter-folder message; the receiver descends into basedir/name and returns to the
				// parent on 458768 at the end, so these must stay paired.
				Message m = new Message(458757);
				m.append(file.getName());
				mout.write(m);
				String path = remotedir;
				// Stripping one trailing separator makes "a/" and "a" both give "a/sub".
				if (path.endsWith("\\") || path.endsWith("/"))
					{
					path = path.substring(0, path.length()-1);
					}
				path = path+"/"+file.getName();
				// One start point per child, indexed the same as files.
				long[] startPoints = utilserver.getStartPoints(files, path);
				for (int i=0; i<files.length; i++)
					if (!cancel[0])
						putFile(jobID,version, utilserver, mout, path, files[i], cancel, gui, startPoints[i]);
				if (CentralDebugging.FILE_TRANSFER)
					System.out.println("[PutFile] exit folder "+file);
				m = new Message(458768);
				m.append(file.getName());
				mout.write(m);
				}
			}
		else
			{
			String dir = file.getParent();
			String fname = file.getName(); 
			int gzip_strike = 0;
			// Compression is offered only to peers reporting version 200200 or later.
			if (version >= 200200)
				GZIP_DATA = true;
			long start = startPoint;
			// FileNotFoundException reports an error to the GUI and skips the file; any other
			// failure restarts it from 0.
			if (start == -1 && utilserver != null)
				{
				try
					{
					start = utilserver.getStartPoint(file, remotedir, file.getName());
					}
				catch (FileNotFoundException e)
					{
					if (gui != null)
						gui.updateFTPProgressError(jobID, true, dir, fname, e.getMessage());
					return;
					}
				catch (Exception e)
					{
					System.out.println("(Ignored) Error getting start point for "+file.getName()+" - "+e);
					start = 0;
					}
				}
			if (CentralDebugging.FILE_TRANSFER)
				System.out.println("[PutFile] got start point for "+fname+" "+start);
			long t = 0;
			// Bytes still to send, e.g. length 5000 and start 1200 gives 3800; the header carries
			// this so the receiver can show progress.
			int max = (int) (file.length()-start);
			int total = 0;
			int n = 0;
			int bufLimit = BUF_FAST;
			byte[] buffer = new byte[BUF_FAST];
			try
				{
				Message m;
				if (CentralDebugging.FILE_TRANSFER)
					System.out.println("[PutFile] beginning transfer of "+fname+" "+start);
				// When start equals the file length nothing is sent for this file, not even a
				// header.
				if (start != file.length())
					{
					// Field order is name, parent dir, remaining count, start, lastModified;
					// receiveFile reads them by index 0 to 4.
					m = new Message(FTP_FILE);
					m.append(fname);
					m.append(dir);
					m.append(max);
					m.append(start);
					m.append(file.lastModified());
					mout.write(m);
					RandomAccessFile fin = new RandomAccessFile(file, "r");
					fin.seek(start);
					try
						{
						// n starts at 0 so at least one read happens; the loop ends at EOF or on
						// cancel, and FTP_FILEEND is still sent afterwards.
						while (n != -1 && !cancel[0])
							{
							bufLimit = BUF_FAST;
							if (System.currentTimeMillis() < BE_SLOW_UNTIL)
								bufLimit = BUF_SLOW;
							n = fin.read(buffer, 0, bufLimit);
							if (n > 0)
								{
								if (CentralDebugging.FILE_TRANSFER)
									System.out.println("[PutFile] sending data "+n);
								if (gui != null)
									gui.updateFTPProgress(jobID, true, dir, fname, total, max, n);
								total += n;
								// Chunks of 1024 bytes or fewer go raw even while compression is
								// on.
								if (GZIP_DATA && n > 1024)
									{
									m = new Message(458776);
									int orig_size = n;
									byte[] tmp = GZIPer.s_compress(buffer, 0, n);
									int new_size = tmp.length;
									// For example 80000 bytes compressing to 70000 gives 0.875,
									// which counts as a poor block; once compression is off it
									// stays off for the rest of this file.
									double comp_rat = (double) new_size/orig_size;
									// stop compressing after four poorly compressed blocks in a row
									if (comp_rat > 0.85)
										gzip_strike++;
									else
										gzip_strike = 0;
									if (gzip_strike >= 4)
										{
										GZIP_DATA = false;
										}
									if (CentralDebugging.FILE_TRANSFER)
										System.out.println("[PutFile] compressed data "+n+" ("+tmp.length+")");
									m.append(tmp);
									}
								else
									{
									if (CentralDebugging.FILE_TRANSFER)
										System.out.println("[PutFile] uncompressed data "+n);
									m = new Message(FTP_DATA);
									// The buffer is refilled only on the next iteration, after
									// mout.write below has returned.
									m.appendRef_WARNING_NO_GETS(buffer, 0, n);
									}
								t = System.currentTimeMillis();
								mout.write(m);
								t = System.currentTimeMillis()-t;
								// Writes slower than 50 ms are logged, whatever the debug flag.
								if (t > 50)
									System.out.println("FTP write took "+t+"ms");
								}
							}
						}
					catch (Exception tt)
						{
						try
							{
							fin.close();
							}
						catch (Exception e){}
						throw tt;
						}
					try
						{
						fin.close();
						}
					catch (Exception e){}
					if (CentralDebugging.FILE_TRANSFER)
						System.out.println("[PutFile] file end "+fname);
					// Ends the data run; the receiver throws out-of-sync if any other type follows
					// the data.
					m = new Message(FTP_FILEEND);
					mout.write(m);
					}
				else if (CentralDebugging.FILE_TRANSFER)
					System.out.println("[PutFile] no data transfer required for "+fname);
				if (gui != null)
					gui.updateFTPProgress(jobID, true, dir, fname, total, max, 0);
				}
			catch (Exception e)
				{
				System.out.println("Failed to transfer file "+fname);
				}
			}
		}

	public static void receiveFile(int jobID, MessageReader min) throws IOException
		{
		receiveFile(jobID, min, null, null, null);
		}

	public static void receiveFile(int jobID, MessageReader min, InputServer pasty) throws IOException
		{
		receiveFile(jobID, min, null, pasty, null);
		}

	public static void receiveFile(int jobID, MessageReader min, ClientUserInterface gui) throws IOException
		{
		receiveFile(jobID, min, gui, null, null);
		}

	public static void receiveFile(int jobID, MessageReader min, ClientUserInterface gui, ImmediateFileTransferListener listener) throws IOException
		{
		receiveFile(jobID, min, gui, null, listener);
		}

	/**
	 * Handles one incoming session, chosen by its first message: a clipboard file list (458777 or
	 * 458785), a job-finished notice (458792), or FTP_BASEDIR followed by files and folders.
	 */
	public static void receiveFile(int jobID, MessageReader min, ClientUserInterface gui, InputServer pasty, ImmediateFileTransferListener listener) throws IOException
		{
		Message m = min.read();
		RandomAccessFile fout;
		File basedir;
		boolean useMMove = false;
		long fp;
		// The InputServer decides whether writes go through its vista methods instead of a local
		// RandomAccessFile.
		if (pasty != null)
			useMMove = pasty.isVistaFileTransferRequired();
		if (CentralDebugging.FILE_TRANSFER)
			System.out.println("[ReceiveFile] use mmove "+useMMove);
		// Each field is a path put on the clipboard as a file; 458777 also sends paste keys, and
		// any exception is ignored.
		if (m.getType() == 458777 || m.getType() == 458785)
			{
			ArrayList list = new ArrayList();
			File f;
			for (int i=0; i<m.length(); i++)
				{
				f = new File((String) m.get(i));
				list.add(f);
				if (CentralDebugging.FILE_TRANSFER)
					System.out.println("[ReceiveFile] clipboard file "+f.getName());
				}
			try
				{
				ClipboardUtil.setClipboardAsFiles(list);
				if (m.getType() == 458777)
					{
					if (CentralDebugging.FILE_TRANSFER)
						System.out.println("[ReceiveFile] sending paste");
					pasty.sendPasteKeys();
					}
				}
			catch (Exception e){}
			}
		else
			{
			if (m.getType() == 458792)
				{
				pasty.notifyJobFinished(m);
				return;
				}
			if (m.getType() != FTP_BASEDIR)
				throw new IOException("Out of sync - expected FTP_BASEDIR("+FTP_BASEDIR+") but got "+m.getType());
			basedir = new File((String) m.get(0));
			if (CentralDebugging.FILE_TRANSFER)
				System.out.println("[ReceiveFile] basedir "+basedir);
			String ERROR = null;
			try
				{
				// m starts as the FTP_BASEDIR message, so the first read happens inside the loop.
				while (m.getType() != FTP_END)
					{
					m = min.read();
					// With a listener only file headers matter; folder messages are skipped, so
					// every file's data goes to the listener.
					if (listener != null && m.getType() != FTP_FILE)
						continue;
					if (m.getType() == FTP_FILE)
						{
						String name = (String) m.get(0);
						String dir = (String) m.get(1);
						long t = 0;
						int max = (Integer) m.get(2);
						int total = 0;
						if (CentralDebugging.FILE_TRANSFER)
							System.out.println("[ReceiveFile] file name "+name);
						if (CentralDebugging.FILE_TRANSFER)
							System.out.println("[ReceiveFile] file dir "+dir);
						long start = 0;
						// Shorter headers start at 0 and keep lastmod at -1, which skips setting
						// the modification time.
						if (m.length() > 3)
							start = (Long) m.get(3);
						long lastmod = -1;
						if (m.length() > 4)
							lastmod = (Long) m.get(4);
						if (CentralDebugging.FILE_TRANSFER)
							System.out.println("[ReceiveFile] start point "+start);
						String path = null;
						fout = null;
						fp = 0;
						String filename = null;
						if (listener != null)
							{
							listener.setFileLength(max);
							}
						else
							{
							// The canonical path is used for both the write target and the
							// checkInside test.
							path = basedir.getCanonicalPath();
							if (!path.endsWith(File.separator))
								path += File.separator;
							filename = path+name;
							checkInside(path, name);
							try
								{
								if (useMMove)
									{
									if (CentralDebugging.FILE_TRANSFER)
										System.out.println("[ReceiveFile] vista set file length "+start);
									pasty.vistaSetFileLength(filename, start);
									fp = start;
									}
								else
									{
									// setLength(start) cuts anything past the resume point: an
									// existing 9000-byte file resumed at 6000 is cut to 6000 and
									// written from there, and start 0 empties it.
									if (start > 0)
										{
										if ((new File(path+name)).length() != start)
											System.out.println("Appending to file (before end)");
										fout = new RandomAccessFile(path+name, "rw");
										fout.seek(start);
										}
									else
										{
										fout = new RandomAccessFile(path+name, "rw");
										}
									fout.setLength(start);
									if (CentralDebugging.FILE_TRANSFER)
										System.out.println("[ReceiveFile] nonvista set file length "+start);
									}
								}
							catch (Exception e)
								{
								// With fout null the data messages are still read and dropped,
								// keeping the stream in step.
								System.out.println("Failed to open file for writing "+e);
								fout = null;
								}
							}
						try
							{
							m = min.read();
							// Consumes data messages until another type arrives, which must be
							// FTP_FILEEND.
							while (m.getType() == FTP_DATA || m.getType() == 458776)
								{
								byte[] dat = (byte[]) m.get(0);
								if (m.getType() == 458776)
									{
									if (CentralDebugging.FILE_TRANSFER)
										System.out.println("[ReceiveFile] compressed file data "+dat.length);
									dat = GZIPer.s_decompress(dat);
									}
								if (CentralDebugging.FILE_TRANSFER)
									System.out.println("[ReceiveFile] file data "+dat.length);
								try
									{
									if (listener != null)
										listener.fileDataReceived(dat);
									else if (useMMove)
										{
										if (CentralDebugging.FILE_TRANSFER)
											System.out.println("[ReceiveFile] vista write file data "+dat.length+"@"+fp);
										pasty.vistaWriteFilePath(filename, fp, dat);
										// fp tracks the write offset for the vista path, starting
										// at the resume point.
										fp += dat.length;
										}
									else
										{
										if (fout != null)
											fout.write(dat);
										if (CentralDebugging.FILE_TRANSFER)
											System.out.println("[ReceiveFile] nonvista write file data "+dat.length);
										}
									if (gui != null)
										gui.updateFTPProgress(jobID, false, dir, name, total, max, dat.length);
									total += dat.length;
									}
								catch (Exception e)
									{
									System.out.println("Problem writing to file "+e);
									fout = null;
									}
								m = min.read();
								}
							if (gui != null && (useMMove || fout != null))
								gui.updateFTPProgress(jobID, false, dir, name, total, max, 0);
							if (m.getType() != FTP_FILEEND)
								throw new IOException("Out of sync - expected FTP_FILEEND("+FTP_FILEEND+") but got "+m.getType());
							if (CentralDebugging.FILE_TRANSFER)
								System.out.println("[ReceiveFile] file end "+name);
							}
						catch (IOException e)
							{
							try
								{
								pasty.vistaCloseFile(filename);
								}
							catch (Exception ee){}
							try
								{
								fout.close();
								}
							catch (Exception ee){}
							throw e;
							}
						if (listener != null)
							{
							listener.finished();
							}
						else if (useMMove)
							{
							pasty.vistaCloseFile(filename);
							}
						else if (fout != null)
							{
							fout.close();
							}
						// The modification time is set after the file is closed.
						if (listener == null && lastmod != -1)
							{
							if (useMMove)
								pasty.vistaSetLastMod(filename, lastmod);
							else
								(new File(filename)).setLastModified(lastmod);
							}
						}
					else if (m.getType() == 458757)
						{
						String name = (String) m.get(0);
						if (CentralDebugging.FILE_TRANSFER)
							System.out.println("[ReceiveFile] into folder "+name);
						// Entering a folder resolves and checks the child path, then creates it;
						// under the vista path a mkdirs failure is tolerated.
						String path = basedir.getCanonicalPath();
						if (!path.endsWith(File.separator))
							path = path+File.separator;
						checkInside(path, name);
						basedir = new File(path+name);
						if (!basedir.exists())
							if (!basedir.mkdirs())
								if (!useMMove)
									throw new IOException("Could not make directory "+basedir);
						}
					else if (m.getType() == 458768)
						{
						// Leaving a folder moves back to the parent, matching the enter message
						// sent for that folder.
						basedir = basedir.getParentFile();
						if (CentralDebugging.FILE_TRANSFER)
							System.out.println("[ReceiveFile] exit folder");
						}
					}
				if (CentralDebugging.FILE_TRANSFER)
					System.out.println("[ReceiveFile] end session");
				}
			catch (Throwable e)
				{
				e.printStackTrace();
				System.out.println("Error in FTP session - reading until end of session");
				while (m.getType() != FTP_END)
					m = min.read();
				}
			}
		}

}
