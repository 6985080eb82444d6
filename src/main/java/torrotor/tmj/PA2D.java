/*
 * The line drawn across a condyle in the TMJ axial view ("PA" line) for one side: its two end
 * points in axial voxel coordinates and the side, "R" or "L". The TMJ sections are laid along and
 * across it.
 */
package torrotor.tmj;

public class PA2D {

	private double m_X0, m_Y0, m_X1, m_Y1;
	private final String m_Side;

	public PA2D(double x0, double y0, double x1, double y1, String side) {
		m_X0 = x0;
		m_Y0 = y0;
		m_X1 = x1;
		m_Y1 = y1;
		m_Side = side;
	}

	public PA2D(PA2D o) {
		this(o.m_X0, o.m_Y0, o.m_X1, o.m_Y1, o.m_Side);
	}

	public String getSide() {
		return m_Side;
	}

	public boolean isRight() {
		return "R".equals(m_Side);
	}

	/** @return x0, y0, x1, y1 */
	public double[] getEndPoints() {
		return new double[] { m_X0, m_Y0, m_X1, m_Y1 };
	}

	public double getLength() {
		return Math.hypot(m_X1 - m_X0, m_Y1 - m_Y0);
	}

	public void translate(double dx, double dy) {
		m_X0 += dx;
		m_X1 += dx;
		m_Y0 += dy;
		m_Y1 += dy;
	}

	/** Turns the line by angle (radians) about its middle. */
	public void rotate(double angle) {
		double cx = (m_X0 + m_X1) / 2, cy = (m_Y0 + m_Y1) / 2;
		double c = Math.cos(angle), s = Math.sin(angle);
		double ax = m_X0 - cx, ay = m_Y0 - cy, bx = m_X1 - cx, by = m_Y1 - cy;
		m_X0 = cx + c * ax - s * ay;
		m_Y0 = cy + s * ax + c * ay;
		m_X1 = cx + c * bx - s * by;
		m_Y1 = cy + s * bx + c * by;
	}
}
