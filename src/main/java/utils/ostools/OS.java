package utils.ostools;

/**
 * Tells which operating system this JVM runs on, from the os.name and os.version properties.
 */
public class OS {

	/**
	 * Read once when the class loads. It is lower-cased so the prefix tests ignore case, and it is
	 * empty when the property is missing, so every test is then false.
	 */
	static String name = System.getProperty("os.name", "").toLowerCase();

	public static boolean isWindows() {
		return name.startsWith("windows");
	}

	public static boolean isMacOS() {
		return name.startsWith("mac");
	}

	public static boolean isLinux() {
		return name.startsWith("linux");
	}

	/**
	 * Windows NT 6.0 (Vista) or later.
	 */
	public static boolean isWindowsVistaOrAbove() {
		return isWindows() && windowsVersion() >= 6.0;
	}

	/**
	 * Windows NT 6.2 (Windows 8) or later.
	 */
	public static boolean isWindows8OrAbove() {
		return isWindows() && windowsVersion() >= 6.2;
	}

	static double windowsVersion() {
		try {
			// Only major.minor is kept: "10.0.19045" gives 10.0 and "6.1" gives 6.1. A version
			// that does not parse counts as 0, so the Windows version checks fail.
			String[] parts = System.getProperty("os.version", "0").split("\\.");
			return Double.parseDouble(parts[0] + "." + (parts.length > 1 ? parts[1] : "0"));
		} catch (NumberFormatException x) {
			return 0;
		}
	}
}
