package utils.files;

/**
 * File name helpers.
 */
public class FileUtil {

	/**
	 * Makes any text safe as a file name: each character other than a letter, digit, '.', '_'
	 * or '-' becomes '_'.
	 */
	public static String normaliseAsFilename(String s) {
		// Example: "my file/v2.txt" becomes "my_file_v2.txt".
		return s.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
