/*
 * Changes file permissions by running the platform's own command-line tool as a child process and
 * waiting for it to finish. The branch is chosen by OS checks, and other systems get no action.
 * Every failure is printed rather than thrown.
 */
package utils.files;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import utils.ostools.OS;
import utils.stream.ProcessPrinter;

public class PermissionsUtil {
	private static final boolean USE_CMD = false;
	
	/**
	 * Runs on macOS and Linux only. waitFor blocks until chmod exits, so the bit is set before
	 * returning.
	 */
	public static void setExecutableForMe( File targetFile ) {
		if( OS.isMacOS() || OS.isLinux() ) {
			try {
				Process p = Runtime.getRuntime().exec( new String[]{"chmod", "u+x", targetFile.getCanonicalPath() } );
				
				new ProcessPrinter( p, System.out, System.err );
				p.waitFor();
			}catch( Throwable t ) {
				t.printStackTrace();
			}
		}//fi
	}//setExecutableForMe()
	
	public static void setReadableForAll( String absolutePath ) {
		if( OS.isWindows() ) {
			try {
				String info = "unknown";
				try {
					info = absolutePath.substring( absolutePath.lastIndexOf( File.separator )+1 );
				}catch( Throwable t ) {
					//ignore
				}//end try/catch
				
				System.out.println("[PermissionsUtil] Setting readable permissions for " + absolutePath );
				// /e edits the existing ACL instead of replacing it, /t recurses into subfolders,
				// and /g grants the Users group full control (f).
				Process p = Runtime.getRuntime().exec( "cacls \"" + absolutePath + "\" /t /e /g \"Users\":f" );
				try {
					// answer the confirmation prompt
					OutputStream out = p.getOutputStream();
					out.write( "Y\r\n".getBytes() );
					out.flush();
					out.close();
				}catch( IOException ex ) {
					System.out.println("[PermissionsUtil] Warning: unable to flush output stream. ("+ex.getMessage()+")");
				}//end try/catch
				// The first stream given is a NullOutputStream, so whatever is sent there is
				// dropped.
				new ProcessPrinter( p, new NullOutputStream(), System.out );
				p.waitFor();
				System.out.println("[PermissionsUtil] Finished setting permissions.");
			}catch( Throwable t ) {
				t.printStackTrace();
			}
		}else if( OS.isMacOS() ) {
			try {
				// -R recurses, and a+rwx gives read, write and execute to owner, group and others.
				Process p = Runtime.getRuntime().exec( new String[]{"chmod", "-R", "a+rwx", absolutePath } );
				
				new ProcessPrinter( p, System.out, System.err );
				p.waitFor();
			}catch( Throwable t ) {
				t.printStackTrace();
			}
		}else if( OS.isLinux() ) {
			try {
				Process p = Runtime.getRuntime().exec( new String[]{"chmod", "-R", "a+rwx", absolutePath } );
				
				new ProcessPrinter( p, System.out, System.err );
				p.waitFor();
			}catch( Throwable t ) {
				t.printStackTrace();
			}
		}//fi
	}//setReadableForAll()
	
	
	/**
	 * Sink that discards every byte written to it.
	 */
	public static class NullOutputStream extends OutputStream {
		public void write(int b) throws IOException {
			//ignore
		}
	} //end NullOutputStream
	
} //end PermissionsUtil
