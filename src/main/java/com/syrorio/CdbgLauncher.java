package com.syrorio;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;

public class CdbgLauncher implements AWTEventListener, Runnable {
	public static boolean LAUNCHED = false;

	public static boolean LAUNCHED_CONSOLE = false;

	private static Object LOCK = new Object();
	public static CdbgLauncher INSTANCE;

	public static void loadListener() {
		synchronized (LOCK) {
			if (INSTANCE == null) {

				INSTANCE = new CdbgLauncher();

				Toolkit.getDefaultToolkit().addAWTEventListener(INSTANCE,
						AWTEvent.KEY_EVENT_MASK);
			}
		}
	}

	private CdbgLauncherListener launchedListener = null;

	public void setCdbgLaunchedListener(CdbgLauncherListener l) {
		launchedListener = l;
	}

	@Override
	public void eventDispatched(AWTEvent event) {
		// The cast holds because loadListener registers this listener for KEY_EVENT_MASK only.
		KeyEvent e = (KeyEvent) event;

		// Ctrl+Alt+Shift+I opens the debugging console
		boolean modifiersOK = (e.isAltDown() && e.isControlDown() && e
				.isShiftDown());
		if (!modifiersOK) {
			return;
		}

		String keyText = KeyEvent.getKeyText(e.getKeyCode());

		if (keyText.equals("I")) {
			new Thread(this).start();

			// Later presses still notify the listener but do not relaunch the console.
			if (LAUNCHED) {
				return;
			}
			System.out.println("[CdbgLauncher] Launching Session Console");
			CentralDebugging.launchDebuggingUI(true);
			LAUNCHED_CONSOLE = true;
			LAUNCHED = true;
		}
	}

	@Override
	public void run() {
		if (launchedListener != null) {
			launchedListener.consoleLaunched();
		}
	}
}
