/*
 * Holds one cephalometric measurement: up to three 3D points, its computed value, and the extra
 * numbers that panels show (total and per-axis deltas, or pre-op, simulated and difference).
 * Constructors seed the points from anatomic landmarks. Callers then push fresh points and numbers
 * through updateValues and updateNumbers, and updateValues also places the label position. isValid
 * decides from the type and the points that are set whether the model can be used.
 * getMeasurementShape turns the current points into a Java 3D line shape under a branch group that
 * is reused across calls.
 */
package torrotor.ceph;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import sellemex.types.AnatomicLandmark;

public class CephAnalysisMeasurementModel
{
	private int type_ = -1;
	private String name_ = "";

	// data points and result values
	private Point3d p1_ = null;
	private Point3d p2_ = null;
	private Point3d p3_ = null;
	private Point3d textPositionIn3d_ = null;
	private double value_;
	/**
	 * NaN marks a number that has not been computed yet, and resetValues returns all of these to
	 * NaN.
	 */
	private double total_ = Double.NaN;
	private double dx_ = Double.NaN;
	private double dy_ = Double.NaN;
	private double dz_ = Double.NaN;
	private double preOp_ = Double.NaN;
	private double simulated_ = Double.NaN;
	private double diff_ = Double.NaN;

	// properties for shape representing measurement in 3D image;
	private BranchGroup bg_;
	/**
	 * These hold the last geometry built by getMeasurementShape, which replaces them only when the
	 * points its type needs are present.
	 */
	private double[] lineCoords_;
	private LineArray lineArray_;
	private boolean visible_ = true;

	// Anatomic landmarks
	private AnatomicLandmark lm1_;
	private AnatomicLandmark lm2_;

	// marks if the model can be used for analysis (all its preconditions are satisfied)
	private boolean isValid_ = false;

	/**
	 * Set by toBeDeleted and read through isDeleted; nothing in this class clears it.
	 */
	private boolean deleted_ = false;

	// ------------------------------------------------
	public CephAnalysisMeasurementModel(int type, String name)
	{
		type_ = type;
		name_ = name;
		// Without landmarks the model starts with no points and a NaN value, so isValid is false
		// until updateValues supplies them.
		value_ = Double.NaN;
	}

	public CephAnalysisMeasurementModel(int type, String name, AnatomicLandmark lm)
	{
		name_ = name;
		type_ = type;
		lm1_ = lm;

		if (lm1_ != null)
			p1_ = lm1_.getPoint();

		// isValid_ records whether the landmark was defined at construction. It is separate from
		// isValid(), which checks the current points instead.
		if (lm1_ != null && !lm1_.isUndefined())
			isValid_ = true;
	}

	public CephAnalysisMeasurementModel(int type, String name, AnatomicLandmark lm1, AnatomicLandmark lm2)
	{
		name_ = name;
		type_ = type;
		lm1_ = lm1;
		lm2_ = lm2;

		if (lm1_ != null)
			p1_ = lm1_.getPoint();
		if (lm2_ != null)
			p2_ = lm2_.getPoint();

		// Two landmarks mark the model valid only for a distance measurement, and only when both
		// landmarks are defined.
		if (type == CephAnalysis.TYPE_DISTANCE && lm1_ != null && !lm1_.isUndefined() && lm2_ != null
				&& !lm2_.isUndefined())
			isValid_ = true;
	}

	public AnatomicLandmark getAnatomicLandmark1()
	{
		return lm1_;
	}

	public AnatomicLandmark getAnatomicLandmark2()
	{
		return lm2_;
	}

	public void toBeDeleted()
	{
		deleted_ = true;
	}

	public boolean isDeleted()
	{
		return deleted_;
	}

	// ------------------------------------------------
	public double getValue()
	{
		return value_;
	}

	public void setValue(double value)
	{
		value_ = value;
	}

	public String getName()
	{
		return name_;
	}

