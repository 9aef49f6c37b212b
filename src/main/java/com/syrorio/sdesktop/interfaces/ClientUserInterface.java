package com.syrorio.sdesktop.interfaces;

/**
 * The viewer's window as file transfers report to it.
 */
public interface ClientUserInterface
{
	/**
	 * Reports a job's progress; sending says which direction the bytes go.
	 */
	public void updateFTPProgress(int jobID, boolean sending, String dir, String name, int doneBytes, int totalBytes, int chunkBytes);

	/**
	 * Reports a failed job, with its error text in place of byte counts.
	 */
	public void updateFTPProgressError(int jobID, boolean sending, String dir, String name, String error);
}
