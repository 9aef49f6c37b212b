/*
 * Holds both sides of a two-step uninstall, picked in main by launch properties. The first run
 * forks JWrapperPostUninstallApp with ELEVATED_ALREADY_SO_REMOVE_BITS set and waits through a
 * LogPoller. The forked run checks that property, removes the service, shortcuts and any running
 * gateway, then writes a process result. The waiting side then either continues or cancels the
 * uninstall, depending on the outcome. A second fork route sets the full-uninstall property
 * instead.
 */
package com.syrorio.sgateway;

import java.util.Properties;

import jwrapper.jwutils.JWLauncher;
import jwrapper.jwutils.JWLogging;
import jwrapper.jwutils.JWSystem;
import jwrapper.jwutils.JWUninstallApp;
import jwrapper.logging.LogPoller;
import jwrapper.logging.ProcessResult;

public class UninstallRemoteAccessService {
	public static int LAUNCHED_OK;
	
	public static final String ELEVATED_ALREADY_SO_DO_FULL_UNINSTALL = "ELEVATED_ALREADY_SO_DO_FULL_UNINSTALL";
	public static final String ELEVATED_ALREADY_SO_REMOVE_BITS = "ELEVATED_ALREADY_SO_REMOVE_BITS";

	/**
	 * Uses a password to elevate only when elev_pass is non-null. Returns as soon as the poller
	 * yields any result within 90 seconds, without waiting for the forked process to finish. A
	 * null result after the timeout becomes an exception.
	 */
	public static ProcessResult elevateProcessToRequestUninstall(String elev_pass) throws Exception {
		Properties lprops = new Properties();
		lprops.setProperty(ELEVATED_ALREADY_SO_DO_FULL_UNINSTALL, "true");
		lprops.setProperty("show_no_ui", "true");

		if(elev_pass!=null) {
			JWLauncher.setElevateToRootAutomatically(lprops, elev_pass);
		}
		
		// Debug logs are kept for 5 minutes: 5*60000 = 300000 ms from now.
		JWLauncher.setCreateDebugLogsUntil(lprops, System.currentTimeMillis()+5*60000);
		
		System.out.println("[MiniController] Forking uninstall request (may auto-elevate)");
		
		long time = System.currentTimeMillis()-1;

		// wait for the forked process to report that it launched
		LogPoller lp = JWLogging.newLogPoller();
		// The poller and its start time are set up before the fork, so a result the child writes
		// quickly is not missed.
		lp.returnResultsAfter(time);
		JWSystem.forkVirtualApp("JWrapperPostUninstallApp", lprops, null, true, false);

		lp.addReturnOnLaunchedOkCase("JWrapperPostUninstallApp");
		ProcessResult result = lp.waitForResult(90000);
		if(result==null) {
			throw new Exception("Timed out waiting for the elevated uninstallation process to launch");
		}
		return result;
	}
	
	
	/**
	 * Waits in two stages: up to 90 s for the launch result, then up to 300 s for success or
	 * error. The second stage runs only when the first result is launched-OK. A timeout or an
	 * error result throws.
	 */
	public static void elevateProcessToRemoveBitsAndWait() throws Exception {
		Properties lprops = new Properties();
		lprops.setProperty(ELEVATED_ALREADY_SO_REMOVE_BITS, "true");
		lprops.setProperty("show_no_ui", "true");

		JWLauncher.setElevateToAdminOrRootViaDialog(lprops);
		
		JWLauncher.setCreateDebugLogsUntil(lprops, System.currentTimeMillis()+5*60000);

		System.out.println("[UninstallRemoteAccessService] Forking uninstall request (may request elevation via dialog)");

		long time = System.currentTimeMillis()-1;

		// wait for the forked process to launch, then for it to report success or failure
		LogPoller lp = JWLogging.newLogPoller();
		
		System.out.println("[UninstallRemoteAccessService] Waiting for result after "+time);
		
		lp.returnResultsAfter(time);
		JWSystem.forkVirtualApp("JWrapperPostUninstallApp", lprops, null, true, false);

		lp.addReturnOnLaunchedOkCase("JWrapperPostUninstallApp");
		ProcessResult result = lp.waitForResult(90000);
		if(result==null) {
			throw new Exception("Timed out waiting for the elevated uninstallation process to launch");
		}
		else {
			if(result.isLaunchedOK()) {
				// A new poller with the same start time is used to wait for the child's success or
				// error case.
				lp = JWLogging.newLogPoller();
				lp.returnResultsAfter(time);
				lp.addReturnOnErrorCase("JWrapperPostUninstallApp");
				lp.addReturnOnSuccessCase("JWrapperPostUninstallApp");
				result = lp.waitForResult(300000);
				if(result==null) {
					throw new Exception("Timed out waiting for a result from the elevated uninstallation process");
				}
				if(result.isError()) {
					throw new Exception("Elevated uninstallation process failed");
				}
			}
		}
	}

