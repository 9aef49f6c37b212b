package com.syrorio.shelp.util;

import com.syrorio.utils.NativeUtils;

/**
 * Key paths are "ROOT\sub\key" strings split on backslashes. Every method does nothing and returns
 * its default when NativeUtils.getInstance() is null.
 */
public class WReg {

	public static final String REG_SZ = "REG_SZ";
	public static final String REG_EXPAND_SZ = "REG_EXPAND_SZ";
	public static final String REG_DWORD = "REG_DWORD";
	public static final String REG_QWORD = "REG_QWORD";

	public static void main(String[] args) throws Throwable {
		System.out.println("Preparing depth first registry tree traversal.");

		debug_traverse("HKEY_LOCAL_MACHINE", 0);
		debug_traverse("HKEY_CURRENT_CONFIG", 0);
		debug_traverse("HKEY_CLASSES_ROOT", 0);
		debug_traverse("HKEY_USERS", 0);
		debug_traverse("HKEY_CURRENT_USER", 0);
		debug_traverse("HKEY_PERFORMANCE_DATA", 0);
		debug_traverse("HKEY_DYN_DATA", 0);
		
	}

	/**
	 * Depth-first traversal. It prints the key at its depth, then recurses into subkeys only, so
	 * values are never listed.
	 */
	private static void debug_traverse(String parent, int indent) {
		for (int i = 0; i < indent; i++)
			System.out.print(" ");
		System.out.println(" -> " + parent);
		System.out.flush();

		String[][] children = WReg.getChildren(parent);

		if (children != null && children.length > 0) {
			for (int i = 0; i < children[0].length; i++) {
				debug_traverse((parent + "\\" + children[0][i]), indent + 1);
			}
		}

	}

	/**
	 * "HKEY_USERS\A\B" gives "HKEY_USERS". A path with no backslash is returned whole.
	 */
	private static String getRootKeyName(String keyName) {
		int firstSlash = keyName.indexOf('\\');
		if (firstSlash == -1)
			return keyName;
		return keyName.substring(0, firstSlash);
	}

	/**
	 * "HKEY_USERS\A\B" gives "A\B". A bare root gives "".
	 */
	private static String getSubKeyName(String keyName) {
		int firstSlash = keyName.indexOf('\\');
		if (firstSlash == -1)
			return "";
		return keyName.substring(firstSlash + 1);
	}

	/**
	 * For "HKEY_USERS\A\B\C" this cuts at the last backslash to "HKEY_USERS\A\B", then drops the
	 * root to give "A\B".
	 */
	private static String getParentOfLastKey(String keyName) {
		int firstSlash = keyName.indexOf('\\');
		int lastSlash = keyName.lastIndexOf('\\');
		if (firstSlash == lastSlash)
			return "";
		return keyName.substring(0, lastSlash).substring(firstSlash + 1);
	}

	/**
	 * "HKEY_USERS\A\B" gives "B". A bare root gives "".
	 */
	private static String getLastKeyName(String keyName) {
		int lastSlash = keyName.lastIndexOf('\\');
		if (lastSlash == -1)
			return "";
		return keyName.substring(lastSlash + 1);
	}

	/**
	 * Will not throw on error
	 * 
	 * @param keyName
	 * @param valueName
	 */
	public static void deleteValue(String keyName, String valueName) {
		if (com.syrorio.CentralDebugging.DEBUG_WREG) {
			System.out.println("[WReg] Deleting value " + keyName + "!"
					+ valueName);
		}
		if (NativeUtils.getInstance() != null)
			NativeUtils.getInstance().regDeleteValue(getRootKeyName(keyName),
					getSubKeyName(keyName), valueName);
	}

	/**
	 * Will not throw on error
	 * 
	 * @param keyName
	 */
	public static boolean deleteKey(String keyName) {
		if (com.syrorio.CentralDebugging.DEBUG_WREG) {
			System.out.println("[WReg] Deleting key " + keyName);
		}
		if (NativeUtils.getInstance() != null) {
			String rootKey = getRootKeyName(keyName);
			String keyNameToDelete = getLastKeyName(keyName);
			String parentKey = getParentOfLastKey(keyName);
			// The native call takes root, parent path and leaf name separately, so the path is
			// split three ways.
			return NativeUtils.getInstance().regDeleteKey(rootKey, parentKey, keyNameToDelete);
		}
		return false;
	}

	/**
	 * Will not throw on error. Reads the value back afterwards to verify it.
	 * 
	 * @param keyName
	 * @param valueName
	 * @param valueValue
	 * @param type (use one of the static final String WReg.REG_MEMBER -e.g.
	 *            WReg.REG_DWORD)
	 */
	public static void set(String keyName, String valueName, String valueValue,
			String type) {
		if (NativeUtils.getInstance() != null) {

			if (com.syrorio.CentralDebugging.DEBUG_WREG) {
				System.out.println("[WReg] Setting " + keyName + "!"
						+ valueName + " to " + valueValue);
			}
			NativeUtils.getInstance().regSet(getRootKeyName(keyName),
					getSubKeyName(keyName), valueName, valueValue, type);
			String queried = get(keyName, valueName, type); // this can be
															// either DWORD or
															// REGSZ
			if (com.syrorio.CentralDebugging.DEBUG_WREG) {
				System.out.println("[WReg] Verifying. Read " + queried);
			}
			// A mismatch is only printed, and the method returns normally either way.
			if (!checkEquality(queried, valueValue))
				System.out.println("[WReg] Setting " + keyName + "!"
						+ valueName + " to " + valueValue
						+ " failed. Returned " + queried + " instead.");
			else {
				if (com.syrorio.CentralDebugging.DEBUG_WREG) {
					System.out.println("[WReg] Set was successful.");
				}
			}
		}
	}

