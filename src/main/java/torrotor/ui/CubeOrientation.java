/*
 * Orientation of the slice views through one voxel cube: three orthonormal axes (in volume
 * coordinates) and the point the views turn about. The sagittal view (DIR_X) looks along the
 * first axis and shows the second and third, the coronal view (DIR_Y) looks along the second and
 * shows the first and third, the axial view (DIR_Z) looks along the third and shows the first and
 * second. Slice s of a view of depth d is the plane at center + (s - d/2) * normal. Turning,
 * moving and resetting are announced to the slice models registered with addSliceController.
 */
package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.util.LinkedList;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import sellemex.math.RxVector3;
import sellemex.melmetra.View3d;
import sellemex.melmetra.ViewAttrib;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.RotationMatrix;
import torrotor.panoramic.SliceModel;

public class CubeOrientation {

	/**
	 * Direction keys of the three views, compared by reference; they are markers only and hold
	 * no cube.
	 */
	public static final CubeOrientation DIR_X = new CubeOrientation("X");
	public static final CubeOrientation DIR_Y = new CubeOrientation("Y");
	public static final CubeOrientation DIR_Z = new CubeOrientation("Z");

	/** Colours of the slice lines and labels of the views. */
	public static final Color SAGITTAL = new Color(255, 80, 80);
	public static final Color CORONAL = new Color(80, 220, 80);
	public static final Color AXIAL = new Color(90, 140, 255);
	public static final Color PANORAMA = new Color(255, 200, 0);
	public static final Color SECONDARY_SAGITTAL = new Color(255, 80, 80, 140);
	public static final Color TERTIARY_SAGITTAL = new Color(255, 80, 80, 60);
	public static final Color SECONDARY_PANORAMA = new Color(255, 200, 0, 140);
	public static final Color PANORAMA_CONTOUR_TR = new Color(255, 200, 0, 60);
	public static final Color TANGENT_COLOR = new Color(0, 230, 230);
	public static final Color IMPLANT_CENTRIC_COLOR = new Color(230, 0, 230);

	/** First view attribute type used by getView/setView for the nine axis components. */
	protected static final int ATTRIB_AXES = 81;
	protected static final String ATTRIB_KEY = "CUBE";

	/** Axes and turning point of a view, in volume coordinates. */
	public static class Orientation {
		public Vector3d m_BaseX = new Vector3d(1, 0, 0);
		public Vector3d m_BaseY = new Vector3d(0, 1, 0);
		public Vector3d m_BaseZ = new Vector3d(0, 0, 1);
		protected Vector3d m_Center = new Vector3d();

		public Orientation() {
		}

		public Orientation(Orientation o) {
			set(o);
		}

		public void set(Orientation o) {
			m_BaseX = new Vector3d(o.m_BaseX);
			m_BaseY = new Vector3d(o.m_BaseY);
			m_BaseZ = new Vector3d(o.m_BaseZ);
			m_Center = new Vector3d(o.m_Center);
		}

		public Vector3d getCenter() {
			return new Vector3d(m_Center);
		}

		/** @return the axis the view of dir looks along */
		public Vector3d getBaseVec(Object dir) {
			return new Vector3d(dir == DIR_X ? m_BaseX : (dir == DIR_Y ? m_BaseY : m_BaseZ));
		}

		/** Turns the axes by angle about axis (through the centre, or through pivot). */
		void rotate(Vector3d axis, double angle, Vector3d pivot) {
			Matrix3d r = new Matrix3d();
			r.set(new AxisAngle4d(axis, angle));
			r.transform(m_BaseX);
			r.transform(m_BaseY);
			r.transform(m_BaseZ);
			if (pivot != null) {
				Vector3d c = new Vector3d(m_Center);
				c.sub(pivot);
				r.transform(c);
				c.add(pivot);
				m_Center = c;
			}
		}

		boolean isIdentity() {
			return m_BaseX.epsilonEquals(new Vector3d(1, 0, 0), 1e-9) && m_BaseY.epsilonEquals(new Vector3d(0, 1, 0), 1e-9)
					&& m_BaseZ.epsilonEquals(new Vector3d(0, 0, 1), 1e-9);
		}
	}

