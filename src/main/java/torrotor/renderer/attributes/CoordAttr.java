/*
 * A renderer setting holding a point, e.g. the view point.
 */
package torrotor.renderer.attributes;

import javax.vecmath.Point3d;

public class CoordAttr extends Attr {

	private final Point3d m_Initial;
	private final Point3d m_Value;

	public CoordAttr(String name, Point3d initial) {
		super(name);
		// Both points are copies, so later changes to the caller's point affect neither the value
		// nor the reset target.
		m_Initial = new Point3d(initial);
		m_Value = new Point3d(initial);
	}

	public Point3d getValue() {
		// A copy; changing it leaves the setting as it is, only set changes it.
		return new Point3d(m_Value);
	}

	public void set(Point3d value) {
		m_Value.set(value);
	}

	@Override
	public void reset() {
		m_Value.set(m_Initial);
	}
}
