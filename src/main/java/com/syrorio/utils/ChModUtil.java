/*
 * Runs a recursive chmod on macOS only, giving all users read access (a+r) or full access (777) to
 * a file or directory tree. Both public methods do nothing when the quanevik.disable_chmod system
 * property has any value, and they print failures instead of throwing them.
 */
package com.syrorio.utils;

import java.io.File;
import java.io.IOException;

import utils.ostools.OS;
import utils.stream.ProcessPrinter;

/**
 * Utility functions for changing file permissions with chmod
 */
public class ChModUtil {
	
	private static void chmodReadForAll(File file) throws IOException {
		System.out.println("[ChModUtil] Managing read only permissions for " + file);
	    // Starts chmod without waiting for it to finish, so permissions may not be applied yet
	    // when the method returns.
	    Process p = Runtime.getRuntime().exec(
	    	new String[] {
	    		"chmod",
	    		"-R",
	    		"a+r",
	    		file.getAbsolutePath()
	    	}
	    );
	    new ProcessPrinter(p,System.out,System.err); 
	}

	private static void chmodFreeForAll(File file) throws IOException {
		System.out.println("[ChModUtil] Managing permissions for " + file);
	    Process p = Runtime.getRuntime().exec(
	    	new String[] {
	    		"chmod",
	    		"-R",
	    		"777",
	    		file.getAbsolutePath()
	    	}
	    );
	    new ProcessPrinter(p,System.out,System.err); 
	}
	
	
	public static void chmodFreeForAllMacOnly(File file) throws IOException {
		String prop = System.getProperty("quanevik.disable_chmod");
		// Any value, even an empty string, disables chmod; only an unset property lets it run.
		if (prop != null) {
			System.out.println("[ChModUtil] Chmod Disabled.");
			return;
		}
		
		try {
			if(OS.isMacOS()) {
				chmodFreeForAll(file);
			}
		} catch(Throwable t) {
			System.out.println("[ChModUtil] Unable to set permissions for " + file.getName() + ": " + t.getMessage());
		}
	}

	
	public static void chmodReadForAllMacOnly(File file) throws IOException {
		
		String prop = System.getProperty("quanevik.disable_chmod");
		if (prop != null) {
			System.out.println("[ChModUtil] Chmod Disabled.");
			return;
		}
		
		try {
			if(OS.isMacOS()) {
				chmodReadForAll(file);
			}
		} catch(Throwable t) {
			System.out.println("[ChModUtil] Unable to set read permissions for " + file.getName() + ": " + t.getMessage());
		}
	}
}
