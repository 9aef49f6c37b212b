/*
 * Called on a new thread each time the console hotkey is pressed.
 */
package com.syrorio;

public interface CdbgLauncherListener {
	public void consoleLaunched();
}