	protected final VoxelCube m_Cube;
	protected final int m_CubeId;
	protected Orientation m_Orientation = new Orientation();
	/** Cross position: slice index of the sagittal, coronal and axial view. */
	protected double m_CrossX, m_CrossY, m_CrossZ;
	protected boolean m_RotationAroundCross = false;
	protected boolean m_Explored = false;
	protected int m_SliceOffset = 0;
	private CubeOrientation m_LinkedOrientation;
	private boolean m_LinkedAttached = false;
	private final LinkedList<SliceModel> m_SliceControllers = new LinkedList<SliceModel>();

	/** Name of a direction marker, null for a real orientation. */
	private final String m_DirName;

	private CubeOrientation(String dirName) {
		m_Cube = null;
		m_CubeId = -1;
		m_DirName = dirName;
	}

	public CubeOrientation(VoxelCube cube, int cubeId) {
		m_DirName = null;
		m_Cube = cube;
		m_CubeId = cubeId;
		resetView(false);
	}

	// ------------------------------------------------------------ directions and sizes

	@Override
	public String toString() {
		return (m_DirName != null) ? m_DirName : super.toString();
	}

	private static RxVector3 rx(Vector3d v) {
		return new RxVector3(v.x, v.y, v.z);
	}

	/** @return the view direction of a module key: sagittal X, coronal Y, anything else Z */
	public static Object moduleToDir(String moduleKey) {
		if (moduleKey != null && Constant3D.sagittalModule(moduleKey)) {
			return DIR_X;
		}
		if (moduleKey != null && Constant3D.coronalModule(moduleKey)) {
			return DIR_Y;
		}
		return DIR_Z;
	}

	public int getCubeId() {
		return m_CubeId;
	}

	/** @return number of voxels of the cube along dir */
	public int getSize(Object dir) {
		if (m_Cube == null) {
			return 0;
		}
		return dir == DIR_X ? m_Cube.getSizeX() : (dir == DIR_Y ? m_Cube.getSizeY() : m_Cube.getSizeZ());
	}

	/** @return the direction shown horizontally in the view of dir */
	public Object getWidthDir(Object dir) {
		return dir == DIR_X ? DIR_Y : DIR_X;
	}

	/** @return the direction shown vertically in the view of dir */
	public Object getHeightDir(Object dir) {
		return dir == DIR_Z ? DIR_Y : DIR_Z;
	}

	public int getWidth(Object dir) {
		return getSize(getWidthDir(dir));
	}

	public int getHeight(Object dir) {
		return getSize(getHeightDir(dir));
	}

	/** @return width, height and depth of the view of dir */
	public int[] getDimensions(Object dir) {
		return new int[] { getWidth(dir), getHeight(dir), getSize(dir) };
	}

	// ------------------------------------------------------------ vectors of the views

	/** @return the orientation the view of dir is sliced with */
	public Orientation getOrientation(Object dir) {
		return m_Orientation;
	}

	public Orientation getOrientation(String moduleKey) {
		return getOrientation(moduleToDir(moduleKey));
	}

	private static Vector3d axis(Orientation o, Object dir) {
		return o.getBaseVec(dir);
	}

	/** @return unit step along the width of the view of dir, in volume coordinates */
	public Vector3d getWidthVec(Object dir) {
		return axis(getOrientation(dir), getWidthDir(dir));
	}

	/** @return unit step along the height of the view of dir */
	public Vector3d getHeightVec(Object dir) {
		return axis(getOrientation(dir), getHeightDir(dir));
	}

	/** @return unit step from one slice of the view of dir to the next (its normal) */
	public Vector3d getBaseVec(Object dir) {
		return axis(getOrientation(dir), dir);
	}

	/** @return the centre of the view of dir, in volume coordinates */
	public Vector3d getCenter(Object dir) {
		return getOrientation(dir).getCenter();
	}

