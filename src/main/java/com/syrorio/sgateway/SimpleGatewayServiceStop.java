/*
 * Asks each gateway running on this machine to shut down. SGPortUtil lists the port files, and for
 * each one the code reads a port, connects to localhost on it, sends a shutdown string and checks
 * for an acknowledgement. Each port file is handled on its own: a failure is printed and the loop
 * moves on to the next file.
 */
package com.syrorio.sgateway;

import com.syrorio.sgateway.common.SGPortUtil;
import utils.stream.StreamUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Talks to the SimpleGatewayService running on this server and requests
* that it is shut down.
*
*/
public class SimpleGatewayServiceStop {
	/**
	 * returnImmediately only controls the Windows warning and the 4-second pause. Errors for one
	 * port file are caught inside the loop, so a failure on one file does not stop the others.
	 */
	public static void stopService(boolean v4Installation, boolean returnImmediately) {
		File[] sgPortFiles = SGPortUtil.getSGPortFiles(v4Installation);
		
		System.out.println("[SimpleGatewayServiceStop] Found "+sgPortFiles.length+" port files");
		
		for(int i=0; i < sgPortFiles.length; i++) {
			// id is the text after the first dash of the file name, so "sgport-admin" gives
			// "admin" and a plain "sgport" gives an empty string.
			String id = SGPortUtil.getSgPortFileUsername(sgPortFiles[i]);
			System.out.println("[SimpleGatewayServiceStop] SGPort user is '"+id+"'");
			
			try {
				int sport = SGPortUtil.getSgPortFromFile(sgPortFiles[i], v4Installation);
				
				// getSgPortFromFile returns -1 only when the file has disappeared since it was
				// listed.
				if(sport==-1) {
					System.out.println("[SimpleGatewayServiceStop] ("+id+") SimpleGatewayService is not running");
					continue;
				}
	
				System.out.println("[SimpleGatewayServiceStop] ("+id+") Requesting service shutdown ("+ sport+")");
				// A refused connection throws here and is reported as "not running" by the outer
				// catch.
				Socket sock = new Socket("localhost", sport);
				try {
					OutputStream out = sock.getOutputStream();
					InputStream in = sock.getInputStream();
					StreamUtils.writeStringISO88591(out, "SimpleGatewayService:Shutdown");
					out.flush();
					String response = StreamUtils.readNStringISO88591(in, 10000);
					// The comparison ignores case. A mismatch is only logged and does not stop the
					// loop.
					if(response.equalsIgnoreCase("SimpleGatewayService:OK")==false) {
						System.out.println("Unexpected response from SimpleGatewayService - ["+response+"] ("+id+")");
					}
					else {
						System.out.println("[SimpleGatewayServiceStop] ("+id+") SimpleGatewayService shutdown OK");
						
						// on windows it might be running as a service and restart immediately,
						// so warn the user and pause a little
						String osname = System.getProperty("os.name");
						if(osname!=null && osname.toLowerCase().indexOf("win")!=-1) {
							if(!returnImmediately) {
								System.out.println("PLEASE NOTE: if SimpleGateway is installed as a Windows service it will automatically restart.  If you want to shut it down for good you should do this through the Services control panel (Control Panel / Admin Tools)");
								Thread.sleep(4000);
							}
						}
					}
				}
				finally {
					try {
						// The socket is closed whether or not the exchange succeeded. Errors from
						// close are swallowed so they do not hide an earlier exception.
						sock.close();
					}
					catch(Throwable t) { }
				}
							
			}
			catch(Exception e) {
				// This catch also gets a NumberFormatException from a port file whose contents
				// don't parse as a number.
				e.printStackTrace();
				System.out.println("[SimpleGatewayServiceStop] ("+id+") SimpleGatewayService is not running");
			}
		}
	}
	
	public static void main(String args[]) throws Exception {
		stopService(true, false);
			
		try {
			Thread.sleep(5000);
		}
		catch(Exception x) {}
		System.exit(0);
	}
}
