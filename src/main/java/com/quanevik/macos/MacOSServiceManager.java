/*
 * Installs, loads, unloads and removes macOS launchd services by writing property-list files into
 * the system LaunchAgents or LaunchDaemons folder and running launchctl. Each daemon operation is
 * one launchctl call, while agent commands are repeated for every console user. The console users
 * come from w output, a process of each user is picked from ps output, and launchctl bsexec runs
 * the command in that process's namespace through a temporary helper from UidSetterUtil. Both load
 * methods first unload and ignore any failure of that unload.
 */
package com.quanevik.macos;

import com.quanevik.macos.uid.UidSetterUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import utils.ostools.RunCommandGetOutput;
import utils.stream.ProcessPrinter;
import utils.string.CharStack;

public class MacOSServiceManager {

	public static final String AGENTS_LOCATION = "/Library/LaunchAgents";
	public static final String DAEMONS_LOCATION = "/Library/LaunchDaemons";
	
	public static final String SESSION_TYPE_AQUA = "Aqua";
	public static final String SESSION_TYPE_LOGIN = "LoginWindow";
	
	
	/**
	 * Keeps the users whose second field in "w -h" output starts with "console", ignoring case,
	 * and prints each line as kept or as "NOT". Duplicates are not removed, and an empty array is
	 * returned when nothing matches.
	 */
	public static String[] getAllConsoleUsers()
	{
		
		String line = RunCommandGetOutput.runCommandGetOutput(new String[]{"w", "-h"})[0];
		String[] lines = line.split("\n");
		ArrayList users = new ArrayList();
		for (int i = 0; i < lines.length; i++) {
			CharStack cs = new CharStack(lines[i]);
			cs.popWhitespace();
			// Example: "user1  console  -  ..." is kept as user1, while "user1  s000 ..." is
			// printed as NOT.
			String user = cs.popText(true);
			cs.popWhitespace();
			String console = cs.popText(true);
			if (console.toLowerCase().startsWith("console"))
			{
				System.out.println(user);
				users.add(user);
			}
			else
			{
				System.out.println("NOT "+lines[i]);
			}
			
		}
		String[] all = new String[users.size()];
		users.toArray(all);
		return all;
		
	}
	
	static class PidOption
	{
		int pid;
		String command;
	}
	
