/*
 * The panoramic curve as a semi-transparent curved wall in the 3D view: for every curve point a
 * vertical segment from the lower to the upper end of the data range, joined into quads drawn
 * from both sides. Curve points are in voxels and divided by the attribute's scale.
 */
package torrotor.renderer;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;

import torrotor.renderer.attributes.PanoramicShapeAttr;

import sellemex.math.RxVector3;

public class PanoramicShape {

	protected Shape3D m_Shape;
	protected Color3f m_Color;

	public PanoramicShape(PanoramicShapeAttr attr) {
		m_Color = new Color3f(attr.getColor().getRGBColorComponents(null));
		Appearance app = new Appearance();
		app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 1f - attr.getColor().getAlpha() / 255f));
		PolygonAttributes pa = new PolygonAttributes();
		pa.setCullFace(PolygonAttributes.CULL_NONE);
		app.setPolygonAttributes(pa);
		m_Shape = new Shape3D(null, app);
		m_Shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		m_Shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		setValues(attr);
	}

	public Shape3D getShape() {
		return m_Shape;
	}

	public void setValues(PanoramicShapeAttr attr) {
		m_Shape.setGeometry(createWall(attr.getSpline(), attr.getMin(), attr.getMax(), attr.getScale(), m_Color));
	}

	/**
	 * The wall along the curve between the heights min and max (voxels), or null for a curve of
	 * fewer than two points.
	 */
	static GeometryArray createWall(ArrayList<RxVector3[]> spline, int min, int max, double scale, Color3f color) {
		if (spline == null || spline.size() < 2 || scale == 0) {
			return null;
		}
		int quads = spline.size() - 1;
		TriangleArray tris = new TriangleArray(quads * 6, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		int n = 0;
		for (int i = 0; i < quads; i++) {
			RxVector3[] bt0 = ends(spline.get(i), min, max, scale), bt1 = ends(spline.get(i + 1), min, max, scale);
			RxVector3[] quad = { bt0[0], bt1[0], bt1[1], bt0[0], bt1[1], bt0[1] };
			for (RxVector3 p : quad) {
				tris.setCoordinate(n, new float[] { (float) p.x, (float) p.y, (float) p.z });
				tris.setColor(n++, color);
			}
		}
		return tris;
	}

	/** Lower and upper end of the vertical segment of a curve point. */
	static RxVector3[] ends(RxVector3[] e, int min, int max, double scale) {
		RxVector3 up = e[2].sub(e[0]);
		double len = up.len();
		up = len > 0 ? up.scale(1.0 / len) : new RxVector3(0, 0, 1);
		RxVector3 p = e[0].scale(1.0 / scale);
		return new RxVector3[] { p.add(up.scale(min / scale)), p.add(up.scale(max / scale)) };
	}
}