	/**
	 * An exact match passes first. Otherwise a DWORD read back as hex is compared in decimal, so
	 * "0x1a" parses to 26 and matches "26". Any parse failure counts as unequal.
	 */
	private static boolean checkEquality(String queried, String valueValue) {
		if (queried.equals(valueValue))
			return true;

		try {
			int num = dwordHexToInt(queried);
			if (!Integer.toString(num).equals(valueValue))
				return false;
		} catch (Throwable t) {
			return false;
		}
		return true;
	}

	/**
	 * Will not throw on error.
	 * 
	 * @param keyName
	 * @return Returns true if create was successful, false for an
	 *         error
	 */
	public static boolean createRegistryKey(String keyName) {
		if (com.syrorio.CentralDebugging.DEBUG_WREG) {
			System.out.println("[WReg] Creating key " + keyName);
		}
		if (NativeUtils.getInstance() != null)
			return NativeUtils.getInstance().regCreateKey(
					getRootKeyName(keyName), getSubKeyName(keyName));
		return false;
	}

	/**
	 * Will not throw on error. Will get all children of keyName. Returns string
	 * list of subName. (String[0][0] returned on error).
	 * 
	 * @param keyName
	 * @return 0 - String[] tSubNames; 1 - [String[] tValueNames
	 */
	public static String[][] getChildren(String keyName) {
		if (com.syrorio.CentralDebugging.DEBUG_WREG) {
			System.out.println("[WReg] Getting children of " + keyName);
		}

		if (NativeUtils.getInstance() != null) {
			String[] result = NativeUtils.getInstance().regGetChildren(
					getRootKeyName(keyName), getSubKeyName(keyName));

			if (result == null) {
				// Whenever the listing is unavailable an empty outer array comes back, so callers
				// must check its length before indexing [0].
				return new String[0][0];
			}

			// regGetChildren results in the list of key names, and then there
			// is a value:------------------- and then the list of value names

			int i;
			int numberOfKeys = 0;
			int numberOfValues = 0;
			// regGetChildren returns subkey names, then one entry starting with "------", then
			// value names. For ["A","B","------","v1"] this counts 2 keys, and the value count is
			// 4 - 2 - 1 = 1.
			for (i = 0; i < result.length && !result[i].startsWith("------"); i++) {
				numberOfKeys++;
			}

			numberOfValues = result.length - numberOfKeys - 1;

			String[] keys = new String[numberOfKeys];
			String[] values = new String[numberOfValues];

			System.arraycopy(result, 0, keys, 0, numberOfKeys);
			System.arraycopy(result, numberOfKeys + 1, values, 0, numberOfValues);

			return new String[][] { keys, values };
		}

		return new String[0][0];
	}

	/**
	 * Will not throw on error. Returns the value as a String; a DWORD may be
	 * reported as a hex string- e.g. 0x6 for 6. Will return "" on error.
	 * 
	 * @param keyName
	 * @param valueName
	 * @param type (the type you are QUERYING- e.g. WReg.REG_DWORD)
	 * @return the value, or "" if it could not be read
	 */
	public static String get(String keyName, String valueName, String type) {
		if (NativeUtils.getInstance() != null) {

			if (com.syrorio.CentralDebugging.DEBUG_WREG) {
				System.out.println("[WReg] Querying " + keyName + "!"
						+ valueName);
			}

			String ret = NativeUtils.getInstance().regGet(getRootKeyName(keyName),
					getSubKeyName(keyName), valueName);

			if (com.syrorio.CentralDebugging.DEBUG_WREG) {
				System.out.println("[WReg] Got " + ret);
			}

			// Null from the native call becomes "", so an unreadable value and an empty string
			// look the same to callers.
			if (ret == null) {
				System.out.println("[WReg] Key " + keyName + ", value "
						+ valueName + " was empty...\n\n\n\n");
				return "";
			}

			return ret;
		}
		return "";
	}

	/**
	 * Only "0x"-prefixed text is accepted, in either case because of the lowercasing. Values above
	 * 0x7fffffff do not fit an int and throw, so checkEquality reports them unequal.
	 */
	private static int dwordHexToInt(String dword)
			throws NumberFormatException {
		dword = dword.trim().toLowerCase();
		if (dword.startsWith("0x")) {
			dword = dword.substring(2);
			return Integer.parseInt(dword, 16);
		} else {
			throw new NumberFormatException("[WReg] unable to parse hex value: "
					+ dword);
		}
	}
}
