/*
 * Where a cross-section plane is drawn in the 3D view: its colour, the section point with its
 * width and height directions, the width, the height range and the data size the coordinates
 * are divided by.
 */
package torrotor.renderer.attributes;

import java.awt.Color;

import sellemex.math.RxVector3;

public class CrossSecShapeAttr extends Attr {

	private final Color m_Color;
	private RxVector3[] m_SplinePoint;
	private double m_Width;
	private int m_Min;
	private int m_Max;
	private double m_DataDim;

	public CrossSecShapeAttr(String name, Color color, RxVector3[] splinePoint, double width, int min, int max, double dataDim) {
		super(name);
		m_Color = color;
		set(splinePoint, width, min, max, dataDim);
	}

	/**
	 * Without a section point the plane sits at the origin, upright; a data size of 0 or less
	 * counts as 1.
	 */
	public void set(RxVector3[] splinePoint, double width, int min, int max, double dataDim) {
		m_SplinePoint = splinePoint != null ? splinePoint
				: new RxVector3[] { new RxVector3(), new RxVector3(1, 0, 0), new RxVector3(0, 0, 1) };
		m_Width = width;
		m_Min = min;
		m_Max = max;
		m_DataDim = dataDim > 0 ? dataDim : 1.0;
	}

	public Color getColor() {
		return m_Color;
	}

	public RxVector3[] getSplinePoint() {
		return m_SplinePoint;
	}

	public double getWidth() {
		return m_Width;
	}

	public int getMin() {
		return m_Min;
	}

	public int getMax() {
		return m_Max;
	}

	public double getDataDimension() {
		return m_DataDim;
	}

	@Override
	public void reset() {
		set(null, 0, 0, 0, 0);
	}
}
