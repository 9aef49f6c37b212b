/*
 * Works out the current Windows terminal-services session: its numeric ID, whether it is the
 * console session, the user name and that user's SID. The constructor runs init, which first asks
 * NativeUtils for the session ID, console ID and user, then falls back to parsing "query session"
 * output when native detection throws or no SID could be matched. SIDs come from a WMIC
 * Win32_UserAccount listing that is loaded once into static fields under userList_LOCK and shared
 * by every instance. getStaticWSessionInfo_Slow builds one shared instance on a background thread,
 * and clearStaticWSessionInfo drops it so the next call gathers the data again.
 */
package com.syrorio.shelp.util;

import com.syrorio.utils.NativeUtils;

import java.io.File;

import utils.osstats.winutils.WmicUtil;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;

public class WSessionInfo {

	/**
	 * When set and still present on disk, searchForQuery returns this file instead of scanning
	 * winsxs.
	 */
	private File queryAbsolutePathFile = null;

	public String getSessionUsername() {
		return user;
	}

	public String getSessionSid() {
		return sid;
	}

	public int getSessionID() {
		return id;
	}

	public boolean isSessionConsole() {
		return isConsole;
	}

	/**
	 * Filled by init; id starts at 0 and isConsole at true, and these values remain if every
	 * detection path fails.
	 */
	private int id;
	private String user, sid;
	private boolean isConsole;

	public static void main(String[] args) {
		WSessionInfo ws = new WSessionInfo();
	}

	/**
	 * LOCK guards the thread and info references; info itself is written by the worker thread when
	 * the constructor finishes.
	 */
	private static Object LOCK = new Object();
	private static WSessionThread thread = null;
	private static WSessionInfo info = null;

	/**
	 * Refreshes static info (if it was already gathered)
	 */
	public static void clearStaticWSessionInfo () {
		synchronized (LOCK) {
			thread = null;
			info = null;
		}
	}
	
	/**
	 * static WSessionInfo instance is shared between callers.
	 * Lazy load- does not kick off a thread if no one needs it.
	 * @return null on non-Windows systems
	 */
	@SuppressWarnings("deprecation")
	public static WSessionInfo getStaticWSessionInfo_Slow() {
		System.out.println("[WSessionInfo] getStaticWSessionInfo called.");
		if (!OS.isWindows())
			return null;
		WSessionThread th;
		// Only the first caller after a clear starts a thread; later callers reuse it, so
		// detection runs once per clear.
		synchronized (LOCK) {
			if (thread == null) {
				thread = new WSessionThread();
				thread.start();
			}
			th = thread;
		}

		// now join without holding a lock
		try {
			// Joining outside the lock keeps other callers from blocking on LOCK while detection
			// runs, and join makes the worker's write to info visible here.
			th.join();
		} catch (Exception x) {
			x.printStackTrace();
		}

		return info;
	}

	static class WSessionThread extends Thread {
		public void run() {
			// The constructor does all detection synchronously, so info is published only once it
			// is complete.
			WSessionInfo inf = new WSessionInfo();
			info = inf;
		}
	}

	public WSessionInfo() {
		System.out.println("[WSessionInfo] New session info requested.");
		init();
	}

