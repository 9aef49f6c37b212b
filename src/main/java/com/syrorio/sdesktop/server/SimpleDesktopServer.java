/*
 * Starts the standalone server. main reads the command line for callback mode, copies console
 * output into a log file, loads debug settings and builds the server. The constructor creates the
 * GUI and the controller, then links them both ways before any connection is requested, so
 * callback mode can ask the GUI for a connection straight away.
 */
package com.syrorio.sdesktop.server;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.Testable;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.gui.ServerGUI;
import com.syrorio.sdesktop.util.DualPrinter;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ResourceBundle;

/**
 * Class containing main() method for starting stand-alone SDesktop
 * 
 * 
 */
public class SimpleDesktopServer implements Testable
{
	public static boolean callback_only = false;
	public static boolean callback_via_proxy_server = false;
    
	ServerGUI gui;
	SDesktopServerController con;
	
	public static void main(String[] args)
	{
		System.out.println("Checking for callback mode");
		// Any argument equal to "callback", in any letter case, turns callback mode on; other
		// arguments are ignored.
		for (int i = 0; i < args.length; i++)
		{
			if(args[i].equalsIgnoreCase("callback"))
			{
				System.out.println("Callback mode ON");
				callback_only = true;
			}
		}
				
		// If the log file can't be opened, the stack trace is printed and output stays on the
		// original console streams.
		try
		{
			FileOutputStream fout = new FileOutputStream("sdesktopserv.log");
			PrintStream stdout = System.out;
			PrintStream fileout = new PrintStream(fout);
			DualPrinter dp = new DualPrinter(stdout, fileout);
			System.setOut(new PrintStream(dp.createNewOutputStream()));
			System.setErr(new PrintStream(dp.createNewOutputStream()));
		}
		catch(Exception fnf)
		{
			fnf.printStackTrace();
		}
		CentralDebugging.loadDebugSettings("SimpleDesktopServer");
		
		new SimpleDesktopServer(null);
	}
	
	public void crash()
	{
	}
	
	public SimpleDesktopServer(ResourceBundle lang)
	{
		System.out.println("----- SimpleDesktop Server Log -----");
		gui = new ServerGUI(null, null, null, false, false);
		System.out.println("Created GUI ok, creating controller");
		con = new SDesktopServerController(lang);
		System.out.println("Created Server Controller OK, initialising GUI");
		// The GUI is only initialised once the controller exists, because it takes the controller
		// and its name.
		gui.init(con,con.myname);
		con.setGUI(gui);
		System.out.println("Initialised GUI ok, starting server");
		
		if(callback_only) {
			gui.requestCallbackConnection();
		}
	}
}
