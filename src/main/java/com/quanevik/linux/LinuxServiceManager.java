/*
 * Installs, starts, stops and removes Linux services by writing either an upstart job file or an
 * init.d bash script, then driving the system tools through /bin/sh. Each public operation first
 * asks getUpstart; when initctl answers, the job goes into /etc/init, otherwise an init.d script
 * is registered with chkconfig, then insserv, then direct rc symlinks. Tool lookups are probed at
 * most once per instance and cached in fields, and the neverUse flags make a tool count as absent.
 * The run levels and priorities given to the constructor shape both the generated script headers
 * and the symlink names.
 */
package com.quanevik.linux;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import utils.ostools.RunCommandGetOutput;
import utils.stream.ProcessPrinter;

/**
 * Helper class for creating Linux daemons/services/init scripts
 * 
 */
public class LinuxServiceManager {

	
	/**
	 * Cached init.d location filled by getInitDDirectory; while neither candidate exists it stays
	 * null and the probe repeats on every call.
	 */
	private File initDDirectory = null;
	private File upstartDirectory = null;
	/**
	 * Executable names found by the probes; null means either not probed yet or not found, which
	 * the matching tried flag tells apart.
	 */
	private String chkConfigExe = null;
	private String insServExe = null;
	private String initCtlExe = null;
	/**
	 * Set before a probe runs, so a tool that failed its probe is not probed again by this
	 * instance.
	 */
	private boolean triedUpstart = false;
	private boolean triedInsServ = false;
	private boolean triedChkConfig = false;
	/**
	 * When set, the matching getter returns null before looking at its cache, so a tool already
	 * found is still skipped; main sets these to force the next fallback.
	 */
	private boolean neverUseUpstart = false;
	private boolean neverUseInsServ = false;
	private boolean neverUseChkConfig = false;
	
	/**
	 * Defaults for the no-argument constructor, as space-separated run level digits and two-digit
	 * priorities.
	 */
	private static final String START_RUN_LEVELS = "2 3 4 5";
	private static final String STOP_RUN_LEVELS = "0 1 6";
	private static final String START_PRIORITY = "80";
	private static final String STOP_PRIORITY = "20";
	
	/**
	 * Space-separated forms go into the LSB Default-Start/Default-Stop lines and are matched digit
	 * by digit when symlinking.
	 */
	private String startRunLevels;
	private String stopRunLevels;
	private String stopPriority;
	private String startPriority;
	
	/**
	 * Whitespace-stripped forms, e.g. "2 3 4 5" becomes "2345", used in the chkconfig header and
	 * the upstart runlevel brackets.
	 */
	private String startRunLevels_condensed;
	private String stopRunLevels_condensed;

	
	/**
	 * Writes a bash test script whose single command appends the suffix to suffix.log in the
	 * directory it runs in, e.g. suffix "upstart" gives "echo upstart >> upstart.log"; it is then
	 * made executable and root-owned.
	 */
	private static void writeScript ( File target, String suffix ) throws UnsupportedEncodingException, IOException, InterruptedException {
		FileOutputStream fout = new FileOutputStream(target);
		
		// create the actual logic
		String s = new StringBuffer("#!/bin/bash\n\n")
		.append("echo ").append(suffix).append(" >> ").append(suffix).append(".log\n\n")
		.toString();
		
		fout.write(s.getBytes("ASCII"));
		fout.close();

		// True selects mode 755 so the script can be run directly.
		setOwnershipAndPermissions(target, true);
	}
	