	public static void main(String args[]) {
		
		// A property counts as set only when its value is non-empty. Neither property means this
		// is the first, unelevated run.
		if(JWSystem.getAppLaunchProperty(ELEVATED_ALREADY_SO_DO_FULL_UNINSTALL).length()>0) {
			System.out.println("[MiniController] Elevated and asked to remove the entire bundle");
			try {
				JWLogging.writeProcessResult(4);
				// Sleeps three poll intervals after writing the result, before any removal starts.
				Thread.sleep(LogPoller.POLL_FREQ*3);
				removeElevatedBits();
				JWUninstallApp.doUninstallOfEntireBundle(false);
				System.exit(0);
			}
			catch(Exception x) {
				// On failure this path prints the trace only. It writes no further result and does
				// not call System.exit.
				x.printStackTrace();
			}
		}		
		else
		if(JWSystem.getAppLaunchProperty(ELEVATED_ALREADY_SO_REMOVE_BITS).length()>0) {
			System.out.println("[MiniController] Elevated and asked to remove just the non-standard parts of the bundle (uninstall service etc)");
			try {
				JWLogging.writeProcessResult(4);
				removeElevatedBits();
				// Writes result 1 when removal succeeds and result 2 when it fails, after the 4
				// written at the start.
				JWLogging.writeProcessResult(1);
				System.exit(0);
			}
			catch(Exception x) {
				x.printStackTrace();
				JWLogging.appendProcessTrace(x);
				JWLogging.writeProcessResult(2);
			}
		}
		else {
			System.out.println("[MiniController] GU requesting that we uninstall, will elevate to remove difficult bits");
			try {
				// Any exception here, whether a timeout or an error reported by the child, leads
				// to cancelling the uninstall.
				elevateProcessToRemoveBitsAndWait();
				System.out.println("[MiniController] Difficult bits removed, will tell GU to continue with full bundle delete");
				JWUninstallApp.exitJvm_DoUninstall();
			}
			catch(Exception x) {
				x.printStackTrace();
				System.out.println("[MiniController] Difficult bits were not removed, will tell GU to cancel the uninstall");
				JWUninstallApp.exitJvm_CancelUninstall();
			}
		}
	}
	
	
	/**
	 * The steps run in a fixed order. If the service uninstall or the shortcut removal fails, the
	 * exception goes to the caller and the later steps are skipped. Failures while stopping the
	 * gateway are printed only. returnImmediately is true, so there is no Windows pause.
	 */
	private static void removeElevatedBits() throws Exception {
		System.out.println("[UninstallRemoteAccessService] Uninstalling the SG service");
		SimpleGatewayServiceConfigure.silentlyUninstallService();
		
		System.out.println("[UninstallRemoteAccessService] Removing the shortcuts / launchers");
		SimpleGatewayServiceConfigure.silentlyDeleteShortcuts();
		
		try {
			// stop any gateway that may still be running
			System.out.println("[UninstallRemoteAccessService] Stopping the SG service (if it is still running)");
			SimpleGatewayServiceStop.stopService(true, true);
		}
		catch(Exception x) {
			x.printStackTrace();
		}
		
	}
}
