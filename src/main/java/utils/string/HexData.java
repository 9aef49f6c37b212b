package utils.string;

/**
 * Hex text to bytes, two hex digits a byte.
 */
public class HexData {

	/**
	 * Throws IllegalArgumentException on an odd length or a character that is not a hex digit.
	 */
	public static byte[] hexStringToByteArray(String hex) {
		// Both cases are accepted: "0aFF" gives {10, -1}. An empty string gives an empty array.
		return java.util.HexFormat.of().parseHex(hex);
	}
}