	/**
	 * Manual harness: args[0] picks the mechanism to test and must be present. Flags are set after
	 * each branch, so a later choice runs with every earlier tool disabled; e.g. "insserv"
	 * installs with upstart and chkconfig both turned off, and "symlink" with all three turned
	 * off.
	 */
	public static void main(String[] args) throws Exception {
		File testScriptDir = new File("/opt/test");

		// Creates /opt/test first because FileOutputStream does not create missing parent
		// directories.
		testScriptDir.mkdirs();
		
		writeScript ( new File(testScriptDir, "testUpstart.sh"), "upstart");
		
		writeScript ( new File(testScriptDir, "testChkConfig.sh"), "chkconfig");
		
		writeScript ( new File(testScriptDir, "testInsServ.sh"), "insserv");
		
		writeScript ( new File(testScriptDir, "testSymLink.sh"), "symlink");

		// One instance is shared so the neverUse flags set below accumulate across the checks.
		LinuxServiceManager testManager = new LinuxServiceManager();
				
		if (args[0].equals("upstart")){
			testManager.installAndStart("upstarttest", "this is the upstart test", "/opt/test/testUpstart.sh", "", testScriptDir.getAbsolutePath(), true);			
		}
		
		testManager.neverUseUpstart = true;
		if (args[0].equals("chkconfig")){
			testManager.installAndStart("chkconfigtest", "this is the chkconfig test", "/opt/test/testChkConfig.sh", "", testScriptDir.getAbsolutePath(), true);
		}
		
		testManager.neverUseChkConfig = true;
		if (args[0].equals("insserv")){
			testManager.installAndStart("insservtest", "this is the insserv test", "/opt/test/testInsServ.sh", "", testScriptDir.getAbsolutePath(), true);			
		}
		
		testManager.neverUseInsServ = true;
		if (args[0].equals("symlink")){
			testManager.installAndStart("symlinktest", "this is the symlink test", "/opt/test/testSymLink.sh", "", testScriptDir.getAbsolutePath(), true);			
		}

	}
	
	public LinuxServiceManager(){
		this( START_RUN_LEVELS, STOP_RUN_LEVELS, START_PRIORITY, STOP_PRIORITY );
	}
	
	/**
	 * Run level strings must be non-null since replaceAll is called on them. Priorities go
	 * verbatim into the chkconfig header and into link names such as S80name.
	 */
	public LinuxServiceManager( String startRunLevels, String stopRunLevels, String startPriority, String stopPriority ){
		this.startRunLevels = startRunLevels;
		this.stopRunLevels = stopRunLevels;
		this.startPriority = startPriority;
		this.stopPriority = stopPriority;
		
		this.startRunLevels_condensed = startRunLevels.replaceAll( "\\s", "" );
		this.stopRunLevels_condensed = stopRunLevels.replaceAll("\\s", "" );
	}
	
	/**
	 * Working out where the init.d directory is located -it's slightly different from platform to platform.
	 * This method returns null if it can't find it.
	 */
	private final File getInitDDirectory(){

		// Returns the cached directory; only a found directory is cached.
		if (initDDirectory != null){
			return initDDirectory;
		}
		
		// Debian layout is checked first; the next check only runs when this one failed, so
		// /etc/init.d wins when both exist.
		File candidate = new File("/etc/init.d"); // Debian and similar
		if (candidate.exists() && candidate.isDirectory()){
			initDDirectory = candidate;
		}
		
		
		candidate = new File("/etc/rc.d/init.d"); // RedHat, CentOS and similar
		if (initDDirectory == null && candidate.exists() && candidate.isDirectory()){
			initDDirectory = candidate;
		}
		
		
		// Logs the outcome, printing "null" when no directory was found.
		System.out.println(new StringBuffer("[LinuxServiceManager] InitD directory is ").append(initDDirectory)
		.toString());


		return initDDirectory;
	}
	
	/**
	 * Working out where the upstart/init directory is located. 
	 * This method returns null if it can't find it.
	 */
	private final  File getUpstartInitDirectory(){

		if (upstartDirectory != null){
			return upstartDirectory;
		}
		
		// Only /etc/init is considered; otherwise the result stays null.
		File candidate = new File("/etc/init");
		if (candidate.exists() && candidate.isDirectory()){
			upstartDirectory = candidate;
		}
		
		System.out.println(new StringBuffer("[LinuxServiceManager] Upstart directory is ").append(upstartDirectory)
		.toString());

		return upstartDirectory;
	}

	
	/**
	 * Checks run in this order: disabled flag, cached name, already-probed flag. The probe tries
	 * "chkconfig -h" through the shell's PATH, then /sbin/chkconfig; only exit code 0 counts as
	 * present.
	 */
	private String getChkConfig () {
		if (neverUseChkConfig){
			return null;
		}
		if (chkConfigExe != null){
			return chkConfigExe;
		}
		if (triedChkConfig){
			return null;
		}
		triedChkConfig  = true;
		// Running through /bin/sh -c lets the shell resolve chkconfig on PATH; a missing command
		// yields a non-zero exit rather than an exception.
		int code = RunCommandGetOutput.runCommandGetReturnCode(new String[]{"/bin/sh", "-c", "chkconfig -h"});
		if ( code == 0 ){
			chkConfigExe = "chkconfig";
		}
		else {
			code = RunCommandGetOutput.runCommandGetReturnCode(new String[]{"/bin/sh","-c","/sbin/chkconfig -h"});
			if ( code == 0 ){
				chkConfigExe = "/sbin/chkconfig";
			}
		}
		return chkConfigExe;
		
	}
	