	/**
	 * @return corner, unit width, unit height and unit normal vector of slice slice of the view of
	 *         moduleKey (the plane cutters take them as uw, uh, ud, uc = [1], [2], [3], [0])
	 */
	public RxVector3[] getPlane(String moduleKey, double slice) {
		Object dir = moduleToDir(moduleKey);
		return getPlane(dir, slice, 1, 1);
	}

	/** @return corner, unit width, unit height and unit normal vector of slice slice of the view of dir */
	public RxVector3[] getPlane(Object dir, double slice) {
		return getPlane(dir, slice, 1, 1);
	}

	protected RxVector3[] getPlane(Object dir, double slice, int wdir, int hdir) {
		RxVector3 uw = rx(getWidthVec(dir)).scale(wdir);
		RxVector3 uh = rx(getHeightVec(dir)).scale(hdir);
		RxVector3 ud = rx(getBaseVec(dir));
		RxVector3 corner = rx(getCenter(dir)).add(uw.scale(-0.5 * getWidth(dir)))
				.add(uh.scale(-0.5 * getHeight(dir))).add(ud.scale(slice - 0.5 * getSize(dir)));
		return new RxVector3[] { corner, uw, uh, ud };
	}

	/**
	 * Cross-section plane through one curve position, as the section panel builds it.
	 *
	 * @param pnts the curve triple: pnts[0] the curve point, pnts[1] a point across the curve,
	 *            pnts[2] a point above pnts[0] (see PanoramicCurve / SliceModelPanoramic.getSections)
	 * @param rangeMin first data row (z) shown; the corner lies at that height
	 * @param width plane width in voxels, centred on pnts[0]
	 * @param rotate turn the plane into the volume with this orientation's rotation
	 * @param mirrored run the width the other way (corner at the far end, as SectionPanel shows it)
	 * @return corner, unit width, unit height and unit normal (width x height) vector
	 */
	public RxVector3[] getPlane(RxVector3[] pnts, int rangeMin, int width, boolean rotate, boolean mirrored) {
		RxVector3 uw = pnts[1].sub(pnts[0]).normalize();
		RxVector3 uh = pnts[2].sub(pnts[0]).normalize();
		RxVector3 corner = pnts[0].sub(uw.scale(0.5 * width)).add(uh.scale(rangeMin - pnts[0].z));
		if (mirrored) {
			corner = corner.add(uw.scale(width - 1));
			uw = uw.scale(-1);
		}
		if (rotate && rotationSet()) {
			RotationMatrix rm = getRotationMatrix();
			RxVector3 c = new RxVector3(rm.rotatePoint(new Point3d(corner.x, corner.y, corner.z)));
			uw = new RxVector3(rm.rotatePoint(new Point3d(corner.x + uw.x, corner.y + uw.y, corner.z + uw.z))).sub(c);
			uh = new RxVector3(rm.rotatePoint(new Point3d(corner.x + uh.x, corner.y + uh.y, corner.z + uh.z))).sub(c);
			corner = c;
		}
		return new RxVector3[] { corner, uw, uh, RxVector3.crossProduct(uw, uh).normalize() };
	}

	// ------------------------------------------------------------ world transforms

	/**
	 * @return the transform of plane coordinates (u along unitWidth, v along unitHeight, w along
	 *         their normal) into world voxel coordinates, whose z runs the other way
	 *         (z' = rangeMax - z - 1)
	 */
	public static Matrix4d getPlaneInWorldTfx(RxVector3 corner, RxVector3 unitWidth, RxVector3 unitHeight, int rangeMax) {
		Vector3d uw = new Vector3d(unitWidth.x, unitWidth.y, unitWidth.z);
		Vector3d uh = new Vector3d(unitHeight.x, unitHeight.y, unitHeight.z);
		Vector3d n = new Vector3d();
		n.cross(uw, uh);
		if (n.length() > 0) {
			n.normalize();
		}
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setColumn(0, uw.x, uw.y, -uw.z, 0);
		m.setColumn(1, uh.x, uh.y, -uh.z, 0);
		m.setColumn(2, n.x, n.y, -n.z, 0);
		m.setColumn(3, corner.x, corner.y, rangeMax - corner.z - 1, 1);
		return m;
	}

