/*
 * Installs and starts the gateway service on this machine from a Message whose five entries are
 * built by getInstallMessage. startSGInstallation opens the log, loads the translations, checks
 * that the install location is writable, and shows a dialog that can be cancelled for up to five
 * seconds. If the dialog is not cancelled, it calls installAndLaunchSimpleGateway, which keeps
 * SgSessionKiller running while installAndLaunchSimpleGateway2 does the work. That method removes
 * or stops the old service, copies jars, native files, translations and a JRE, and writes the
 * config. It then registers the service in a way that depends on the platform, which on Linux
 * includes a sudo password prompt and a search for an XAuth file.
 */
package com.syrorio.shelp.util;

import com.syrorio.SafeResourceBundle;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.common.SgSessionKiller;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.service.SimpleServiceOutputParser;
import com.syrorio.utils.CronTabUtil;
import com.syrorio.utils.FileCopyUtil;
import utils.stream.ProcessPrinter;
import com.syrorio.utils.message.Message;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import jwrapper.jwutils.JWSystem;
import jwrapper.logging.ProcessOutputUtil;

import utils.files.PermissionsUtil;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;
import utils.swing.images.ImageLoader;
import utils.vm.VMFork;

/**
 * This class installs SimpleGateway on the client machine.
 */
public class SimpleGatewayInstallerV3
	{
	// Specify whether to always copy the JRE from the installation machine
	private static final boolean ALWAYS_COPY_JRE = true;
	
	/**
	 * Shared between the Swing thread that handles the Cancel button and the installing thread,
	 * which waits on NOTIFY and then reads cancelled.
	 */
	static class CancelListener implements ActionListener
		{
		/**
		 * Read by startSGInstallation after its wait; when true, the installation is skipped and
		 * no result code is written.
		 */
		boolean cancelled = false;
		/**
		 * Must be set before the listener is added to the dialog, because actionPerformed hides it
		 * and would throw on null.
		 */
		SimpleGatewayVisibilityDialog vv;
		/**
		 * Monitor that startSGInstallation waits on for at most five seconds; notifyAll ends that
		 * wait as soon as Cancel is pressed.
		 */
		Object NOTIFY = new Object();
		
		@Override
		public void actionPerformed(ActionEvent e) 
			{
			// Set before notifying, inside the same monitor handoff, so the woken thread sees the
			// cancellation.
			cancelled = true;
			vv.setVisible(false);
			synchronized(NOTIFY)
				{
				NOTIFY.notifyAll();
				}
			}	
		}	

	/**
	 * Prints the full stack trace, including the cause chain and messages, into a string so that
	 * it can be searched for error text, as the uninstall handler does for "1060:".
	 */
	private static String getStacktrace(Throwable t)
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(os);
			t.printStackTrace(ps);
			return os.toString();
		}	
	
	/**
	 * Kill any existing SimpleGateway sessions. Then uninstall or stop the
	 * existing service, copy the installation files and set up and start
	 * the new service.
	 */
	private static void installAndLaunchSimpleGateway(String cacheLocation, String nativeUtilsLocation, 
			String dir, byte[] config, ProcessOutputUtil outputUtil)
		throws Exception
		{
		// Live sessions are ended and waited for before any files are replaced. New sessions are
		// still ended until the installation is done; the services are left alone from then on,
		// so that the new one can start.
		outputUtil.logMessage("Killing any live SG sessions");
		SgSessionKiller.startKillingAllSessionsMMoveAndSgServices(10*60*1000L, true);
		outputUtil.logMessage(new StringBuffer("Waiting until sessions gone (").append(new Date()).append(")").toString());
		SgSessionKiller.waitUntilHasKilled();
		// Started again with false, without waiting, so sessions that appear during the copy are
		// still ended.
		SgSessionKiller.startKillingAllSessionsMMoveAndSgServices(10*60*1000L, false);
		outputUtil.logMessage(new StringBuffer("Sessions are gone (").append(new Date()).append("), launching installation").toString());
		
		try
			{
			installAndLaunchSimpleGateway2(cacheLocation, nativeUtilsLocation, dir, config, outputUtil);
			// Called on success and on failure alike; in the failure case the original exception
			// is rethrown unchanged.
			SgSessionKiller.stopKillingSessions();
			}
		catch(Exception t)
			{
			SgSessionKiller.stopKillingSessions();
			throw t;
			}
		}

	/**
	 * Runs the installation steps in order: stop or uninstall the old service, copy files, pick
	 * the java executable, write the config, then register and start the service in a way that
	 * depends on the platform.
	 */
	private static void installAndLaunchSimpleGateway2(String cacheLocation, String nativeUtilsLocation, 
			String dir, byte[] config, ProcessOutputUtil outputUtil)
		throws Exception
		{
		// Built with String.valueOf, so a null dir gives "null/lib" instead of throwing here.
		String dirlib = new StringBuffer(String.valueOf(dir)).append(File.separator).append("lib").toString();
				
		File workingDir = new File(dir);
		// Java of the running VM; replaced by the copied JRE's java when copyJRE returns a path.
		String javaExe = VMFork.getJavaExe();
		
		// The uninstall uses SimpleService.exe from nativeUtilsLocation, or from cacheLocation
		// when it is missing there; newSimpleServiceFile is the copy placed in dir later and used
		// to install.
		File oldSimpleServiceFile = new File(nativeUtilsLocation, "SimpleService.exe");
		File newSimpleServiceFile = new File(dir, "SimpleService.exe");
		if(!oldSimpleServiceFile.exists())
			oldSimpleServiceFile = new File(cacheLocation, "SimpleService.exe");
				
		// Stop or remove an existing service.
			try
				{
					File targetDir = new File(dir);
					// A missing target directory means a first install, so nothing is stopped or
					// removed.
					if(targetDir.exists())
						{
						if(OS.isWindows())
							{
							outputUtil.logMessage("Removing existing Windows service");
							// Runs "SimpleService.exe -uninstall sgateway.service" in dir. The
							// parser is attached before waitFor and parsed afterwards; its errors
							// reach the catch below.
							Process p = Runtime.getRuntime().exec(
									new String[]{ oldSimpleServiceFile.getAbsolutePath(), "-uninstall", "sgateway.service" }, 
									null, 
									new File(dir));
							SimpleServiceOutputParser output = new SimpleServiceOutputParser(p);
				
							p.waitFor();
							
							output.parse();
							}
						else
							{
							// Stops the old gateway service (if it exists).
							outputUtil.logMessage("Stopping existing service");
							// Uses the old lib/customer.jar already in dir, run with the current
							// VM's java; ProcessPrinter gets System.out for both output streams.
							Process launchProcess = Runtime.getRuntime().exec(
									new String[]{javaExe, "-cp", "lib/customer.jar", "com.syrorio.sgateway.SimpleGatewayServiceStop"}, 
									null, 
									workingDir);
							new ProcessPrinter(launchProcess, System.out, System.out);
							launchProcess.waitFor();
							outputUtil.logMessage("    - Service stopped.");
							}
	
						}
				}
			catch(Throwable t)
				{
					t.printStackTrace();
					Throwable tt;
					tt = t.getCause();
					String message;
					// Without a cause there is nothing to match against 1060, so the error is
					// always reported as an uninstall failure.
					if(tt == null)
						{
						IOException ex = new IOException(new StringBuffer(String.valueOf(Language.DEFLANG.getString("SG_INSTALLER_FAILED_UNINSTALL_SERVICE"))).append(": ").append(t.getMessage()).toString());
						ex.initCause(tt);
						throw ex;
						}
					// The cause's printed trace includes its message, so a cause such as "...
					// 1060: ..." is matched and treated as no existing service.
					message = getStacktrace(tt);
					
					// Error 1060 means the service does not exist
					if(message.indexOf("1060:") == -1)
						{
						IOException ex = new IOException(new StringBuffer(String.valueOf(Language.DEFLANG.getString("SG_INSTALLER_FAILED_UNINSTALL_SERVICE"))).append(": ").append(t.getMessage()).toString());
						ex.initCause(tt);
						throw ex;
						}
					else
						{
						// Installation continues as if the old service had been removed.
						outputUtil.logMessage("No service to remove");
						}	
				}
		
		outputUtil.logMessage("Copying installation files");
		File dirLibFile = new File(dirlib);
		// When customer.jar is present in cacheLocation it is copied from JWSystem.getAppFolder()
		// into lib; otherwise it is copied from nativeUtilsLocation. liquidlnf.jar follows the
		// same rule.
		if(new File(cacheLocation, "customer.jar").exists())
			FileCopyUtil.copyFile("customer.jar", JWSystem.getAppFolder(), dirLibFile);
		else
			FileCopyUtil.copyFile("customer.jar", nativeUtilsLocation, dirlib);
		if(new File(cacheLocation, "liquidlnf.jar").exists())
			FileCopyUtil.copyFile("liquidlnf.jar", JWSystem.getAppFolder(), dirLibFile);
		else
			FileCopyUtil.copyFile("liquidlnf.jar", nativeUtilsLocation, dirlib);
		
		// SimpleService.exe goes into dir itself, not lib, with the same source order as the
		// uninstall lookup above.
		if(new File(nativeUtilsLocation, "SimpleService.exe").exists())
			FileCopyUtil.copyFile("SimpleService.exe", nativeUtilsLocation, dir);
		else
			FileCopyUtil.copyFile("SimpleService.exe", cacheLocation, dir);
		
		// Native libraries and helper executables for Windows, Linux and macOS are all copied to
		// lib, whatever the current OS.
		FileCopyUtil.copyFile("utils_wnative.dll", nativeUtilsLocation, dirlib);
		FileCopyUtil.copyFile("utils_wnative64.dll", nativeUtilsLocation, dirlib);
		
		FileCopyUtil.copyFile("libutils_lnative.so", nativeUtilsLocation, dirlib);
		FileCopyUtil.copyFile("libutils_lnative64.so", nativeUtilsLocation, dirlib);
		
		FileCopyUtil.copyFile("libutils_mnative.jnilib", nativeUtilsLocation, dirlib);
		FileCopyUtil.copyFile("libutils_mnative64.jnilib", nativeUtilsLocation, dirlib);

		FileCopyUtil.copyFile("libutils_m_lion_native.jnilib", nativeUtilsLocation, dirlib);
		FileCopyUtil.copyFile("libutils_m_lion_native64.jnilib", nativeUtilsLocation, dirlib);
		
		FileCopyUtil.copyFile("elevatesh.exe", nativeUtilsLocation, dirlib);
		FileCopyUtil.copyFile("elevatesh_mac", nativeUtilsLocation, dirlib);
		FileCopyUtil.copyFile("shcad.exe", nativeUtilsLocation, dirlib);
		FileCopyUtil.copyFile("SessionLauncher.exe", nativeUtilsLocation, dirlib);
		
		outputUtil.logMessage("Copying translations");
		// Writes the translation bytes loaded by startSGInstallation to
		// dir/default_translation.txt.
		FileCopyUtil.storeBytesToFile(Language.DEFLANG_SRC, "default_translation.txt", dir);
		
		// Copy JRE files (if applicable)
		String javaHome = copyJRE(new File(dir, "jre"));
		// copyJRE returns null on any failure, in which case javaExe stays the running VM's java.
		if(javaHome != null)
			javaExe = VMFork.getJavaExe(javaHome);
		
		outputUtil.logMessage("Writing service configuration file");
		// Config bytes are written unchanged to the location given by SimpleGatewayConfig,
		// replacing any earlier file.
		FileOutputStream fout = new FileOutputStream(SimpleGatewayConfig.getConfigLocation());
		fout.write(config);
		fout.close();

			
		// Set up the java start command.
		if(OS.isWindows())
			{
			String path;
			path = dir;
	
			// Normalises separators, then strips one trailing separator; for example "C:/sg/"
			// becomes "C:\sg\" and then "C:\sg" on Windows.
			path = path.replace('\\', File.separatorChar);
			path = path.replace('/', File.separatorChar);
			if(path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			if(path.endsWith("\\"))
				path = path.substring(0, path.length() - 1);		

			// Service description for SimpleService: KEY:VALUE lines ended by a blank line.
			// CMDLINE uses the unquoted javaExe, while the .bat files below use the quoted form.
			StringBuffer sb = new StringBuffer();
			sb.append("NAME:QuaneVikSimpleGatewayService\n");
			sb.append("DISPLAYNAME:QuaneVik SimpleGateway Service\n");
			sb.append("DESCRIPTION:QuaneVik installed SimpleGateway Service\n");
			sb.append(new StringBuffer("WORKINGDIR:").append(path).append("\n").toString());
			sb.append(new StringBuffer("CMDLINE:").append(javaExe).append(" -cp lib\\customer.jar com.syrorio.sgateway.SimpleGatewayService\n").toString());
			sb.append("AUTORESTART:yes\n");
			sb.append("INTERACTIVE:yes\n");
			sb.append("\n");
			
			// Quotes the java path for batch files so that a path with spaces stays a single
			// token; a path that already starts with a quote is left as it is.
			String javaExeWQ = javaExe;
			if(!javaExe.startsWith("\""))
				javaExeWQ = new StringBuffer("\"").append(javaExe).append("\"").toString();
				
			outputUtil.logMessage("Writing Windows service file");
			new File(new StringBuffer(String.valueOf(dir)).append(File.separator).append("sgateway.service").toString()).delete();
			fout = new FileOutputStream(new StringBuffer(String.valueOf(dir)).append(File.separator).append("sgateway.service").toString());
			fout.write(sb.toString().getBytes());
			fout.close();
			
			// These helper batch files run SimpleService through lib\elevatesh.exe; the install
			// below runs SimpleService directly.
			fout = new FileOutputStream(new StringBuffer(String.valueOf(dir)).append(File.separator).append("installservice.bat").toString());
			fout.write("cmd.exe /c lib\\elevatesh.exe SimpleService.exe -install sgateway.service".getBytes());
			fout.close();

			fout = new FileOutputStream(new StringBuffer(String.valueOf(dir)).append(File.separator).append("removeservice.bat").toString());
			fout.write("cmd.exe /c lib\\elevatesh.exe SimpleService.exe -uninstall sgateway.service".getBytes());
			fout.close();

			fout = new FileOutputStream(new StringBuffer(String.valueOf(dir)).append(File.separator).append("gatewaystart.bat").toString());
			fout.write(new StringBuffer(String.valueOf(javaExeWQ)).append(" -cp lib\\customer.jar com.syrorio.sgateway.SimpleGatewayService\n").toString().getBytes());
			fout.close();

			fout = new FileOutputStream(new StringBuffer(String.valueOf(dir)).append(File.separator).append("gatewaystop.bat").toString());
			fout.write(new StringBuffer(String.valueOf(javaExeWQ)).append(" -cp lib\\customer.jar com.syrorio.sgateway.SimpleGatewayServiceStop\n").toString().getBytes());
			fout.close();
			
			try
				{
					outputUtil.logMessage("Installing Windows service");
					// Installs from the freshly copied SimpleService.exe in dir; any failure,
					// including one from parsing its output, becomes an IOException carrying the
					// localized message.
					Process p = Runtime.getRuntime().exec(
							new String[]{ newSimpleServiceFile.getAbsolutePath(), "-install", "sgateway.service" }, 
							null, 
							new File(dir));
					SimpleServiceOutputParser output = new SimpleServiceOutputParser(p);
					p.waitFor();
					output.parse();
				}
			catch(Throwable t)
				{
				IOException ex = new IOException(new StringBuffer(String.valueOf(Language.DEFLANG.getString("SG_INSTALLER_FAILED_INSTALL_SERVICE"))).append(": ").append(t.getMessage()).toString());
				ex.initCause(t);
				throw ex;
				}
			}
		else if(OS.isMacOS())
			{
			// The start script ends with & so the service runs in the background; the stop script
			// runs the stop class in the foreground.
			File startScript = new File(workingDir, "gatewaystart.sh");
			fout = new FileOutputStream(startScript);
			fout.write(new StringBuffer(String.valueOf(javaExe)).append(" -cp lib/customer.jar com.syrorio.sgateway.SimpleGatewayService &\n").toString().getBytes());
			fout.close();

			File stopScript = new File(workingDir, "gatewaystop.sh");
			fout = new FileOutputStream(stopScript);
			fout.write(new StringBuffer(String.valueOf(javaExe)).append(" -cp lib/customer.jar com.syrorio.sgateway.SimpleGatewayServiceStop\n").toString().getBytes());
			fout.close();
			
			
			outputUtil.logMessage("Stopping existing service");
			// Stops any running service with the jar just copied, then makes the install directory
			// readable for all users.
			Process launchProcess = Runtime.getRuntime().exec(
					new String[]{javaExe, "-cp", "lib/customer.jar", "com.syrorio.sgateway.SimpleGatewayServiceStop"}, 
					null, 
					workingDir);
			new ProcessPrinter(launchProcess, System.out, System.out);
			launchProcess.waitFor();
			outputUtil.logMessage("    - Service stopped.");
			
			PermissionsUtil.setReadableForAll(new File(dir).getAbsolutePath());
			
			outputUtil.logMessage("Installing Launch Agent");
			outputUtil.startLogMessage();
			outputUtil.endLogMessage();
			outputUtil.logMessage("    - Agent installed.");
			}
		else
			{
			// Scripts are written to dir plus "/", the same content as on macOS.
			fout = new FileOutputStream(new StringBuffer(String.valueOf(dir)).append("/gatewaystart.sh").toString());
			fout.write(new StringBuffer(String.valueOf(javaExe)).append(" -cp lib/customer.jar com.syrorio.sgateway.SimpleGatewayService &\n").toString().getBytes());
			fout.close();
			fout = new FileOutputStream(new StringBuffer(String.valueOf(dir)).append("/gatewaystop.sh").toString());
			fout.write(new StringBuffer(String.valueOf(javaExe)).append(" -cp lib/customer.jar com.syrorio.sgateway.SimpleGatewayServiceStop\n").toString().getBytes());
			fout.close();
			
			// Stops the old gateway service (if it exists).
			outputUtil.logMessage("Stopping existing service");
			Process launchProcess = Runtime.getRuntime().exec(
					new String[]{javaExe, "-cp", "lib/customer.jar", "com.syrorio.sgateway.SimpleGatewayServiceStop"}, 
					null, 
					new File(dir));
			new ProcessPrinter(launchProcess, System.out, System.out);
			// Waits for the stop to finish before the new service is launched, so the two do not
			// overlap.
			launchProcess.waitFor();
			
			
			// Launches the new gateway service.
			outputUtil.logMessage("Starting new service");
			// Not waited on: the service process keeps running while the installer goes on to set
			// up cron.
			launchProcess = Runtime.getRuntime().exec(
					new String[]{javaExe, "-cp", "lib/customer.jar", "com.syrorio.sgateway.SimpleGatewayService"}, 
					null, 
					new File(dir));
			new ProcessPrinter(launchProcess, System.out, System.out);
			try
				{
				outputUtil.logMessage("Adding cron entry");
				// The cron directory is created under dir; cronStart.sh is the script that the
				// reboot job runs.
				File cronDirectory = new File(new StringBuffer(String.valueOf(dir)).append("/cron").toString());
				cronDirectory.mkdirs();
				
				fout = new FileOutputStream(new StringBuffer(String.valueOf(dir)).append("/cron/cronStart.sh").toString());
				// Only on Linux does the script export DISPLAY=:0 and an XAUTHORITY path, so that
				// a service started at reboot can reach the X display.
				if(OS.isLinux())
					{
					fout.write("export DISPLAY=:0\n".getBytes());
					// A candidate XAuth path is taken from the "ps a" output: CharStack moves to
					// after an 'X', then after "-auth ", skips whitespace and takes the next text.
					// The result is verified with sudo below.
					String[] cmds = new String[]{ "ps", "a" };
					String psOutput = RunCommandGetOutput.runCommandGetOutput(cmds)[0];
					CharStack s = new CharStack(psOutput);
					s.popUntil('X', false);
					s.popUntil("-auth ", false);
					s.popWhitespace();
					
					String xAuthPath = s.popText(true);
					
					// Now check for the XAuth location
					char[] sudoPassword = null;
					boolean correctPassword = false;
					
					// Asks again until the password is accepted or the user cancels (null).
					// Probing /tmp, which exists on Unix systems, separates a rejected password
					// from a missing file.
					do
						{
						sudoPassword = getSudoPassword(outputUtil);
						if(sudoPassword != null)
							{
							try
								{
								// The boolean result is ignored: any outcome other than
								// IncorrectPasswordException counts as an accepted password.
								checkSudoFileExists(sudoPassword, "/tmp", outputUtil);
								
								// If we got here, then we know the password is OK
								correctPassword = true;
								}
							catch(IncorrectPasswordException ex)
								{
								outputUtil.logMessage("[SG Install] Sudo password incorrect. Asking again...");
								correctPassword = false;
								}
							}
						}
					while(sudoPassword != null && !correctPassword);
					
					if(sudoPassword != null)
						{
						outputUtil.logMessage("[SG Install] Checking XAuth locations...");
						// If the path from ps is not found, six common display-manager paths are
						// tried in order.
						if(!checkSudoFileExists(sudoPassword, xAuthPath, outputUtil))
							{
							outputUtil.logMessage("[SG Install] Failed. Trying some common locations...");

							xAuthPath = null;
							String[] sudoLocations = new String[]
								{
								"/var/gdm/:0.Xauth",
								"/var/lib/gdm/:0.Xauth",
								"/var/kdm/:0.Xauth",
								"/var/lib/kdm/:0.Xauth",
								"/var/xdm/:0.Xauth",
								"/var/lib/xdm/:0.Xauth"
								};
							
							// The loop condition stops at the first path that exists.
							for(int i=0;i<sudoLocations.length&&xAuthPath == null;i++)
								{
								String path = sudoLocations[i];
								if(checkSudoFileExists(sudoPassword, path, outputUtil))
									{
									xAuthPath = path;
									}
								}
							}
						
						// With no path found, the user is warned, XAUTHORITY is exported empty and
						// the installation still goes on.
						if(xAuthPath == null)
							{
							outputUtil.logMessage("[SG Install] Warning: XAuth is not set.");
							JOptionPane.showMessageDialog(
									null, 
									new StringBuffer(String.valueOf(Language.DEFLANG.getString("NO_XAUTH_SET"))).append("\n\n").append(Language.DEFLANG.getString("NO_XAUTH_SET2")).toString(), 
									Language.DEFLANG.getString("NO_XAUTH_SET_TITLE"), 
									JOptionPane.WARNING_MESSAGE, 
									ImageLoader.getImageIcon("images/48/general/warning.png")); 
							fout.write("export XAUTHORITY=\n".getBytes());
							}
						else
							{
							fout.write(new StringBuffer("export XAUTHORITY=").append(xAuthPath).append("\n").toString().getBytes());
							}
						}
					else
						{
						// Same outcome when the password prompt is cancelled: a warning, an empty
						// XAUTHORITY, and the cron job is still added.
						outputUtil.logMessage("[SG Install] Warning: XAuth is not set - password not provided.");					
						JOptionPane.showMessageDialog(
								null, 
								new StringBuffer(String.valueOf(Language.DEFLANG.getString("NO_XAUTH_SET"))).append("\n\n").append(Language.DEFLANG.getString("NO_XAUTH_SET2")).toString(), 
								Language.DEFLANG.getString("NO_XAUTH_SET_TITLE"), 
								JOptionPane.WARNING_MESSAGE, 
								ImageLoader.getImageIcon("images/48/general/warning.png")); 
						fout.write("export XAUTHORITY=\n".getBytes());
						}
	
					
					fout.write(new StringBuffer("cd ").append(dir).append("\n").toString().getBytes());
					

					// The jar path is absolute and all output goes to cron/cron.log, so the script
					// works from the cron environment.
					fout.write(new StringBuffer(String.valueOf(javaExe)).append(" -cp ").append(dir).append("/lib/customer.jar com.syrorio.sgateway.SimpleGatewayService > ").append(dir).append("/cron/cron.log 2>&1\n").toString().getBytes());
					
					
					outputUtil.logMessage("[SG Install] Installing reboot service");
					// The Linux reboot job is added for root using the sudo password; other
					// systems call addRebootCronJob with the command only.
					CronTabUtil.addRebootCronJob("root", sudoPassword, new StringBuffer("sh ").append(dir).append("/cron/cronStart.sh").toString());
					outputUtil.logMessage("[SG Install] Installed Reboot Service.");
					}
				else
					{
					fout.write(new StringBuffer("cd ").append(dir).append("\n").toString().getBytes());
					fout.write(new StringBuffer(String.valueOf(javaExe)).append(" -cp ").append(dir).append("/lib/customer.jar com.syrorio.sgateway.SimpleGatewayService > ").append(dir).append("/cron/cron.log 2>&1\n").toString().getBytes());
					outputUtil.logMessage("[SG Install] Installing reboot service");
					CronTabUtil.addRebootCronJob(new StringBuffer("sh ").append(dir).append("/cron/cronStart.sh").toString());				
					outputUtil.logMessage("[SG Install] Installed Reboot Service.");
					}
				
				fout.flush();
				}
			catch(Throwable t)
				{
				// Any failure while setting up cron, including the ps call and the password
				// prompts, is logged and rethrown as an IOException with the install-failed
				// message.
				outputUtil.logMessage(new StringBuffer("Unable to install CRON service: ").append(t.getMessage()).toString());	
				outputUtil.logError(new StringBuffer("Unable to install CRON service: ").append(t.getMessage()).toString());	
				t.printStackTrace();
				IOException ex = new IOException(Language.DEFLANG.getString("SG_INSTALLER_FAILED_INSTALL_SERVICE"));
				ex.initCause(t);
				throw ex;
				}
			}
		}

	/**
	 * Copies the running VM's java.home into targetDirectory and returns the java home the service
	 * should use, or null if anything throws.
	 */
	private static String copyJRE(File targetDirectory)
		{
		try
			{
			File javaHome = new File(System.getProperty("java.home"));
			System.out.println(new StringBuffer("[SG Install] Utilising JavaHome: ").append(javaHome).toString());
			
			if(OS.isMacOS())
				{
				// On macOS the target is deleted and recreated, and then the parent of java.home
				// is copied with a trailing separator. With cp -R this copies its contents into
				// the target, so the result is target/<name of java.home>.
				File parentJavaHome = javaHome.getParentFile();
				Process pp = Runtime.getRuntime().exec(
						new String[]{ "rm", "-fR", targetDirectory.getAbsolutePath()} );
				new ProcessPrinter(pp, System.out, System.err);
				pp.waitFor();
				System.out.println("[SG Install] Recreating target directory");
				targetDirectory.mkdirs();
				
				pp = Runtime.getRuntime().exec(
						new String[]{ "cp", "-R", new StringBuffer(String.valueOf(parentJavaHome.getAbsolutePath())).append(File.separator).toString(), targetDirectory.getAbsolutePath()} );
				new ProcessPrinter(pp, System.out, System.err);
				pp.waitFor();
				
				return new File(targetDirectory, javaHome.getName()).getAbsolutePath();
				}
			else
				{
				System.out.println("[SG Install] Installing appropriate JRE files.");
				// On other systems java.home itself is copied, so the target is the new java home.
				FileCopyUtil.fastCopyFiles(javaHome, targetDirectory);
				
				try
					{
					// On Linux bin/java is marked executable; a failure here is only logged and
					// the target path is still returned.
					if(OS.isLinux())
						{
						System.out.println("[SG Install] Setting bin/java to be executable.");
						File binDirectory = new File(targetDirectory, "bin");
						if(binDirectory != null)
							{
							PermissionsUtil.setExecutableForMe(new File(binDirectory, "java"));
							}

						}
					}
				catch(Throwable t)
					{
					System.out.println("[SG Install] Could not set java to be executable.");
					t.printStackTrace();
					}
				}
			
			return targetDirectory.getAbsolutePath();
			}
		catch(Throwable t)
			{
			System.out.println(new StringBuffer("[SimpleGatewayInstaller] Copy JRE failed (").append(t.getMessage()).append(")").toString());
			t.printStackTrace();
			return null;
			}
		}
	
	
	/**
	 * Builds a fresh modal prompt on each call; returns the field's characters on OK, and null on
	 * Cancel or when the dialog is closed.
	 */
	private static char[] getSudoPassword(ProcessOutputUtil outputUtil)
		{
		outputUtil.logMessage("[SG Install] Requesting SUDO password...");

		JLabel mainLabel = new JLabel(new StringBuffer("<html>").append(Language.DEFLANG.getString("SUDO_MESSAGE")).append("<br><br></html>").toString());
		JLabel noteLabel = new JLabel(new StringBuffer("<html><br>").append(Language.DEFLANG.getString("SUDO_NOTE")).append("</html>").toString());
		JPasswordField jpf = new JPasswordField();
		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new BorderLayout());
		messagePanel.add(new JLabel(new StringBuffer(String.valueOf(Language.DEFLANG.getString("SUDO_PASSWORD"))).append(": ").toString()), BorderLayout.WEST);
		messagePanel.add(jpf, BorderLayout.CENTER);
		messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 30));
		int retval = JOptionPane.showConfirmDialog(
				null, 
				new Object[]{ mainLabel, messagePanel, noteLabel}, 
				Language.DEFLANG.getString("SUDO_TITLE"), 
				JOptionPane.OK_CANCEL_OPTION); 
		if(retval == JOptionPane.OK_OPTION)
			{
			outputUtil.logMessage("[SG Install] Got Password.");
			return jpf.getPassword();
			}
		else
			{
			return null;
			}
		}
	
	/**
	 * cmd is run through sh -c, so it is parsed by the shell and callers must quote any path in
	 * it. The password is written with a trailing newline and then stdin is closed.
	 */
	private static Process runProcessWithPassword(char[] password, String cmd)
		throws IOException
		{
		// The password goes to sudo on standard input so it never appears on a command line
		Process p = Runtime.getRuntime().exec(
				new String[]{ "sh", "-c", new StringBuffer("sudo -S ").append(cmd).toString() });
		try
			{
			OutputStream in = p.getOutputStream();
			in.write(new StringBuffer(new String(password)).append("\n").toString().getBytes());
			in.flush();
			in.close();
			}
		catch(IOException e)
			{
			// The process may already have exited without reading its input
			}
		return p;
		}
	
	/**
	 * Returns true when "sudo ls" on the path exits with 0. It throws IncorrectPasswordException
	 * when stderr shows sudo rejected the password, and returns false for other failures or
	 * errors.
	 */
	private static boolean checkSudoFileExists(char[] password, String authPath, ProcessOutputUtil outputUtil)
		throws IncorrectPasswordException
		{
		try
			{
			outputUtil.logMessage("[SG Install] Executing sudo process.");
			// Quote the path so it is passed to ls as a single literal argument
			Process p = runProcessWithPassword(password, new StringBuffer("ls '").append(String.valueOf(authPath).replace("'", "'\\''")).append("'").toString());
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ByteArrayOutputStream berr = new ByteArrayOutputStream();
			// Output is collected into memory buffers; only stderr is examined below.
			new ProcessPrinter(p, bout, berr);
			outputUtil.logMessage("[SG Install] Waiting for result.");

			int result = p.waitFor();

			bout.flush();
			berr.flush();
			bout.toString();
			String stderr = berr.toString();

			if(result == 0)
				{
				return true;
				}
			else
				{
				outputUtil.logMessage(new StringBuffer("[SG Install] failed with output: ").append(stderr).append("\n").toString());
				// indexOf differs from lastIndexOf only when "Password:" occurs at least twice,
				// which happens when sudo prompts again.
				if(stderr.indexOf("Password:") != -1 && stderr.indexOf("Password:") != stderr.lastIndexOf("Password:"))
					{
					// This is possibly an incorrect password:
					throw new IncorrectPasswordException();
					}
				// A stderr containing "Sorry" is also treated as a rejected password.
				if(stderr.indexOf("Sorry") != -1)
					{
					throw new IncorrectPasswordException();
					}
				return false;
				}
			}
		catch(Throwable t)
			{
			// Rethrown so that the password signal survives the catch-all, which otherwise turns
			// every error into false.
			if(t instanceof IncorrectPasswordException)
				throw (IncorrectPasswordException) t;

			outputUtil.logMessage(new StringBuffer("Could not check status of file: ").append(authPath).toString());
			t.printStackTrace();
			return false;
			}
		}
	
	/**
	 * Signals that sudo rejected the password; caught by the prompt loop, which then asks again.
	 */
	static class IncorrectPasswordException
		extends Exception
		{
		}
	
	/**
	 * The order of entries is the contract that startSGInstallation reads by index: 0 config, 1
	 * cache dir, 2 libs dir, 3 log file path, 4 translations.
	 */
	public static Message getInstallMessage(byte[] configbytes, 
			String cacheDir, String libsDir, String logFileLocation, byte[] translations)
		{
		Message message = new Message();
		message.append(configbytes);
		message.append(cacheDir);
		message.append(libsDir);
		message.append(logFileLocation);
		message.append(translations);

		return message;
		}
	
	/**
	 * The log is opened first from entry 3; if that fails, the exception reaches the caller and no
	 * result is written. Failures after that are logged with result 2 and are not rethrown.
	 */
	public static void startSGInstallation(Message message) throws Throwable
		{
		ProcessOutputUtil outputUtil = null;
		outputUtil = initLog(new File((String) message.get(3)));
		
		try
			{
			byte[] configbytes = (byte[]) message.get(0);
			String cacheDir = (String) message.get(1);
			String libsDir = (String) message.get(2);		
			byte[] translations = (byte[]) message.get(4);
			
			// Replaces the shared translations before any localized text is looked up; the same
			// bytes are later written to the install directory.
			Language.DEFLANG_SRC = translations;
			Language.DEFLANG = new SafeResourceBundle(new ByteArrayInputStream(Language.DEFLANG_SRC));
			
			File installDir = SimpleGateway.getV3InstallLocation();
			// Writability is checked before any dialog appears, so a denied location fails at once
			// with result 2.
			if(!SimpleGateway.canWriteToDir(SimpleGateway.getV3InstallLocation()))
				{
				throw new IOException("SimpleGateway Install: Access Denied.");
				}
			
			// Show a cancel dialog
			outputUtil.logMessage("Showing visibility dialog");
			CancelListener cl = new CancelListener();
			try
				{
					// Errors while showing the dialog are only logged; cancelled stays false and
					// the installation proceeds.
					SimpleGatewayVisibilityDialog vv= new SimpleGatewayVisibilityDialog(Language.DEFLANG.getString("PERSISTENT_CONNECTION_TITLE"), Language.DEFLANG.getString("CANCEL"), ImageLoader.getImageIcon("images/48/general/warning.png"), Language.DEFLANG.getString("PERSISTENT_CONNECTION_MESSAGE"), ImageLoader.getImageIcon("images/16/general/cross.png"));
					cl.vv = vv;
					vv.addActionListener(cl);
					vv.setVisible(true);
					try
						{
						synchronized(cl.NOTIFY)
							{
							// Waits at most 5000 ms; Cancel ends the wait early. cancelled is
							// checked afterwards in any case.
							cl.NOTIFY.wait(5*1000);
							}
						}
					catch(Throwable t)
						{
						t.printStackTrace();
						}
					vv.setVisible(false);
			
				}
			catch(Throwable t)
				{
				outputUtil.logMessage(new StringBuffer("Error showing visibility dialog: ").append(t.getMessage()).toString());
				t.printStackTrace();
				}
			if(!cl.cancelled)
				{
				installAndLaunchSimpleGateway(cacheDir, libsDir, installDir.getAbsolutePath(), configbytes, outputUtil);
		
				// Result 1 marks success; 2 is written on any failure below.
				outputUtil.writeResult(1);
				}
			}
		catch(Throwable t)
			{
			if(outputUtil != null)
				{
				outputUtil.writeResult(2);
				outputUtil.logMessage(t.getMessage());
				outputUtil.logError(t.getMessage());
				outputUtil.logStackTrace(t);
				}
			}
		finally
			{
			if(outputUtil != null)
				{
				outputUtil.close();
				}
			}
		}
	
	/**
	 * Creates the log under the name "SimpleGatewayInstaller"; FileNotFoundException from an
	 * unusable path is passed to the caller.
	 */
	private static ProcessOutputUtil initLog(File logFile)
		throws FileNotFoundException
		{
		ProcessOutputUtil output = new ProcessOutputUtil("SimpleGatewayInstaller", logFile);
		output.logMessage(new StringBuffer("Created log file: ").append(logFile.getAbsolutePath()).toString());
		return output;
		}
	}