	/**
	 * Picks the process of the given user that launchctl bsexec will target. ps rows match only on
	 * the user name followed by a space, so "user1" does not match rows of "user10". Rows whose
	 * command ends in "/launchd" are dropped. If no preferred command is found, the last remaining
	 * candidate in ps order is used.
	 */
	private static int getPid(String username) throws IOException, InterruptedException
	{
		Process p = Runtime.getRuntime().exec("ps -axo user,pid,command");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		new ProcessPrinter(p, bout, System.out);
		p.waitFor();
		byte[] barray = bout.toByteArray();
		String s = new String(barray);
		String[] lines = s.split("\\n");
		ArrayList options = new ArrayList();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().startsWith(username+" "))
			{				
				try {
					String line = lines[i];
					// The pid is the text between the first space and the next one. For example,
					// "user1 312 /usr/sbin/pboard" gives pid 312 and command "/usr/sbin/pboard". A
					// row that fails to parse is logged and skipped by the catch below.
					int firstSpace = line.indexOf(' ');
					String lineWithNoUsername = line.substring(firstSpace).trim();
					int secondSpace = lineWithNoUsername.indexOf(' ');
					int pid = Integer.parseInt(lineWithNoUsername.substring(0, secondSpace).trim());
					String command = lineWithNoUsername.substring(secondSpace).trim();
					
					
					if (!command.endsWith("/launchd"))
					{
						PidOption option = new PidOption();
						option.pid = pid;
						option.command = command;
						options.add(option);
					}
					
					
				}
				catch (Throwable t)
				{
					System.out.println("Skipping "+lines[i]+": " + t.getMessage() + " ["+t.getClass().getName() +"]");
				}
			}
		}

		
		// Prefer processes known to live in the user's session, in this order
		String[] preferredOptions = new String[]{"/loginwindow","/pboard","/distnoted agent"};
		
		// The preference loop is the outer one, so a pboard process wins only when no candidate
		// ends with "/loginwindow", whatever their order in ps.
		for (int option=0;option<preferredOptions.length;option++)
		{
			for (int i = 0; i < options.size(); i++) {
				PidOption pidOption = (PidOption) options.get(i);
				if (pidOption.command.endsWith(preferredOptions[option]))
				{
					return pidOption.pid;		
				}
			}
		}
		
		return ((PidOption)options.get(options.size()-1)).pid;		
	}
	
	public static void main(String[] args) throws IOException, InterruptedException {
		
		System.out.println(getPid("quanevik"));
	}
	
	/**
	 * Returns the last nonzero exit code seen. It returns 0 when every run succeeded or when there
	 * were no console users. The helper file is deleted in the finally block, even when one user's
	 * run throws and so stops the loop for the remaining users.
	 */
	private static int runLaunchCtlCommandForAllConsoleUsers(String[] command) throws IOException, InterruptedException
	{
		int nonzero = 0;
		String[] users = getAllConsoleUsers();
	
		File uidSetter = UidSetterUtil.getUidSetter();
		try {
			for (int i=0; i < users.length; i++) {
				int pid = getPid(users[i]);
				// Run the command inside the user's bootstrap namespace, as that user
				String[] ucmd = new String[command.length+8];
				int index=0;
				ucmd[index++] = uidSetter.getAbsolutePath();
				ucmd[index++] = "launchctl";
				ucmd[index++] = "bsexec";
				ucmd[index++] = pid+"";
				ucmd[index++] = "sudo";
				ucmd[index++] = "-S";
				ucmd[index++] = "-u";
				ucmd[index++] = users[i];
				System.arraycopy(command, 0, ucmd, index, command.length);
				int ret = runCommand(ucmd);
				if (ret != 0)
				{
					nonzero = ret;
				}
			}
		}
		finally {
			   if (uidSetter != null) {
				   uidSetter.delete();
			   }
		}
		return nonzero;
	}
	
	/**
	 * Starts the argument array directly, without a shell, and blocks until the process exits,
	 * returning its exit code.
	 */
	private static int runCommand(String[] command) throws IOException, InterruptedException {
		System.out.println("[MacOSServiceManager] Running command " + Arrays.toString(command));
		Process p = Runtime.getRuntime().exec(command);
		new ProcessPrinter(p, System.out, System.err);
		return p.waitFor();
	}
	
	/**
	 * Writes the plist into the daemon or agent folder, replacing any file of the same name, then
	 * runs chmod 644. The plist gets no separate program name, has keep-alive set, and uses the
	 * working directory's absolute path. For example, label "com.example.svc" as a daemon becomes
	 * "/Library/LaunchDaemons/com.example.svc.plist".
	 */
	private static File install(String fullyQualifiedName, String[] command, File workingDir, String[] sessionType, boolean isDaemon, PrintStream printStream) throws Exception
	{
		String plist = PListCreator.getPList(fullyQualifiedName, null, command, true, workingDir.getAbsolutePath(), sessionType);
	
		if (isDaemon)
		{
			printStream.println("[ServiceManager] Writing Launch Daemon");
		}
		else
		{
			printStream.println("[ServiceManager] Writing Launch Agent");
		}
		

		File outFile;

		if (isDaemon)
		{
			outFile = new File(DAEMONS_LOCATION+File.separator + fullyQualifiedName + ".plist");
		}
		else
		{
			outFile = new File(AGENTS_LOCATION+File.separator + fullyQualifiedName + ".plist");			
		}
		FileOutputStream fout = new FileOutputStream(outFile);
		fout.write(plist.getBytes("UTF-8"));
		fout.close();
		MacOSServiceManager.runCommand(new String[]{"chmod","644",outFile.getAbsolutePath()});
		return outFile;
	}
	
	public static File installAgent(String fullyQualifiedName, String[] command, File workingDir, String[] sessionType, PrintStream printStream) throws Exception
	{
		return install(fullyQualifiedName, command, workingDir, sessionType, false, printStream);
	}
	public static File installDaemon(String fullyQualifiedName, String[] command, File workingDir, String[] sessionType, PrintStream printStream) throws Exception
	{
		return install(fullyQualifiedName, command, workingDir, sessionType, true, printStream);
	}
	
	
	
	
	/**
	 * Does nothing when the plist is absent. Otherwise any unload failure is ignored and the file
	 * is deleted anyway.
	 */
	public static void removeAgent(String fullyQualifiedName, PrintStream printStream)
	{
		File plistPath = new File(AGENTS_LOCATION+"/" + fullyQualifiedName+".plist");
		if (plistPath.exists())
		{
			try {
				MacOSServiceManager.unloadAgent(fullyQualifiedName, printStream);
			} catch (Throwable e) {}
			plistPath.delete();
		}
	}
	
	
	public static void unloadAgent(String fullyQualifiedName, PrintStream printStream) throws Exception
	{
		File plist = new File(AGENTS_LOCATION+"/" + fullyQualifiedName+".plist");
		printStream.println("[ServiceManager] Unloading previous agent.");
		MacOSServiceManager.runLaunchCtlCommandForAllConsoleUsers(new String[]{"launchctl","unload","-F","-S", SESSION_TYPE_AQUA, plist.getAbsolutePath() });
	}
	
	
	
	public static void loadAgent(String fullyQualifiedName, PrintStream printStream) throws Exception
	{
		try {
			// Unloading first lets a changed plist replace a loaded copy. Its failure, such as
			// when nothing was loaded, is swallowed.
			unloadAgent(fullyQualifiedName, printStream);
		} catch (Throwable t) {}
		
		printStream.println("[ServiceManager] Loading new agent.");
		File plist = new File(AGENTS_LOCATION+"/" + fullyQualifiedName+".plist");
		MacOSServiceManager.runLaunchCtlCommandForAllConsoleUsers(new String[]{"launchctl","load","-F","-S", SESSION_TYPE_AQUA, plist.getAbsolutePath() });
	}
	
	
	
	
	
	public static void removeDaemon(String fullyQualifiedName, PrintStream printStream) throws Exception
	{
		File plist = new File(DAEMONS_LOCATION+"/" + fullyQualifiedName+".plist");
		

		if (plist.exists())
		{
			try {
				unloadDaemon(fullyQualifiedName, printStream);
			} catch (Throwable t) {}
			
			plist.delete();
		}	
		
	}
	
	public static void unloadDaemon(String fullyQualifiedName, PrintStream printStream) throws Exception
	{
			printStream.println("[ServiceManager] Unloading previous daemon.");
			
			File plist = new File(DAEMONS_LOCATION+"/" + fullyQualifiedName+".plist");
		
			// Runs one launchctl call for the whole system rather than one per user. The exit
			// status is discarded, so only a failure to start the process throws.
			MacOSServiceManager.runCommand(new String[]{"launchctl","unload","-F", plist.getAbsolutePath() });
	}
	
	public static void loadDaemon(String fullyQualifiedName, PrintStream printStream) throws Exception
	{
		try {
			unloadDaemon(fullyQualifiedName, printStream);
		} catch (Throwable t) {}
		
		printStream.println("[ServiceManager] Loading new daemon.");
		File plist = new File(DAEMONS_LOCATION+"/" + fullyQualifiedName+".plist");
		MacOSServiceManager.runCommand(new String[]{"launchctl","load","-F",plist.getAbsolutePath()});
	}
	
	

}