	/**
	 * Same caching pattern as getChkConfig, but tries three locations in turn, PATH, /sbin and
	 * /etc, returning the first whose "--help" exits with 0.
	 */
	private String getInsserv () {
		if (neverUseInsServ){
			return null;
		}
		
		if (insServExe != null){
			return insServExe;
		}
		
		if (triedInsServ){
			return null;
		}
		triedInsServ = true;
		int code = RunCommandGetOutput.runCommandGetReturnCode(new String[]{"/bin/sh", "-c", "insserv --help"});
		if ( code == 0 ){
			insServExe = "insserv";
			return insServExe;
		}
		else {
			
			code = RunCommandGetOutput.runCommandGetReturnCode(new String[]{"/bin/sh","-c","/sbin/insserv --help"});
			if (code == 0){
				insServExe= "/sbin/insserv";
				return insServExe;
			}
			
			code = RunCommandGetOutput.runCommandGetReturnCode(new String[]{"/bin/sh", "-c", "/etc/insserv --help"});
			if (code == 0){
				insServExe = "/etc/insserv";
				return insServExe;
			}
		}
		return null;
		
	}
	
	/**
	 * Return the initctl executable to use to manage upstart services or null if upstart is not available.
	 */
	private String getUpstart(){
		// Follows the same disable, cache, probe-once order as the other getters; only initctl on
		// PATH is tried.
		if (neverUseUpstart){
			return null;
		}
		if (initCtlExe != null){
			return initCtlExe;
		}
		if (triedUpstart){
			return null;
		}
		triedUpstart = true;
		int code = RunCommandGetOutput.runCommandGetReturnCode(new String[]{"/bin/sh", "-c", "initctl --version"});
		if (code == 0){ // 0 exit code indicates success
			initCtlExe = "initctl";
		}
		return initCtlExe;
	}
	

	/**
	 * Install and (re)start the specified script.
	 */
	public void installAndStart ( String shortName,
			String desc,
			String startExec,
			String stopExec,
			String workingDir,
			boolean tryToRespawn ) throws Exception {
		
		// The upstart route ignores stopExec because the job file only has an exec line, and the
		// init.d route ignores tryToRespawn.
		if (getUpstart() != null){
			installForUpstart(shortName, desc, startExec, workingDir, tryToRespawn );
		}
		else {
			installForInitD(shortName, desc, startExec, stopExec, workingDir);
		}
	
	}
	
	/**
	 * Stop and remove the specified script.
	 */
	public void remove ( String shortName ) throws Exception {
		// Stops first while the service is still registered; stop normalises its own copy, and
		// normalising twice gives the same name.
		stop (shortName);
		shortName = normalise(shortName);

		if (getUpstart() != null){ // use upstart
			File upstartScriptFile = getUpstartScriptFile(shortName);

			// The delete result is ignored, so a missing job file goes unreported.
			upstartScriptFile.delete();
		}
		else {
			File initDScriptFile = getInitDScript(shortName);
			// Run-level registrations are removed before the script file is deleted.
			setInitDRunLevels(shortName, initDScriptFile, false);		
			initDScriptFile.delete();
		}
	}
	
	/**
	 * Start a previously installed service.
	 */
	public void start ( String shortName) throws Exception {
		// The name is normalised the same way as at install time, so "My Service" finds the file
		// written as "myservice".
		shortName = normalise(shortName);

		if (getUpstart() != null){
			setUpstartScriptStatus( shortName, true );
		}
		else {
			File initDScriptFile = getInitDScript(shortName);
			setInitDScriptStatus(shortName, initDScriptFile, true );
		}
	}
	
