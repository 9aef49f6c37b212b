package utils.xml;

/**
 * XML text helpers.
 */
public class XML14Util {

	/**
	 * Escapes &amp; &lt; &gt; &quot; and &apos; so the text can stand in an element or attribute.
	 */
	public static String escape(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Each character is replaced once, so existing entities are escaped again: &amp;
			// becomes &amp;amp;.
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