	public Matrix4d getPlaneInWorldTfx(String moduleKey, int slice) {
		RxVector3[] plane = getPlane(moduleKey, slice);
		return getPlaneInWorldTfx(plane[0], plane[1], plane[2], getSize(DIR_Z));
	}

	/** @return the turn of the cube about its centre, in world voxel coordinates */
	public Matrix4d getRotationInWorldTfx4x4() {
		Matrix3d r = new Matrix3d();
		r.setColumn(0, m_Orientation.m_BaseX);
		r.setColumn(1, m_Orientation.m_BaseY);
		r.setColumn(2, m_Orientation.m_BaseZ);
		Matrix3d f = new Matrix3d();
		f.setIdentity();
		f.m22 = -1;
		Matrix3d w = new Matrix3d();
		w.mul(f, r);
		w.mul(w, f);
		Vector3d cw = worldPoint(m_Orientation.m_Center);
		Vector3d t = new Vector3d(cw);
		w.transform(t);
		t.negate();
		t.add(cw);
		return new Matrix4d(w, t, 1.0);
	}

	private Vector3d worldPoint(Vector3d p) {
		return new Vector3d(p.x, p.y, getSize(DIR_Z) - p.z - 1);
	}

	/**
	 * @return the transform of the implant's own frame (origin at top, z axis towards bottom,
	 *         turned by axisRotation about that axis and scaled by scales) into the world, for
	 *         points given in the turned views of this orientation
	 */
	public Matrix4d getImplantInWorldTfx(Point3d top, Point3d bottom, double axisRotation, double[] scales) {
		Matrix4d m = getImplantInWorldTfx2(top, bottom, axisRotation, scales);
		if (rotationSet()) {
			m.mul(getRotationInWorldTfx4x4(), m);
		}
		return m;
	}