	/**
	 * Stop a previously started service.
	 */
	public void stop ( String shortName) throws Exception {
		shortName = normalise(shortName);

		if (getUpstart() != null){
			setUpstartScriptStatus( shortName, false );
		}
		else {
			File initDScriptFile = getInitDScript(shortName);
			setInitDScriptStatus(shortName, initDScriptFile, false );
		}
	}
	
	/**
	 * Writes the job, sets mode 644 because upstart reads rather than runs the file, then asks
	 * initctl to start it; the start result is not checked.
	 */
	private File installForUpstart ( String shortName,
			String desc,
			String exec,
			String workingDir,
			boolean respawn ) throws UnsupportedEncodingException, IOException, InterruptedException {

		shortName = normalise(shortName);

		// create the upstart script
		File upstartScript = installUpstartScript (shortName, desc, exec, workingDir, respawn );
		
		setOwnershipAndPermissions(upstartScript, false);
		
		// start the upstart script
		setUpstartScriptStatus ( shortName, true );
		
		return upstartScript;
	}
	
	
	/**
	 * Order matters: write the script, make it 755, register run levels, then start it, so the
	 * start commands find an executable, registered script.
	 */
	private File installForInitD ( String shortName,
			String desc,
			String startExec,
			String stopExec,
			String workingDir ) throws UnsupportedEncodingException, IOException, InterruptedException {

		shortName = normalise(shortName);

		// create the init.d script
		File initDScript = installInitDScript ( shortName, desc, startExec, stopExec, workingDir );
		
		setOwnershipAndPermissions(initDScript, true);
		
		this.setInitDRunLevels(shortName, initDScript, true);
		
		// start the init.d script
		this.setInitDScriptStatus(shortName, initDScript, true);
		
		
		return initDScript;
	}


	/**
	 * Lowercases with the default locale and strips all whitespace, e.g. "Test Service" becomes
	 * "testservice".
	 */
	private String normalise(String shortName) {
		shortName = shortName.toLowerCase();
		shortName = shortName.replaceAll( "\\s", "" );
		return shortName;
	}


	/**
	 * Try to use chkconfig if this available, otherwise provide a workaround.
	 */
	private void setInitDScriptStatus(String scriptName, File initDScript, boolean startIt) throws IOException, InterruptedException {

		/*
		 * RedHat/CentOS: after adding the script to /etc/init.d, register it with chkconfig
		 * (the script begins with a "# chkconfig:" line):
		 *   chkconfig --add <script_name>
		 *   chkconfig <script_name> on
		 *
		 * Debian: register the script with "insserv <script_name>", remove it with "insserv -r <script_name>".
		 */
		
		
		boolean worked = false;
		// With chkconfig, the service is switched on or off, then systemctl is tried and "service"
		// is the fallback; only the last command's exit code decides worked, while the chkconfig
		// exit code is just logged.
		if (this.getChkConfig() != null ){

			if (startIt){
				int retCode = this.runCommand("/bin/sh", "-c", new StringBuffer(getChkConfig()).append(" ").append(scriptName).append(" on").toString());
				System.out.println(new StringBuffer ( "[LinuxServiceManager] Set ").append(scriptName).append(" to start using ChkConfig (").append(retCode).append(")").toString());
				
				retCode = this.runCommand("/bin/sh", "-c", new StringBuffer ("systemctl start ").append(scriptName).toString());
				if (retCode == 0){
					System.out.println(new StringBuffer ( "[LinuxServiceManager] Started ").append(scriptName).append(" systemctl" ).toString());
				}
				else {
					retCode = this.runCommand("/bin/sh", "-c", new StringBuffer ("service ").append(scriptName).append(" start").toString());				
					System.out.println(new StringBuffer ( "[LinuxServiceManager] Started ").append(scriptName).append(" using service (").append(retCode).append(")").toString());
				}
				worked = (retCode == 0);
			}
			else {
				int retCode = this.runCommand("/bin/sh", "-c", new StringBuffer(getChkConfig()).append(" ").append(scriptName).append(" off").toString());
				System.out.println(new StringBuffer ( "[LinuxServiceManager] Stopped ").append(scriptName).append(" using ChkConfig (").append(retCode).append(")").toString());
				
				retCode = this.runCommand("/bin/sh", "-c", new StringBuffer ("systemctl stop ").append(scriptName).toString());				
				if (retCode == 0){
					System.out.println(new StringBuffer ( "[LinuxServiceManager] Stopped ").append(scriptName).append(" systemctl" ).toString());
				}
				else {
					retCode = this.runCommand("/bin/sh", "-c", new StringBuffer ("service ").append(scriptName).append(" stop").toString());				
					System.out.println(new StringBuffer ( "[LinuxServiceManager] Stopped ").append(scriptName).append(" using service (").append(retCode).append(")").toString());
				}				
				worked = (retCode == 0);
			}
		}
		// Reached when chkconfig is absent or the final start/stop command failed; runs the script
		// itself with "start" or "stop" by its canonical path.
		if (!worked){
			if (startIt){
				int retCode = this.runCommand("/bin/sh", "-c", new StringBuffer(initDScript.getCanonicalPath()).append(" start")
				.toString());
				System.out.println(new StringBuffer ( "[LinuxServiceManager] Started ").append(scriptName).append(" (").append(retCode).append(")").toString());
			}
			else {
				int retCode = this.runCommand("/bin/sh", "-c", new StringBuffer(initDScript.getCanonicalPath()).append(" stop")
				.toString());
				System.out.println(new StringBuffer ( "[LinuxServiceManager] Stopped ").append(scriptName).append(" (").append(retCode).append(")").toString());
			}
		}


	}
	
