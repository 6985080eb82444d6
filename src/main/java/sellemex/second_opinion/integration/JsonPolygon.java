/*
 * One point of the outline of a finding or tooth part in the second opinion service's answer, as a
 * fraction (0..1) of the image width and height.
 */
package sellemex.second_opinion.integration;

public class JsonPolygon {

	private Double x;
	private Double y;

	public Double getX() {
		return x;
	}

	public Double getY() {
		return y;
	}
}
