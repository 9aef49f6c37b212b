package utils.swing.cui.types;

/**
 * A filled-out form value with the label of its field.
 */
public class ResultPair {

	private String name;
	private String value;

	public ResultPair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
