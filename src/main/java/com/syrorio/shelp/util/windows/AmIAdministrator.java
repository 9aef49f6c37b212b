/*
 * Reports whether the process runs with administrator rights. On Windows it runs the bundled
 * helper elev_win.exe and treats exit code 1 as yes. On other systems it checks whether user.name
 * is exactly "root". Any error on the Windows path yields false.
 */
package com.syrorio.shelp.util.windows;

import utils.stream.ProcessPrinter;

import java.io.File;

import jwrapper.jwutils.JWSystem;

import utils.ostools.OS;

public class AmIAdministrator {
	public static boolean amIAdministrator() {
		System.out.println("[AmIAdministrator] Checking administrator privileges...");
		
		if(OS.isWindows()) {
			//Ask the bundled elevation helper; exit code 1 means administrator
			try {
				// The helper is looked up in the application folder, so a missing file goes to the
				// catch block and returns false.
				File elevatesh = new File(JWSystem.getAppFolder(), "elev_win.exe");
				Process p=Runtime.getRuntime().exec(new String[] {
					elevatesh.getAbsolutePath(),
					"--amiadministrator"
				});
				new ProcessPrinter(p,System.out,System.err); 
				// Blocks until the helper exits; every exit code other than 1 counts as not
				// administrator.
				int result=p.waitFor();
				if(result==1) {
					System.out.println("[AmIAdministrator] Result = "+result+" [Yes]");
					return true;
				} else {
					System.out.println("[AmIAdministrator] Result = "+result+" [No]");					
					return false;
				}

			} catch(Throwable t) {
				System.out.println("[AmIAdministrator] Error: defaulting to false.");
				t.printStackTrace();
				return false;
			}
		} else {
			System.out.println("[AmIAdministrator] Checking for root user...");
			String username=System.getProperty("user.name");
			if(username.equals("root")) {
				System.out.println("[AmIAdministrator] Result = "+username+" [Yes]");				
				return true;
			} else {
				System.out.println("[AmIAdministrator] Result = "+username+" [No]");
				return false;
			}
		}
	}
}
