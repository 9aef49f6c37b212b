/*
 * Removes a V3 simple gateway installation directly, without the JW wrapper. A Message built by
 * getUninstallMessage carries the log file path and translation bytes. removeSGInstallation loads
 * those bytes as the global default language bundle and checks write access to the install
 * location. It then shows a cancellable dialog for up to five seconds and, unless cancelled, calls
 * removeNow to delete the start script and remove the service or cron entry for the current OS.
 * Result code 1 or 2 goes to the log, which is always closed.
 */
package com.syrorio.shelp.util;

import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.service.SimpleServiceOutputParser;
import com.syrorio.utils.CronTabUtil;
import utils.stream.ProcessPrinter;
import com.syrorio.utils.message.Message;
import com.quanevik.macos.MacOSServiceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

import jwrapper.logging.ProcessOutputUtil;

import utils.ostools.OS;
import utils.swing.images.ImageLoader;
import utils.vm.VMFork;

/**
 * Uninstaller not using JW wrapper. 
 * Custom visibility methods added into this as well
 */
public class SimpleGatewayUninstallerV3 extends Thread {
	
	public static Message getUninstallMessage(String logFileLocation, byte[] translations) {
		Message message = new Message();
		message.append(logFileLocation);
		message.append(translations);
		return message;
	}
	
	private static ProcessOutputUtil initLog(File logFile) throws FileNotFoundException {
		ProcessOutputUtil outputUtil = new ProcessOutputUtil("SimpleGatewayUninstaller",logFile);
		outputUtil.logMessage(new StringBuffer("Created log file: ").append(logFile.getAbsolutePath()).toString());
		return outputUtil; 
	}
	
