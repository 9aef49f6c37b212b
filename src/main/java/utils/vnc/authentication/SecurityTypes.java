package utils.vnc.authentication;

import java.util.ArrayList;

import utils.vnc.exceptions.UnsupportedSecurityException;

/**
 * Chooses a security type in the client's order of preference, not the order the server lists them
 * in.
 */
public class SecurityTypes
{
	// in order of preference
	public static final int[] SECURITY_TYPES = new int[]
	{ //
	30,
			2 // VNCAuth
	};

	/**
	 * Based on the servers supported security types the VNC client decides
	 * which type to use.
	 * 
	 * This is where the security types available in this library are limited.
	 * 
	 * @param allServerSecurityTypes
	 *            the security types offered by the server
	 * @return the first type of SECURITY_TYPES the server supports
	 * @throws UnsupportedSecurityException
	 *             if the server supports none of them
	 */
	public static int pickSecurityType(ArrayList allServerSecurityTypes)
			throws UnsupportedSecurityException
	{
		// The loop walks the client's list, so the first match in SECURITY_TYPES wins. An empty
		// server list always throws.
		for (int i = 0; i < SECURITY_TYPES.length; i++)
		{
			// contains() compares with equals, so the list must hold Integer objects. A Long or
			// String with the same number never matches.
			if (allServerSecurityTypes.contains(new Integer(SECURITY_TYPES[i])))
			{
				return SECURITY_TYPES[i];
			}
		}

		// did not find any supported security type
		throw new UnsupportedSecurityException(
				"This VNC client does not support any of the server's security types ["
						+ allServerSecurityTypes.toString() + "]");
	}

}
