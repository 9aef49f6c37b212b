package com.syrorio.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import utils.stream.ProcessPrinter;

/**
 * Adds and removes "@reboot" lines in a crontab, through crontab -l and crontab FILE.
 */
public class CronTabUtil {

	public static void addRebootCronJob(String command) throws Exception {
		addRebootCronJob(null, null, command);
	}

	/**
	 * Adds "@reboot command" to the user's crontab unless it is there already. A null user means
	 * the current user; with a sudo password crontab runs through sudo -S.
	 */
	public static void addRebootCronJob(String user, char[] sudoPassword, String command) throws Exception {
		String line = "@reboot " + command;
		String tab = crontab(user, sudoPassword, "-l", null);
		// An exact line match makes repeated calls add the line only once.
		if (lines(tab).contains(line)) return;
		// Without this the new line would be joined to the table's last line.
		if (tab.length() > 0 && !tab.endsWith("\n")) tab += "\n";
		crontab(user, sudoPassword, null, tab + line + "\n");
	}

	/**
	 * Removes every "@reboot command" line from the current user's crontab.
	 */
	public static void removeRebootCronJob(String command) throws Exception {
		String line = "@reboot " + command;
		// This always works on the current user's table, without sudo.
		ArrayList lines = lines(crontab(null, null, "-l", null));
		if (!lines.contains(line)) return;
		// Every copy is removed, not only the first.
		while (lines.remove(line)) {
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) sb.append(lines.get(i)).append('\n');
		// Blank lines were dropped by lines() and are not written back.
		crontab(null, null, null, sb.toString());
	}

	static ArrayList lines(String tab) {
		ArrayList list = new ArrayList();
		String[] parts = tab.split("\n");
		// Empty lines are skipped, so a trailing newline gives no empty entry.
		for (int i = 0; i < parts.length; i++) if (parts[i].length() > 0) list.add(parts[i]);
		return list;
	}

	/**
	 * Runs crontab with the option (-l lists) and returns its stdout; with input, the table is
	 * replaced by input, handed over in a temporary file so that stdin only carries the password.
	 * Listing a user with no crontab gives "".
	 */
	static String crontab(String user, char[] sudoPassword, String option, String input) throws Exception {
		// A temp file is made only for a write; listing needs none.
		File file = input == null ? null : File.createTempFile("crontab", ".txt");
		try {
			if (file != null) {
				Files.write(file.toPath(), input.getBytes());
				option = file.getPath();
			}
			return crontab(user, sudoPassword, option);
		} finally {
			// The temp file is deleted even when crontab fails.
			if (file != null) file.delete();
		}
	}

	private static String crontab(String user, char[] sudoPassword, String option) throws Exception {
		ArrayList cmd = new ArrayList();
		if (sudoPassword != null) { cmd.add("sudo"); cmd.add("-S"); }
		cmd.add("crontab");
		if (user != null) { cmd.add("-u"); cmd.add(user); }
		// option is either -l or the path of the table file.
		cmd.add(option);
		Process p = Runtime.getRuntime().exec((String[]) cmd.toArray(new String[0]));
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ByteArrayOutputStream berr = new ByteArrayOutputStream();
		ProcessPrinter printer = new ProcessPrinter(p, bout, berr);
		OutputStream in = p.getOutputStream();
		try {
			// sudo -S reads the password from stdin. stdin is closed either way, so crontab never
			// waits on it.
			if (sudoPassword != null) in.write((new String(sudoPassword) + "\n").getBytes());
			in.close();
		} catch (IOException x) {
			// crontab may exit before reading its input; its exit code tells
		}
		int code = p.waitFor();
		printer.join();
		if (code != 0) {
			// A user with no crontab makes crontab -l fail. That case is turned into an empty
			// table.
			if (option.equals("-l") && berr.toString().indexOf("no crontab") != -1) return "";
			throw new IOException("crontab " + option + " exited with " + code + ": " + berr.toString().trim());
		}
		return bout.toString();
	}
}