	/**
	 * Clears points and numbers but keeps the type, name, landmarks, visibility, label position
	 * and deleted flag, so the same model can be refilled by updateValues.
	 */
	public void resetValues()
	{
		p1_ = null;
		p2_ = null;
		p3_ = null;
		value_ = Double.NaN;
		total_ = Double.NaN;
		dx_ = Double.NaN;
		dy_ = Double.NaN;
		dz_ = Double.NaN;
		preOp_ = Double.NaN;
		simulated_ = Double.NaN;
		diff_ = Double.NaN;
	}

	public double getDiffValue()
	{
		return diff_;
	}

	public double getSimulatedValue()
	{
		return simulated_;
	}

	public double getPreOp()
	{
		return preOp_;
	}

	public double getTotalValue()
	{
		return total_;
	}

	public double get_dX()
	{
		return dx_;
	}

	public double get_dY()
	{
		return dy_;
	}

	public double get_dZ()
	{
		return dz_;
	}

	public Point3d getP1()
	{
		return p1_;
	}

	public Point3d getP2()
	{
		return p2_;
	}

	public Point3d getP3()
	{
		return p3_;
	}

	public int getType()
	{
		return type_;
	}

	public void updateValues(Point3d p1, Point3d p2, Point3d p3, double value)
	{
		p1_ = p1;
		p2_ = p2;
		p3_ = p3;
		value_ = value;

		// The label position is recomputed only when isValid passes with the new points; otherwise
		// the previous position stays.
		if (isValid())
		{
			if (type_ == CephAnalysisPerrotti.TYPE_DISTANCE)
			{
				// For a distance the label sits at the midpoint p2 + (p1 - p2)/2. For example, p1
				// (4,0,0) and p2 (0,2,0) give (4,-2,0)/2 = (2,-1,0), plus p2, which is (2,1,0).
				Vector3d dir = new Vector3d(p1_);
				dir.sub(p2_);
				dir.scale(0.5);
				textPositionIn3d_ = new Point3d(p2_);
				textPositionIn3d_.add(dir);
			}
			else if (type_ == CephAnalysisPerrotti.TYPE_ANGLE)
			{
				// For an angle the label sits at the vertex p2, where both arms meet.
				textPositionIn3d_ = new Point3d(p2_);
			}
		}
	}

	public void updateNumbers(double total, double dx, double dy, double dz)
	{
		total_ = total;
		dx_ = dx;
		dy_ = dy;
		dz_ = dz;
	}

	public void updateNumbers(double preOp, double simulated, double diff)
	{
		preOp_ = preOp;
		simulated_ = simulated;
		diff_ = diff;
	}

	public Point3d getTextPosition()
	{
		return textPositionIn3d_;
	}

	public boolean isValid()
	{
		// A model of type other has no points to check, so it counts as valid once its value is
		// not NaN.
		if (type_ == CephAnalysis.TYPE_DISTANCE && p1_ != null && p2_ != null)
			return true;
		else if (type_ == CephAnalysis.TYPE_ANGLE && p1_ != null && p2_ != null &&p3_ != null)
			return true;
		else if (type_ == CephAnalysis.TYPE_OTHER)
			return !Double.isNaN(value_);
		else
			return false;
	}

	public boolean isVisible()
	{
		return visible_;
	}

	public void setVisible(boolean visible)
	{
		visible_ = visible;
	}

	public boolean isRealTransversalMeasurement()
	{
		String upper = CephAnalysisTransversal.names_.get(CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_UPPER);
		String lower = CephAnalysisTransversal.names_.get(CephAnalysisTransversal.REAL_TRANSVERSAL_DISTANCE_LOWER);

		// Matches by display name against the upper and lower real transversal distance names. A
		// name that is missing from that table never matches.
		return (upper != null && name_.equals(upper)) || (lower != null && name_.equals(lower));
	}