	/** Like getImplantInWorldTfx, but without the turn of the cube. */
	public Matrix4d getImplantInWorldTfx2(Point3d top, Point3d bottom, double axisRotation, double[] scales) {
		Vector3d z = new Vector3d();
		z.sub(bottom, top);
		if (z.length() < 1e-12) {
			z.set(0, 0, 1);
		}
		z.normalize();
		Vector3d ref = Math.abs(z.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
		Vector3d y = new Vector3d();
		y.cross(z, ref);
		y.normalize();
		Vector3d x = new Vector3d();
		x.cross(y, z);
		Matrix3d r = new Matrix3d();
		r.setColumn(0, x);
		r.setColumn(1, y);
		r.setColumn(2, z);
		Matrix3d turn = new Matrix3d();
		turn.rotZ(axisRotation);
		r.mul(turn);
		Matrix3d s = new Matrix3d();
		s.setIdentity();
		s.m00 = scales[0];
		s.m11 = scales[1];
		s.m22 = scales[2];
		r.mul(s);
		return new Matrix4d(r, new Vector3d(top), 1.0);
	}

	// ------------------------------------------------------------ turning

	/** @return the turn of the cube as a rotation matrix about its centre */
	public RotationMatrix getRotationMatrix() {
		return rotationMatrixOf(m_Orientation);
	}

	public RotationMatrix getRotationMatrix(Object dir) {
		return rotationMatrixOf(getOrientation(dir));
	}

	public RotationMatrix getRotationMatrix(String moduleKey) {
		return getRotationMatrix(moduleToDir(moduleKey));
	}

	protected static RotationMatrix rotationMatrixOf(Orientation o) {
		RotationMatrix rm = new RotationMatrix(o.m_Center);
		rm.setRotation(o.m_BaseX, o.m_BaseY, o.m_BaseZ, o.m_Center);
		return rm;
	}

	/** @return the point p of the (unturned) view coordinates turned into the volume */
	public Point3d rotatePoint(Point3d p) {
		return rotationSet() ? getRotationMatrix().rotatePoint(p) : new Point3d(p);
	}

	/** @return true when the cube is turned */
	public boolean rotationSet() {
		return !m_Orientation.isIdentity();
	}

	/** @return true when the views no longer share one orientation (see CrossCubeOrientation) */
	public boolean crossRotated() {
		return false;
	}

	/** Sets the axes and the centre of the views. */
	public void setOrientation(Vector3d baseX, Vector3d baseY, Vector3d baseZ, Vector3d center, boolean normalize) {
		Orientation o = new Orientation();
		o.m_BaseX = new Vector3d(baseX);
		o.m_BaseY = new Vector3d(baseY);
		o.m_BaseZ = new Vector3d(baseZ);
		if (normalize) {
			o.m_BaseX.normalize();
			o.m_BaseY.normalize();
			o.m_BaseZ.normalize();
		}
		o.m_Center = new Vector3d(center);
		applyOrientation(o);
	}

	protected void applyOrientation(Orientation o) {
		m_Orientation.set(o);
		updateLinked();
	}

	/** Back to the volume's own axes, centred in the volume. */
	public void resetView(boolean notify) {
		Orientation o = new Orientation();
		o.m_Center = volumeCenter();
		applyOrientation(o);
		m_CrossX = getSize(DIR_X) / 2.0;
		m_CrossY = getSize(DIR_Y) / 2.0;
		m_CrossZ = getSize(DIR_Z) / 2.0;
		if (notify) {
			m_Explored = false;
		}
	}

	/** Moves the centre of the views back to the middle of the volume; true if it moved. */
	public boolean resetViewCenter(boolean notify) {
		Vector3d c = volumeCenter();
		if (m_Orientation.m_Center.epsilonEquals(c, 1e-6)) {
			return false;
		}
		Orientation o = new Orientation(m_Orientation);
		o.m_Center = c;
		applyOrientation(o);
		return true;
	}

	protected Vector3d volumeCenter() {
		return new Vector3d(getSize(DIR_X) / 2.0, getSize(DIR_Y) / 2.0, getSize(DIR_Z) / 2.0);
	}

	/** Turns the cube by angle about the normal of the view of dir. */
	public void rotate(Object dir, double angle, boolean notify) {
		Orientation o = new Orientation(m_Orientation);
		o.rotate(getBaseVec(dir), angle, m_RotationAroundCross ? new Vector3d(getCrossPositionInData()) : null);
		applyOrientation(o);
	}

	/** Moves the views by dx, dy voxels within the view of dir. */
	public void translate(Object dir, double dx, double dy, boolean notify) {
		Orientation o = new Orientation(m_Orientation);
		Vector3d w = getWidthVec(dir);
		Vector3d h = getHeightVec(dir);
		w.scale(-dx);
		h.scale(-dy);
		o.m_Center.add(w);
		o.m_Center.add(h);
		applyOrientation(o);
	}

	public void setRotationAroundCross(boolean on) {
		m_RotationAroundCross = on;
	}

	// ------------------------------------------------------------ cross position

	public void setCrossX(double slice) {
		m_CrossX = slice;
	}

	public void setCrossY(double slice) {
		m_CrossY = slice;
	}

	public void setCrossZ(double slice) {
		m_CrossZ = slice;
	}

	/** @return the point where the three views cross, in volume coordinates */
	public Point3d getCrossPositionInData() {
		Vector3d p = m_Orientation.getCenter();
		addScaled(p, m_Orientation.m_BaseX, m_CrossX - getSize(DIR_X) / 2.0);
		addScaled(p, m_Orientation.m_BaseY, m_CrossY - getSize(DIR_Y) / 2.0);
		addScaled(p, m_Orientation.m_BaseZ, m_CrossZ - getSize(DIR_Z) / 2.0);
		return new Point3d(p);
	}

	protected static void addScaled(Vector3d p, Vector3d v, double s) {
		p.x += v.x * s;
		p.y += v.y * s;
		p.z += v.z * s;
	}

	/**
	 * @return how far (voxels) the views are moved along the width of the view of dir from the
	 *         middle of the volume
	 */
	public double getCropOffsetX(Object dir) {
		Vector3d d = getCenter(dir);
		d.sub(volumeCenter());
		return d.dot(getWidthVec(dir));
	}

	/** Like getCropOffsetX, along the height of the view. */
	public double getCropOffsetY(Object dir) {
		Vector3d d = getCenter(dir);
		d.sub(volumeCenter());
		return d.dot(getHeightVec(dir));
	}

	public void setSliceOffset(int offset) {
		m_SliceOffset = offset;
	}

	public int getSliceOffset() {
		return m_SliceOffset;
	}

	// ------------------------------------------------------------ linked orientation

	public void setLinkedCubeOrientation(CubeOrientation linked) {
		m_LinkedOrientation = linked;
	}

	public CubeOrientation getLinkedOrientation() {
		return m_LinkedOrientation;
	}

	public boolean hasLinkedOrientation() {
		return m_LinkedOrientation != null;
	}

	/** While attached, the linked orientation follows every turn of this one. */
	public void setLinkedCubeOrientationAttached(boolean attached) {
		m_LinkedAttached = attached;
		updateLinked();
	}

	private void updateLinked() {
		if (m_LinkedAttached && m_LinkedOrientation != null) {
			m_LinkedOrientation.m_Orientation.set(m_Orientation);
		}
	}

	// ------------------------------------------------------------ notifications

	public void addSliceController(SliceModel controller) {
		if (!m_SliceControllers.contains(controller)) {
			m_SliceControllers.add(controller);
		}
	}

	/** Tells the slice models that the cube was turned or moved. */
	public void cubeTurned(boolean changeOn) {
		for (SliceModel c : new LinkedList<SliceModel>(m_SliceControllers)) {
			c.cubeTurned(m_CubeId);
		}
	}

	/** Like cubeTurned(boolean); moduleKey names the view that turned it. */
	public void cubeTurned(boolean changeOn, String moduleKey) {
		for (SliceModel c : new LinkedList<SliceModel>(m_SliceControllers)) {
			c.cubeTurned(m_CubeId, moduleKey);
		}
	}

	/** Marks the cube as being explored (turned with the mouse) and tells the slice models. */
	public void cubeExplored(boolean on) {
		m_Explored = on;
		for (SliceModel c : new LinkedList<SliceModel>(m_SliceControllers)) {
			c.cubeExplored(m_CubeId);
		}
	}

	public boolean inExploredState() {
		return m_Explored;
	}

	/** Ends exploring: the turned data is final, the slice models recompute. */
	public void dataTurned() {
		m_Explored = false;
		for (SliceModel c : new LinkedList<SliceModel>(m_SliceControllers)) {
			c.dataTurned(m_CubeId);
		}
	}

	// ------------------------------------------------------------ views

	/**
	 * @return a view holding this orientation: the centre and cross in the view record, the axes
	 *         as view attributes
	 */
	public CView3d getView(AbstractUI ui) {
		View3d v = new View3d();
		Vector3d c = m_Orientation.getCenter();
		v.setCenterX(c.x);
		v.setCenterY(c.y);
		v.setCenterZ(c.z);
		v.setSliceX((int) Math.round(m_CrossX));
		v.setSliceY((int) Math.round(m_CrossY));
		v.setSliceZ((int) Math.round(m_CrossZ));
		CView3d view = new CView3d(v);
		LinkedList<ViewAttrib> attribs = new LinkedList<ViewAttrib>();
		Vector3d[] axes = { m_Orientation.m_BaseX, m_Orientation.m_BaseY, m_Orientation.m_BaseZ };
		for (int i = 0; i < 9; i++) {
			ViewAttrib a = new ViewAttrib();
			a.setViewID(v.getViewID());
			a.setAttribType(ATTRIB_AXES + i);
			a.setModuleKey(ui != null ? ui.getUIKey() : ATTRIB_KEY);
			Vector3d axis = axes[i / 3];
			a.setDoubleValue(i % 3 == 0 ? axis.x : (i % 3 == 1 ? axis.y : axis.z));
			attribs.add(a);
		}
		view.setViewAttributes(attribs);
		return view;
	}

	public void setView(CView3d cview) {
		setView(cview, true);
	}

	/** Takes centre, cross and axes from a view made by getView; missing axes mean unturned. */
	public void setView(CView3d cview, boolean setCross) {
		View3d v = cview.getView3d();
		Orientation o = new Orientation();
		o.m_Center = new Vector3d(v.getCenterX(), v.getCenterY(), v.getCenterZ());
		if (o.m_Center.lengthSquared() == 0) {
			o.m_Center = volumeCenter();
		}
		double[] d = new double[9];
		boolean axesFound = true;
		for (int i = 0; i < 9; i++) {
			ViewAttrib a = cview.getViewAttribute(ATTRIB_AXES + i);
			if (a == null) {
				axesFound = false;
				break;
			}
			d[i] = a.getDoubleValue();
		}
		if (axesFound) {
			o.m_BaseX = new Vector3d(d[0], d[1], d[2]);
			o.m_BaseY = new Vector3d(d[3], d[4], d[5]);
			o.m_BaseZ = new Vector3d(d[6], d[7], d[8]);
		}
		applyOrientation(o);
		if (setCross) {
			m_CrossX = v.getSliceX();
			m_CrossY = v.getSliceY();
			m_CrossZ = v.getSliceZ();
		}
	}

	// ------------------------------------------------------------ labels and painting

	/**
	 * @return anatomical letters for the normal, width and height of the view of dir (wdir, hdir
	 *         mirror the two); null where a vector is oblique
	 */
	public String[] getLabels(Object dir, int wdir, int hdir) {
		RxVector3 uw = rx(getWidthVec(dir)).scale(wdir);
		RxVector3 uh = rx(getHeightVec(dir)).scale(hdir);
		return getLabels(uw, uh);
	}

	public String[] getLabels(RxVector3 uw, RxVector3 uh) {
		Vector3d w = new Vector3d(uw.x, uw.y, uw.z);
		Vector3d h = new Vector3d(uh.x, uh.y, uh.z);
		Vector3d n = new Vector3d();
		n.cross(w, h);
		return new String[] { label(n), label(w), label(h) };
	}

	private static String label(Vector3d v) {
		double len = v.length();
		if (len == 0) {
			return null;
		}
		double x = v.x / len, y = v.y / len, z = v.z / len;
		double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
		if (ax >= ay && ax >= az) {
			return ax < 0.9 ? null : (x > 0 ? "L" : "R");
		}
		if (ay >= az) {
			return ay < 0.9 ? null : (y > 0 ? "P" : "A");
		}
		return az < 0.9 ? null : (z > 0 ? "F" : "H");
	}

	/** @return the colour for lines of the second volume drawn in the colour c */
	public Color getSecondaryColor(Color c) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), 140);
	}

	/** Draws a small label with a dark outline so it reads on any image. */
	public static void paintOrdinalText(Graphics2D g, String text, int x, int y, Color color) {
		paintOutlined(g, text, x, y, color, g.getFont().deriveFont(Font.BOLD, 12f));
	}

	/** Draws the title of a view in its colour. */
	public static void paintTitleText(Graphics g, String title, int x, int y, Color color) {
		paintOutlined((Graphics2D) g, title, x, y, color, g.getFont().deriveFont(Font.BOLD, 13f));
	}

	/** Draws a Hounsfield value. */
	public static void paintHUText(Graphics2D g, int hu, int x, int y) {
		paintOutlined(g, hu + " HU", x, y, Color.WHITE, g.getFont().deriveFont(Font.PLAIN, 12f));
	}

	private static void paintOutlined(Graphics2D g, String text, int x, int y, Color color, Font font) {
		if (text == null || text.isEmpty()) {
			return;
		}
		Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		TextLayout tl = new TextLayout(text, font, g.getFontRenderContext());
		java.awt.Shape outline = tl.getOutline(java.awt.geom.AffineTransform.getTranslateInstance(x, y));
		java.awt.Stroke stroke = g.getStroke();
		g.setColor(new Color(0, 0, 0, 160));
		g.setStroke(new BasicStroke(2.5f));
		g.draw(outline);
		g.setStroke(stroke);
		g.setColor(color);
		g.fill(outline);
		if (aa != null) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
		}
	}
}
