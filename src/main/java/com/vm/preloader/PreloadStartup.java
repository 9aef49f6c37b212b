/*
 * Runs at preloader start. It sets up debugging, then on Windows Vista or later loads the native
 * library and stores the console session id for PreloadFinish to compare against later.
 */
package com.vm.preloader;

import com.syrorio.CentralDebugging;
import com.syrorio.utils.NativeLibraryLoader;
import com.syrorio.utils.NativeUtils;

import java.io.File;

import utils.ostools.OS;

/**
 * Records the console session the preloader is started in, so that a later
 * change of session can be detected.
 */
public class PreloadStartup {

	/**
	 * Stays at the default 0 if the OS check fails or the native library does not load.
	 */
	public static int consoleSession;

	public PreloadStartup() {
        CentralDebugging.preloadDebugSettings("Preloader");

		// Any Throwable from here on is caught and dropped, so the constructor never throws.
		try {
			
			System.out.println("[SHPreload] PreloadStartup");

			if (OS.isWindowsVistaOrAbove()) {
				System.out.println("[SHPreload] Trying to load native utils");
				
				NativeLibraryLoader.loadLibrary(new File("."));

				if (NativeLibraryLoader.isNativeLibraryLoadedOK() && NativeUtils.getInstance()!=null) {
					
					consoleSession	= NativeUtils.getInstance().getTsConsoleSessionId();
					
					System.out.println("[SHPreload] Console session is " + consoleSession);
				} else {
					System.out.println("[SHPreload] Failed to load native utils?");
				}
			}

		} catch(Throwable e ) {
		}
	}
}