	/**
	 * Try ChkConfig. If ChkConfig isn't installed then try Insserv.
	 * If insserv isn't installed then use a symbolic link trick.
	 */
	private void setInitDRunLevels(String scriptName, File initDScript,
			boolean addIt) throws InterruptedException, IOException {

		/*
		 * RedHat/CentOS: register the script with "chkconfig --add <script_name>",
		 * remove it with "chkconfig --del <script_name>".
		 *
		 * Debian: register the script with "insserv <script_name>", remove it with "insserv -r <script_name>".
		 *
		 * Otherwise create or delete the S/K symbolic links in the /etc/rcN.d directories directly.
		 */
		
		
		boolean worked = false;
		// Tries chkconfig --add/--del first; worked is true only on exit code 0.
		if (this.getChkConfig() != null ){

			if (addIt){
				int retCode = this.runCommand("/bin/sh", "-c", new StringBuffer(getChkConfig()).append(" --add ").append(scriptName).toString());
				System.out.println(new StringBuffer ( "[LinuxServiceManager] Added ").append(scriptName).append(" using ChkConfig (").append(retCode).append(")").toString());
				worked = (retCode == 0);
			}
			else {
				int retCode = this.runCommand("/bin/sh", "-c", new StringBuffer(getChkConfig()).append(" --del ").append(scriptName).toString());
				System.out.println(new StringBuffer ( "[LinuxServiceManager] Removed ").append(scriptName).append(" using ChkConfig (").append(retCode).append(")").toString());
				worked = (retCode == 0);
			}
		}
		// insserv is used only when chkconfig is missing or failed; "-r" removes the registration.
		if (!worked && this.getInsserv() != null ){
			if (addIt){
				int retCode = this.runCommand("/bin/sh", "-c", new StringBuffer(getInsserv()).append(" ").append(scriptName).toString());
				System.out.println(new StringBuffer ( "[LinuxServiceManager] Added ").append(scriptName).append(" using Insserv (").append(retCode).append(")").toString());
				worked = (retCode == 0);
			}
			else {
				int retCode = this.runCommand("/bin/sh", "-c", new StringBuffer(getInsserv()).append(" -r ").append(scriptName).toString());
				System.out.println(new StringBuffer ( "[LinuxServiceManager] Removed ").append(scriptName).append(" using Insserv (").append(retCode).append(")").toString());
				worked = (retCode == 0);
			}
		}
		// Last resort: create or delete the rc links by hand.
		if (!worked){
			File runLevelDir;
			File targetFile;
			
			if (addIt){
				// Each digit 0 to 6 is checked with contains against the space-separated list;
				// with defaults, S80name goes into /etc/rc2.d to /etc/rc5.d and K20name into
				// /etc/rc0.d, /etc/rc1.d and /etc/rc6.d.
				for ( int i=0; i <= 6; i++){
					if(startRunLevels.contains(Integer.toString(i))){
						runLevelDir = new File ( new StringBuffer("/etc/rc").append(i).append(".d").toString() );
						targetFile = new File ( runLevelDir, new StringBuffer("S").append(startPriority).append(scriptName).toString());
						symlink(initDScript, targetFile);
					}
					if(stopRunLevels.contains(Integer.toString(i))){
						runLevelDir = new File ( new StringBuffer("/etc/rc").append(i).append(".d").toString() );
						targetFile = new File ( runLevelDir, new StringBuffer("K").append(stopPriority).append(scriptName).toString());
						symlink(initDScript, targetFile);
					}
				}
			}
			else {
				// Removal rebuilds the same S/K names from the current priorities, so they must
				// match those used when adding; missing links are skipped.
				for ( int i=0; i <= 6; i++){
					if(startRunLevels.contains(Integer.toString(i))){
						runLevelDir = new File ( new StringBuffer("/etc/rc").append(i).append(".d").toString() );
						targetFile = new File ( runLevelDir, new StringBuffer("S").append(startPriority).append(scriptName).toString());
						if (targetFile.exists()){
							targetFile.delete();
						}
					}
					if(stopRunLevels.contains(Integer.toString(i))){
						runLevelDir = new File ( new StringBuffer("/etc/rc").append(i).append(".d").toString() );
						targetFile = new File ( runLevelDir, new StringBuffer("K").append(stopPriority).append(scriptName).toString());
						if (targetFile.exists()){
							targetFile.delete();
						}
					}
				}
			}
		}


	}


