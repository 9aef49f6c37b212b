/*
 * Compares the current console session with the one PreloadStartup recorded. If the session has
 * changed, it stops the preloader from preloading and ends the JVM. PreloadStartup must have run
 * first in this JVM; otherwise the recorded value is the default 0.
 */
package com.vm.preloader;

import com.syrorio.utils.NativeLibraryLoader;
import com.syrorio.utils.NativeUtils;

import utils.ostools.OS;
import utils.vm.Preloader;

/**
 * Exits without preloading if the console session has changed since the preloader started.
 */
public class PreloadFinish {

	public PreloadFinish() {

		try {

			// These are the same OS and native-library conditions under which PreloadStartup
			// records the session.
			if (OS.isWindowsVistaOrAbove() && NativeLibraryLoader.isNativeLibraryLoadedOK() && NativeUtils.getInstance()!=null) {

				int currentSession = NativeUtils.getInstance().getTsConsoleSessionId();
				System.out.println("[SHPreload] Console session was " + PreloadStartup.consoleSession);
				System.out.println("[SHPreload] Console session is now " + currentSession);

				if (currentSession!=PreloadStartup.consoleSession) {
					System.out.println("[SHPreload] Session has changed since preloader startup (" + currentSession +" != " + PreloadStartup.consoleSession + ") exiting!");

					Preloader.killCommsAndExitToForceNoPreload();
					
					System.exit(0);

				} else {
					System.out.println("[SHPreload] Session hasn't changed so will continue");
				}
			}

		} catch(Throwable e ) {
		}
	}
}
