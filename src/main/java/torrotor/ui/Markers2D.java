/*
 * A set of marker points (voxel coordinates) drawn in the slice views in one colour.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.ArrayList;

import javax.vecmath.Point3d;

public class Markers2D {

	private final ArrayList<Point3d> m_Markers;
	private final Color m_Color;
	private final boolean m_Visible;

	public Markers2D(ArrayList<Point3d> markers, Color color, boolean visible) {
		m_Markers = markers;
		m_Color = color;
		m_Visible = visible;
	}

	public ArrayList<Point3d> getMarkers() {
		return m_Markers;
	}

	public Color getColor() {
		return m_Color;
	}

	public boolean isVisible() {
		return m_Visible;
	}
}
