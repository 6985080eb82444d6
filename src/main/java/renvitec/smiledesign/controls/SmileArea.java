/*
 * The smile area drawn over a face photo: an outline through control points, smoothed into a
 * closed spline, filled with a colour at a transparency and stroked in an outline colour. The
 * outline is kept in image coordinates relative to its location, moved by an offset and scaled;
 * the caliber is the image's millimetres per pixel, for the size box shown with the area.
 */
package renvitec.smiledesign.controls;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Locale;

import renvitec.smiledesign.interfaces.IControl;

public class SmileArea implements IControl
{
	public boolean m_bShowBox = false;
	public boolean m_bShowBoxSize = false;
	/** Transparency of the fill in percent (0 opaque, 100 invisible). */
	public int m_Transparency = 50;
	public float m_Stroke = 1.5f;
	public Color m_Color = new Color(255, 255, 255);
	public Color m_OutlineColor = new Color(255, 200, 0);
	/** The point the area is moved and scaled by. */
	public Point2D ControlPoint = new Point2D.Double();
	/** The outline's control points. */
	public Point2D[] Points = new Point2D[0];
	/** The control points on screen, as last painted. */
	public Point2D[] m_ScreenPoints = new Point2D[0];
	/** The control points the spline was made from. */
	public Point2D[] m_SplinePoints = new Point2D[0];
	/** The closed spline through the control points. */
	public Point2D[] m_Spline = new Point2D[0];

	private Point2D m_Location = new Point2D.Double();
	private double m_OffsetX = 0;
	private double m_OffsetY = 0;
	private double m_Scale = 1.0;
	private double m_Caliber = 0;

	public Point2D getLocation() { return m_Location; }
	public void setLocation(Point2D location) { m_Location = location != null ? location : new Point2D.Double(); }
	public double getOffsetX() { return m_OffsetX; }
	public void setOffsetX(double x) { m_OffsetX = x; }
	public double getOffsetY() { return m_OffsetY; }
	public void setOffsetY(double y) { m_OffsetY = y; }
	public double getScale() { return m_Scale; }
	public void setScale(double scale) { m_Scale = scale > 0 ? scale : 1.0; }
	public double getCaliber() { return m_Caliber; }
	public void setCaliber(double caliber) { m_Caliber = caliber; }

	public void setTransparency(int transparency)
	{
		m_Transparency = Math.max(0, Math.min(100, transparency));
	}

	/** A point of the area in image coordinates. */
	private Point2D toImage(Point2D p)
	{
		double x = ControlPoint.getX() + (p.getX() - ControlPoint.getX()) * m_Scale;
		double y = ControlPoint.getY() + (p.getY() - ControlPoint.getY()) * m_Scale;
		return new Point2D.Double(m_Location.getX() + m_OffsetX + x, m_Location.getY() + m_OffsetY + y);
	}

	/** Rebuilds the closed spline (Catmull-Rom, 8 steps a segment) through the control points. */
	private void updateSpline()
	{
		int n = Points.length;
		m_SplinePoints = Points.clone();
		if (n < 3) {
			m_Spline = Points.clone();
			return;
		}
		final int steps = 8;
		m_Spline = new Point2D[n * steps];
		for (int i = 0; i < n; i++) {
			Point2D p0 = Points[(i - 1 + n) % n], p1 = Points[i], p2 = Points[(i + 1) % n], p3 = Points[(i + 2) % n];
			for (int s = 0; s < steps; s++) {
				double t = (double) s / steps, t2 = t * t, t3 = t2 * t;
				double x = 0.5 * (2 * p1.getX() + (p2.getX() - p0.getX()) * t + (2 * p0.getX() - 5 * p1.getX() + 4 * p2.getX() - p3.getX()) * t2
						+ (3 * p1.getX() - p0.getX() - 3 * p2.getX() + p3.getX()) * t3);
				double y = 0.5 * (2 * p1.getY() + (p2.getY() - p0.getY()) * t + (2 * p0.getY() - 5 * p1.getY() + 4 * p2.getY() - p3.getY()) * t2
						+ (3 * p1.getY() - p0.getY() - 3 * p2.getY() + p3.getY()) * t3);
				m_Spline[i * steps + s] = new Point2D.Double(x, y);
			}
		}
	}

	@Override
	public void paint(Graphics2D g)
	{
		if (m_SplinePoints.length != Points.length || m_Spline.length == 0) {
			updateSpline();
		}
		if (m_Spline.length < 2) {
			return;
		}
		Path2D path = new Path2D.Double();
		for (int i = 0; i < m_Spline.length; i++) {
			Point2D p = toImage(m_Spline[i]);
			if (i == 0)
				path.moveTo(p.getX(), p.getY());
			else
				path.lineTo(p.getX(), p.getY());
		}
		path.closePath();
		m_ScreenPoints = new Point2D[Points.length];
		for (int i = 0; i < Points.length; i++) {
			m_ScreenPoints[i] = toImage(Points[i]);
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (100 - m_Transparency) / 100f));
		g2.setColor(m_Color);
		g2.fill(path);
		g2.setComposite(AlphaComposite.SrcOver);
		g2.setColor(m_OutlineColor);
		g2.setStroke(new BasicStroke(m_Stroke));
		g2.draw(path);
		if (m_bShowBox) {
			Rectangle2D box = path.getBounds2D();
			g2.draw(box);
			if (m_bShowBoxSize && m_Caliber > 0) {
				g2.drawString(String.format(Locale.ROOT, "%.1f x %.1f mm", box.getWidth() * m_Caliber, box.getHeight() * m_Caliber),
						(float) box.getX(), (float) box.getMaxY() + 14);
			}
		}
		g2.dispose();
	}
}
