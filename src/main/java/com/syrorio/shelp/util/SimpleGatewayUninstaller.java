/*
 * Uninstalls the simple gateway silently by launching the JW all-platforms wrapper with properties
 * that request a silent, UI-less uninstall, then optionally waits for the wrapper's log poller to
 * report a result. Settings come either from direct constructor arguments or from a Message whose
 * fields are in the order update URL, log file path, supported languages. Only the Message
 * constructor opens a log, and every logging helper checks for it. uninstallSimpleGateway wraps
 * the work, writes result code 1 or 2 to the log and closes it.
 */
package com.syrorio.shelp.util;

import com.syrorio.utils.message.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;

import jwrapper.allplatformwrapper.AllPlatformWrapper;
import jwrapper.jwutils.JWSystem;
import jwrapper.logging.LogPoller;
import jwrapper.logging.ProcessOutputUtil;
import jwrapper.logging.ProcessResult;

public class SimpleGatewayUninstaller {

	/**
	 * message format
	 * string: update url
	 * string: audit log filename
	 * string: supported languages
	 */
	
	private String updateURL;
	private ProcessOutputUtil outputUtil = null;
	private String supportedLanguages;
	
	/**
	 * Default constructor, no log file is written.
	 * @param updateURL update URL
	 * @param supportedLanguages supported languages
	 * @throws Exception for exceptions.
	 */
	public SimpleGatewayUninstaller(String updateURL, String supportedLanguages) throws Exception {
		this.updateURL = updateURL;
		this.supportedLanguages = supportedLanguages;
	}
	
	/**
	 * Constructor from message - from message format
	 * @param installMessage
	 * @throws Exception Method error
	 */
	public SimpleGatewayUninstaller(Message installMessage) throws Exception {
		// Fields are read by index 0, 1 and 2, so the order must match getUninstallMessageFor,
		// which appends URL, log file, then languages.
		this.updateURL = installMessage.getAsString(0);
		String logFileLocation = installMessage.getAsString(1);
		// If the log file cannot be opened, the FileNotFoundException propagates and no instance
		// is created.
		this.outputUtil = initLog(new File(logFileLocation));
		this.supportedLanguages = installMessage.getAsString(2);
	}
	
	private static ProcessOutputUtil initLog(File logFile) throws FileNotFoundException {
		ProcessOutputUtil outputUtil = new ProcessOutputUtil("SimpleGatewayUninstaller",logFile);
		outputUtil.logMessage(new StringBuffer("Created log file: ").append(logFile.getAbsolutePath()).toString());
		return outputUtil; 
	}
	
	public static String getSGUpdateURL() {
		String updateURL = JWSystem.getUpdateURL();
		int doubleSlash = updateURL.indexOf("://");
		int nextSlash = updateURL.indexOf('/', doubleSlash + 3);
		if (nextSlash != -1) {
			updateURL = updateURL.substring(0, nextSlash);
		}
		updateURL = new StringBuffer(updateURL).append("/access").toString();
		return updateURL;
	}
	
	/**
	 * Appends URL, log file, languages in the order the Message constructor reads them, which
	 * differs from this method's parameter order.
	 */
	public static Message getUninstallMessageFor(String updateURL, String supportedLanguages, String logFileToWriteTo) {
		Message m = new Message();
		m.append(updateURL);
		m.append(logFileToWriteTo);
		m.append(supportedLanguages);
		return m;
	}
	
	/**
	 * @param waitForResult - if false only launch and do not wait for
	 * result and simply return
	 * @see ProcessResult
	 */
	public void uninstallSimpleGateway(boolean waitForResult) {
		// Result code 1 is written only if no Throwable escapes; any failure, including timeout,
		// writes 2. The log is closed in every case.
		try {
			doUninstallSimpleGateway(waitForResult);
			if (outputUtil != null) {
				outputUtil.writeResult(1);
			}
		} catch (Throwable t) {
			error(t.getMessage());
			stacktrace(t);
			if (outputUtil != null) {
				outputUtil.writeResult(2);
			}
		} finally {
			if (outputUtil != null) {
				outputUtil.close();
			}
		}
	}
	
	/**
	 * Removes at most one trailing slash from the field itself, so "x//" becomes "x/".
	 */
	private void checkUpdateURL() {
		if (updateURL.endsWith("/")) {
			updateURL = updateURL.substring(0, updateURL.length() - 1);
		}
	}
	
	public void doUninstallSimpleGateway(boolean waitForResult) throws Exception {
		checkUpdateURL();
		println("[SimpleGatewayInstaller] Initiating all platforms installation");
		
        String appName = "Remote Access";
        String installType = "perm_all";
        boolean matchVersions = false;
        
        Properties lprops = new Properties();
        
        lprops.setProperty("sg_silent_uninstall","true");
        lprops.setProperty("supported_langs",supportedLanguages);
        lprops.setProperty("show_no_ui", "true");
		
        // 1000 * 60 * 5 = 300000 ms, five minutes. It sets both the debug-logging deadline passed
        // to the wrapper and the wait timeout below.
        long WAIT = 1000 * 60 * 5;
        lprops.setProperty("debug_logging_until",""+(System.currentTimeMillis()+WAIT));
		
        println("[SimpleGatewayInstaller] Launching JW All Platforms Wrapper now");
        AllPlatformWrapper apw = new AllPlatformWrapper(appName,updateURL,installType,false,null,matchVersions,lprops,false);
        
        // The poller's return conditions are registered before prepareForLaunch and launchNow are
        // called.
        LogPoller lp = apw.getLogPoller();
        lp.addReturnIfAutoupdateFailed();
        lp.addReturnOnErrorCase("Remote Access Configure");
        lp.addReturnOnAnyCase("Remote Access Service");
        
        apw.prepareForLaunch();
        
        apw.launchNow();
        // When not waiting, this returns normally, so the caller still records result 1 even
        // though the outcome is unknown.
        if (!waitForResult) {
        	println("[SimpleGatewayInstaller] JW All Platforms Wrapper launched, ignoring result");
        	return;
        }
        println("[SimpleGatewayInstaller] JW All Platforms Wrapper launched, waiting for result");
        ProcessResult result = lp.waitForResult(WAIT);
        println("[SimpleGatewayInstaller] Got result");
        if (result != null && result.isOK()) {
        	println("[SimpleGatewayInstaller] Silent install worked");
        } else {
        	// A null result means the five-minute wait expired; a non-null result that is not OK
        	// is reported with its errors.
        	if (result == null) {
        		println("[SimpleGatewayInstaller] Silent install timed out");
        		throw new Exception("SimpleGateway installation timed out");
        	}
        	println(new StringBuffer("[SimpleGatewayInstaller] Silent install failed ").append(result).toString());
        	throw new Exception(new StringBuffer("SimpleGateway installation failed - ").append(result.getErrors()).toString());
        }
	}

	/**
	 * error, stacktrace and println all write to the console and, when a log was opened, mirror
	 * the text to it.
	 */
	private void error(String err) {
		System.err.println(err);
		if (outputUtil != null) {
			outputUtil.logError(err);
		}
	}
	
	private void stacktrace(Throwable t) {
		t.printStackTrace();
		if (outputUtil != null) {
			outputUtil.logStackTrace(t);
		}
	}

	private void println(String s) {
		System.out.println(s);
		if (outputUtil != null) {
			outputUtil.logMessage(s);
		}
	}
	
}
