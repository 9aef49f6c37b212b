package com.syrorio.sdesktop.interfaces;

/**
 * The server window as the session parts see it.
 */
public interface ServerUserInterface
{
	/** shows the connected users, each as "name (host)" */
	public void setUserList(String[] users);
}
