/*
 * The autofocus surface of the panoramic in the 3D view: the wall along the autofocus curve and
 * the same as a wire frame (curve lines at the lower and upper end and every tenth upright).
 */
package torrotor.renderer;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

import torrotor.renderer.attributes.PanoramicShapeAttr;

import sellemex.math.RxVector3;

/**
 * Shows the autofocus surface as a wall plus a matching wire frame, both rebuilt from the first
 * curve of the attribute's 3D plane list on each setValues call. The superclass constructor calls
 * setValues before this constructor's body runs, so the wire-frame shape is created there on first
 * use. Both geometries take each curve point's vertical segment from the superclass's ends().
 */
public class PanoramicShape3D extends PanoramicShape {

	private Shape3D m_WireFrame;

	public PanoramicShape3D(PanoramicShapeAttr attr) {
		super(attr);
	}

	public Shape3D getShapeWireFrame() {
		return m_WireFrame;
	}

	@Override
	public void setValues(PanoramicShapeAttr attr) {
		// Null on the first call, which comes from the superclass constructor; the field has no
		// initializer, so the shape made here survives construction.
		if (m_WireFrame == null) {
			m_WireFrame = new Shape3D(null, new Appearance());
			m_WireFrame.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
			m_WireFrame.setPickable(false);
		}
		// Only the first curve is used; an empty list gives null geometry for both shapes.
		ArrayList<RxVector3[]> curve = attr.getPlane3D().isEmpty() ? null : attr.getPlane3D().get(0);
		m_Shape.setGeometry(createWall(curve, attr.getMin(), attr.getMax(), attr.getScale(), m_Color));
		m_WireFrame.setGeometry(createWire(curve, attr.getMin(), attr.getMax(), attr.getScale(), m_Color));
	}

	private static GeometryArray createWire(ArrayList<RxVector3[]> curve, int min, int max, double scale, Color3f color) {
		if (curve == null || curve.size() < 2 || scale == 0) {
			return null;
		}
		// Each segment adds a lower and an upper line (4 vertices), and uprights stand at points
		// 0, 10, 20 and so on: 25 points give 24 segments and 3 uprights, so 102 vertices.
		int segs = curve.size() - 1, uprights = (curve.size() + 9) / 10;
		LineArray lines = new LineArray(4 * segs + 2 * uprights, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		int n = 0;
		for (int i = 0; i < segs; i++) {
			RxVector3[] a = ends(curve.get(i), min, max, scale), b = ends(curve.get(i + 1), min, max, scale);
			for (RxVector3 p : new RxVector3[] { a[0], b[0], a[1], b[1] }) {
				lines.setCoordinate(n, new float[] { (float) p.x, (float) p.y, (float) p.z });
				lines.setColor(n++, color);
			}
		}
		for (int i = 0; i < curve.size(); i += 10) {
			for (RxVector3 p : ends(curve.get(i), min, max, scale)) {
				lines.setCoordinate(n, new float[] { (float) p.x, (float) p.y, (float) p.z });
				lines.setColor(n++, color);
			}
		}
		return lines;
	}
}