	// returns the shape of this measurement
	public BranchGroup getMeasurementShape()
	{
		// The same branch group is returned on every call, so its old children are dropped first
		// to keep only the current line.
		if (bg_ != null)
			bg_.removeAllChildren();

		// create new branchgroup
		if (bg_ == null)
		{
			bg_ = new BranchGroup();
			// These capabilities let the group be detached and its children replaced while it is
			// live in the scene.
			bg_.setCapability(BranchGroup.ALLOW_DETACH);
			bg_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			bg_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			bg_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		}

		if (type_ == CephAnalysisPerrotti.TYPE_DISTANCE && p1_ != null && p2_ != null)
		{
			// create new shape for the line between the two points
			lineCoords_ = new double[6];
			lineArray_ = new LineArray(2, GeometryArray.COORDINATES);
			lineArray_.setCapability(LineArray.ALLOW_COORDINATE_WRITE);

			lineCoords_[0] = p1_.x;
			lineCoords_[1] = p1_.y;
			lineCoords_[2] = p1_.z;

			lineCoords_[3] = p2_.x;
			lineCoords_[4] = p2_.y;
			lineCoords_[5] = p2_.z;

			lineArray_.setCoordinates(0, lineCoords_);
		}
		else if (type_ == CephAnalysisPerrotti.TYPE_ANGLE && p1_ != null && p2_ != null && p3_ != null)
		{
			lineCoords_ = new double[12];
			// Four vertices make two separate segments, p1-p2 and p2-p3, because a LineArray draws
			// each pair of vertices as its own line.
			lineArray_ = new LineArray(4, GeometryArray.COORDINATES);
			lineArray_.setCapability(LineArray.ALLOW_COORDINATE_WRITE);

			lineCoords_[0] = p1_.x;
			lineCoords_[1] = p1_.y;
			lineCoords_[2] = p1_.z;

			lineCoords_[3] = p2_.x;
			lineCoords_[4] = p2_.y;
			lineCoords_[5] = p2_.z;

			lineCoords_[6] = p2_.x;
			lineCoords_[7] = p2_.y;
			lineCoords_[8] = p2_.z;

			lineCoords_[9] = p3_.x;
			lineCoords_[10] = p3_.y;
			lineCoords_[11] = p3_.z;

			lineArray_.setCoordinates(0, lineCoords_);
		}

		if (lineArray_ != null)
		{
			// Each line goes under its own detachable child group, which removeAllChildren on bg_
			// can drop on the next call.
			BranchGroup bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

			Shape3D annoShape = new Shape3D(lineArray_, createAppearance());
			bg.addChild(annoShape);
			bg_.addChild(bg);
		}

		return bg_;
	}

	// creates appearance of measurement line
	private Appearance createAppearance()
	{
		RenderingAttributes rendAttr = new RenderingAttributes();
		rendAttr.setDepthBufferEnable(true);

		Color color = CephAnalysis.COLOR_GREEN;
		// Any model built from a landmark is drawn light blue, which overrides the green distance
		// color and the light red angle color.
		if (type_ == CephAnalysis.TYPE_ANGLE)
			color = CephAnalysis.COLOR_LIGHT_RED;
		if (lm1_ != null || lm2_ != null)
			color = CephAnalysis.COLOR_LIGHT_BLUE;

		// Java 3D takes color components as floats from 0 to 1, so each 0..255 channel is divided
		// by 255.
		ColoringAttributes colorAttr = new ColoringAttributes(color.getRed() / 255f, color.getGreen() / 255f,
				color.getBlue() / 255f, ColoringAttributes.SHADE_FLAT);

		LineAttributes lineAttr = new LineAttributes(2.0f, LineAttributes.PATTERN_SOLID, false);

		Appearance appearance = new Appearance();
		appearance.setLineAttributes(lineAttr);
		appearance.setColoringAttributes(colorAttr);

		return appearance;
	}
}
