/*
 * Draws and hit-tests a curved arrow with heads at both ends, used as a rotation handle beside a
 * projected point, with a round knob at its middle. plot builds two polygons from the same arc
 * geometry around m_Pivot: one to show and a wider one padded by CLICK_MARGIN for mouse hits. It
 * then moves m_Pivot onto the arc, where the knob is drawn. draw rebuilds the polygons only when
 * scale or size changes, and falls back to the inherited point drawing when the arc is hidden.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import sellemex.tools.PointProjection;

public class Implant2DRotationControl extends PointProjection
{

	// interactation shape
	private Polygon m_VisibleShape; // .. for plotting its visible shape
	private Polygon         m_InteractableShape;
	// .. enabled mouse interaction (has padding)

	// These are intended to be used as multipliers
	public static final double      CLICK_MARGIN = 4;
	public static final double      DISTANCE_TO_IMPLANT = 12;
	public static final double      CONTROL_CIRCLE_SIZE = 4;
	public static final double      ARC_LENGTH = 33.14;
	public static final double      ARC_THICKNESS = 1.5;
	public static final double      ARC_CURVATURE = 0.32;
	public static final double      ARROW_WIDTH = 3.3;
	public static final double      ARROW_LENGTH = 0.15;

	// private fields
	private Point2d m_Pivot; // arc's pivot in 2D plane
	private double                  m_Scale; // scale from 3D
	private double                  m_Size; // multiplier (on screen)
	private double                  m_Angle; // angle along control's normal
	/**
	 * When false, draw shows only the inherited point, but contains still tests the last plotted
	 * arc.
	 */
	private boolean                 m_ArcVisible = true;

	/*--------------------------------------------------------------------------*/

	public Implant2DRotationControl(PointProjection base,
	     double scale, double size, double angle)
	{
		super(base);
		m_Scale = scale;
		m_Size = size;
		m_Angle = angle;
		// The shapes are built at once, so contains works before the first draw.
		plot();
	}

	/*--------------------------------------------------------------------------*/

	@Override
	public void draw(Graphics2D g2d, double scale, double size)
	{
		if (!m_ArcVisible)
		{
			// This path returns before the rebuild check, so the stored polygons can lag behind a
			// new scale or size.
			super.draw(g2d, scale, size * CONTROL_CIRCLE_SIZE);
			return;
		}

		// The polygons are rebuilt only when scale or size differs from the values used by the
		// last plot.
		if (scale != m_Scale || size != m_Size)
		{
			m_Scale = scale;
			m_Size = size;
			plot();
		}

		g2d.setStroke(new BasicStroke(1));
		g2d.setColor(Color.BLACK);
		// The outline is stroked first and the white fill is then painted over it.
		g2d.drawPolyline(m_VisibleShape.xpoints, m_VisibleShape.ypoints, m_VisibleShape.npoints);

		g2d.setColor(Color.WHITE);
		g2d.fillPolygon(m_VisibleShape.xpoints, m_VisibleShape.ypoints, m_VisibleShape.npoints);

		// The knob diameter is 4.5 times size, truncated; size 2 gives 9 pixels, and centering
		// subtracts r/2, which integer division makes 4.
		int r = (int)((m_Size * ARC_THICKNESS) * 3);
		int x = (int)(m_Pivot.x + 0.5) - r/2, y = (int)(m_Pivot.y + 0.5) - r/2;
		g2d.setStroke(new BasicStroke(2));
		g2d.setColor(Color.BLACK);
		g2d.drawOval(x, y, r, r);
		g2d.setColor(Color.WHITE);
		g2d.fillOval(x, y, r, r);
	}

	/*--------------------------------------------------------------------------*/

	@Override
	public boolean contains(Point pnt, double scale, int minY)
	{
		// The test point is moved down by minY times scale before it is checked against the padded
		// polygon.
		return m_InteractableShape.contains(new Point(
			pnt.x, pnt.y + (int)(minY * scale)));
	}

	/*--------------------------------------------------------------------------*/

	private void plot()
	{
		// A vector of length size along m_Angle; all arc offsets scale with it.
		Vector2d normal = new Vector2d(
			Math.cos(m_Angle) * m_Size, Math.sin(m_Angle) * m_Size);
		// pivot lies behind the control point, against the normal
		m_Pivot = new Point2d(m_X * m_Scale + normal.x * -21.14,
			m_Y * m_Scale + normal.y * -21.14);

		// Both polygons are built around the pivot before it is shifted below, so this order
		// matters.
		m_VisibleShape = plotArc(m_Angle, 0);
		m_InteractableShape = plotArc(m_Angle, CLICK_MARGIN);

		// set for drawing control knob at center of arc
		m_Pivot.x += normal.x * ARC_LENGTH;
		// Together with the x shift, this places the knob 33.14 - 21.14 = 12 times size from the
		// projected point along the angle, on the arc's centre radius.
		m_Pivot.y += normal.y * ARC_LENGTH;
	}

	/*--------------------------------------------------------------------------*/

	private Point plotArcPoint(double angle, double baselineDistance)
	{
		// A positive baselineDistance lies outside the arc's centre radius and a negative one
		// inside, in steps of ARC_THICKNESS times size.
		double r = m_Size * (ARC_LENGTH + ARC_THICKNESS * baselineDistance);
		return new Point(
			(int)(m_Pivot.x + r * Math.cos(angle) + 0.5),
			(int)(m_Pivot.y + r * Math.sin(angle) + 0.5));
	}

	/*--------------------------------------------------------------------------*/

	private Polygon plotArc(double angle, double margin)
	{
		// The margin also widens the angular reach. With CLICK_MARGIN 4 this is about 0.159
		// radians, so arrowTip grows from 0.47 to about 0.629 and arrowBase shrinks from 0.32 to
		// about 0.240.
		double marginRadians = (margin / Math.PI) * 0.125;
		double arrowTip = 0.47 + marginRadians; // arc curvature plus arrow length
		double bodyThickness = 1 + margin;
		double arrowThickness = ARROW_WIDTH + margin;
		int subdivision = 11;
		// 11 outer points, 11 inner points, 6 arrow points and one closing copy give 29.
		int pointCount = subdivision*2 + 1 + 6; // +1 body summit point for double

		Point[] p = new Point[pointCount];
		double arrowBase = ARC_CURVATURE - marginRadians * 0.5;
		double pointAngle = angle - arrowBase;
		// Ten steps across 2 times arrowBase put the first and last body points exactly at minus
		// and plus arrowBase.
		double aStep = (arrowBase * 2) / (subdivision - 1);
		for (int i = 0; i < subdivision; ++i)
		{
			p[i] = plotArcPoint(pointAngle, bodyThickness);
			// The inner edge is written backwards, from index 24 down to 14, so the polygon runs
			// out along the outer edge and back along the inner one.
			p[pointCount - 5 - i] = plotArcPoint(pointAngle, -bodyThickness);
			pointAngle += aStep;
		}
		p[pointCount - 1] = p[0]; // double points to close the shape right

		// arrow head points at both ends of the arc
		p[pointCount - 2] = plotArcPoint(angle - arrowBase, arrowThickness);
		p[pointCount - 3] = plotArcPoint(angle - arrowTip, 0);
		p[pointCount - 4] = plotArcPoint(angle - arrowBase, -arrowThickness);
		// Indices 11 to 13 (outer wing, tip, inner wing) join the end of the outer edge to the
		// start of the inner edge. Indices 25 to 27 do the same in reverse at the other end,
		// before index 28 closes on point 0.
		p[subdivision] = plotArcPoint(angle + arrowBase, arrowThickness);
		p[subdivision + 1] = plotArcPoint(angle + arrowTip, 0);
		p[subdivision + 2] = plotArcPoint(angle + arrowBase, -arrowThickness);

		int[] x = new int[pointCount];
		int[] y = new int[pointCount];
		for (int i = 0; i < pointCount; ++i)
		{
			x[i] = p[i].x;
			y[i] = p[i].y;
		}
		return new Polygon(x, y, pointCount);
	}

	/*--------------------------------------------------------------------------*/

	public void setArcVisible(boolean arrowArcVisible)
	{
		m_ArcVisible = arrowArcVisible;
	}

}
