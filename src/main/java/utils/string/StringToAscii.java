package utils.string;

/**
 * Text to ASCII bytes, one byte a character (the low 8 bits of each char).
 */
public class StringToAscii {

	public static byte[] stringToAsciiBytes(CharSequence s) {
		byte[] b = new byte[s.length()];
		// Other characters are not mapped: '€' (U+20AC) becomes 0xAC.
		for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
		return b;
	}
}
