/*
 * A text label of a finding in the second opinion service's answer, with its position in image
 * pixels.
 */
package sellemex.second_opinion.integration;

public class JsonText {

	private String text;
	private Double x;
	private Double y;

	public String getText() {
		return text;
	}

	public Double getX() {
		return x;
	}

	public Double getY() {
		return y;
	}
}
