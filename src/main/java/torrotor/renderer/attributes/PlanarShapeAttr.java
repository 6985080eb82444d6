/*
 * Where a planar slice shape is drawn in the 3D view: its colour, the low corner and the two
 * edge vectors (height and width) of the plane, and the pixel size it is drawn at.
 */
package torrotor.renderer.attributes;

import java.awt.Color;

import sellemex.math.RxVector3;

public class PlanarShapeAttr extends Attr {

	private final Color m_Color;
	private final RxVector3[] m_Initial;
	private RxVector3 m_Corner;
	private RxVector3 m_UH;
	private RxVector3 m_UW;
	private double m_PixelSize = 1.0;
	private double m_InvPixelSize = 1.0;

	public PlanarShapeAttr(String name, Color color, RxVector3 corner, RxVector3 uh, RxVector3 uw) {
		super(name);
		m_Color = color;
		m_Initial = new RxVector3[] { new RxVector3(corner), new RxVector3(uh), new RxVector3(uw) };
		set(corner, uh, uw);
	}

	public void set(RxVector3 corner, RxVector3 uh, RxVector3 uw) {
		m_Corner = new RxVector3(corner);
		m_UH = new RxVector3(uh);
		m_UW = new RxVector3(uw);
	}

	/** The pixel size in millimetres and its inverse. */
	public void setCubeValues(double pixelSize, double invPixelSize) {
		m_PixelSize = pixelSize;
		m_InvPixelSize = invPixelSize;
	}

	public Color getColor() {
		return m_Color;
	}

	public RxVector3 getCorner() {
		return m_Corner;
	}

	public RxVector3 getUH() {
		return m_UH;
	}

	public RxVector3 getUW() {
		return m_UW;
	}

	public double getPixelSize() {
		return m_PixelSize;
	}

	public double getInvPixelSize() {
		return m_InvPixelSize;
	}

	@Override
	public void reset() {
		set(m_Initial[0], m_Initial[1], m_Initial[2]);
	}
}