	/**
	 * So we can't use chkconfig initdscript : so try to create the necessary symbolic links.
	 */
	private void symlink(File initDScript, File targetFile) {
		// Failures are logged instead of thrown so one bad run level does not stop the rest; ln
		// -sf replaces any existing link.
		try {
			// Stays -1 when the command throws, so that case is reported as an error below.
			int retCode = -1;
			try {
				retCode = runCommand("/bin/sh", "-c",
						new StringBuffer ("ln -sf ").append(initDScript.getCanonicalPath()).append(" ").append(targetFile.getCanonicalPath()).toString());
			}
			catch (Exception ex){
				System.out.println(new StringBuffer("[LinuxServiceManager] ERROR symlinking ").append(initDScript.getCanonicalPath()).append( " -> " ).append(targetFile.getCanonicalPath()).toString());
				ex.printStackTrace();
			}
			if (retCode == 0){
				System.out.println(new StringBuffer ( "[LinuxServiceManager] Symlinked " ).append(initDScript.getCanonicalPath()).append( " -> " ).append(targetFile.getCanonicalPath()).toString());
			}
			else {
				System.out.println(new StringBuffer("[LinuxServiceManager] ERROR symlinking ").append(initDScript.getCanonicalPath()).append( " -> " ).append(targetFile.getCanonicalPath()).toString());
			}
		} catch (IOException ex) {
			System.out.println(new StringBuffer("[LinuxServiceManager] ERROR determining paths for symlinking ").append(initDScript).append( " -> " ).append(targetFile).toString());
			ex.printStackTrace();
		}
	}


	/**
	 * The array goes straight to Runtime.exec without a shell unless the caller passes /bin/sh -c.
	 * The process goes to ProcessPrinter with System.out and System.err, then the call blocks
	 * until exit and returns its exit code.
	 */
	private static int runCommand(String ... command) throws IOException, InterruptedException {
		System.out.println(new StringBuffer ("[LinuxServiceManager] ").append(Arrays.toString(command)).toString());
		Process process = Runtime.getRuntime().exec(command);				
		new ProcessPrinter(  process, System.out, System.err );				
		return process.waitFor();
	}


