/*
 * A single knob placed at the midpoint of one outline edge, which turns drags into new axis scales
 * and a shifted position for an implant. It reads the owning Implant2DBorder's outline, center and
 * resizable axes. grab must run first to snapshot the implant's control points and scales. Each
 * move then recomputes from that snapshot rather than from the previous move. release flushes the
 * implant's 3D cache and updates the plan.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Arrays;
import java.util.LinkedList;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/*--------------------------------------------------------------------------*/
/** Single implants's resize control point
  * Used as helper class for Implant2DBorder.
  */
/*--------------------------------------------------------------------------*/
public class Implant2DResizeControl
{

	/**
	 * VISIBLE_SIZE is the length of the edge vectors that make up the knob shape;
	 * INTERACTABLE_SIZE is the grab radius in Implant2DBorder.grab.
	 */
	public static final double VISIBLE_SIZE = 4.0;
	public static final double INTERACTABLE_SIZE = 7;

	private Point2d m_Position;
	private int m_BorderEdgeIndex;
	private int m_AxisIndex;
	private Point2d[] m_Shape;
	/**
	 * Offset from the border center to this knob; its length is the unit in which drag ranges are
	 * measured.
	 */
	private Vector2d m_DiffToMidpoint;
	private Implant2DBorder m_Border;
	// for imp model interaction
	private ImplantPlanModel m_Plan;
	private ImplantModel m_Implant;
	/**
	 * Set by grab, so every move starts again from the state at grab time.
	 */
	private Point3d[] m_InitialCtrlPoints;
	private double[] m_InitialAxisScales;


	/*--------------------------------------------------------------------------*/

	public Implant2DResizeControl(Implant2DBorder owner, int axis, int index, Point2d[] shape)
	{
		m_Border = owner;
		m_BorderEdgeIndex = index;
		m_AxisIndex = axis;
		m_Shape = shape;

		// plots in the middle of corresponding edge
		Point2d start = m_Border.m_ResizeBorderShape[m_BorderEdgeIndex];
		// The index wraps with % 4, so edge 3 runs from vertex 3 back to vertex 0.
		Point2d end = m_Border.m_ResizeBorderShape[(m_BorderEdgeIndex + 1) % 4];
		m_Position = new Point2d((start.x + end.x)*0.5, (start.y + end.y)*0.5);

		// to resolve how much we want to rescale
		m_DiffToMidpoint = new Vector2d();
		// m_Center must already be set on the owner, which is why Implant2DBorder.init assigns it
		// before it builds the knobs.
		m_DiffToMidpoint.sub(m_Position, m_Border.m_Center);
	}

	/*--------------------------------------------------------------------------*/

	public void draw(Graphics2D g2d, double scale, int yOffset)
	{
		Point p = new Point((int)(m_Position.x * scale + 0.5),
		                    (int)(m_Position.y * scale + yOffset + 0.5));

		int[] cx = new int[m_Shape.length];
		int[] cy = new int[m_Shape.length];
		for (int i = 0; i < m_Shape.length; i++)
		{
			// Shape offsets are added after scaling, so the knob keeps its pixel size at any zoom.
			cx[i] = p.x + (int)(m_Shape[i].x);
			cy[i] = p.y + (int)(m_Shape[i].y);
		}

		g2d.setColor(Color.WHITE);
		// Only four points are drawn; the black outline goes on after the white fill so that it
		// stays visible.
		g2d.fillPolygon(cx, cy, 4);
		g2d.setColor(Color.BLACK);
		g2d.drawPolygon(cx, cy, 4);
	}

	/*--------------------------------------------------------------------------*/

	public Point2d asPoint2d()
	{
		// Returns a copy, so callers can change it without moving the knob.
		return new Point2d(m_Position);
	}

	/*--------------------------------------------------------------------------*/

	public double distanceSq(Point p)
	{
		double x = p.x - m_Position.x;
		double y = p.y - m_Position.y;
		return x*x + y*y;
	}

	/*--------------------------------------------------------------------------*/

