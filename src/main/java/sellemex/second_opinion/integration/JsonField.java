/*
 * One form field (name and value) that an upload to the second opinion service's storage must
 * carry.
 */
package sellemex.second_opinion.integration;

public class JsonField {

	private String header;
	private String value;

	public String getHeader() {
		return header;
	}

	public String getValue() {
		return value;
	}
}
