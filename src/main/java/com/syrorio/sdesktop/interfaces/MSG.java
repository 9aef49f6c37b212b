package com.syrorio.sdesktop.interfaces;

/**
 * Message types of the desktop session. 0x1xxxx is the session set-up, 0x2xxxx input, 0x3xxxx
 * screen, 0x4xxxx clipboard, 0x5xxxx chat, 0x6xxxx the async channel, 0x7xxxx file transfer and
 * 0xAxxxx sound. Tool messages (ToolsInterface.ONOFF_TOOL_TYPE) go on the async channel.
 */
public interface MSG
{
	// session set-up, on each link's first message
	/** viewer to server, on the session's first link: [user name, host name] */
	public static final int SESSION_HELLO = 0x10001;
	/** server to viewer, the answer: [Integer session id, server name] */
	public static final int SESSION_WELCOME = 0x10002;
	/** from the side that opens a session's other links: [Integer session id, Integer channel] */
	public static final int SESSION_CHANNEL = 0x10003;

	// input, viewer to server; coordinates as on the screen the viewer was sent
	public static final int INPUT_MOUSE_MOVE = 0x20001;		// [x, y]
	/**
	 * InputServer uses the button number as an index into its BUTTONS masks, where index 0 holds
	 * no mask.
	 */
	public static final int INPUT_MOUSE_PRESS = 0x20002;	// [button 1-3]
	public static final int INPUT_MOUSE_RELEASE = 0x20003;	// [button 1-3]
	public static final int INPUT_MOUSE_WHEEL = 0x20004;	// [notches]
	/**
	 * InputServer drops both press and release of VK_NUM_LOCK while its setAlterNumLock is on.
	 */
	public static final int INPUT_KEY_PRESS = 0x20005;		// [java.awt.event.KeyEvent VK code]
	public static final int INPUT_KEY_RELEASE = 0x20006;	// [VK code]
	/**
	 * Typed one character at a time through the server's keyboard layout, with '\n' sent as Enter.
	 */
	public static final int INPUT_TYPE_TEXT = 0x20007;		// [text]

	// screen, viewer to server
	public static final int SCREEN_GRAB = 0x30011;

	// screen, server to viewer
	public static final int SCREEN_PACKETS_START = 0x30002;
	public static final int SCREEN_PACKET = 0x30003;
	public static final int SCREEN_PACKETS_END = 0x30004;
	public static final int SCREEN_SIZE = 0x30005;
	public static final int SCREEN_PACKET_PAINT_NOW = 0x30008;
	public static final int SCREEN_PACKETS_END_EMPTY = 0x30012;
	public static final int SCREEN_BATCH = 0x30014;
	public static final int SCREEN_CACHED_PACKET = 0x30020;
	public static final int SCREEN_TRANSLATE = 0x30021;
	public static final int SCREEN_CACHE_CLEARED = 0x30022;

	// clipboard
	public static final int CLIP_SAVE = 0x40001;
	public static final int CLIP_GETSTRING = 0x40009;
	public static final int CLIP_PUTSTRING = 0x40010;
	public static final int CLIP_PUTSTRING_AND_PASTE = 0x40011;

	// chat
	public static final int MESSAGE_SEND = 0x50001;
	public static final int MESSAGE_USERLIST = 0x50002;

	// file transfer
	public static final int FTP_BASEDIR = 0x70004;
	/**
	 * Read on the files channel, SDesktopServerInstance.CHANNEL_FILES, one job after another.
	 */
	public static final int FTP_FILE = 0x70006;
	public static final int FTP_DATA = 0x70007;
	public static final int FTP_FILEEND = 0x70008;
	public static final int FTP_END = 0x70009;

	// async channel, server to viewer: the pointer's shape
	/** [signature, width, height, hot spot x, y, pixel format, byte[] image or null when sent before] */
	public static final int ASYNC_CURSOR = 0x60001;
}