	/**
	 * Builds e.g. "initctl start myservice"; returns true only on exit code 0, though callers in
	 * this class ignore the result.
	 */
	private boolean setUpstartScriptStatus(String shortName, boolean startIt) throws IOException, InterruptedException {
		String action = "start";
		if (!startIt){
			action = "stop";
		}

		int retCode = runCommand("/bin/sh", "-c", new StringBuffer("initctl ").append(action).append(" ").append(shortName).toString());

		System.out.println(new StringBuffer ( "[LinuxServiceManager] Updated upstart script status (").append(retCode).append(")").toString());

		if ( retCode == 0 ){
			return true;
		}
		return false;
	}


	/**
	 * Write an upstart script.
	 */
	private File installUpstartScript ( String shortName,
			String desc,
			String exec,
			String workingDir,
			boolean respawn) throws UnsupportedEncodingException, IOException {

		// Repeats normalise so the job file name always matches the name passed to initctl.
		shortName = shortName.toLowerCase();
		shortName = shortName.replaceAll( "\\s", "" );

		String contents = createUpstartScript ( shortName, desc, exec, workingDir, respawn);

		File targetFile = getUpstartScriptFile(shortName);

		FileOutputStream fout = new FileOutputStream( targetFile ); // blindly overwrite

		// Latin-1 encoding turns characters outside that set in desc or exec into '?'.
		fout.write( contents.getBytes("ISO-8859-1"));
		fout.close();

		return targetFile;
	}
	
	private File getUpstartScriptFile ( String shortName ) {
		// When no upstart directory was found, a null parent makes the File resolve the name
		// against the current working directory.
		File upstartDirectory = getUpstartInitDirectory();

		File targetFile = new File ( upstartDirectory, new StringBuffer(shortName).append(".conf").toString() );
		return targetFile;
	}
	
	/**
	 * Applies chmod -R 755 or 644 and then chown root:root; chown sits in finally so it runs even
	 * if chmod throws. Exit codes are logged, not checked.
	 */
	private static void setOwnershipAndPermissions ( File target, boolean executable ) throws InterruptedException, IOException {
		try {
			int retCode = 0;

			if (executable){
				retCode = runCommand("chmod", "-R", "755", target.getCanonicalPath());
			}
			else {
				retCode = runCommand("chmod", "-R", "644", target.getCanonicalPath());
			}
			System.out.println(new StringBuffer ( "[LinuxServiceManager] Completed chmod (").append(retCode).append(")").toString());

		}
		finally {
			// set owner

			int retCode = runCommand("chown", "root:root", target.getCanonicalPath());
			System.out.println(new StringBuffer ( "[LinuxServiceManager] Completed chown (").append(retCode).append(")").toString());
		}
	}
	
	/**
	 * Write an init.d script.
	 */
	private File installInitDScript (
			String shortName,
			String desc,
			String startExec,
			String stopExec,
			String workingDir) throws UnsupportedEncodingException, IOException {
		

		String contents = createInitDScript ( shortName, desc, startExec, stopExec, workingDir );

		// The normalised short name is the file name inside the init.d directory, with the same
		// null-parent behaviour as the upstart file.
		File targetFile = getInitDScript(shortName);

		FileOutputStream fout = new FileOutputStream( targetFile ); // blindly overwrite

		fout.write( contents.getBytes("ISO-8859-1"));
		fout.close();

		return targetFile;
	}

	private File getInitDScript(String shortName) throws IOException {

		File initDDirectory = getInitDDirectory();

		File targetFile = new File ( initDDirectory, shortName );
		// Logs the resolved path, which shows when the directory lookup fell back to the working
		// directory.
		System.out.println(new StringBuffer("Target file = ").append(targetFile.getCanonicalPath()).toString());
		return targetFile;
	}
	
