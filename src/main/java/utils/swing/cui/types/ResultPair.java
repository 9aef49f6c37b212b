/*
 * Holds one form value, set once at construction and only read afterwards.
 */
package utils.swing.cui.types;

/**
 * A filled-out form value.
 */
public class ResultPair {

	private String value;

	public ResultPair(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