	private void init() {
		boolean nativeDetectionOk = false;

		isConsole = true;
		id = 0;

		boolean redetectUsername = false;

		try {
			System.out
					.println("[WSessionInfo] Trying native session detection...");

			id = NativeUtils.getInstance().getTsMySessionId();

			System.out.println("[WSessionInfo] natively detected session as "
					+ id);

			int consoleId = NativeUtils.getInstance().getTsConsoleSessionId();

			System.out.println("[WSessionInfo] natively detected console as "
					+ consoleId);

			// Throwing sends control to the catch, leaving nativeDetectionOk false so the query
			// session fallback runs.
			if (id == NativeUtils.TS_GET_SESSION_FAILED
					|| consoleId == NativeUtils.TS_GET_SESSION_FAILED) {
				throw new Exception("Failed to natively detect session");
			}

			if (id != consoleId) {
				isConsole = false;
			} else {
				isConsole = true;
			}
			user = NativeUtils.getInstance().getUsernameForSession(id);

			// Three name sources are tried in order (native session user, USERNAME environment
			// variable, user.name property), each accepted only if it exactly matches a name in
			// the WMIC account list. If none matches, redetectUsername keeps the native ID and
			// console flag but makes the fallback re-read the user name.
			if (!getSidFromUser(true)) {
				// native user lookup didn't match a SID... try the USERNAME
				// environment variable
				user = WEnv.getEnv("USERNAME");

				System.out
						.println("[WSessionInfo] natively detected user as "
								+ user);

				if (!getSidFromUser(false)) {
					// still not working.. rely on the user.name system property
					user = System.getProperty("user.name");

					System.out
							.println("[WSessionInfo] non-natively redetected user as "
									+ user);

					if (!getSidFromUser(false)) {
						redetectUsername = true;
					}
				}
			}

			nativeDetectionOk = true;
		} catch (Throwable t) {
			System.out
					.println("[WSessionInfo] Native session detection not possible...");
		}

		if (!nativeDetectionOk || redetectUsername) {
			String out[];
			try {
				System.out
						.println("[WSessionInfo] Trying alternative windows current session detection...");

				out = RunCommandGetOutput
						.runCommandGetOutputThrowErrors("query session");
			} catch (Throwable t) {
				// try again with the full path of query.exe
				System.out.println("[WSessionInfo] Error: " + t.getMessage());
				System.out
						.println("[WSessionInfo] Trying alternative windows current session detection...");

				try {
					NativeUtils nutils = null;
					try {
						nutils = NativeUtils.getInstance();
						System.out
								.println("[WSessionInfo] Got NativeUtils OK in WSessionInfo, trying alternative windows current session detection");
					} catch (Throwable nt) {
						System.out
								.println("[WSessionInfo] Unable to load NativeUtils in WSessionInfo, will use WEnv ("
										+ nt
										+ "), trying alternative windows current session detection");
					}

					// When the plain command fails, query.exe is looked up under WINDIR in
					// dllcache, System32, sysnative and SysWOW64, then by a search of winsxs.
					String windir = WEnv.getEnv("WINDIR").trim();
					System.out.println("[WSessionInfo] Windir is '"
							+ windir + "'");

					if (!windir.endsWith("\\"))
						windir += "\\";

					File queryexe = new File(windir
							+ "System32\\dllcache\\query.exe");
					if (!queryexe.exists())
						queryexe = new File(windir + "System32\\query.exe");
					if (!queryexe.exists())
						queryexe = new File(windir + "sysnative\\query.exe");
					
					if (!queryexe.exists())
						queryexe = new File(windir + "SysWOW64\\query.exe");

					if (!queryexe.exists()) {
						queryexe = searchForQuery(windir); 
						if (queryexe != null)
							System.out.println("[WSessionInfo] Search for query returned: "+queryexe.getAbsolutePath());
					}
					
					out = RunCommandGetOutput
							.runCommandGetOutputThrowErrors("\""
									+ queryexe.getAbsolutePath() + "\" session");
				} catch (Throwable tt) {
					System.out
							.println("[WSessionInfo] Windows current session detection not possible ("
									+ tt + ")");
					tt.printStackTrace();
					return;
				}
			}

			// out[0] is the command's standard output; it is split into lines, with lines[0] taken
			// as the column header.
			String output = out[0].trim();
			if (output.trim().length() == 0) {
				System.out.println("[WSessionInfo] no output from "
						+ "session query...\n\n");
			}

			String[] lines = output.split("\n");

			System.out.println("[WSessionInfo] picked out zero line:\n"
					+ lines[0]);

			// The ID column is right-aligned under its header, so parsing starts 6 characters
			// before it. For example, if "ID" is at column 44, the substring starts at 38, and the
			// leading blanks are skipped before the number is read. Without a header match, fixed
			// columns 36 and 19 are used.
			int idIndex = lines[0].indexOf("ID");
			if (idIndex == -1) {
				System.out.println("[WSessionInfo] Unable to find ID index in "
						+ "session query...\n\n");
				idIndex = 36; // a guess based on newer vers of windows
			} else {
				idIndex -= 6; // was: "          ID"
			}

			int userIndex = lines[0].indexOf("USERNAME");
			if (userIndex == -1) {
				System.out
						.println("[WSessionInfo] Unable to find username index in "
								+ "session query...\n\n");
				userIndex = 19; // a guess based on newer vers of windows
			}

			// the active session line is the one starting with '>'

			String active = null;

			// k starts at 1 to skip the header; if several lines start with '>', the last one
			// wins.
			for (int k = 1; k < lines.length; k++) {
				if (lines[k].startsWith(">"))
					active = lines[k].trim();
			}

			System.out.println("[WSessionInfo] picked out active line:\n"
					+ active);

			if (active == null) {
				System.out.println("[WSessionInfo] Unable to find active line in "
						+ "session query...\n\n");
				return;
			}

			// When native detection succeeded and only the user name is being re-detected, the
			// native ID and console flag are kept.
			if (!redetectUsername) {
				isConsole = active.startsWith(">console");
				if (isConsole) {
					System.out.println("[WSessionInfo] current session is console");
				} else {
					System.out.println("[WSessionInfo] current session is not console");
				}
			}
			if (!redetectUsername) {
				try {
					CharStack cs = new CharStack(active.substring(idIndex));
					cs.popWhitespace();

					id = (int) cs.popInteger();

					System.out.println("[WSessionInfo] picked out ID " + id);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}

			try {
				CharStack cs = new CharStack(active.substring(userIndex));
				cs.popWhitespace();
				user = cs.popText(true);

				System.out.println("[WSessionInfo] picked out Username " + user);
			} catch (Exception x) {
				x.printStackTrace();
			}
			// The result is ignored; on no match sid becomes "".
			getSidFromUser(false);
		}
	}

	/**
	 * Searches winsxs and up to two directory levels below it.
	 */
	private File searchForQuery(String windir) {
		if (queryAbsolutePathFile != null && queryAbsolutePathFile.exists()) return queryAbsolutePathFile;
		System.out.println("[WSessionInfo] Cannot find query.exe. Searching...");
		File directory = new File(windir + "winsxs");
		return searchForQuery(directory, 2);
	}
	/**
	 * Depth-first: a subdirectory is searched before the entry's own name is checked, and at depth
	 * 0 entries are still matched by name but not descended into.
	 */
	private  File searchForQuery(File directory, int depth) {
		if (directory == null) return null;
		if (!directory.exists()) return null;
		File children[] = directory.listFiles();
		for (int i=0;i<children.length;i++) {
			File child = children[i];
			if (child != null) {
				if (child.isDirectory() && depth != 0) {
					File result = searchForQuery(child, depth -1);
					if (result != null) return result;
				}
				if (child.getName().toLowerCase().equals("query.exe"))
					return child; 
			}
		}
		return null;
	}
	
	private static Object userList_LOCK = new Object();

	/**
	 * Static cache of the WMIC account rows; out keeps that query's stdout in [0] and stderr in
	 * [1] for the error messages in getSidFromUser.
	 */
	private static String lines[];
	private static String out[];
	
	private  static void slowLoadAllUserSids() {
		// only have to load this one time.
		synchronized (userList_LOCK) {
			// A non-null lines marks the listing as loaded; the first WMIC call's output is
			// overwritten and serves only to warm WMIC up.
			if (lines == null) {
				System.out.println("[WSessionInfo] warming up wmic");
				out = WmicUtil.launchWmicCommandGetOutput(new String[] {"registry","get","status"} );
				System.out.println("[WSessionInfo] calling wmic");
				out = WmicUtil.launchWmicCommandGetOutput(new String[] {"PATH","Win32_UserAccount","get","name,sid"} );
				System.out.println("[WSessionInfo] done calling wmic");
				String output = out[0].trim();
				if (output.trim().length() == 0) {
					System.out
							.println("[WSessionInfo] empty account query..."
									+ "\n\nSTDOUT[" + out[0] + "]\n\nSTDERR["
									+ out[1] + "]\n\n");
				}

				lines = output.split("\n");
			}
		}

	}

	/** Looks up the SID of the current user name in the WMIC account list.
	 *  Sets sid to "" and returns false if no match is found.
	 *  This method can take a while...
	 * */
	private boolean getSidFromUser(boolean currentUser) {
		// A null user becomes "" so the equals comparison below cannot throw.
		if (user == null)
			user = "";
		
		System.out.println("[WSessionInfo] WARNING: forced to call old WMIC session detection");

		// null marks "not found yet"; the loop sets sid on the first row whose name matches.
		sid = null;
		
		try {
			slowLoadAllUserSids();

			// Row 0 is the WMIC header. Each row yields a name token and then a SID token, and the
			// name must equal user exactly, case included.
			for (int i = 1; i < lines.length; i++) {
				try {
					CharStack cs = new CharStack(lines[i]);
					cs.popWhitespace();

					String wuser = cs.popText(true);

					cs.popWhitespace();
					String wsid = cs.popText(true);

					if (user.equals(wuser)) {
						sid = wsid;
						System.out.println("[WSessionInfo] picked out SID "
								+ sid);
						break;
					}
				} catch (Exception xx) {
					System.out.println("[WSessionInfo] unable to parse line: "
							+ lines[i]);
				}
			}
			if (sid == null) {
				System.out
						.println("[WSessionInfo] unable to pick sid from account query..."
								+ "\n\nSTDOUT["
								+ out[0]
								+ "]\n\nSTDERR["
								+ out[1] + "]\n\n");
				sid = "";
				return false;
			} else {
				return true;
			}
		} catch (Exception x) {
			// Any failure, such as the WMIC load throwing and leaving lines null, ends with sid ""
			// and false.
			if (sid == null)
				sid = "";
			return false;
		}
	}
}
