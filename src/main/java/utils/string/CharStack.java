package utils.string;

/**
 * A cursor over a string for parsing command output: text, numbers and whitespace are popped
 * off the front. After switchDirection the cursor moves backwards, so popping takes characters
 * from before it; calling switchDirection again moves it forwards from where it stands.
 */
public class CharStack {

	String s;
	/**
	 * pos lies between characters. Going forwards, the next character is at pos. Going backwards,
	 * it is at pos-1.
	 */
	int pos = 0;
	int mark = 0;
	boolean forwards = true;

	public CharStack(String s) {
		this.s = s;
	}

	public boolean isEmpty() {
		return forwards ? pos >= s.length() : pos <= 0;
	}

	/**
	 * The offset of the cursor in the string.
	 */
	public int getIndex() {
		return pos;
	}

	public void switchDirection() {
		forwards = !forwards;
	}

	public void mark() {
		mark = pos;
	}

	/**
	 * The text between the mark and the cursor, in string order.
	 */
	public String getStringSinceMark() {
		return s.substring(Math.min(mark, pos), Math.max(mark, pos));
	}

	/**
	 * The character n steps ahead of the cursor, or 0 past either end.
	 */
	char peek(int n) {
		// Example: with "abc", pos 2 and going backwards, peek(0) is 'b' and peek(1) is 'a'.
		int i = forwards ? pos + n : pos - 1 - n;
		return i >= 0 && i < s.length() ? s.charAt(i) : 0;
	}

	public char pop() {
		if (isEmpty()) throw new IndexOutOfBoundsException("CharStack is empty");
		return forwards ? s.charAt(pos++) : s.charAt(--pos);
	}

	public void popWhitespace() {
		while (!isEmpty() && Character.isWhitespace(peek(0))) pop();
	}

	/**
	 * Pops up to and including the next c, or to the end if there is none. The returned text
	 * holds c only if includeDelimiter is set.
	 */
	public String popUntil(char c, boolean includeDelimiter) {
		return popUntil(String.valueOf(c), includeDelimiter);
	}

	public String popUntil(char[] delimiter, boolean includeDelimiter) {
		return popUntil(new String(delimiter), includeDelimiter);
	}

	/**
	 * Pops forwards up to and including the next delimiter, or to the end if there is none.
	 */
	public String popUntil(String delimiter, boolean includeDelimiter) {
		// Always searches forwards from pos, whatever the direction.
		int i = s.indexOf(delimiter, pos);
		int end = i == -1 ? s.length() : i + delimiter.length();
		// Example: with "key=val;rest" and ';', this returns "key=val" and leaves "rest". With no
		// delimiter, it returns the rest of the string and pos ends at the end.
		String text = s.substring(pos, includeDelimiter || i == -1 ? end : i);
		pos = end;
		return text;
	}

	/**
	 * Pops the next run of non-whitespace. With withDigits false the run also stops at a digit,
	 * for labels such as "MemTotal:" that the callers know hold none.
	 */
	public String popText(boolean withDigits) {
		StringBuffer sb = new StringBuffer();
		while (!isEmpty() && !Character.isWhitespace(peek(0)) && (withDigits || !Character.isDigit(peek(0))))
			sb.append(pop());
		// Going backwards the characters are collected last-first, so they are reversed into
		// string order.
		return forwards ? sb.toString() : sb.reverse().toString();
	}

	/**
	 * True if a number starts at the cursor: a digit, or a sign or point followed by a digit.
	 */
	public boolean isNextNumber() {
		char c = peek(0);
		// Past either end, peek gives 0, which is neither a digit nor a sign or point, so the
		// answer is false.
		return Character.isDigit(c) || ("+-.".indexOf(c) != -1 && Character.isDigit(peek(1)));
	}

	/**
	 * Pops characters until a number starts at the cursor or the stack is empty.
	 */
	public void popUntilNumber() {
		while (!isEmpty() && !isNextNumber()) pop();
	}

	/**
	 * Pops a number: an optional sign, digits and an optional fraction. Backwards only an unsigned
	 * number is read. Throws NumberFormatException if no number starts at the cursor.
	 */
	public double popNumber() {
		return Double.parseDouble(popNumberText(true));
	}

	public long popInteger() {
		return Long.parseLong(popNumberText(false));
	}

	String popNumberText(boolean fraction) {
		StringBuffer sb = new StringBuffer();
		// A sign is taken only going forwards. Going backwards it would come after the digits.
		if (forwards && (peek(0) == '-' || peek(0) == '+') && Character.isDigit(peek(1))) sb.append(pop());
		// point starts true when no fraction is allowed, so a '.' ends an integer. Example:
		// "-3.5x" gives -3.5 from popNumber, while popInteger gives -3 and leaves ".5x".
		boolean point = !fraction;
		while (!isEmpty()) {
			char c = peek(0);
			if (Character.isDigit(c)) sb.append(pop());
			else if (c == '.' && !point && Character.isDigit(peek(1))) {
				point = true;
				sb.append(pop());
			} else break;
		}
		String text = forwards ? sb.toString() : sb.reverse().toString();
		// Checked before parsing, so the message can name the position.
		if (text.length() == 0) throw new NumberFormatException("No number at " + pos + " in: " + s);
		return text;
	}
}
