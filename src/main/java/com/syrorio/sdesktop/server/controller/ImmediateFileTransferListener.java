package com.syrorio.sdesktop.server.controller;

import java.io.IOException;

/**
 * Takes a received file in memory instead of on disk (FTPUtil.receiveFile).
 */
public interface ImmediateFileTransferListener
{
	/**
	 * length is an int, so one file is limited to 2^31-1 bytes.
	 */
	public void setFileLength(int length);

	public void fileDataReceived(byte[] data) throws IOException;

	public void finished();
}
