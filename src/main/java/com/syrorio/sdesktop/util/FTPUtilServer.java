package com.syrorio.sdesktop.util;

import java.io.File;
import java.io.IOException;

/**
 * Tells FTPUtil.putFile where each file's transfer starts: 0 to send it whole, more to resume a
 * part the receiver already has, the file's length to skip it.
 */
public interface FTPUtilServer
{
	/** one start point per file, for files going into remotePath; -1 asks getStartPoint */
	public long[] getStartPoints(File[] files, String remotePath);

	/** the start point of one file going into remoteDir as name */
	public long getStartPoint(File f, String remoteDir, String name) throws IOException;
}