	public static void removeSGInstallation(Message message) throws FileNotFoundException {
		ProcessOutputUtil outputUtil = null;
		// The log is opened outside the try, so a failure here escapes as FileNotFoundException
		// and no result is written.
		outputUtil = initLog(new File((String) message.get(0)));
		try {
			byte [] translations = (byte[]) message.get(1);
			// Replaces the static default language source and bundle, which affects every later
			// lookup through Language.
			Language.DEFLANG_SRC = translations;
			Language.DEFLANG = new SafeResourceBundle(new ByteArrayInputStream(Language.DEFLANG_SRC));
			final File installDir = SimpleGateway.getV3InstallLocation();
			// An IOException here is caught below and records result 2.
			if (!SimpleGateway.canWriteToDir(SimpleGateway.getV3InstallLocation())) {
				throw new IOException("SimpleGateway Uninstall: Access Denied.");
			}

			/**
			 * Announce to user that sgateway is being removed, the user may cancel. 
			 */
			outputUtil.logMessage("[SimpleGatewayUninstaller] Showing visibility dialog");
			final SimpleGatewayInstallerV3.CancelListener cl = new SimpleGatewayInstallerV3.CancelListener();
			try {
				final SimpleGatewayVisibilityDialog vv = new SimpleGatewayVisibilityDialog(Language.DEFLANG.getString("PERSISTENT_CONNECTION_REMOVED_TITLE"), 
						Language.DEFLANG.getString("CANCEL"), 
						ImageLoader.getImageIcon("images/48/general/info.png"), 
						Language.DEFLANG.getString("PERSISTENT_CONNECTION_REMOVED_MESSAGE"),
						ImageLoader.getImageIcon("images/16/general/cross.png"));
				cl.vv = vv;
				vv.addActionListener(cl);
				vv.setVisible(true);
				try {
					// wait returns after 5000 ms or earlier if NOTIFY is notified; the dialog is
					// hidden afterwards either way.
					synchronized (cl.NOTIFY) {
						cl.NOTIFY.wait(5 * 1000);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				vv.setVisible(false);
			} catch (Throwable t) {
				outputUtil.logMessage(new StringBuffer("Error showing visibility dialog: ").append(t.getMessage()).toString());
				t.printStackTrace();
			}
			// A cancelled uninstall writes no result code before the log is closed.
			if (!cl.cancelled) {
				removeNow(installDir.getAbsolutePath(), outputUtil);
				outputUtil.writeResult(1);
			}
		} catch (Throwable t) {
			if (outputUtil != null) {
				outputUtil.writeResult(2);
				outputUtil.logMessage(t.getMessage());
				outputUtil.logError(t.getMessage());
				outputUtil.logStackTrace(t);
			}
		} finally {
			if (outputUtil != null) {
				outputUtil.close();
			}
		}
	}
	
	private static void removeNow(String dir, ProcessOutputUtil outputUtil) throws Exception{
		//Attempt to detect install location if the given dir has no start script
		if (!new File(dir+"\\gatewaystart.bat").exists() && !new File(dir+"/gatewaystart.sh").exists()) {
			if (new File("./gatewaystart.sh").exists() || new File(".\\gatewaystart.bat").exists() ) {
				dir = new File(".").getCanonicalPath();
				if (dir.endsWith(File.separator)) {
					dir = dir.substring(0, dir.length() - 1);
				}
			}
			if (new File("../../gatewaystart.sh").exists() || new File("..\\..\\gatewaystart.bat").exists() ) {
				dir = new File(".."+File.separator+".."+File.separator).getCanonicalPath();
				if (dir.endsWith(File.separator)) {
					dir = dir.substring(0, dir.length() - 1);
				}
			}
		} 
		String javaExe = VMFork.getJavaExe();
		Process p;
		if (OS.isWindows()) {
			//remove script
			outputUtil.logMessage("[SimpleGatewayUninstaller] Removing gatewaystart.bat");
			new File(dir+File.separator+"gatewaystart.bat").delete();
			//remove service 
			File simpleServiceFile = new File(dir, "SimpleService.exe");
			// Tries dir, then lib, then service. The last path is used even if it does not exist,
			// and in that case exec fails.
			if (!simpleServiceFile.exists()) {
				//check lib dir		
				simpleServiceFile = new File(dir+File.separator+"lib", "SimpleService.exe");
			}
			if (!simpleServiceFile.exists()) {
				simpleServiceFile = new File(dir+File.separator+"service","SimpleService.exe");
			}
			outputUtil.logMessage("[SimpleGatewayUninstaller] Removing Windows service");
			p = Runtime.getRuntime().exec(new String[] {simpleServiceFile.getAbsolutePath(), "-uninstall", "sgateway.service"}, null, new File(dir));
			new ProcessPrinter(p, System.out, System.out);
			// The parser is attached before waitFor and parses the finished process output.
			SimpleServiceOutputParser out = new SimpleServiceOutputParser(p);
			p.waitFor();
			try {
				out.parse();
			} catch (IOException t) {
				// An IOException is tolerated only when it has a cause whose printed stack trace
				// contains "1060:"; that case is logged as no existing service, and any other case
				// is rethrown.
				Throwable tt = t.getCause();
				if (tt == null) {
					throw t;
				}
				String message = getStacktrace(tt);
				if (message.indexOf("1060:") == -1) {
					throw t;
				}
				outputUtil.logMessage("[SimpleGatewayUninstaller] No existing service found");
			}
		} else if (OS.isMacOS()) {
			// On macOS the cron entry is removed only if cronStart.sh exists. Agent removal output
			// is captured between startLogMessage and endLogMessage.
			File cronFile = new File(dir+"/cron/cronStart.sh");
			if (cronFile.exists()) {
				outputUtil.logMessage("[SimpleGatewayUninstaller] Removing cron entry");
				CronTabUtil.removeRebootCronJob("sh "+dir+"/cron/cronStart.sh");
			}
			outputUtil.startLogMessage();
			MacOSServiceManager.removeAgent("QuaneVikService", outputUtil.getPrintStream());
			outputUtil.endLogMessage();
			outputUtil.logMessage("[SimpleGatewayUninstaller] Stopping service");
			// The stop process is started with dir as its working directory so the relative lib
			// classpath resolves, and it is not awaited before the script is deleted.
			p = Runtime.getRuntime().exec(new String[] {
				javaExe,
				"-cp", "lib"+File.separator+"customer.jar",
				"com.syrorio.sgateway.SimpleGatewayServiceStop"
			}, null, new File(dir));
			new ProcessPrinter(p, System.out, System.out);
			
			outputUtil.logMessage("[SimpleGatewayUninstaller] Removing gatewaystart.sh");
			new File(dir+File.separator+"gatewaystart.sh").delete();
		} else {
			//Stop service
			//remove script
			//remove cron job 
			outputUtil.logMessage("[SimpleGatewayUninstaller] Stopping service");
			p = Runtime.getRuntime().exec(new String[] {
				javaExe,
				"-cp", "lib"+File.separator+"customer.jar",
				"com.syrorio.sgateway.SimpleGatewayServiceStop"
			}, null, new File(dir));
			new ProcessPrinter(p, System.out, System.out);
			
			outputUtil.logMessage("[SimpleGatewayUninstaller] Removing gatewaystart.sh");
			new File(dir+File.separator+"gatewaystart.sh").delete();

			outputUtil.logMessage("[SimpleGatewayUninstaller] Removing cron entry");
			// Unlike macOS, the cron entry is removed without checking that the file exists.
			CronTabUtil.removeRebootCronJob("sh "+dir+"/cron/cronStart.sh");
		}
	}
	
	/**
	 * Renders the full stack trace into a string so removeNow can search it for text.
	 */
	private static String getStacktrace(Throwable t) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		t.printStackTrace(ps);
		return os.toString();
	}
	
}
