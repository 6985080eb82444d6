/*
 * A length measured on a slice: two points, or a polyline when drawn in poly mode. The label
 * shows the length in millimetres and sits at the end point, or where the user puts it when
 * manual label placement is on.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

public class Length2D extends Annotation2D {

	private boolean m_Poly;
	private double m_PixelSize;
	private boolean m_ManualLabel;
	private boolean m_LabelPlacementMode = false;
	/** Label position in slice coordinates, or null for the default place. */
	private Point m_LabelPos;

	public Length2D(int id, String moduleKey, int slice, boolean poly, Color color, double pixelSize, boolean manualLabel) {
		super(id, 4, moduleKey, slice, color);
		m_Poly = poly;
		m_PixelSize = pixelSize;
		m_ManualLabel = manualLabel;
	}

	@Override
	public boolean done() {
		return m_Poly ? m_Points.size() > 2 : m_Points.size() == 2;
	}

	public boolean isPoly() {
		return m_Poly;
	}

	/** While in label placement mode the last point moved is the label, not the line. */
	@Override
	public void replaceLastPnt(Point p, int wDir, int hDir) {
		if (m_LabelPlacementMode) {
			m_LabelPos = toData(p, wDir, hDir);
		} else {
			super.replaceLastPnt(p, wDir, hDir);
		}
	}

	public boolean labelIsSetManually() {
		return m_ManualLabel;
	}

	public boolean isLabelPlacementMode() {
		return m_LabelPlacementMode;
	}

	public void setLabelPlacementMode(boolean mode) {
		m_LabelPlacementMode = mode;
	}

	/** @return the length along all points in millimetres */
	public double getLengthMM() {
		double len = 0;
		for (int i = 1; i < m_Points.size(); i++) {
			len += m_Points.get(i).distance(m_Points.get(i - 1));
		}
		return len * m_PixelSize;
	}

	@Override
	public void drawOnImage(Graphics2D g2, int wDir, int hDir, boolean print, double scale, boolean color, boolean closed) {
		super.drawOnImage(g2, wDir, hDir, print, scale, color, false);
		if (m_Points.size() < 2) {
			return;
		}
		Point at = m_LabelPos != null ? m_LabelPos : m_Points.lastElement();
		drawLabel(g2, String.format("%.1f mm", getLengthMM()), sx(at, wDir, scale) + 6, sy(at, hDir, scale) - 6, color);
	}
}