	private String createInitDScript ( String shortName,
			String desc,
			String startExec,
			String stopExec,
			String workingDir ){
		
		// Quoting keeps a working directory containing spaces intact for the cd lines below.
		workingDir = quoteIfRequired(workingDir);
		

		StringBuffer buffer = new StringBuffer();

		buffer.append("#!/bin/bash\n");
		buffer.append(new StringBuffer("# ").append(shortName).append(" Daemon\n").toString());

		// chkconfig reads this line as run levels, start and stop priority, e.g. "# chkconfig:
		// 2345 80 20".
		buffer.append(new StringBuffer("# chkconfig: ").append(startRunLevels_condensed).append(" ").append(startPriority).append(" ").append(stopPriority).append("\n").toString());
		buffer.append(new StringBuffer("# description: ").append(desc).append("\n\n").toString());
		
		
		// LSB header block read by insserv to place the script in the boot order.
		buffer.append("### BEGIN INIT INFO\n");
		buffer.append(new StringBuffer("# Provides: ").append(shortName).append("\n").toString());
		buffer.append("# Required-Start: $local_fs $network $all\n");
		buffer.append("# Required-Stop: $local_fs $network\n");
		buffer.append(new StringBuffer("# Default-Start: ").append(startRunLevels).append("\n").toString());
		buffer.append(new StringBuffer("# Default-Stop: ").append(stopRunLevels).append("\n").toString());
		buffer.append(new StringBuffer("# Short-Description: ").append(shortName).append(" service script\n").toString());
		buffer.append(new StringBuffer("# Description: ").append(desc).append("\n").toString());
		buffer.append("### END INIT INFO\n");
		

		buffer.append("case \"$1\" in\n");

		buffer.append("start)\n");
		buffer.append(new StringBuffer("\tprintf \"%-50s\" \"Starting ").append(shortName).append("\"\n").toString());
		// cd runs before the command so relative paths in startExec resolve against workingDir.
		buffer.append(new StringBuffer("\tcd ").append(workingDir).append("\n").toString());
		buffer.append(new StringBuffer("\t").append(startExec).append("\n").toString());
		buffer.append("\tprintf \"%s\n\" \"Ok\"\n"); // TODO: how do we know if it started okay?
		buffer.append(";;\n");

		buffer.append("stop)\n");
		buffer.append(new StringBuffer("\tprintf \"%-50s\" \"Stopping ").append(shortName).append("\"\n").toString());
		buffer.append(new StringBuffer("\tcd ").append(workingDir).append("\n").toString());
		buffer.append(new StringBuffer("\t").append(stopExec).append("\n").toString());
		buffer.append("\tprintf \"%s\n\" \"Ok\"\n"); // TODO: how do we know if it really stopped okay?
		buffer.append(";;\n");

		// Restart re-invokes the script itself through $0 with stop, then start.
		buffer.append("restart)\n");
		buffer.append("\t$0 stop\n");
		buffer.append("\t$0 start\n");
		buffer.append(";;\n");

		// anything else: print usage information
		buffer.append("*)\n");
		buffer.append("\techo \"Usage: $0 {status|start|stop}\"\n");
		buffer.append("\texit 1\n");
		buffer.append(";;\n");

		buffer.append("esac\n");

		return buffer.toString();

	}
	
	/**
	 * Put quotes around the workingDir if necessary
	 */
	private String quoteIfRequired(String workingDir) {
		// Only a leading double quote is checked, e.g. /opt/test becomes "/opt/test" while
		// "\"/opt/test\"" is returned unchanged; a null argument throws.
		if (workingDir.startsWith("\"")){
			return workingDir;
		}
		return new StringBuffer("\"").append(workingDir).append("\"").toString();
	}


	/**
	 * Create the contents for the upstart script.
	 */
	private String createUpstartScript ( String shortname,
			String desc,
			String exec,
			String workingDir,
			boolean respawn ) {

		StringBuffer buffer = new StringBuffer();

		buffer.append(new StringBuffer("# Upstart script for ").append(shortname).append("\n").toString());
		buffer.append(new StringBuffer("description \"").append(desc).append("\"\n\n").toString());

		buffer.append("# Specify the target run levels\n");
		// Produces e.g. "start on runlevel [2345]" from the condensed digits.
		buffer.append(new StringBuffer("start on runlevel [").append(startRunLevels_condensed).append("]\n").toString());
		buffer.append(new StringBuffer("stop on runlevel [").append(stopRunLevels_condensed).append("]\n\n").toString());

		// When respawn is set, upstart restarts the process if it exits.
		if (respawn){
			buffer.append("# Automatically restart process\n");
			buffer.append("respawn\n\n");
		}

		// use chdir not cd
		buffer.append(new StringBuffer("chdir ").append(workingDir).append("\n").toString());

		// specify the exec to be used
		buffer.append(new StringBuffer("exec ").append(exec).append("\n").toString());

		return buffer.toString();
	}
	

}
