/*
 * Where the panoramic curve surface is drawn in the 3D view: its colour, the curve (per curve
 * point the point, a point across and a point above), the height range, the scale from
 * millimetres to pixels, the autofocus layers and the volume size.
 */
package torrotor.renderer.attributes;

import java.awt.Color;
import java.util.ArrayList;

import sellemex.math.RxVector3;

public class PanoramicShapeAttr extends Attr {

	private final Color m_Color;
	private ArrayList<RxVector3[]> m_Spline;
	private ArrayList<ArrayList<RxVector3[]>> m_Plane3D = new ArrayList<ArrayList<RxVector3[]>>();
	private int m_Min;
	private int m_Max;
	private double m_Scale;
	private int m_SizeX = 1, m_SizeY = 1, m_SizeZ = 1;
	private double m_PixelSize = 1.0;

	public PanoramicShapeAttr(String name, Color color, ArrayList<RxVector3[]> spline, int min, int max, double scale) {
		super(name);
		m_Color = color;
		set(spline, min, max, scale);
	}

	public void set(ArrayList<RxVector3[]> spline, int min, int max, double scale) {
		m_Spline = spline != null ? spline : new ArrayList<RxVector3[]>();
		m_Min = min;
		m_Max = max;
		m_Scale = scale;
	}

	/** The autofocus layers, with the same height range and scale. */
	public void setPlane3D(ArrayList<ArrayList<RxVector3[]>> layers, int min, int max, double scale) {
		m_Plane3D = layers != null ? layers : new ArrayList<ArrayList<RxVector3[]>>();
		m_Min = min;
		m_Max = max;
		m_Scale = scale;
	}

	public void setDimentions(int sizeX, int sizeY, int sizeZ, double pixelSize) {
		m_SizeX = Math.max(1, sizeX);
		m_SizeY = Math.max(1, sizeY);
		m_SizeZ = Math.max(1, sizeZ);
		m_PixelSize = pixelSize;
	}

	public Color getColor() {
		return m_Color;
	}

	public ArrayList<RxVector3[]> getSpline() {
		return m_Spline;
	}

	public ArrayList<ArrayList<RxVector3[]>> getPlane3D() {
		return m_Plane3D;
	}

	public int getMin() {
		return m_Min;
	}

	public int getMax() {
		return m_Max;
	}

	public double getScale() {
		return m_Scale;
	}

	public int[] getDimensions() {
		return new int[] { m_SizeX, m_SizeY, m_SizeZ };
	}

	public double getPixelSize() {
		return m_PixelSize;
	}

	@Override
	public void reset() {
		set(null, 0, 0, 0);
		m_Plane3D = new ArrayList<ArrayList<RxVector3[]>>();
	}
}