	private double getRelativeRange(Point2d point)
	{
		// Projects the point onto the center-to-knob direction and divides by that offset's
		// squared length. The result is 0 at the center, 1 on the knob and 2 at twice the
		// distance; sideways motion has no effect.
		Vector2d pointToMidpoint = new Vector2d();
		pointToMidpoint.sub(point, m_Border.m_Center);
		return (pointToMidpoint.x * m_DiffToMidpoint.x +
				  pointToMidpoint.y * m_DiffToMidpoint.y) /
				  (m_DiffToMidpoint.lengthSquared());
	}

	/*--------------------------------------------------------------------------*/

	public void grab(ImplantPlanModel plan, ImplantModel implant)
	{
		m_Plan = plan;
		m_Implant = implant;
		LinkedList< Point3d > points = m_Implant.getCtrlPoints();
		m_InitialCtrlPoints = new Point3d[points.size()];
		for (int i = 0; i < points.size(); i++)
			m_InitialCtrlPoints[i] = new Point3d(points.get(i));
		// Only three scales are copied, one per axis.
		m_InitialAxisScales = Arrays.copyOf(m_Implant.getAxisScales(), 3);
	}

	/*--------------------------------------------------------------------------*/

	public boolean move(Point2d mouse, IResizeMovementTransformation transform)
	{
		double rangeCoeff = getRelativeRange(mouse);
		boolean isVerticalAxis = m_AxisIndex == 1;
		// Maps axis 0 to scale 0, axis 1 to scale 2 and axis 2 to scale 1.
		int axisIndex = (3 - m_AxisIndex) % 3;

		// The result is half the change relative to the knob. Dragging to twice the knob distance
		// gives 0.5, so the scale becomes 1.5 times its grab-time value; staying on the knob gives
		// 0.
		rangeCoeff = (rangeCoeff - 1) * 0.5;

		double[] scaleVector = m_Implant.getAxisScales();
		double newAxisScale = m_InitialAxisScales[axisIndex] * (rangeCoeff + 1);
		// If the new scale equals the current one, false is returned and the implant is not
		// touched.
		if (newAxisScale == scaleVector[axisIndex])
			return false;
		scaleVector[axisIndex] = newAxisScale;

		// For vertical-axis knobs, edges 0 and 1 get no translation, and edges 2 and 3 are moved
		// by twice the coefficient.
		if (isVerticalAxis)
			rangeCoeff *= m_BorderEdgeIndex < 2 ? 0 : 2;
		else
		{
			if (m_Border.m_ResizableAxes[1]) // if allowed, adjust implant width
			{
				// Pairs scale 0 with scale 1 and scale 1 with scale 0, and applies the same factor
				// to both.
				int perpendicular = (axisIndex + 1) % 2;
				scaleVector[perpendicular] = 
					m_InitialAxisScales[perpendicular] * (rangeCoeff + 1);
			}
		}

		// The implant moves by the same fraction of the knob offset. With a 10-unit offset and a
		// coefficient of 0.5, every control point shifts 5 units along the offset, converted to 3D
		// by the caller's transform.
		Vector3d translation =
			transform.to3D(rangeCoeff * m_DiffToMidpoint.x,
		                 rangeCoeff * m_DiffToMidpoint.y);

		Point3d[] translatedCtrlPoints = new Point3d[m_InitialCtrlPoints.length];
		for (int i = 0; i < m_InitialCtrlPoints.length; i++)
		{
			Point3d p = new Point3d(m_InitialCtrlPoints[i]);
			p.add(translation);
			translatedCtrlPoints[i] = p;
		}
		
		m_Implant.setAxisScales(scaleVector);
		// Only the first two translated points are applied to the implant.
		m_Implant.setCtrlPnts(translatedCtrlPoints[0], translatedCtrlPoints[1]);

		return true;
	}

	/*--------------------------------------------------------------------------*/

	public void release()
	{
		// Uses the implant and plan stored by grab, so grab must have run first.
		m_Implant.empty3DCache(true);
		m_Plan.updateImplants();
	}

	/*--------------------------------------------------------------------------*/

	static public interface IResizeMovementTransformation
	{
		/**
		 * Converts a 2D offset in the border's coordinates into the 3D translation added to every
		 * control point.
		 */
		public Vector3d to3D(double dx, double dy);
	}

}
