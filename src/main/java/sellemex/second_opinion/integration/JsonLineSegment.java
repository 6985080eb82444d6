/*
 * A line of a finding (e.g. a measurement) in the second opinion service's answer (image pixels).
 */
package sellemex.second_opinion.integration;

public class JsonLineSegment {

	private Double x1;
	private Double y1;
	private Double x2;
	private Double y2;

	public Double getX1() {
		return x1;
	}

	public Double getY1() {
		return y1;
	}

	public Double getX2() {
		return x2;
	}

	public Double getY2() {
		return y2;
	}
}
