/*
 * Builds the quadrilateral outline and four edge knobs used to resize an implant in a 2D view,
 * draws them, and routes mouse grabs to the nearest knob. Both constructors reduce their input to
 * fifteen 3D candidate points in the order getResizePointCandidates produces. init keeps the x and
 * y of the candidate outline with the largest area. init must set m_ResizeBorderShape and m_Center
 * before it builds the Implant2DResizeControl knobs, because each knob reads them when it is
 * constructed and reads m_ResizableAxes later while it is dragged.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import belsatec.res.ResBase;

import sellemex.math.RxMathUtils;
import sellemex.tools.IVoxelSource;
import sellemex.tools.PointProjection;

/*--------------------------------------------------------------------------*/
/** Handles plotting, interaction and computation for implant's resizing
    border marks.
  */
/*--------------------------------------------------------------------------*/
public class Implant2DBorder
{

/**
 * Outline vertices in unscaled 2D coordinates. There are five points with the first repeated at
 * the end, or seven when the middle cross-section is chosen; the two extra points add a short tick
 * at the first knob.
 */
Point2d       m_ResizeBorderShape[];
/**
 * One knob per outline edge, in edge order 0 to 3; init replaces the whole list.
 */
private LinkedList< Implant2DResizeControl >
              m_ResizePoints = new LinkedList< Implant2DResizeControl >();
/**
 * The x and y of candidate 5, the center of the middle cross-section, from which the knobs measure
 * drag distances.
 */
Point2d       m_Center;
/**
 * Indexed by x, y, z. init clears the entry of the axis being looked down, and
 * Implant2DResizeControl.move checks entry 1 before changing a second scale.
 */
boolean       m_ResizableAxes[] = new boolean[] { false, false, false };

/*--------------------------------------------------------------------------*/

public Implant2DBorder(Vector< PointProjection > projectedPoints)
{
	// Only the x, y, z of each projection are copied, so the vector must hold at least fifteen
	// entries in candidate order for the fixed indices in init to be valid.
	Point3d[] projectedResizePoints = new Point3d[projectedPoints.size()];
	int i = 0;
	for (PointProjection p : projectedPoints)
		projectedResizePoints[i++] = new Point3d(p.m_X, p.m_Y, p.m_Z);

	init(projectedResizePoints);
}

/*--------------------------------------------------------------------------*/

public Implant2DBorder(Point3d[] possibleResizePoints)
{
	init(possibleResizePoints);
}

/*--------------------------------------------------------------------------*/

public void draw(Graphics2D g2d, double scale, int yOffset)
{
	g2d.setStroke(new BasicStroke());
	g2d.setColor(Color.WHITE);

	int x[] = new int[m_ResizeBorderShape.length];
	int y[] = new int[m_ResizeBorderShape.length];
	for (int i = 0; i < m_ResizeBorderShape.length; i++)
	{
		// Adding 0.5 before the int cast rounds to nearest for non-negative values; yOffset is
		// added in pixels after scaling, so the shift is the same at any zoom.
		x[i] = (int)(m_ResizeBorderShape[i].x * scale + 0.5);
		y[i] = (int)(m_ResizeBorderShape[i].y * scale + 0.5 + yOffset);
	}
	// A polyline is used because the closing vertex is already repeated in the array, and any tick
	// points continue on from it.
	g2d.drawPolyline(x, y, m_ResizeBorderShape.length);

	for (Implant2DResizeControl knob : m_ResizePoints)
		knob.draw(g2d, scale, yOffset);
}

/*--------------------------------------------------------------------------*/

public Implant2DResizeControl grab(Point mouse, ImplantPlanModel plan)
{
	ImplantModel implant = plan.getCurrentImplantModel();
	Implant2DResizeControl closest = null;
	// Without a current implant no knob is grabbed and null is returned, the same as a miss.
	if (implant != null)
	{
		// The grab radius is INTERACTABLE_SIZE, compared squared to avoid a square root, so with 7
		// the threshold is 49. Each hit lowers the threshold, so only a strictly closer knob
		// replaces the current one and the first knob wins ties.
		double grabDistanceSq = Implant2DResizeControl.INTERACTABLE_SIZE *
		                        Implant2DResizeControl.INTERACTABLE_SIZE;
		for (Implant2DResizeControl resizeControl : m_ResizePoints)
		{
			double d = resizeControl.distanceSq(mouse);
			if (d < grabDistanceSq)
			{
				grabDistanceSq = d;
				closest = resizeControl;
			}
		}
		// Only the chosen knob snapshots the implant state that its later move calls work from.
		if (closest != null)
			closest.grab(plan, implant);
	}
	return closest;
}

/*--------------------------------------------------------------------------*/

/** Calculates point candidates for implant's resize control points
  * @param axisScales implant's axis scales, scaled in place to its dimensions
  * @param voxels implant's voxel source, or null for generic dimensions
  * @param voxelingScale scale used when voxeling the implant
  * @return 3d points to be used for screen plotting and user interaction
  */
public static Point3d[] getResizePointCandidates(
	final double[] axisScales, final IVoxelSource voxels, double voxelingScale)
{
	// axisScales is changed in place, so the caller's array ends up holding absolute dimensions;
	// for example, a scale of 1 with getSizeX 20 and voxelingScale 2 becomes 10.
	if (voxels != null)
	{
		axisScales[0] *= voxels.getSizeX() / voxelingScale;
		axisScales[1] *= voxels.getSizeY() / voxelingScale;
		axisScales[2] *= voxels.getSizeZ() / voxelingScale;
	}
	else
	{
		// Without voxels, x and z get the generic diameter and y gets the generic length.
		axisScales[0] *= ResBase.GENERIC_IMPLANT_DIAM;
		axisScales[1] *= ResBase.GENERIC_IMPLANT_LENGTH;
		axisScales[2] *= ResBase.GENERIC_IMPLANT_DIAM;
	}

	final double right = axisScales[0];
	final double btm = axisScales[1];
	final double front = axisScales[2];
	final double top = 0;
	// y is measured down from the top, so mid is half the length; x and z are half extents, so a
	// width of 4 puts the corners at -2 and 2.
	final double mid = btm * 0.5;
	final double x = right * 0.5;
	final double z = front * 0.5;

	// init relies on this index layout: 0 is the top center, 1 to 4 the top ring, 5 the middle
	// center, 6 to 9 the middle corners, 10 the bottom center and 11 to 14 the bottom ring.
	Point3d[] possibleResizePoints =
	{
		new Point3d(top, top, top),

		new Point3d(-x, top, top),
		new Point3d(top, top, z),
		new Point3d( x, top, top),
		new Point3d(top, top, -z),

		new Point3d(top, mid, top),
		new Point3d(x, mid, z),
		new Point3d(-x, mid, z),
		new Point3d(-x, mid, -z),
		new Point3d( x, mid, -z),

		new Point3d(top, btm, top),

		new Point3d(-x, btm, top),
		new Point3d(top, btm, z),
		new Point3d( x, btm, top),
		new Point3d(top, btm, -z)
	};

	return possibleResizePoints;
}

/*--------------------------------------------------------------------------*/

private void init(Point3d[] possibleResizePoints)
{
	// we need only the point candidates that form largest surface area
	int projectionIndex = 0;
	{
		// Three closed outlines: the x = 0 plane (2, 12, 14, 4), the middle cross-section (6 to 9)
		// and the z = 0 plane (11, 13, 3, 1). The array index doubles as the axis looked down, and
		// the middle outline has two spare slots for the tick.
		Point3d[][] projections = new Point3d[][]
		{
			new Point3d[]
			{
				new Point3d(possibleResizePoints[2]),
				new Point3d(possibleResizePoints[12]),
				new Point3d(possibleResizePoints[14]),
				new Point3d(possibleResizePoints[4]),
				new Point3d(possibleResizePoints[2])
			},
			new Point3d[]
			{
				new Point3d(possibleResizePoints[6]),
				new Point3d(possibleResizePoints[7]),
				new Point3d(possibleResizePoints[8]),
				new Point3d(possibleResizePoints[9]),
				new Point3d(possibleResizePoints[6]),
				null, null
			},
			new Point3d[]
			{
				new Point3d(possibleResizePoints[11]),
				new Point3d(possibleResizePoints[13]),
				new Point3d(possibleResizePoints[3]),
				new Point3d(possibleResizePoints[1]),
				new Point3d(possibleResizePoints[11])
			}
		};
		Point2d[][] projection2D = new Point2d[projections.length][];
		// An outline must have an area above 0 to win, so if every one is flat, index 0 is kept.
		// With the raw candidates, the first two outlines are flat in x and y (all x are 0, or all
		// y equal mid), which leaves the z = 0 rectangle.
		double largestArea = 0;
		for (int i = 0; i < projections.length; i++)
		{
			Point3d[] projection = projections[i];
			projection2D[i] = new Point2d[projection.length];
			// only the five outline points; extra slots are filled later
			for (int n = 0; n < 5; n++)
			{
				Point3d p = projection[n];
				projection2D[i][n] = new Point2d(p.x, p.y);
			}
			double area = RxMathUtils.areaOfQuad(projection2D[i]);
			if (area > largestArea)
			{
				largestArea = area;
				projectionIndex = i;
			}
		}
		// The chosen array is kept as it is, so for index 1 its last two slots are still null here
		// and are only filled at the end of init.
		m_ResizeBorderShape = projection2D[projectionIndex];
	}

	// looking down the axis:    / to  the \   the axis becomes \ point  /
	int[][] axes = { { 1, 2 }, { 0, 2 }, { 0, 1 } }; // y and z - x and z - x and y
	// The two axes visible in this view; for index 2 (looking down z) they are x and y.
	int[] axis = axes[projectionIndex];

	// actual center of the implant
	m_Center = new Point2d(possibleResizePoints[5].x,
	                       possibleResizePoints[5].y);

	// calc vectors of the edges
	Vector2d east = new Vector2d(); // east
	// The knob shape is built from the first two outline edges, so it lines up with the outline
	// even when the outline is projected at a slant.
	east.sub(m_ResizeBorderShape[1], m_ResizeBorderShape[0]);
	Vector2d north = new Vector2d(); // north
	north.sub(m_ResizeBorderShape[2], m_ResizeBorderShape[1]);

	// points to north-west, north-east, south-east, south-west from origin
	east.scale(
		Implant2DResizeControl.VISIBLE_SIZE / east.length());
	// Both vectors are scaled to length VISIBLE_SIZE, which is 4, so every knob has the same size
	// whatever the outline's size.
	north.scale(
		Implant2DResizeControl.VISIBLE_SIZE / north.length());
	// ne is east minus north and se is east plus north. The shape below lists -(e+n), -(e-n), e+n
	// and e-n in order around the origin, which makes a parallelogram parallel to the outline,
	// shared by all four knobs.
	Point2d ne = new Point2d();
	ne.sub(east, north);
	Point2d se = new Point2d();
	se.add(east, north);

	// ne, nw, sw, se
	Point2d resizeControlShape[] = new Point2d[]
	{
		new Point2d(-(se.x), -(se.y)),
		new Point2d(-(ne.x), -(ne.y)),
		se,
		ne
	};

	m_ResizePoints = new LinkedList< Implant2DResizeControl >();

	// Knobs on edges 0 and 2 drive axis[1], and knobs on edges 1 and 3 drive axis[0]; with axis
	// {0, 1}, the knob on edge 0 resizes y.
	m_ResizePoints.add(new Implant2DResizeControl(this, axis[1], 0, resizeControlShape));
	m_ResizePoints.add(new Implant2DResizeControl(this, axis[0], 1, resizeControlShape));
	m_ResizePoints.add(new Implant2DResizeControl(this, axis[1], 2, resizeControlShape));
	m_ResizePoints.add(new Implant2DResizeControl(this, axis[0], 3, resizeControlShape));

	// all axes are resizable except the one we are looking down
	m_ResizableAxes[2] = true;
	m_ResizableAxes[1] = true;
	m_ResizableAxes[0] = true;
	// All three entries are set before the looked-down one is cleared, so no earlier value carries
	// over.
	m_ResizableAxes[projectionIndex] = false;
	if (projectionIndex == 1) // prevent height resizing
	{
		Implant2DResizeControl frontControl = m_ResizePoints.get(0);
		// Slots 5 and 6 exist only in the middle outline. They draw a tick from the first knob
		// back by 0.2 times north, which is 0.8 units because north has length 4.
		m_ResizeBorderShape[5] = frontControl.asPoint2d();
		m_ResizeBorderShape[6] = new Point2d();
		m_ResizeBorderShape[6].scaleAdd(-0.2, north, frontControl.asPoint2d());
	}
}

/*--------------------------------------------------------------------------*/

}
