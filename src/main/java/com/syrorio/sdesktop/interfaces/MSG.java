package com.syrorio.sdesktop.interfaces;

/**
 * Message types of the desktop session. 0x3xxxx is screen, 0x4xxxx clipboard, 0x5xxxx chat,
 * 0x7xxxx file transfer and 0xAxxxx sound.
 */
public interface MSG
{
	// screen, viewer to server
	public static final int SCREEN_SET_GRAB = 0x30001;
	public static final int SCREEN_CLEAR = 0x30006;
	public static final int SCREEN_PING = 0x30007;
	public static final int SCREEN_CONTINUOUS = 0x30010;
	public static final int SCREEN_GRAB = 0x30011;
	public static final int SCREEN_CLEAR_NEXT = 0x30013;
	public static final int SCREEN_AREA = 0x30016;

	// screen, server to viewer
	public static final int SCREEN_PACKETS_START = 0x30002;
	public static final int SCREEN_PACKET = 0x30003;
	public static final int SCREEN_PACKETS_END = 0x30004;
	public static final int SCREEN_SIZE = 0x30005;
	public static final int SCREEN_PACKET_PAINT_NOW = 0x30008;
	public static final int SCREEN_PACKETS_END_EMPTY = 0x30012;
	public static final int SCREEN_BATCH = 0x30014;
	public static final int SCREEN_PNG = 0x30017;
	public static final int SCREEN_PNG_MOUSE = 0x30019;
	public static final int SCREEN_CACHED_PACKET = 0x30020;
	public static final int SCREEN_TRANSLATE = 0x30021;
	public static final int SCREEN_CACHE_CLEARED = 0x30022;

	/** both ways: the server's grab start time, echoed back by the viewer */
	public static final int SCREEN_LAG = 0x30018;

	// clipboard
	public static final int CLIP_SAVE = 0x40001;
	public static final int CLIP_SAVE_PATH = 0x40002;
	public static final int CLIP_SAVE_FILE = 0x40003;
	public static final int CLIP_SAVE_DATA = 0x40004;
	public static final int CLIP_SAVE_END = 0x40005;
	public static final int CLIP_SAVE_FAILED = 0x40006;
	public static final int CLIP_SAVE_TEXT = 0x40007;
	public static final int CLIP_GETSTRING = 0x40009;
	public static final int CLIP_PUTSTRING = 0x40010;
	public static final int CLIP_PUTSTRING_AND_PASTE = 0x40011;

	// chat
	public static final int MESSAGE_SEND = 0x50001;
	public static final int MESSAGE_USERLIST = 0x50002;

	// file transfer
	public static final int FTP_BASEDIR = 0x70004;
	public static final int FTP_ENTERDIR = 0x70005;
	public static final int FTP_FILE = 0x70006;
	public static final int FTP_DATA = 0x70007;
	public static final int FTP_FILEEND = 0x70008;
	public static final int FTP_END = 0x70009;
	public static final int FTP_EXITDIR = 0x70010;
	public static final int FTP_DATA_GZIP = 0x70018;
	public static final int FTP_CLIPBOARD_FILES_PASTE = 0x70019;
	public static final int FTP_CLIPBOARD_FILES = 0x70021;
	public static final int FTP_JOB_FINISHED = 0x70028;

	// sound
	public static final int SOUND_BYTES = 0xA0001;
}
