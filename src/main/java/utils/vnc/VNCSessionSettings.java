package utils.vnc;

/**
 * Where a VNC session connects to.
 */
public interface VNCSessionSettings
{
	/**
	 * Host the session connects to; getPort gives the port on it.
	 */
	public String getHostname();

	public int getPort();
}
