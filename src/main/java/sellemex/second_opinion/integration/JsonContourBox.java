/*
 * A box around a finding or tooth part in the second opinion service's answer (image pixels).
 */
package sellemex.second_opinion.integration;

public class JsonContourBox {

	private Double x;
	private Double y;
	private Double width;
	private Double height;

	public Double getX() {
		return x;
	}

	public Double getY() {
		return y;
	}

	public Double getWidth() {
		return width;
	}

	public Double getHeight() {
		return height;
	}
}
