/*
 * Wraps one CSurfaceOverlay triangle mesh as an overlay model: it builds the Java 3D geometry and
 * appearance, the branch groups for the plan and surgery scenes, and the 2D cut lines that slice,
 * panoramic and cross-section views draw. The position is held twice and kept in step: two control
 * points in slice (voxel) coordinates, and a movement matrix stored on the overlay.
 * updateMovementMatrix moves both together, while setCtrlPnts and the move methods clear the 2D
 * projection caches. The mesh arrays are used by reference, so convertVertices and colour updates
 * show directly in the rendered geometry. get3DShape, getBranchGroup and getGeometryArray all
 * build lazily, and later calls depend on those objects existing.
 */
package torrotor.implant;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Stripifier;
import com.sun.j3d.utils.image.TextureLoader;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.OverlayShape3D;
import torrotor.renderer.RxBranchGroup;
import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.math.Shape3DCalculationCache;
import sellemex.tools.IVoxelSource;
import sellemex.tools.MeshObject;
import sellemex.tools.RxMeshTools;
import sellemex.tools.RxNormalGenerator;
import sellemex.tools.TriangleModelVoxelizer;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ILockableModel;
import sellemex.types.ToothMask;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.RotationMatrix;
import sellemex.melmetra.SurfaceOverlay;

public class SurfaceOverlayModel extends OverlayModel implements ISegmentChangeListener, ILockableModel
{
	/**
	 * Diameter in voxel units, set in setInitValues as millimetres divided by pixel size. It is
	 * multiplied by the pixel size for millimetres, and by the larger x/y axis scale for the
	 * cylinder used in projections.
	 */
	protected double m_DisplayDiam;
	/**
	 * Length in voxel units. getRealLength returns it whenever no voxel data exists, and scale
	 * divides by it to turn a drag distance into a z scale step.
	 */
	private double m_Length;
	
	/**
	 * Most queries delegate to this overlay. It also holds the lock flag, the stored matrices and
	 * the vertex, index, normal, colour and texture arrays.
	 */
	private CSurfaceOverlay m_SurfaceOverlay;

	/**
	 * Only stored and reported by extensionVisible; canHaveExtension still returns false for this
	 * model.
	 */
	private boolean m_ShowExtension = false;
	private boolean m_ShowSafetyArea = false;
	
	/**
	 * Caches plane-versus-mesh intersection work for the STL projection paths.
	 * updateSurgeryTransform replaces it with a new instance and flushSTLRendCache sets it to
	 * null; each projection method recreates it when it finds null. volatile makes a replaced
	 * reference visible to other threads.
	 */
	private volatile Shape3DCalculationCache m_Shape3DCalcCache = new Shape3DCalculationCache();
	/**
	 * Pattern "0.000000" gives six fixed decimals, for example 1.5 becomes "1.500000".
	 */
	private DecimalFormat m_SixDigitFormat;

	public SurfaceOverlayModel(CSurfaceOverlay implant, double pixSize)
	{
		super(pixSize);

		m_SurfaceOverlay = implant;
		
		// The surgiguide lock is forced before any other code reads the lock state; setLocked
		// later refuses to clear it.
		if(m_SurfaceOverlay.isSurgiGuide()) {
			m_SurfaceOverlay.setLocked(true);
		}
		
		m_Color = implant.getColor();
		// The axis rotation is read from the stored overlay, so a reloaded model keeps the
		// rotation that setAxisRotation wrote back.
		m_AxisRotation = m_SurfaceOverlay.getSurfaceOverlay().getRotation();
		
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		// The separator is fixed to '.' so the output does not change with the default locale.
		dfs.setDecimalSeparator('.');
		m_SixDigitFormat = new DecimalFormat("0.000000", dfs);

		emptyAll2DCache();

		initVoxelSource();
	}

	@Override
	public Shape3D get3DShape()
	{
		// The plan controller is expected to build the shape and hand it back through set3DShape.
		// The method returns whatever m_Shape3D holds after that call.
		if (m_Shape3D == null)
			m_PlanController.setSurfaceOverlayShape(this);

		return m_Shape3D;
	}

	public void set3DShape(Shape3D shape)
	{
		m_Shape3D = shape;
	}

	@Override
	public OverlayShape3D getRenderedShape()
	{
		// Created once and shared. Both the plan branch group and the non-root surgery branch
		// group wrap this same instance.
		if (m_ImplantShape == null) {
			m_ImplantShape = new OverlayShape3D(this, m_PixelSize, m_PixelSize, m_ZSize);
		}

		return m_ImplantShape;
	}
	
	public Point3d getShapeCenter()
	{
		// m_ControlledOverlay3D is only created inside getBranchGroup, so that call must run first
		// to give a centre.
		if (m_ControlledOverlay3D == null) {
			getBranchGroup();
		}

		return m_ControlledOverlay3D.getShapeCenter();
	}

	/**
	 * Dropping these references makes the getters rebuild from the overlay's current arrays.
	 * m_GeometryArray must be null before createShape3D runs, or the old geometry would be reused.
	 * The constant-colour geometry and the controllers are kept; the controllers are replaced only
	 * when a branch group is rebuilt.
	 */
	public void refreshShape3D() {
		m_BranchGroup = null;
		m_BranchGroupSurgery = null;
		m_GeometryArray = null;	
		m_ImplantShape = null;
		
		Shape3D shape = createShape3D();
		set3DShape(shape);
	}

	/**
	 * Pushes the current overlay id into the scene objects that already exist. Objects not yet
	 * built take the id when they are created. The name is the id in decimal, for example 42
	 * becomes "42".
	 */
	public void resetIds() {
		int id = getId();
		
		if(m_BranchGroup != null) {
			m_BranchGroup.setId(id);
			m_BranchGroup.setName(String.valueOf(id));
		}
		
		if(m_BranchGroupSurgery != null) {
			m_BranchGroupSurgery.setId(id);
			m_BranchGroupSurgery.setName(String.valueOf(id));
		}
		
		if(m_ControlledOverlay3D != null){
			m_ControlledOverlay3D.setOverlayID(id);
		}
		
		if(m_ControlledOverlay3DSurgery != null){
			m_ControlledOverlay3DSurgery.setOverlayID(id);
		}
	}
	
	public RxBranchGroup getBranchGroup()
	{
		// Built once. Name, id, data position and visibility are copied at creation; later changes
		// reach it through setDataPosition, setVisibility and resetIds.
		if (m_BranchGroup == null) {
			m_BranchGroup = new RxBranchGroup(m_SurfaceOverlay.getType());
			m_BranchGroup.setBelongsToRoot(m_SurfaceOverlay.belongsToRoot());
			
			int id = getId();

			m_BranchGroup.setName(String.valueOf(id));
			m_BranchGroup.setId(id);
			m_BranchGroup.setDataPosition(getDataPosition());
			m_BranchGroup.setVisible(isVisible());

			// Java 3D only accepts setCapability on objects that are neither live nor compiled, so
			// the capabilities are set before compile.
			m_BranchGroup.setCapability(17);
			m_BranchGroup.setCapability(14);
			
			OverlayShape3D shape = getRenderedShape();
			m_ControlledOverlay3D = new ControlledOverlay3D(shape, m_ZSize);
			m_BranchGroup.setControlledImplant3D(m_ControlledOverlay3D);

			// Compiling last means every child and capability above is already in place.
			m_BranchGroup.compile();
		}

		return m_BranchGroup;
	}

	public RxBranchGroup getBranchGroupSurgery(){
		if (m_BranchGroupSurgery == null) {
			m_BranchGroupSurgery = new RxBranchGroup(m_SurfaceOverlay.getType());
			
			int id = getId();

			m_BranchGroupSurgery.setName(String.valueOf(id));
			m_BranchGroupSurgery.setId(id);
			m_BranchGroupSurgery.setDataPosition(getDataPosition());
			m_BranchGroupSurgery.setVisible(isVisible());


			m_BranchGroupSurgery.setCapability(17);
			m_BranchGroupSurgery.setCapability(14);
			
			// For surgery view always use the same shape as in the plan view.
			// Except for root implant which will be rendered in light gray not taking the texture into account.
			if (m_SurfaceOverlay.belongsToRoot())
			{
				// Root implants get their own light-grey shape built on the constant-colour
				// geometry. That geometry is created once, so it keeps the colour of its first
				// creation unless updateColorToConstantColorGeometryArray recolours it.
				Shape3D shape = createConstantColorShape3D(Color.LIGHT_GRAY);
				OverlayShape3D rootShape = new OverlayShape3D(this, shape, Color.LIGHT_GRAY, m_PixelSize, m_PixelSize);
				m_ControlledOverlay3DSurgery = new ControlledOverlay3D(rootShape, m_ZSize);
			} else {
				OverlayShape3D shape = getRenderedShape();
				m_ControlledOverlay3DSurgery = new ControlledOverlay3D(shape, m_ZSize);
			}

			m_BranchGroupSurgery.setControlledImplant3D(m_ControlledOverlay3DSurgery);

			m_BranchGroupSurgery.compile();
		}

		return m_BranchGroupSurgery;
	}

	public void updateSurgeryTransform(CBoneSegment segment) 
	{
		// The surgery controller exists only after getBranchGroupSurgery. Before that, only the
		// intersection cache is reset.
		if(m_ControlledOverlay3DSurgery != null)
		{
			m_ControlledOverlay3DSurgery.setSurgeryTransform(segment, m_SurfaceOverlay.getMovementMatrix(), getSurfaceOverlay().getType());
		}

		// A new cache makes later STL cut lines recompute against the new segment transform
		// instead of reusing paths for the old one.
		m_Shape3DCalcCache = new Shape3DCalculationCache();
	}

	public Matrix4d getSurgeryTransform()
	{
		// A fresh Transform3D is identity, so the result is the identity matrix when no surgery
		// controller exists yet.
		Transform3D tfx = new Transform3D();
		if (m_ControlledOverlay3DSurgery != null) {
			m_ControlledOverlay3DSurgery.getTransform(tfx);
		}
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		tfx.get(mat);
		
		return mat;
	}
	
	@Override
	protected void initVoxelSource()
	{
		// Voxel source will be initialized in the updateVoxelFile method if data is not found
	}

	@Override
	public boolean canHaveExtension()
	{
		return false;
	}
	
	@Override
	public boolean canHaveSafetyArea()
	{
		return false;
	}
	
	@Override
	public void setLocked(boolean freeze) {
		// Returns before any state changes, so a surgiguide stays locked whatever value is passed.
		if(isSurgiGuide()){
			// Surgiguide must always be locked
			return;
		}
			
		if(m_SurfaceOverlay != null){
			m_SurfaceOverlay.setLocked(freeze);
		}
		if(m_ControlledOverlay3D != null)
		{
			m_ControlledOverlay3D.setLocked(freeze);
		}
		
		// Pushes the new lock flag into every cached 2D item without rebuilding their cut lines.
		update2DCache();
	}

	@Override
	public boolean isLocked() {
		if(isSurgiGuide()){
			// Surgiguide must always be locked
			return true;
		}

		// The overlay's flag wins whenever an overlay is present. The 3D controller is asked only
		// when the overlay is null.
		if(m_SurfaceOverlay != null){
			return m_SurfaceOverlay.isLocked();
		}
		if(m_ControlledOverlay3D != null)
		{
			return m_ControlledOverlay3D.isLocked();
		}
		
		return false;
	}
	
	@Override
	public boolean isCentricModel() {
		// True for segmented teeth and tooth-navigation overlays; the centric-view size methods
		// below serve these models.
		return isSegmentedTooth() || isToothNavigationInfo();
	}

	@Override
	public boolean isDentalModel() {
		return m_SurfaceOverlay.isDentalModel();
	}

	public boolean isDentalRootsModel()
	{
		return m_SurfaceOverlay.isDentalRootsModel();
	}

	public boolean isSTLNerveModel() {
		return m_SurfaceOverlay.isNerve();
	}
	
	@Override
	public boolean isSurgiGuide() {
		return m_SurfaceOverlay.isSurgiGuide();
	}
		
	@Override
	public boolean isImportedCrown() {
		return m_SurfaceOverlay.isImportedCrown();
	}
	
	@Override
	public boolean isSegmentedTooth() {
		return m_SurfaceOverlay.isSegmentedTooth();
	}

	public boolean isSegmentedTooth(boolean includeReluSegmentedTeeth) {
		return m_SurfaceOverlay.isSegmentedTooth(includeReluSegmentedTeeth);
	}
	
	public boolean isReluSegmentedTooth() {
		return m_SurfaceOverlay.isReluSegmentedTooth();
	}

	@Override
	public boolean isToothNavigationInfo() {
		return m_SurfaceOverlay.isToothNavigationInfo();
	}

	public boolean isSegmentedTooth_DEBUGGING_SURGERY() {
		return m_SurfaceOverlay.isSegmentedTooth_DEBUGGING_SURGERY();
	}
	
	@Override
	protected boolean isVoxelized() {
		// The flag picks the projection path: voxelized models are cut as a cylinder between the
		// control points, and all others by intersecting the real mesh.
		return m_SurfaceOverlay.isSegmentedTooth(); // Only segmented teeth are voxelized
	}

	public boolean isSurgicalSplint() {
		return m_SurfaceOverlay.isSurgericalSplint();
	}

	public boolean isSoftTissueSimulation() {
		return m_SurfaceOverlay.isSoftTissueSimulation();
	}
	
	public boolean isProModelImplant() {
		return m_SurfaceOverlay.isProModelImplant();
	}
	
	public boolean isBoneSegment() {
		return m_SurfaceOverlay.isBoneSegment();
	}
	
	public boolean isPostOpDentalModel() {
		return m_SurfaceOverlay.isPostOpDentalModel();
	}
	
	public boolean isSurgeryObject() {
		return m_SurfaceOverlay.isSurgeryDentalObject();
	}
	
	@Override
	public boolean isSegmentedObject() {
		return m_SurfaceOverlay.isSegmentedObject();
	}

	public void setCtrlPnts(Point3d pnt1, Point3d pnt2)
	{		
		// Copies are stored, so later changes to the caller's points do not move this model.
		Point3d ctrlPnt1 = new Point3d(pnt1);
		Point3d ctrlPnt2 = new Point3d(pnt2);
		
		m_Difference = new Point3d();
		// The difference is the second point minus the first. For example, (10,10,5) and
		// (10,10,25) give (0,0,20).
		m_Difference.sub(ctrlPnt2, ctrlPnt1);
		
		m_CtrlPoints = new LinkedList<Point3d>();
		m_CtrlPoints.add(ctrlPnt1);
		m_CtrlPoints.add(ctrlPnt2);

		// Any change to the control points makes every cached 2D cut line stale.
		emptyAll2DCache();
	}
	
	@Override
	public LinkedList<Point3d> getCtrlPoints()
	{
		return m_CtrlPoints;
	}
	
	@Override
	public double getControlPointDistance() {
		// Returns 0 while the control points are unset or incomplete, instead of failing.
		if (m_CtrlPoints == null || m_CtrlPoints.size() < 2) {
			return 0;
		}	
		Point3d topCtrl = m_CtrlPoints.get(0);
		Point3d bottomCntl = m_CtrlPoints.get(1);
		return topCtrl.distance(bottomCntl);
	}

	/**
	 * movement selects the action. 2 passes ctrl1 first and 1 passes ctrl2 first to the rotation
	 * helper, together with the target point; any other value translates the model so ctrl1 lands
	 * on newPnt. All points are first turned into world coordinates, so the resulting matrix is in
	 * the same space as the movement matrix.
	 */
	public void move(Point3d newPnt, int movement) {
		
		Matrix4d matrix = null;
		Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
		Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
		ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
		ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);
		newPnt = RxMathUtils.slicePointToWorldPoint(newPnt, m_ZSize, m_PixelSize);

		if (movement == 2) {
			matrix = RxMathUtils.getRotationAroundPointMatrix(ctrl1, ctrl2, newPnt);
		} else if (movement == 1) {
			matrix = RxMathUtils.getRotationAroundPointMatrix(ctrl2, ctrl1, newPnt);
		}
		else {
			matrix = new Matrix4d();
			matrix.setIdentity();
			
			// The translation is newPnt minus ctrl1 in world units. For example, ctrl1 (5,5,5) and
			// newPnt (7,5,5) give (2,0,0).
			Vector3d translation = new Vector3d(newPnt);
			translation.sub(ctrl1);
			
			matrix.setTranslation(translation);
		}
			
		if(matrix != null) {
			// updateMovementMatrix also moves the control points, which clears the 2D caches
			// through setCtrlPnts.
			updateMovementMatrix(matrix);
		}
		
		emptyAll2DCache();
		empty3DCache(false);
	}

	/**
	 * The translation is in slice coordinates and is added to both points. Their difference does
	 * not change, so m_Difference stays valid even though setCtrlPnts is not called. The overlay's
	 * matrices are then recomputed from the new points by RxMathUtils.
	 */
	public void move(Point3d translation) {
		Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
		Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));

		ctrl1.add(translation);
		ctrl2.add(translation);

		m_CtrlPoints.set(0, ctrl1);
		m_CtrlPoints.set(1, ctrl2);
		
		RxMathUtils.updateMatrixAccordingToControlPoints(m_SurfaceOverlay, 2, ctrl1, ctrl2, m_ZSize, m_PixelSize);
	
		empty3DCache(false);
		emptyAll2DCache();
	}

	public void moveAroundCenter(Matrix4d centerRotMatrix) {
		Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
		Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
		// The pivot is the midpoint of the two control points, converted to world coordinates.
		Point3d middlePnt = RxMathUtils.centerPointToWorldPoint(ctrl1, ctrl2, m_ZSize, m_PixelSize);

		Matrix4d rotMat = RxMathUtils.getRotationAroundPointMatrix(middlePnt, centerRotMatrix);
		updateMovementMatrix(rotMat);

		RxLogWriter.LOG.error("SurfaceOverlayModel:moveAroundCenter ctrl1 " + ctrl1 + " ctrl2 " + ctrl2 + "\nmiddlePnt " + middlePnt + "rotMat\n" + rotMat);
		
		emptyAll2DCache();
		empty3DCache(false);
	}
	
	public Vector3d getAlignment() {
		// Gives the unit vector from the first control point to the second. Equal points give a
		// zero vector, and vecmath normalize then yields NaN components.
		Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
		Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
		
		Vector3d alignment = new Vector3d();
		alignment.sub(ctrl2, ctrl1);
		alignment.normalize();
		
		return alignment;
	}

	public void setAlignment(Vector3d alignment) {
		// Keeps the first control point and the current point distance and only changes direction.
		// For example, ctrl1 (0,0,0), distance 20 and alignment (0,0,1) give ctrl2 (0,0,20). A
		// non-unit alignment also scales the distance.
		Point3d newCtrl2 = new Point3d(alignment);
		newCtrl2.scale(m_CtrlPoints.get(0).distance(m_CtrlPoints.get(1)));
		// add(t1, t2) stores t1 + t2, so the scaled direction is offset from the first control
		// point.
		newCtrl2.add(m_CtrlPoints.get(0), newCtrl2);
		
		setCtrlPnts(m_CtrlPoints.get(0), newCtrl2);
	}

	@Override
	public void setAxisRotation(double angle, boolean relative)
	{
		super.setAxisRotation(angle, relative);
		// The rotation is written back to the stored overlay so it survives saving and reloading;
		// the constructor reads it back.
		m_SurfaceOverlay.getSurfaceOverlay().setRotation(m_AxisRotation);
	}
	
	public boolean isFitted() {
		// Counts as fitted when the overlay holds the matrix that getFittingMatrix also reads.
		Matrix4d matrix = m_SurfaceOverlay.getMatrix(1);
		return matrix != null;
	}

	public double getRealLength()
	{
		// isRealistic always returns true, so in practice this test only checks whether voxel data
		// exists. Without voxel data the stored length in voxels is returned.
		if (!((isRealistic() ||
		       isGenerated()) &&
			  m_VoxelData != null)) {
			return m_Length;
		}

		// Converts voxel-grid slices to world voxels. For example, voxelizing scale 0.5 and 40 z
		// slices give 0.975 / 0.5 = 1.95 per slice, which is 78 in total.
		double impVoxScaleToWorldScale = 0.975 / m_VoxelizingScale;
		return m_VoxelSource.getSizeZ() * impVoxScaleToWorldScale;
	}

	@Override
	public double getRealLength_mm()
	{
		return getRealLength() * m_PixelSize;
	}

	@Override
	public double getCentricViewWidth() {
		if (isDentalModel() || isSurgiGuide() || isImportedCrown() || isSegmentedObject()) {
			// getDisplayDiameter_mm / m_PixelSize is m_DisplayDiam again. With a display diameter
			// of 20 voxels, these model kinds get a view width of 40 and all others 80.
			return 2. * (getDisplayDiameter_mm() / m_PixelSize);
		}
		return 4. * (getDisplayDiameter_mm() / m_PixelSize);
	}

	@Override
	public double getCentricViewHeight() {
		// Three times the real length, for example 78 gives a height of 234.
		return 3.0 * getRealLength();
	}

	@Override
	protected double distPow2(Point3d p1, Point3d p2)
	{
		final double diff_X = p1.x - p2.x;
		final double diff_Y = p1.y - p2.y;
		final double diff_Z = p1.z - p2.z;

		// The squared distance avoids a square root. Callers comparing distances can compare these
		// values directly, and getToothNavBoundingBoxHeight takes the root itself.
		return (diff_X * diff_X + diff_Y * diff_Y + diff_Z * diff_Z);
	}

	protected double distPow2(Point3f p1, Point3f p2)
	{
		final double diff_X = p1.x - p2.x;
		final double diff_Y = p1.y - p2.y;
		final double diff_Z = p1.z - p2.z;

		return (diff_X * diff_X + diff_Y * diff_Y + diff_Z * diff_Z);
	}
	
	@Override
	protected double distPow2(double x1, double y1, double z1, double x2, double y2, double z2)
	{
		final double diff_X = x1 - x2;
		final double diff_Y = y1 - y2;
		final double diff_Z = z1 - z2;

		return (diff_X * diff_X + diff_Y * diff_Y + diff_Z * diff_Z);
	}	
	
	public Implant2D get2DPlaneProjection(boolean storeItem, String moduleKey, CubeOrientation orientation, Matrix4d head_orientation, int slice, RxVector3[] rotPlane, ArrayList<Integer>idsToRedraw){

		// The plane comes as corner, unit width step and unit height step, in that order.
		RxVector3[] plane = orientation.getPlane(moduleKey, slice);
		
		RxVector3 corner = plane[0];
		RxVector3 unitWidth = plane[1];
		RxVector3 unitHeight = plane[2];
		int width  = orientation.getWidth(CubeOrientation.moduleToDir(moduleKey));
		int height = orientation.getHeight(CubeOrientation.moduleToDir(moduleKey));

		// The key holds only the slice number. Items for different modules are kept apart by
		// moduleKey in getProjection and addProjection.
		String key =  String.valueOf(slice);
		
		Implant2D implant2D = null;
		
		// In surgery modules the whole surgery cache is dropped when this overlay is listed for
		// redraw, or when no list is given, so the lookup below rebuilds it.
		if((idsToRedraw == null || idsToRedraw.contains(m_SurfaceOverlay.getSurfaceOverlay().getSurfaceOverlayID()))
				&& Constant3D.keyOfSurgery(moduleKey)){
			emptySurgeryCache();
		}
		
		if ( storeItem )
		{
			// Without storeItem the cache is never read, so a new projection is always computed.
			implant2D = getProjection(moduleKey, key);
		}
		
		boolean changed = false;
		
		if ( implant2D == null )
		{
			if ( isVoxelized() )
			{
				implant2D = new Implant2D( m_Color, getId(), true, m_CanScale, 15, moduleKey, m_ControlledOverlay3DSurgery);
				implant2D.setDataDimensions(m_XSize, m_YSize, -1);
				implant2D.setLocked(m_SurfaceOverlay != null && m_SurfaceOverlay.isLocked());
		
				// The unrotated stored control points are used with the cylinder radius of half
				// the scaled diameter. For example, a diameter of 24 gives radius 12.
				Point3d rotCtrlPnt1 = m_CtrlPoints.get(0);
				Point3d rotCtrlPnt2 = m_CtrlPoints.get(1);			
				
				double diam = getCylinderDiameter(); 
				
				implant2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner, unitWidth, unitHeight, width, 0, height, rotCtrlPnt1, rotCtrlPnt2, diam * 0.5, false));
			}
			else
			{
				implant2D = new STLImplant2D( m_Color, getId(), true, false, 13, moduleKey);
				implant2D.setDataDimensions(m_XSize, m_YSize, -1);
				implant2D.setLocked(m_SurfaceOverlay != null && m_SurfaceOverlay.isLocked());
				
				if (Constant3D.keyOfSurgery(moduleKey))
				{
					// The surgery path cuts the mesh under the surgery controller's transform.
					// Until getBranchGroupSurgery has run, no cut line is added.
					if (m_ControlledOverlay3DSurgery != null) {
						Transform3D tf = new Transform3D();
						m_ControlledOverlay3DSurgery.getTransform(tf);

						if (head_orientation == null) {
							head_orientation = new Matrix4d();
							head_orientation.setIdentity();
						}
						
						// A missing head orientation is treated as identity, so the inverse
						// changes nothing.
						Matrix4d head_orientation_inv = new Matrix4d(head_orientation);
						head_orientation_inv.invert();

						Matrix4d tf_mat = new Matrix4d();
						tf.get(tf_mat);
						// mul(a, b) stores a·b, so the surgery transform is applied first and the
						// inverse head orientation after it. The cut is then taken in head-aligned
						// space.
						tf_mat.mul(head_orientation_inv, tf_mat);
						tf = new Transform3D(tf_mat);

						if (m_Shape3DCalcCache == null) {
							m_Shape3DCalcCache = new Shape3DCalculationCache();
						}
						// rotPlane must hold at least four vectors; they are passed in the order
						// 1, 2, 3, 0.
						GeneralPath gp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(m_Shape3DCalcCache, get3DShape(), tf, m_PixelSize, 
								rotPlane[1], rotPlane[2], rotPlane[3], rotPlane[0], m_XSize, m_YSize, m_ZSize);

						implant2D.addPoints(gp);
					}
				} 
				else {
					// The plan path uses the plan controller's transform, so nothing is cut until
					// getBranchGroup has created it.
					if (m_ControlledOverlay3D != null) {
						Transform3D tf = new Transform3D();
						m_ControlledOverlay3D.getTransform(tf);

						if (m_Shape3DCalcCache == null) {
							m_Shape3DCalcCache = new Shape3DCalculationCache();
						}
						
						GeneralPath gp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(m_Shape3DCalcCache, get3DShape(), tf, m_PixelSize, 
								rotPlane[1], rotPlane[2], rotPlane[3], rotPlane[0], m_XSize, m_YSize, m_ZSize);

						implant2D.addPoints(gp);
					}
				}
			}
			changed = true;
		}

		// isRealistic is always true here, so every projection without a realistic outline gets
		// one added, whichever branch built it.
		if (isRealistic() && !implant2D.hasRealisticShape())
		{
			implant2D = get2DPlaneRealisticProjection(orientation, moduleKey, slice, implant2D, 15);
			changed = true;
		}

		// Only items with a cut line that were built or extended in this call are cached. An empty
		// result is recomputed on every request.
		if ( storeItem && implant2D.hasCutLine() && changed){
			addProjection( moduleKey, key, implant2D );
		}

		return implant2D;
	}
	
	@Override
	public String makeKey(int slice, int thickness){
		// Joins slice and thickness, for example slice 12 and thickness 3 give "12-3". Different
		// slab thicknesses therefore get separate cache entries.
		String key = String.format("%d-%d", slice, thickness);
		return key;
	}

	public Implant2D get2DPanoramicProjection(String moduleKey, int index, ArrayList<RxVector3[]> splinePnts,  int rangeMax, int panThicknessInVoxels, CubeOrientation orientation)
	{
		String key = makeKey( index, panThicknessInVoxels );
		Implant2D implantSet2D = getProjection(moduleKey, key );

		double diam = getCylinderDiameter();
		
		LinkedList<Point3d> rotatedCtrlPoints = null;
		if (orientation.rotationSet()) {
			// When the view is rotated, the control points are taken back into unrotated volume
			// space so they match the spline samples. Otherwise copies are used, leaving the
			// stored points untouched.
			rotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
		} else {
			rotatedCtrlPoints = SurfaceOverlayModelTools.copy(m_CtrlPoints);
		}
		
		Point3d pnt1 = rotatedCtrlPoints.get(0);
		Point3d pnt2 = rotatedCtrlPoints.get(1);
		
		boolean changed = false;
		
		if ( implantSet2D == null ){

			implantSet2D = new Implant2D( m_Color, getId(), true, m_CanScale, 15, moduleKey, m_ControlledOverlay3D);
			// The panoramic image is as wide as the number of spline samples and as tall as the
			// volume depth.
			implantSet2D.setDataDimensions(splinePnts.size(), m_ZSize, -1 );

			Vector<Vector<Point2d>> pntStrips = get2DSplineCylinderCutLines(splinePnts, panThicknessInVoxels, rangeMax, pnt1, pnt2, diam, orientation);
			
			// Each strip is one connected run of cut points, kept as a separate polyline in the
			// item.
			for (Vector<Point2d> strip : pntStrips)
			{
				implantSet2D.addPoints( strip );
						
			}
			changed = true;
		}
		
		if ( isRealistic() && !implantSet2D.hasRealisticShape())
		{
			long t1 = System.currentTimeMillis();
			
			implantSet2D = get2DPanoramicRealisticProjection( splinePnts, rangeMax, implantSet2D, orientation, 15 );
			
			// The slab thickness is recorded on the item next to the realistic outline.
			implantSet2D.setPanoramaThickness(panThicknessInVoxels);
			
			changed = true;
		}

		// Unlike the plane projection, this path always stores new results that have a cut line;
		// there is no storeItem switch.
		if ( implantSet2D.hasCutLine() && changed){
			addProjection( moduleKey, key, implantSet2D );
		}

		return implantSet2D;
	}

	public Implant2D get2DCrossSecProjection(String moduleKey, int index, RxVector3[] plane, RxVector3[] rotPlane, int rangeMin, int rangeMax, int width, RotationMatrix rotationMatrix)
	{
		boolean storeItem = true;

		// An index of -1 only turns off storing. The cache is still read.
		if ( index == -1 )
			storeItem = false;

		RxVector3 rotCorner = rotPlane[0];
		RxVector3 rotUnitWidth = rotPlane[1];
		RxVector3 rotUnitHeight = rotPlane[2];

		// The key is built from the rotated corner and width vector as strings, so any change in
		// plane position or direction gives a new entry.
		String key = rotCorner.toString() + rotUnitWidth.toString();
		Implant2D implant2D = getProjection(moduleKey, key);

		boolean changed = false;
		
		if ( implant2D == null )
		{
			if ( isVoxelized() )
			{
				implant2D = new Implant2D( m_Color, getId(), true, m_CanScale, 15, moduleKey, m_ControlledOverlay3D);
				implant2D.setDataDimensions(width, m_ZSize, -1);
				implant2D.setLocked(m_SurfaceOverlay != null && m_SurfaceOverlay.isLocked());

				double diam = getCylinderDiameter();

				LinkedList<Point3d> rotatedCtrlPoints = null;
		
				// The cross-section plane is already rotated, so plain copies of the control
				// points are used, with no unrotation.
				rotatedCtrlPoints = SurfaceOverlayModelTools.copy(m_CtrlPoints);
				
				Point3d pnt1 = rotatedCtrlPoints.get(0);
				Point3d pnt2 = rotatedCtrlPoints.get( 1 );
		
				implant2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(rotCorner, rotUnitWidth, rotUnitHeight, width, rangeMin, rangeMax, pnt1, pnt2, diam * 0.5, false));

			}
			else
			{
				implant2D = new STLImplant2D( m_Color, getId(), true, false, 13, moduleKey);
				implant2D.setDataDimensions(width, m_ZSize, -1);
				implant2D.setLocked(m_SurfaceOverlay != null && m_SurfaceOverlay.isLocked());
				
				if(m_ControlledOverlay3D != null) {
					Transform3D tf = new Transform3D();
					m_ControlledOverlay3D.getTransform(tf);

					if (m_Shape3DCalcCache == null) {
						m_Shape3DCalcCache = new Shape3DCalculationCache();
					}
					
					GeneralPath gp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(m_Shape3DCalcCache, get3DShape(), tf, m_PixelSize, 
							rotPlane[1], rotPlane[2], rotPlane[3], rotPlane[0], m_XSize, m_YSize, m_ZSize);
					implant2D.addPoints(gp);	
				}
			}			
			changed = true;
		}

		// The realistic cross-section shape is calculated only for a voxelized object
		if (isVoxelized() && !implant2D.hasRealisticShape())
		{
			// rangeMax and width set the size of the realistic outline computed on the rotated
			// plane.
			implant2D = get2DCrossSecRealisticProjection(rotCorner, rotUnitWidth, rotUnitHeight, rangeMax, width, implant2D, rotationMatrix, 15);
			
			changed = true;
		}

		if ( storeItem && implant2D.hasCutLine() && changed){
			addProjection( moduleKey, key, implant2D );
		}

		return implant2D;
	}

	private void get3DShapeCutLines() {
	}
	
	/**
	 * The movement matrix is set to identity, and the control points are rebuilt from the unmoved
	 * mesh bounds. Both points sit at the x/y centre of the bounding box; the top point uses the
	 * lowest mesh z and the bottom point the highest. get3DShape must return a shape here.
	 */
	public void removeMovementMatrix() {
		Matrix4d matrix = new Matrix4d();
		matrix.setIdentity();
		m_SurfaceOverlay.setMatrix(matrix, 2);

		Shape3D shape = get3DShape();

		BoundingBox bb = new BoundingBox(shape.getBounds());

		Point3d lower = new Point3d();
		Point3d upper = new Point3d();

		bb.getLower(lower);
		bb.getUpper(upper);

		double xDim = upper.x - lower.x;
		double yDim = upper.y - lower.y;
		double zDim = upper.z - lower.z;

		Point3d initTop_mm = new Point3d(lower.x + xDim * 0.5, lower.y + yDim * 0.5, lower.z);
		Point3d initBottom_mm = new Point3d(lower.x + xDim * 0.5, lower.y + yDim * 0.5, upper.z);

		Point3d top_vox = new Point3d(initTop_mm);
		top_vox.scale(1.0 / m_PixelSize);

		Point3d bottom_vox = new Point3d(initBottom_mm);
		bottom_vox.scale(1.0 / m_PixelSize);

		// Millimetres become voxels by dividing by pixel size, then z is flipped to slice order.
		// For example, with bounds z 0..10 mm, pixel 0.5 and ZSize 100, ctrl1 gets z 100 − 20 − 1
		// = 79 and ctrl2 gets z 99.
		Point3d ctrl1 = new Point3d(bottom_vox.x, bottom_vox.y, m_ZSize - bottom_vox.z - 1.0);
		Point3d ctrl2 = new Point3d(top_vox.x, top_vox.y, m_ZSize - top_vox.z - 1.0);

		setCtrlPnts(ctrl1, ctrl2);
		
		emptyAll2DCache();
		// The 3D cache is cleared with true here, unlike the move methods, which pass false.
		empty3DCache(true);
	}

	@Override
	public void updateMovementMatrix(Matrix4d matrix) {

		if(matrix == null){
			return;
		}

		// getMovementMatrix may fall back to another stored matrix. When neither exists, identity
		// is the starting point.
		Matrix4d movementMatrix = getMovementMatrix();

		if (movementMatrix == null) {
			movementMatrix = new Matrix4d();
			movementMatrix.setIdentity();
		}

		Matrix4d newMovementMatrix = new Matrix4d();
		// mul(matrix, old) stores matrix·old, so the new step is applied after all earlier
		// movements.
		newMovementMatrix.mul(matrix, movementMatrix);

		Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
		Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
		ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
		ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);

		// The control points already reflect earlier movements, so only the new step is applied to
		// them. Applying the full product would move them twice.
		matrix.transform(ctrl1);
		matrix.transform(ctrl2);

		ctrl1 = RxMathUtils.worldPointToSlicePoint(ctrl1, m_ZSize, m_PixelSize);
		ctrl2 = RxMathUtils.worldPointToSlicePoint(ctrl2, m_ZSize, m_PixelSize);

		// setCtrlPnts runs before the matrix is stored and clears the 2D caches.
		setCtrlPnts(ctrl1, ctrl2);

		m_SurfaceOverlay.setMatrix(newMovementMatrix, 2);
	}

	
	@Override
	protected Matrix4d getOverlayInWorldTransformMatrix(int rangeMax, boolean useRotatedPoints, RotationMatrix rotationMatrix)
	{
		// Builds the transform that places the mesh, given in millimetres, at its control points
		// in voxel space. The steps are: apply the movement, shift the moved top centre to the
		// origin, rotate about the mesh axis by m_AxisRotation, optionally turn the mesh axis onto
		// the control-point axis, then shift to the top control point.
		Point3d top = null;
		Point3d bottom = null;

		if (useRotatedPoints) {
			LinkedList<Point3d> rotatedCtrlPoints = null;

			if (rotationMatrix.rotationSet()) {
				rotatedCtrlPoints = rotationMatrix.unrotatePoints(m_CtrlPoints);
			} else {
				rotatedCtrlPoints = SurfaceOverlayModelTools.copy(m_CtrlPoints);
			}

			// Here the first control point is treated as bottom and the second as top.
			bottom = rotatedCtrlPoints.get(0);
			top = rotatedCtrlPoints.get(1);
		} else {
			bottom = new Point3d(m_CtrlPoints.get(0));
			top = new Point3d(m_CtrlPoints.get(1));
		}

		// Slice z runs the other way from world z. For example, rangeMax 200 and z 20 give 179.
		top.z = rangeMax - top.z - 1;
		bottom.z = rangeMax - bottom.z - 1;

		Point3d top_mm = new Point3d(top);
		top_mm.scale(m_PixelSize);

		Shape3D shape = get3DShape();

		BoundingBox bb = new BoundingBox(shape.getBounds());

		Point3d lower = new Point3d();
		Point3d upper = new Point3d();

		bb.getLower(lower);
		bb.getUpper(upper);

		double xDim = upper.x - lower.x;
		double yDim = upper.y - lower.y;
		double zDim = upper.z - lower.z;

		// Top and bottom of the mesh axis: the centre of the bounding box in x/y, at the lowest
		// and highest z.
		Point3d initTop_mm = new Point3d(lower.x + xDim * 0.5, lower.y + yDim * 0.5, lower.z);
		Point3d initBottom_mm = new Point3d(lower.x + xDim * 0.5, lower.y + yDim * 0.5, upper.z);

		Matrix4d rendMatrix = getMovementMatrix();
		Matrix4d matrix = null;

		if (rendMatrix == null) {
			matrix = new Matrix4d();
			matrix.setIdentity();
		} else {
			matrix = new Matrix4d(rendMatrix);
		}

		Transform3D tempTransform = new Transform3D();
		tempTransform.set(matrix);

		// Both axis ends are moved first, so the rotation and the pivot below refer to where the
		// mesh actually sits.
		tempTransform.transform(initTop_mm);
		tempTransform.transform(initBottom_mm);

		tempTransform = new Transform3D();
		tempTransform.setTranslation(new Vector3d(-initTop_mm.x, -initTop_mm.y, -initTop_mm.z));

		Matrix4d toOrigo = new Matrix4d();
		tempTransform.get(toOrigo);

		tempTransform = new Transform3D();
		tempTransform.setTranslation(new Vector3d(top_mm.x, top_mm.y, top_mm.z));

		Matrix4d backToPos = new Matrix4d();
		tempTransform.get(backToPos);
		
		Vector3d initOrientation = RxMathUtils.getDirectionVector(initTop_mm, initBottom_mm);
		
		// The spin axis is the moved mesh axis, and the angle is the stored axis rotation in
		// radians.
		AxisAngle4f rotationZ = new AxisAngle4f((float) initOrientation.x, (float) initOrientation.y, (float) initOrientation.z,
				(float) m_AxisRotation);

		tempTransform = new Transform3D();
		tempTransform.setRotation(rotationZ);

		Matrix4d rotZ = new Matrix4d();
		tempTransform.get(rotZ);
			
		Matrix4d implantRot = new Matrix4d();
		implantRot.setIdentity();
		// The axis is turned onto the control points only for rotated views. Otherwise implantRot
		// stays identity.
		if (useRotatedPoints) {
			Vector3d implantOrientation = RxMathUtils.getDirectionVector(top, bottom);
			implantRot = RxMathUtils.getTransformMatrixFromDirections(initOrientation, implantOrientation);
		}

		Matrix4d implantTfx = new Matrix4d(toOrigo);
		// Each mul(a, implantTfx) applies a after the earlier steps, giving backToPos · implantRot
		// · rotZ · toOrigo.
		implantTfx.mul(rotZ, implantTfx);
		implantTfx.mul(implantRot, implantTfx);
		implantTfx.mul(backToPos, implantTfx);

		// Multiplying by the movement matrix on the right makes the movement act on the raw mesh
		// first.
		implantTfx.mul(implantTfx, matrix);

		// Only the translation is converted from millimetres to voxels; the rotation part has no
		// unit. For example, 5 mm at pixel size 0.25 becomes 20.
		implantTfx.m03 *= 1.0 / m_PixelSize;
		implantTfx.m13 *= 1.0 / m_PixelSize;
		implantTfx.m23 *= 1.0 / m_PixelSize;

		return implantTfx;
	}
	
	@Override
	public boolean dataIsMissing()
	{
		// Voxelization is tried first, so segmented teeth without voxel data get it built before
		// the check.
		updateVoxelFile();

		if (m_VoxelData == null)
			return true;

		return false;
	}

	@Override
	public void updateVoxelFile()
	{
		// Runs only for segmented teeth and only while no voxel data exists, so later calls return
		// at once.
		if(isSegmentedTooth() && m_VoxelData == null) {
			Shape3D shape = get3DShape();
			if (shape != null) {
				m_VoxelSource = new TriangleModelVoxelizer(shape);
				m_VoxelData = m_VoxelSource.getVoxelData();
				// The scale combines pixel size, the inverse voxelizer scale and its resolution.
				// For example, pixel 0.2, scale 2 and resolution 1 give 0.2 × 0.5 × 1 = 0.1.
				m_VoxelizingScale = (float) (m_PixelSize * (1.0 / m_VoxelSource.getVoxelingScale()) * m_VoxelSource.getVoxelizingRes());
			}
		}
	}	

	@Override
	public Color getColor()
	{
		return m_Color;
	}

	@Override
	public void setColor(Color newColor)
	{
		m_Color = newColor;
		
		// The colour is persisted on the overlay as a packed RGB int.
		m_SurfaceOverlay.getSurfaceOverlay().setColor(m_Color.getRGB());
		
		if(m_GeometryArray != null) {
			
			
			float[] surfaceColorsF = null;
			
			// When the overlay has its own per-vertex colours, that array is filled in place and
			// handed to the geometry, so those colours are replaced by the single new colour.
			if (m_SurfaceOverlay.getSurfaceColorsF() == null){
				surfaceColorsF = new float[m_SurfaceOverlay.getVerticesF().length];
			} else {
				surfaceColorsF = m_SurfaceOverlay.getSurfaceColorsF();
			}
			
			Color3f surfaceColor = new Color3f(m_Color);
			// Colours are three floats per vertex, so the loop runs over vertex count, which is
			// array length / 3.
			for (int i = 0; i < surfaceColorsF.length/3; i++){
				surfaceColorsF[3*i] = surfaceColor.x;
				surfaceColorsF[3*i + 1] = surfaceColor.y;
				surfaceColorsF[3*i + 2] = surfaceColor.z;
			}		
			
			m_GeometryArray.setColorRefFloat(surfaceColorsF);
		}

		if (m_Shape3D != null) {

			// The existing appearance gets a new material with the new colour as ambient and
			// diffuse and a white highlight.
			Appearance app = m_Shape3D.getAppearance();
			Material material = new Material();

			Color3f ambientColor = new Color3f(m_Color);
			Color3f diffuseColor = new Color3f(m_Color);
			Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);

			material.setAmbientColor(ambientColor);
			material.setDiffuseColor(diffuseColor);
			material.setSpecularColor(specularColor);
			material.setShininess(5);
			material.setCapability(0);
			material.setCapability(1);

			app.setMaterial(material);
		}

		// Cached 2D items take the new colour without recomputing their cut lines.
		update2DCache();
	}
	
	public void setColorByFaceIndexes(ArrayList<Integer> collisionIndexes) {
		// Marks the listed triangles in red. First every vertex is reset to the base colour, then
		// all three vertices of each listed triangle are painted. Triangle k uses indices
		// 3k..3k+2, so triangle 2 reads indices[6..8].
		Color3f collisionColor = new Color3f(Color.RED);
		float[] surfaceColorsF = null;
		int triangleIndex = 0;
		int trianglePointCounter = 0;
		
		if(m_GeometryArray != null) {	
			if (m_SurfaceOverlay.getSurfaceColorsF() == null){
				surfaceColorsF = new float[m_SurfaceOverlay.getVerticesF().length];
			} else {
				surfaceColorsF = m_SurfaceOverlay.getSurfaceColorsF();
			}
			Color3f surfaceColor = new Color3f(m_Color);
			for (int i = 0; i < surfaceColorsF.length/3; i++){
				surfaceColorsF[3*i] = surfaceColor.x;
				surfaceColorsF[3*i + 1] = surfaceColor.y;
				surfaceColorsF[3*i + 2] = surfaceColor.z;
			}
			int[] indices = m_SurfaceOverlay.getAllIndices();
			for(int i = 0; i < indices.length; i += 3){
				int i1 = indices[i], i2 = indices[i+1], i3 = indices[i+2];
				
				// Colour is per vertex, so neighbouring triangles that share a red vertex blend
				// toward red. ArrayList.contains is a linear scan, so the cost grows with
				// triangles times list size.
				if(collisionIndexes.contains(triangleIndex)){
					surfaceColorsF[3*i1] = collisionColor.x;
					surfaceColorsF[3*i1 + 1] = collisionColor.y;
					surfaceColorsF[3*i1 + 2] = collisionColor.z;
					surfaceColorsF[3*i2] = collisionColor.x;
					surfaceColorsF[3*i2 + 1] = collisionColor.y;
					surfaceColorsF[3*i2 + 2] = collisionColor.z;
					surfaceColorsF[3*i3] = collisionColor.x;
					surfaceColorsF[3*i3 + 1] = collisionColor.y;
					surfaceColorsF[3*i3 + 2] = collisionColor.z;					
				}
				triangleIndex++;
			}	
			
			m_GeometryArray.setColorRefFloat(surfaceColorsF);
		}		
	}
	
	public void setDataPosition(int position) {
		// Calling both getters builds any branch group that does not exist yet, so this method
		// creates the scene objects as a side effect.
		m_SurfaceOverlay.getSurfaceOverlay().setDataPosition(position);
		getBranchGroup().setDataPosition(position);
		getBranchGroupSurgery().setDataPosition(position);
	}

	@Override
	public int getDataPosition()
	{
		int position = m_SurfaceOverlay.getDataPosition();

		if (isSegmentedTooth()) {
			// A global setting read with key 100 and default 0. When it is 1, the model label is
			// converted before the upper/lower check.
			int toothSystem = RxSettings.getGN(100, 0);  

			String model = getModel();
			if (toothSystem == 1) {
				model = ToothMask.convertPermanentToothLabel(model, 0);
			}

			// Segmented teeth ignore the stored position: upper teeth get 1 and all others 2.
			// Other overlays keep their stored value.
			if (ToothMask.isUpperTeeth(model, toothSystem))
			{
				position = 1;
			}
			else {
				position = 2;
			}
		} 

		return position;
	}
	
	public void setVisibility(boolean visible) {
		// The overlay flag is updated first, so update2DCache reads the new value through
		// isVisible.
		m_SurfaceOverlay.setVisible(visible);
		update2DCache();

		if(m_BranchGroup != null){
			m_BranchGroup.setVisible(visible);
		}
		if(m_BranchGroupSurgery != null){
			m_BranchGroupSurgery.setVisible(visible);
		}
	}
	
	@Override
	public boolean isVisible()
	{
		return m_SurfaceOverlay.isVisible();
	}

	public void showExtension(boolean show)
	{
		m_ShowExtension = show;
		update2DCache();
	}

	@Override
	public boolean extensionVisible()
	{
		return m_ShowExtension;
	}
	
	public void showSafetyArea(boolean show)
	{
		m_ShowSafetyArea = show;
		update2DCache();
	}

	@Override
	public boolean safetyAreaVisible()
	{
		return m_ShowSafetyArea;
	}
	
	public void setId(int id) {
		m_SurfaceOverlay.getSurfaceOverlay().setSurfaceOverlayID(id);
	}
	
	public boolean setName(String name) {
		// Writes only when the text differs and returns whether it changed, so callers can skip
		// saving when nothing changed.
		if(!m_SurfaceOverlay.getSurfaceOverlay().getCommentText().equals(name)) {
			m_SurfaceOverlay.getSurfaceOverlay().setCommentText(name);
			return true;
		}
		return false;
	}
	
	public String getModel() {
		return m_SurfaceOverlay.getSurfaceOverlay().getModel();
	}
	
	@Override
	public int getId()
	{
		return m_SurfaceOverlay.getSurfaceOverlay().getSurfaceOverlayID();
	}

	@Override
	public OverlayType getOverlayType()
	{
		return OverlayType.SURFACE_OVERLAY;
	}

	@Override
	public String getSourceFile()
	{
		return m_SurfaceOverlay.getSurfaceOverlay().getOriginalFile();
	}
	
	public void update(SurfaceOverlay imp) {
		// Copies only the comment and colour from imp. The geometry's vertex colours are not
		// refreshed here.
		SurfaceOverlay implant = m_SurfaceOverlay.getSurfaceOverlay();
		
		implant.setCommentText(imp.getCommentText());
		
		implant.setColor(imp.getColor());
		m_Color = new Color(imp.getColor());
		
		if(isDentalModel() || isSurgiGuide() || isImportedCrown() || isSegmentedObject()) {
			// These STL-type models drop their intersection cache; the projection methods rebuild
			// it.
			flushSTLRendCache();
		}		
		
		// Passing the current points again recomputes m_Difference and clears the 2D caches.
		setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1));
		
		empty3DCache(true);
		emptyAll2DCache();
	}

	@Override
	public boolean isRealistic()
	{
		// Always true, so the plane and panoramic projections always add a realistic outline and
		// getRealLength uses voxel data whenever it exists.
		return true;
	}

	public boolean isGenerated()
	{
		// Needs both the flag and a built voxel source.
		return m_IsGenerated && m_VoxelSource != null;
	}	
	
	@Override
	public double getCylinderDiameter()
	{
		// Only the wider of the two cross-axis scales counts. For example, diameter 20 with scales
		// 1.2 and 0.8 gives 24.
		return m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);
	}

	@Override
	public double getDisplayDiameter_mm()
	{
		double diam = m_DisplayDiam * m_PixelSize;

		return diam;
	}


	@Override
	public double getlength_mm()
	{
		return m_Length * m_PixelSize;
	}

	public String getCommentText()
	{
		return m_SurfaceOverlay.getSurfaceOverlay().getCommentText();
	}

	public CSurfaceOverlay getSurfaceOverlay()
	{
		return m_SurfaceOverlay;
	}
	
	public void setSurfaceOverlay(CSurfaceOverlay surf)
	{
		m_SurfaceOverlay = surf;
	}	

	@Override
	public double[] getAxisScales()
	{
		return m_AxisScales;
	}

	/**
	 * Turns a drag of dx, dy view steps along unitW, unitH into new per-axis scales. The drag
	 * vector is rotated into the implant's own axes. x/y change the diameter scales and z the
	 * length scale; each scale is clamped to 0.4..5.0.
	 */
	public void scale(int dx, int dy, boolean grows, RxVector3 unitW, RxVector3 unitH, CubeOrientation orientation) {
	
		// A zero drag returns before the intersection cache is flushed.
		if ((dx == 0) && (dy == 0))
			return;

		flushSTLRendCache();
		
		int maxZ = orientation.getSize( CubeOrientation.DIR_Z );
		
		LinkedList<Point3d> rotatedCtrlPoints = null;
		
		// The control points are taken back to unrotated volume space to match the cube
		// orientation's frame.
		if (orientation.rotationSet()) {
				rotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
		} else {
				rotatedCtrlPoints = SurfaceOverlayModelTools.copy(m_CtrlPoints);
		}
	
		Point3d bottom = rotatedCtrlPoints.get(0);
		Point3d top = rotatedCtrlPoints.get(1);
		
		RxLogWriter.LOG.debug("top.z " + top.z + " bottom.z " + bottom.z);
		// Slice z is flipped to world z against the cube depth. For example, maxZ 300 and z 10
		// give 289.
		top.z = maxZ - top.z - 1.0;
		bottom.z = maxZ - bottom.z - 1.0;

		
		double scaleArray[] = { 1., 1., 1. };
		
		// The implant-in-world matrix is inverted, multiplied by the cube rotation and inverted
		// again. Only its 3×3 part is used below, to rotate the drag vector.
		Matrix4d implantTfx = orientation.getImplantInWorldTfx2(top, bottom, m_AxisRotation, scaleArray);
		implantTfx.invert();
		
		Matrix4d cubeRotationTfx = orientation.getRotationInWorldTfx4x4();
		implantTfx.mul(implantTfx, cubeRotationTfx);
		
		RxLogWriter.LOG.debug("\nMATRIX\n" + implantTfx.toString());
		
		implantTfx.invert();
		
		RxVector3 uw = unitW.scale(dx);
		RxVector3 uh = unitH.scale(dy);

		RxVector3 scaleVec = uw.add(uh);

		RxLogWriter.LOG.debug("scaleVec before rot: " + scaleVec.toString());

		uw = uw.scale( 1. / uw.len());
		uh = uh.scale( 1. / uh.len());
		
		// Rotate the scaling vector into the implant coordinate system
		RxVector3 rotScaVec = new RxVector3();
		
		rotScaVec.x = implantTfx.m00*scaleVec.x + implantTfx.m01*scaleVec.y + implantTfx.m02*scaleVec.z;
		rotScaVec.y = implantTfx.m10*scaleVec.x + implantTfx.m11*scaleVec.y + implantTfx.m12*scaleVec.z;
		rotScaVec.z = implantTfx.m20*scaleVec.x + implantTfx.m21*scaleVec.y + implantTfx.m22*scaleVec.z;

		RxLogWriter.LOG.debug("scaleVec rot: " + rotScaVec.toString());
		
		// Each drag unit changes a scale by 2/diameter or 2/length. For example, diameter 20, a
		// rotated x of 3 and scale 1 grow to 1 + 0.1 × 3 = 1.3.
		final double diamPortion = 2.0 / m_DisplayDiam;
		final double lenPortion = 2.0 / m_Length;
		double nx = grows ? (m_AxisScales[0] + diamPortion * Math.abs(rotScaVec.x)) : (m_AxisScales[0] - diamPortion * Math.abs(rotScaVec.x));
		double ny = grows ? (m_AxisScales[1] + diamPortion * Math.abs(rotScaVec.y)) : (m_AxisScales[1] - diamPortion * Math.abs(rotScaVec.y));
		double nz = grows ? (m_AxisScales[2] + lenPortion * Math.abs(rotScaVec.z)) : (m_AxisScales[2] - lenPortion * Math.abs(rotScaVec.z));
		
		RxLogWriter.LOG.debug("dx " + dx + " dy " + dy + " rotScaVec "+ rotScaVec.toString() +"\nunitW " + unitW.toString() + " unitH " + unitH.toString() + "\n nx " + nx 
				+ " ny " + ny + " nz " + nz 
				+ " m_AxisRotation " + m_AxisRotation * (180 / Math.PI));
						
		if(nx < 0.4){
			nx = 0.4;
		} else if(nx > 5.0){
			nx = 5.0;
		}

		if(ny < 0.4){
			ny = 0.4;
		} else if(ny > 5.0){
			ny = 5.0;
		}
		
		if(nz < 0.4){
			nz = 0.4;
		} else if(nz > 5.0){
			nz = 5.0;
		}		
		
		m_AxisScales[0] = nx;
		m_AxisScales[1] = ny;
		
		// A length change moves the control points around their midpoint so they end up m_Length ×
		// nz apart. For example, m_Length 40 and nz 1.5 place them 30 voxels either side of the
		// midpoint.
		if (m_AxisScales[2] != nz)
		{
			float halfNewDist = (float)(0.5 * m_Length * nz);
			Point3d middlePnt = new Point3d();
			
			// Here the first control point is named top. Both points are edited in place, and
			// setCtrlPnts then stores copies and clears the 2D caches.
			top = m_CtrlPoints.get(0);
			bottom = m_CtrlPoints.get(1);
			
			Vector3f axisOrient = new Vector3f((float) (bottom.x - top.x), (float) (bottom.y - top.y), (float) (bottom.z - top.z));
			middlePnt.interpolate(top, bottom, 0.5);
			
			axisOrient.normalize();
			axisOrient.scale(halfNewDist);
			bottom.x = middlePnt.x + axisOrient.x;
			bottom.y = middlePnt.y + axisOrient.y;
			bottom.z = middlePnt.z + axisOrient.z;
			
			axisOrient.normalize();
			axisOrient.negate();
			axisOrient.scale(halfNewDist);
			top.x = middlePnt.x + axisOrient.x;
			top.y = middlePnt.y + axisOrient.y;
			top.z = middlePnt.z + axisOrient.z;
		
			m_AxisScales[2] = nz;
			setCtrlPnts(top, bottom);
		}
		else {
			// For a diameter-only change the control points stay put, so the caches are cleared
			// directly.
			empty3DCache(false);
			emptyAll2DCache();
		}
	}	
	
	@Override
	protected void getImplantLimitsForSplinePosition(RxVector3[] position, Matrix4d IvInWorld, double impVoxScaleToWorldScale, int rangeMax, double[] min, double[] max)
	{
		// Builds a frame at the spline sample: x points toward sample 1, y toward sample 2, and z
		// is their cross product. The z parts are negated and the origin z flipped against
		// rangeMax to match world orientation.
		RxVector3 xVec = position[1];
		xVec = xVec.sub(position[0]);
		xVec = xVec.scale(1 / xVec.len());
		xVec.z = -xVec.z;
		RxVector3 yVec = position[2];
		yVec = yVec.sub(position[0]);
		yVec = yVec.scale(1 / yVec.len());
		yVec.z = -yVec.z;
		RxVector3 zVec = RxVector3.crossProduct(xVec, yVec);

		Matrix4d firstPntMatrix = new Matrix4d();
		firstPntMatrix.setIdentity();
		firstPntMatrix.m00 = xVec.x;
		firstPntMatrix.m10 = xVec.y;
		firstPntMatrix.m20 = xVec.z;
		firstPntMatrix.m01 = yVec.x;
		firstPntMatrix.m11 = yVec.y;
		firstPntMatrix.m21 = yVec.z;
		firstPntMatrix.m02 = zVec.x;
		firstPntMatrix.m12 = zVec.y;
		firstPntMatrix.m22 = zVec.z;
		firstPntMatrix.m03 = position[0].x;
		firstPntMatrix.m13 = position[0].y;
		firstPntMatrix.m23 = rangeMax - position[0].z - 1;

		// Inverting gives world-to-spline. Multiplying by IvInWorld gives the implant in the
		// spline frame, whose box limits are then measured.
		firstPntMatrix.invert();
		firstPntMatrix.mul(firstPntMatrix, IvInWorld);
		
		calculatePanoramicBoundingBox(impVoxScaleToWorldScale, firstPntMatrix, min, max);
	}

	@Override
	protected void calculatePanoramicBoundingBox(double voxScaleToWorldScale, Matrix4d OvInReference, double[] minB, double[] maxB)
	{
		// The voxel grid's eight corners, scaled to world units, are transformed, and their
		// per-axis min and max are written into minB and maxB. Both arrays must have at least
		// three entries.
		Transform3D implantInReferenceTfx = new Transform3D();
		implantInReferenceTfx.set(OvInReference);
		
		int voxSizeX = m_VoxelSource.getSizeX();
		int voxSizeY = m_VoxelSource.getSizeY();
		int voxSizeZ = m_VoxelSource.getSizeZ();
		Point3d bb000 = new Point3d(0.0, 0.0, 0.0);
		Point3d bb001 = new Point3d(0.0, 0.0, (double)voxSizeZ * voxScaleToWorldScale);
		Point3d bb010 = new Point3d(0.0, (double)voxSizeY * voxScaleToWorldScale, 0.0);
		Point3d bb011 = new Point3d(0.0, (double)voxSizeY * voxScaleToWorldScale,
		 (double)voxSizeZ * voxScaleToWorldScale);
		Point3d bb100 = new Point3d((double)voxSizeX * voxScaleToWorldScale, 0.0, 0.0);
		Point3d bb101 = new Point3d((double)voxSizeX * voxScaleToWorldScale, 0.0, 
		 (double)voxSizeZ * voxScaleToWorldScale);
		Point3d bb110 = new Point3d((double)voxSizeX * voxScaleToWorldScale, 
		 (double)voxSizeY * voxScaleToWorldScale, 0.0);
		Point3d bb111 = new Point3d((double)voxSizeX * voxScaleToWorldScale,
		 (double)voxSizeY * voxScaleToWorldScale, 
		 (double)voxSizeZ * voxScaleToWorldScale);

		Point3d[] points = new Point3d[]{bb000, bb001, bb010, bb011, bb100, bb101, bb110, bb111};
		for (int i = 0; i < points.length; i++)
			implantInReferenceTfx.transform(points[i]);
		for (int i = 0; i < 3; i++)
		{
			// The min values start high and the max values start at zero, so a reported maximum is
			// never below zero.
			minB[i] = 9999999.0;
			maxB[i] = 0.0;
		}
		for(int i = 0; i < points.length; i++)
		{
			if (points[i].x < minB[0]) minB[0] = points[i].x;
			if (points[i].y < minB[1]) minB[1] = points[i].y;
			if (points[i].z < minB[2]) minB[2] = points[i].z;
			if (points[i].x > maxB[0]) maxB[0] = points[i].x;
			if (points[i].y > maxB[1]) maxB[1] = points[i].y;
			if (points[i].z > maxB[2]) maxB[2] = points[i].z;
		}
	}
	
	@Override
	protected void calculateBoundingBox(double impVoxScaleToWorldScale, Matrix4d AInIv, double[] minB, double[] maxB)
	{
		// AInIv is inverted to get the implant-in-axial transform, and the same eight-corner box
		// is measured with it.
		Matrix4d IvInA = new Matrix4d(AInIv);
		IvInA.invert();
		
		Transform3D implantInAxialTfx = new Transform3D();
		implantInAxialTfx.set(IvInA);
		
		int impVoxSizeX = m_VoxelSource.getSizeX();
		int impVoxSizeY = m_VoxelSource.getSizeY();
		int impVoxSizeZ = m_VoxelSource.getSizeZ();
		Point3d bb000 = new Point3d(0.0, 0.0, 0.0);
		Point3d bb001 = new Point3d(0.0, 0.0, (double)impVoxSizeZ * impVoxScaleToWorldScale);
		Point3d bb010 = new Point3d(0.0, (double)impVoxSizeY * impVoxScaleToWorldScale, 0.0);
		Point3d bb011 = new Point3d(0.0, (double)impVoxSizeY * impVoxScaleToWorldScale,
		 (double)impVoxSizeZ * impVoxScaleToWorldScale);
		Point3d bb100 = new Point3d((double)impVoxSizeX * impVoxScaleToWorldScale, 0.0, 0.0);
		Point3d bb101 = new Point3d((double)impVoxSizeX * impVoxScaleToWorldScale, 0.0, 
		 (double)impVoxSizeZ * impVoxScaleToWorldScale);
		Point3d bb110 = new Point3d((double)impVoxSizeX * impVoxScaleToWorldScale, 
		 (double)impVoxSizeY * impVoxScaleToWorldScale, 0.0);
		Point3d bb111 = new Point3d((double)impVoxSizeX * impVoxScaleToWorldScale,
		 (double)impVoxSizeY * impVoxScaleToWorldScale, 
		 (double)impVoxSizeZ * impVoxScaleToWorldScale);

		Point3d[] points = new Point3d[]{bb000, bb001, bb010, bb011, bb100, bb101, bb110, bb111};
		for (int i = 0; i < points.length; i++)
			implantInAxialTfx.transform(points[i]);
		for (int i = 0; i < 3; i++)
		{
			minB[i] = 9999999.0;
			maxB[i] = 0.0;
		}
		for(int i = 0; i < points.length; i++)
		{
			if (points[i].x < minB[0]) minB[0] = points[i].x;
			if (points[i].y < minB[1]) minB[1] = points[i].y;
			if (points[i].z < minB[2]) minB[2] = points[i].z;
			if (points[i].x > maxB[0]) maxB[0] = points[i].x;
			if (points[i].y > maxB[1]) maxB[1] = points[i].y;
			if (points[i].z > maxB[2]) maxB[2] = points[i].z;
		}
	}
	
	public void setInitValues(Shape3D shape, MeshObject meshobj) {
		// The shape is stored directly, which skips the plan controller in get3DShape.
		m_Shape3D = shape;
		
		if(meshobj != null) {
			double length = meshobj.getLength_mm();
			double diam = meshobj.getDiameter_mm();
			
			// Millimetres become voxels. For example, 10 mm at pixel size 0.2 gives 50.
			m_Length = length/m_PixelSize; 
			m_DisplayDiam = diam/m_PixelSize;
			
			m_SurfaceOverlay.setLength(length);
			m_SurfaceOverlay.setDiameter(diam);

			Point3d top = meshobj.getTopPoint(true);

			Point3d bottom = meshobj.getBottomPoint(true);

			// The mesh's top and bottom points become the two control points, which also clears
			// the 2D caches.
			setCtrlPnts(top, bottom);
		}
	}

	public void updateExportCoordinates(boolean uniteTeeth) {
		updateExportMeshAndCtrlPoints(uniteTeeth);
	}
	
	private void updateExportMeshAndCtrlPoints(boolean uniteTeeth)
	{
		Shape3D shape = get3DShape();

		if(shape == null){
			return;
		}

		// The shape's geometry must be a GeometryArray for this cast.
		GeometryArray g = (GeometryArray) shape.getGeometry();
		Point3f[] coords3f = RxMeshTools.getCoordinateArray(g);

		Matrix4d movementMatrix = getMovementMatrix();
		Matrix4d matrix = null;

		if (movementMatrix == null) {
			matrix = new Matrix4d();
			matrix.setIdentity();
		} else {
			matrix = new Matrix4d(movementMatrix);
		}

		// For uniteTeeth, the axis rotation is also applied as a z rotation about the top centre
		// of the mesh bounds, after the movement.
		if (uniteTeeth) {
			BoundingBox bb = new BoundingBox(shape.getBounds());

			Point3d lower = new Point3d();
			Point3d upper = new Point3d();

			bb.getLower(lower);
			bb.getUpper(upper);

			double xDim = upper.x - lower.x;
			double yDim = upper.y - lower.y;
			double zDim = upper.z - lower.z;

			Point3d initTop_mm = new Point3d(lower.x + xDim * 0.5, lower.y + yDim * 0.5, lower.z);
			Point3d initBottom_mm = new Point3d(lower.x + xDim * 0.5, lower.y + yDim * 0.5, upper.z);

			Transform3D tempTransform = new Transform3D();
			tempTransform.setTranslation(new Vector3d(-initTop_mm.x, -initTop_mm.y, -initTop_mm.z));

			Matrix4d toOrigo = new Matrix4d();
			tempTransform.get(toOrigo);

			tempTransform = new Transform3D();
			tempTransform.setTranslation(new Vector3d(initTop_mm.x, initTop_mm.y, initTop_mm.z));

			Matrix4d backToPos = new Matrix4d();
			tempTransform.get(backToPos);

			Matrix4d rotZ = new Matrix4d();
			rotZ.rotZ(m_AxisRotation);

			Matrix4d implantTfx = new Matrix4d(toOrigo);
			implantTfx.mul(rotZ, implantTfx);
			implantTfx.mul(backToPos, implantTfx);

			// The result is implantTfx · movement, so the movement is applied first.
			matrix.mul(implantTfx, matrix);
		}

		float minz = 9999999.0f;
		float maxz = -9999999.0f;
		float miny = 9999999.0f;
		float maxy = -9999999.0f;
		float minx = 9999999.0f;
		float maxx = -9999999.0f;

		int zm1 = m_ZSize - 1;

		for (Point3f pnt : coords3f)
		{
			// Each point is transformed in place, and the transformed millimetre points are the
			// coordinates stored as export coordinates.
			matrix.transform(pnt);

			float z = pnt.z / (float) m_PixelSize;
			float y = pnt.y / (float) m_PixelSize;
			float x = pnt.x / (float) m_PixelSize;

			// The bounds are in voxels with z flipped against ZSize − 1. For example, ZSize 200
			// and z 10 give 189.
			z = zm1 - z;

			if (z < minz)
				minz = z;
			if (z > maxz)
				maxz = z;
			if (y < miny)
				miny = y;
			if (y > maxy)
				maxy = y;
			if (x < minx)
				minx = x;
			if (x > maxx)
				maxx = x;
		}

		float boundingRanges[] = new float[] { minx, maxx, miny, maxy, minz, maxz };

		// The ranges go in the order minx, maxx, miny, maxy, minz, maxz.
		m_SurfaceOverlay.setExportCtrlPnts(boundingRanges, m_PixelSize);
		m_SurfaceOverlay.setExportCoords(coords3f);
	}
	
	public Matrix4d getFittingMatrix() {

		Matrix4d tfx = m_SurfaceOverlay.getMatrix(1);

		return tfx;
	}
	
	@Override
	public Matrix4d getMovementMatrix() {

		Matrix4d tfx = m_SurfaceOverlay.getMatrix(2);

		// Fall back to the exact fit matrix when no movement matrix exists
		if(tfx == null){
			tfx = m_SurfaceOverlay.getMatrix(4);
		}
		
		return tfx;
	}
	
	public Matrix4d getOrientationMatrix()
	{
		Matrix4d tfx = m_SurfaceOverlay.getMatrix(3);

		return tfx;
	}
	
	public Matrix4d getSegmentNodeMatrix() {
		Matrix4d tfx = m_SurfaceOverlay.getMatrix(5);

		return tfx;
	}

	public Matrix4d getMoveToPostOpOcclusionMatrix() {
		Matrix4d tfx = m_SurfaceOverlay.getMatrix(7);

		return tfx;
	}
	
	/**
	 * An unsaved overlay (date 0) counts as added later than a saved one. In every other case the
	 * higher id counts as later. For example, this date 0 and other date 5 give true whatever the
	 * ids; equal dates compare ids.
	 */
	public boolean isAddedLaterComparedTo(SurfaceOverlayModel model)
	{
		int thisDate = m_SurfaceOverlay.getSurfaceOverlay().getUpdatedDate();
		int date = model.getSurfaceOverlay().getSurfaceOverlay().getUpdatedDate();
		int thisId = getId();
		int id = model.getId();

		if ((thisDate == date))
		{
			if (thisDate == 0) // Neither has been saved yet
			{
				if (thisId > id)
					return true;
				else 
					return false;
			}
			else // Both have been saved
			{
				if (thisId > id)
					return true;
				else 
					return false;
			}
		}
		else // One is new (date = 0) or both have different save dates
		{
			if (thisDate == 0)
				return true;
			else if (date == 0)
				return false;
			else
			{
				if (thisId > id)
					return true;
				else 
					return false;
			}
		}
	}
	
	@Override
	public void setShape3DCalcCache(Shape3DCalculationCache cache) {
		m_Shape3DCalcCache = cache;
	}
	
	@Override
	public Shape3DCalculationCache getShape3DCalcCache() {
		return m_Shape3DCalcCache;
	}
	
	@Override
	public void flushSTLRendCache()
	{
		// Setting null is enough: every projection method recreates the cache when it finds it
		// null.
		m_Shape3DCalcCache = null;
	}	

	public Shape3D getAbutmentShape() {
		return null;
	}
	
	@Override
	public IVoxelSource getVoxelSource() {
		return m_VoxelSource;
	}

	@Override
	protected Point3d calculateExtentedPoint(Point3d fromPnt, Point3d toDirection, double extendAmount) {
		// scaleAdd(s, t) stores s·this + t, so the result is fromPnt + extendAmount × direction.
		// For example, (0,0,0), direction (0,0,1) and 5 give (0,0,5).
		Point3d extendedPnt = new Point3d(toDirection);
		extendedPnt.scaleAdd(extendAmount, fromPnt);
		
		return extendedPnt;
	}

	@Override
	protected Point3d calculateDirectionVec(Point3d fromPnt, Point3d toPnt) {
		Point3d directionVec = new Point3d();
		directionVec.sub(toPnt, fromPnt);
		
		// Dividing by the distance gives a unit vector. Identical points make the distance zero
		// and the components non-finite.
		double ctrlDist = toPnt.distance(fromPnt);
		directionVec.scale(1.0/ctrlDist);
		
		return directionVec;
	}
	
	public String getDimensionsString() {
		// Formats as "diameter x length" in millimetres with the inherited value format.
		String str = m_ValueFormat.format(getDisplayDiameter_mm()) + " x " + m_ValueFormat.format(getlength_mm());
		return str;
	}
	
	public void setGenerated(boolean isGeneratedAbutment) {
	}

	@Override
	protected void update2DCache(){
		// Only colour, lock and visibility are refreshed on every cached item in every module; the
		// cut geometry is kept.
		for(HashMap<String,Implant2D> cache : m_2DCaches.values()){
			for(Implant2D imp : cache.values()){
				imp.setColor(m_Color);
				imp.setLocked(m_SurfaceOverlay != null && m_SurfaceOverlay.isLocked());
				imp.setVisible(isVisible());
			}					
		}
	}

	public Shape3D createShape3D() {
		// Without vertex data no shape is built and null is returned.
		if(m_SurfaceOverlay.getVerticesF() == null){
			return null;
		}

		// Create the Shape3D

		if(m_GeometryArray == null){
			// For an empty vertex array createGeometry returns early, so the shape would be
			// created with null geometry.
			getGeometryArray();
		}

		Appearance appearance = getAppearance(m_Color);

		Shape3D shape = new Shape3D(m_GeometryArray);

		shape.setCapability(18);
		shape.setCapability(14);
		shape.setCapability(19);
		shape.setCapability(15);
		shape.setCapability(12);
		shape.setCapability(13);

		shape.setAppearance(appearance);
		
		return shape;
	}
	
	public Shape3D createSurgeryShape3D() {
		// Shares the same geometry array as the plan shape; only the appearance differs.
		Shape3D shape = createShape3D();
		shape.setAppearance(getSurgeryAppearance(m_Color));
		return shape;
	}
		
	public Shape3D createConstantColorShape3D(Color color){
		if(m_SurfaceOverlay.getVerticesF() == null){
			return null;
		}

		// Create the Shape3D

		if(m_ConstantColorGeometryArray == null){
			// The constant-colour geometry is built once. Later calls use color only for the
			// appearance; updateColorToConstantColorGeometryArray recolours the vertices.
			getConstantColorGeometryArray(color);
		}

		Shape3D shape = new Shape3D(m_ConstantColorGeometryArray);

		shape.setCapability(18);
		shape.setCapability(14);
		shape.setCapability(19);
		shape.setCapability(15);
		shape.setCapability(12);
		shape.setCapability(13);

		shape.setAppearance(getSurgeryAppearance(color));
		
		return shape;
	}
	
	public Appearance getSurgeryAppearance(Color color)
	{
		Appearance appearance = getAppearance(color);

		// Caps the shininess at 5, and never raises it.
		float shininess = appearance.getMaterial().getShininess(); 
		if (shininess > 5.0f) {
			appearance.getMaterial().setShininess(5.0f);
		}

		return appearance;
	}
	
	/**
	 * Picks one of three looks. A texture image with texture coordinates is used without a
	 * material. Per-vertex colours use a neutral grey-and-white material with a colour target so
	 * the vertex colours show through. Otherwise the given colour feeds the material. Overlays of
	 * type 15 also get transparency attributes and lower shininess.
	 */
	public Appearance getAppearance(Color color){

		Appearance ap = new Appearance();
		
		ap.setCapability(3);
		ap.setCapability(0);
		ap.setCapability(1);

		Material material = new Material();
						
		// A texture is used only when both the image bytes and the texture coordinates exist.
		boolean showTexture = m_SurfaceOverlay.getTextureImage() != null && m_SurfaceOverlay.getTexCoordsF() != null;
		RxLogWriter.LOG.debug("SurfaceOverlayModel:getAppearance:" + m_SurfaceOverlay.getTextureImage() + ":" + m_SurfaceOverlay.getTexCoordsF());
		
		if(!showTexture){
			if(m_SurfaceOverlay.getSurfaceColorsF() != null){
				Color3f ambientColor = new Color3f(0.3f, 0.3f, 0.3f);
				Color3f diffuseColor = new Color3f(1f, 1f, 1f);
				Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);

				material.setAmbientColor(ambientColor);
				material.setDiffuseColor(diffuseColor);
				material.setSpecularColor(specularColor);
				material.setColorTarget(4);
				material.setShininess(128f);
			} else {
				Color3f ambientColor = new Color3f(color);
				Color3f diffuseColor = new Color3f(color);
				Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);

				material.setAmbientColor(ambientColor);
				material.setDiffuseColor(diffuseColor);
				material.setSpecularColor(specularColor);
				material.setColorTarget(2);
				if (getSurfaceOverlay().getType() == 15) {
					material.setShininess(2.0f);
				} else {
					material.setShininess(5);
				}	
			}		
			material.setCapability(0);
			material.setCapability(1);

			ap.setMaterial(material);
		}

		PolygonAttributes polygonAtt = new PolygonAttributes();
		polygonAtt.setCullFace(0);
		// Back-face normal flipping lights both sides of the mesh. Type 15 turns it off below.
		polygonAtt.setBackFaceNormalFlip( true );
		
		RenderingAttributes ra = new RenderingAttributes();
		ra.setIgnoreVertexColors(false);		
		
		ColoringAttributes coloringAtt = new ColoringAttributes();
		coloringAtt.setShadeModel(1);
				
		if(showTexture) {
			// The texture is decoded from the stored image bytes. A read failure is logged, and
			// the appearance is returned without a texture.
			try {
				InputStream in = new ByteArrayInputStream(m_SurfaceOverlay.getTextureImage());
				BufferedImage image = ImageIO.read(in);
				
				TextureLoader loader = new TextureLoader(image, 6);
				
				Texture2D texture2D = (Texture2D) loader.getTexture();
			    texture2D.setBoundaryModeT(2);
			    texture2D.setMagFilter(3);

			    TextureAttributes ta = new TextureAttributes();
			    ta.setTextureMode(2);
			    ap.setTextureAttributes( ta );
				ap.setTexture(texture2D);
				
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		if(getSurfaceOverlay().getType() == 15){
			polygonAtt.setBackFaceNormalFlip( false );
			polygonAtt.setCullFace(0);	
			// A new attributes object is made on every call and kept in the field, so
			// updateTransparency affects only the appearance built most recently.
			transparencyAttributes_ = new TransparencyAttributes();
			transparencyAttributes_.setCapability(3);
			transparencyAttributes_.setTransparencyMode(1); 
			transparencyAttributes_.setTransparency(transparency_);		
			
			ap.setTransparencyAttributes(transparencyAttributes_);
		}

		ap.setPolygonAttributes( polygonAtt );
		ap.setColoringAttributes( coloringAtt );
		
		return ap;
	}

	/**
	 * Current transparency, applied when type-15 appearances are built and pushed into the latest
	 * attributes by updateTransparency.
	 */
	private float transparency_ = 0; 
	private TransparencyAttributes transparencyAttributes_;
	
	public void updateTransparency(float transparency) {
		transparency_ = transparency;
		
		if(transparencyAttributes_ != null){
			transparencyAttributes_.setTransparency(transparency_);
		}
		
	}
	
	/**
	 * Main geometry, shared by the plan and surgery shapes. Vertices and normals are the overlay's
	 * own arrays, used by reference.
	 */
	private IndexedGeometryArray m_GeometryArray;
	private IndexedGeometryArray getGeometryArray(){
		
		// Returns the built array; createGeometry may leave it null for an empty mesh.
		if (m_GeometryArray != null)
			return m_GeometryArray;
		
		createGeometry();
		
		if(m_GeometryArray != null){
			return m_GeometryArray;
		}
		
		return null;
	}
	
	private IndexedGeometryArray m_ConstantColorGeometryArray;
	/**
	 * Built once with the first colour passed; later colours do not rebuild it.
	 */
	private IndexedGeometryArray getConstantColorGeometryArray(Color color){
		
		if (m_ConstantColorGeometryArray != null)
			return m_ConstantColorGeometryArray;
		
		createConstantColorGeometryArray(color);
		
		if(m_ConstantColorGeometryArray != null){
			return m_ConstantColorGeometryArray;
		}
		
		return null;
	}
	
	private void createGeometry(){
		
		// An empty vertex array leaves m_GeometryArray null, which callers must handle.
		if (m_SurfaceOverlay.getVerticesF().length == 0)
			return;
		
		// The colour array is new and sized like the vertex array, so the geometry owns its
		// colours even when the overlay has its own array.
		float[] surfaceColorsF = new float[m_SurfaceOverlay.getVerticesF().length];
		
		if (m_SurfaceOverlay.getSurfaceColorsF() == null){
			Color3f surfaceColor = new Color3f(m_SurfaceOverlay.getColor());
			for (int i = 0; i < surfaceColorsF.length/3; i++){
				surfaceColorsF[3*i] = surfaceColor.x;
				surfaceColorsF[3*i + 1] = surfaceColor.y;
				surfaceColorsF[3*i + 2] = surfaceColor.z;
			}
		} else {
			float[] cols = m_SurfaceOverlay.getSurfaceColorsF();
			for (int i = 0; i < surfaceColorsF.length/3; i++){
				surfaceColorsF[3*i] = cols[3*i];
				surfaceColorsF[3*i + 1] = cols[3*i + 1];
				surfaceColorsF[3*i + 2] = cols[3*i + 2];
			}		
		}

		// Vertex arrays above this length take the GeometryInfo and Stripifier path, which builds
		// a new indexed array instead of using the overlay's arrays by reference.
		if(m_SurfaceOverlay.getVerticesF().length > 1000000000){
			
			GeometryInfo myGeomInfo = new GeometryInfo(1);
			myGeomInfo.setCoordinates(m_SurfaceOverlay.getVerticesF());
			myGeomInfo.setCoordinateIndices(m_SurfaceOverlay.getAllIndices());

            myGeomInfo.setNormals(m_SurfaceOverlay.getNormalsF());
            myGeomInfo.setNormalIndices(m_SurfaceOverlay.getAllIndices());
			
			myGeomInfo.setColors3(surfaceColorsF);
			myGeomInfo.setColorIndices(m_SurfaceOverlay.getAllIndices());

			long t1 = System.nanoTime();
			Stripifier st = new Stripifier();
			st.stripify(myGeomInfo);
			RxLogWriter.LOG.debug("STRIPIFY TOOK:" + ((float)((System.nanoTime() - t1)/1e6)));

			m_GeometryArray = myGeomInfo.getIndexedGeometryArray();
			m_GeometryArray.setCapability(2);
			m_GeometryArray.setCapability(3);
			
		}
		else {

			// Coordinates, normals, 3-component colors, 2D texture coordinates, by reference
			m_GeometryArray = new IndexedTriangleArray(m_SurfaceOverlay.getVerticesF().length/3, 
					167,
					m_SurfaceOverlay.getAllIndices().length);

			// The vertex count is floats / 3. Every index list reuses getAllIndices, so
			// coordinates, colours and normals share one index per corner.
			m_GeometryArray.setValidIndexCount(m_SurfaceOverlay.getAllIndices().length);

			// By reference, Java 3D reads these arrays directly, so later in-place edits such as
			// convertVertices show without rebuilding.
			m_GeometryArray.setCoordRefFloat(m_SurfaceOverlay.getVerticesF());
			m_GeometryArray.setColorRefFloat(surfaceColorsF);
			m_GeometryArray.setNormalRefFloat(m_SurfaceOverlay.getNormalsF());
	
			m_GeometryArray.setCoordinateIndices(0, m_SurfaceOverlay.getAllIndices());
			m_GeometryArray.setColorIndices(0, m_SurfaceOverlay.getAllIndices());
			m_GeometryArray.setNormalIndices(0, m_SurfaceOverlay.getAllIndices());
		}
		
		m_GeometryArray.setCapability(21);
		m_GeometryArray.setCapability(19);
		m_GeometryArray.setCapability(10);
		m_GeometryArray.setCapability(9);
		m_GeometryArray.setCapability(10);
		m_GeometryArray.setCapability(13);
		m_GeometryArray.setCapability(14);
		m_GeometryArray.setCapability(11);
		m_GeometryArray.setCapability(12);
		m_GeometryArray.setCapability(15);
		m_GeometryArray.setCapability(16);
		m_GeometryArray.setCapability(8);
		m_GeometryArray.setCapability(20);
		
		// Texture coordinates reuse the coordinate indices, so they need one UV pair per vertex.
		if (m_SurfaceOverlay.getTexCoordsF() != null) {
			m_GeometryArray.setTexCoordRefFloat(0, m_SurfaceOverlay.getTexCoordsF());
			m_GeometryArray.setTextureCoordinateIndices(0, 0, m_SurfaceOverlay.getAllIndices());
		}
	}
	
	public void updateColorToConstantColorGeometryArray(Color color){
		// Does nothing until the constant-colour geometry exists. A fresh array replaces the
		// colour reference.
		if(m_ConstantColorGeometryArray != null){
			float[] surfaceColorsF = new float[m_SurfaceOverlay.getVerticesF().length];
			Color3f surfaceColor = new Color3f(color);
			
			for (int i = 0; i < surfaceColorsF.length/3; i++){
				surfaceColorsF[3*i] = surfaceColor.x;
				surfaceColorsF[3*i + 1] = surfaceColor.y;
				surfaceColorsF[3*i + 2] = surfaceColor.z;
			}
			m_ConstantColorGeometryArray.setColorRefFloat(surfaceColorsF);
		}
	}
	
	private void createConstantColorGeometryArray(Color color){
		// The array has three floats per vertex, all set to the one colour. The geometry uses the
		// overlay's vertices and normals by reference.
		float[] surfaceColorsF = new float[m_SurfaceOverlay.getVerticesF().length];
		Color3f surfaceColor = new Color3f(color);

		for (int i = 0; i < surfaceColorsF.length/3; i++){
			surfaceColorsF[3*i] = surfaceColor.x;
			surfaceColorsF[3*i + 1] = surfaceColor.y;
			surfaceColorsF[3*i + 2] = surfaceColor.z;
		}

		// Coordinates, normals, 3-component colors, by reference
		m_ConstantColorGeometryArray = new IndexedTriangleArray(m_SurfaceOverlay.getVerticesF().length/3, 
				135,
				m_SurfaceOverlay.getAllIndices().length);
		m_ConstantColorGeometryArray.setCapability(9);
		m_ConstantColorGeometryArray.setCapability(10);
		m_ConstantColorGeometryArray.setCapability(13);
		m_ConstantColorGeometryArray.setCapability(14);
		m_ConstantColorGeometryArray.setCapability(8);
		m_ConstantColorGeometryArray.setCapability(20);
		m_ConstantColorGeometryArray.setCapability(21);
		m_ConstantColorGeometryArray.setCapability(19);

		m_ConstantColorGeometryArray.setValidIndexCount(m_SurfaceOverlay.getAllIndices().length);

		m_ConstantColorGeometryArray.setCoordRefFloat(m_SurfaceOverlay.getVerticesF());
		m_ConstantColorGeometryArray.setColorRefFloat(surfaceColorsF);
		m_ConstantColorGeometryArray.setNormalRefFloat(m_SurfaceOverlay.getNormalsF());

		m_ConstantColorGeometryArray.setCoordinateIndices(0, m_SurfaceOverlay.getAllIndices());
		m_ConstantColorGeometryArray.setColorIndices(0, m_SurfaceOverlay.getAllIndices());
		m_ConstantColorGeometryArray.setNormalIndices(0, m_SurfaceOverlay.getAllIndices());
	}
	
	public void updateConstantColorGeometryArrayIndicesList(int[] indices) {
		// Works on the main geometry array, which must already exist. A non-empty list replaces
		// the drawn triangles, for example six indices draw two triangles. Null or empty restores
		// the full index list.
		if(indices != null && indices.length > 0){
			m_GeometryArray.setValidIndexCount(indices.length);
			m_GeometryArray.setCoordinateIndices(0, indices);
			m_GeometryArray.setColorIndices(0, indices);
			m_GeometryArray.setNormalIndices(0, indices);
		} else {
			m_GeometryArray.setValidIndexCount(m_SurfaceOverlay.getAllIndices().length);
			m_GeometryArray.setCoordinateIndices(0, m_SurfaceOverlay.getAllIndices());
			m_GeometryArray.setColorIndices(0, m_SurfaceOverlay.getAllIndices());
			m_GeometryArray.setNormalIndices(0, m_SurfaceOverlay.getAllIndices());
		}
	}

	public void updateConstantColorGeometryArrayColorList(Color c) {
		float[] surfaceColorsF = new float[m_SurfaceOverlay.getVerticesF().length];
		Color3f surfaceColor = new Color3f(c);

		// Stores the colour on the overlay.
		m_SurfaceOverlay.setColor(c);
		
		for (int i = 0; i < surfaceColorsF.length/3; i++){
			surfaceColorsF[3*i] = surfaceColor.x;
			surfaceColorsF[3*i + 1] = surfaceColor.y;
			surfaceColorsF[3*i + 2] = surfaceColor.z;
		}
	}

	public void convertVerticesToFittingPosition(double zSize, double pixelSize, MeshObject meshobj, boolean updateNormals, boolean turnZAxis) {
		// The fitting conversion runs once per overlay. Later calls only report the dimensions
		// stored earlier, so vertices are never transformed twice.
		if(!m_SurfaceOverlay.isFittingInitDone()){	
			Matrix4d matrix = getFittingMatrix();
			convertVertices(matrix, zSize, pixelSize, meshobj, updateNormals, turnZAxis);
			m_SurfaceOverlay.setFittingInitDone(true);
		} else {
			meshobj.setMeshDimensions(m_SurfaceOverlay.getMinx(), m_SurfaceOverlay.getMaxx(), m_SurfaceOverlay.getMiny(), m_SurfaceOverlay.getMaxy(), m_SurfaceOverlay.getMinz(), m_SurfaceOverlay.getMaxz());
		}
	}

	public void convertVertices(Matrix4d matrix, double zSize, double pixelSize, MeshObject meshobj, boolean updateNormals, boolean turnZAxis) {

		// The flip height in millimetres. For example, 400 slices at 0.25 mm give 100 mm, so z 30
		// becomes 70.
		double zSize_mm = zSize * pixelSize;

		double minz = 99999.0;
		double maxz = -99999.0;
		double miny = 99999.0;
		double maxy = -99999.0;
		double minx = 99999.0;
		double maxx = -99999.0;

		if (matrix != null){

			float m00 = (float) matrix.m00;
			float m01 = (float) matrix.m01;
			float m02 = (float) matrix.m02;
			float m03 = (float) matrix.m03;
			float m10 = (float) matrix.m10;
			float m11 = (float) matrix.m11;
			float m12 = (float) matrix.m12;
			float m13 = (float) matrix.m13;
			float m20 = (float) matrix.m20;
			float m21 = (float) matrix.m21;
			float m22 = (float) matrix.m22;
			float m23 = (float) matrix.m23;

			// The overlay's vertex array is rewritten in place, and the by-reference geometry sees
			// the change.
			float[] verticesf = m_SurfaceOverlay.getVerticesF();
			Point3f p = new Point3f();

			float fSize_mm = (float)zSize_mm;
			for (int i=0; i < verticesf.length; i+=3){

				float px = verticesf[i];
				float py = verticesf[i+1];
				float pz = verticesf[i+2];

				float x = m00 * px + m01 * py + m02 * pz + m03;
				float y = m10 * px + m11 * py + m12 * pz + m13;
				float z = m20 * px + m21 * py + m22 * pz + m23;
				
	            // The bounds are taken before the optional z flip, so they describe the
	            // transformed but unflipped mesh.
	            if (x < minx) minx = x;
	            if (x > maxx) maxx = x;
	            if (y < miny) miny = y;
	            if (y > maxy) maxy = y;
	            if (z < minz) minz = z;
	            if (z > maxz) maxz = z;
				
				if (turnZAxis)
					z = fSize_mm - z;

				verticesf[i] = x;
				verticesf[i+1] = y;
				verticesf[i+2] = z;
			}	
			
			if (updateNormals)
			{
				float[] normalsf = m_SurfaceOverlay.getNormalsF();
				Vector3f pv = new Vector3f();
				for (int i = 0; i < normalsf.length; i += 3)
				{
					pv.x = normalsf[i];
					pv.y = normalsf[i + 1];
					pv.z = normalsf[i + 2];
					// Transforming a Vector3f uses only the 3×3 part, so the translation does not
					// shift normals. They are flipped in z to match the vertices and renormalized.
					matrix.transform(pv);
					if (turnZAxis)
						pv.z = -pv.z;
					pv.normalize();
					normalsf[i] = pv.x;
					normalsf[i + 1] = pv.y;
					normalsf[i + 2] = pv.z;
				}
			}
		}
		else {

			float[] verticesf = m_SurfaceOverlay.getVerticesF();
			Point3d p = new Point3d();
			// Without a matrix, the vertices are written back with their original values;
			// turnZAxis changes only the measured z bounds here.
			for (int i=0; i < verticesf.length; i+=3){

				p.x = verticesf[i];
				p.y = verticesf[i+1];
				p.z = verticesf[i+2];

				double px = p.x;
				double py = p.y;
				double pz = p.z;
				
	            if (turnZAxis)
	            {
					pz = zSize_mm - p.z;
	            }

				if ( px < minx) minx = px;
				if (px > maxx) maxx = px;

				if (py < miny) miny = py;
				if (py > maxy) maxy = py;

				if (pz < minz) minz = pz;
				if (pz > maxz) maxz = pz;

				verticesf[i] = (float)p.x;
				verticesf[i+1] = (float)p.y;
				verticesf[i+2] = (float)p.z;
			}
			
			if (updateNormals)
			{
				// New normals are generated from vertices and indices and replace the overlay's
				// array.
				float rx_normals[] = RxNormalGenerator.generateNormals(m_SurfaceOverlay.getVerticesF(), m_SurfaceOverlay.getAllIndices());
				
				m_SurfaceOverlay.setNormalsF(rx_normals);
			}
		}

		// The same bounds are stored on the overlay, where convertVerticesToFittingPosition later
		// reads them back, and reported to meshobj.
		m_SurfaceOverlay.setDimensions(minx, maxx, miny, maxy, minz, maxz);

		meshobj.setMeshDimensions(minx, maxx, miny, maxy, minz, maxz);

	}

	public float[] getOriginalVertices(double zSize, double pixelSize) {

		// Reverses the fitting. z is flipped back against the volume height first, then the
		// inverted fitting matrix is applied. The order is the reverse of convertVertices.
		// Identity is used when no fitting matrix exists.
		Matrix4d matrix = getFittingMatrix();
		if (matrix == null) {
			matrix = new Matrix4d();
			matrix.setIdentity();
		}
		matrix.invert();

		double zSize_mm = zSize * pixelSize;

		float[] verticesf = m_SurfaceOverlay.getVerticesF();
		// The result is a new array, so the overlay's vertices are unchanged.
		float[] orig_verticesf = new float[verticesf.length];

		for (int i = 0; i < verticesf.length; i += 3){

			Point3d p = new Point3d(verticesf[i], verticesf[i + 1], verticesf[i + 2]);
			p.z = zSize_mm - p.z;

			matrix.transform(p);

			orig_verticesf[i] = (float)p.x;
			orig_verticesf[i + 1] = (float)p.y;
			orig_verticesf[i + 2] = (float)p.z;
		}

		return orig_verticesf;
	}
	
	private void updateNormalsF()
	{
		int[] indices = m_SurfaceOverlay.getAllIndices();
		float[] vertices = m_SurfaceOverlay.getVerticesF();
		float[] normals = m_SurfaceOverlay.getNormalsF();
		// Normals are rebuilt from zero as the sum of unit face normals of the triangles around
		// each vertex, then normalized.
		Arrays.fill(normals, 0);
		float failed = 0;
		float succs = 0;
		for (int i=0; i < indices.length; ) {
			{
				final int i1 = indices[i++];
				final int i2 = indices[i++];
				final int i3 = indices[i++];

				// A triangle with a repeated index has no area. It is skipped and counted as
				// failed for the quality log.
				if (i1 == i2 || i1 == i3 || i2 == i3) {
					failed++;
					continue;
				}

				succs++;

				Point3f p1 = new Point3f(vertices[3*i1], vertices[3*i1+1], vertices[3*i1+2]);
				Point3f p2 = new Point3f(vertices[3*i2], vertices[3*i2+1], vertices[3*i2+2]);
				Point3f p3 = new Point3f(vertices[3*i3], vertices[3*i3+1], vertices[3*i3+2]);

				final Vector3f n = normal(p1, p2, p3);
				
				normals[3*i1+0] += n.x;
				normals[3*i1+1] += n.y;
				normals[3*i1+2] += n.z;

				normals[3*i2+0] += n.x;
				normals[3*i2+1] += n.y;
				normals[3*i2+2] += n.z;

				normals[3*i3+0] += n.x;
				normals[3*i3+1] += n.y;
				normals[3*i3+2] += n.z;
			}
		}
		RxLogWriter.LOG.debug("TRIANGLE QUALITY WAS: " + (float)(100f*(succs/(succs+failed))));

		// A vertex touched by no valid triangle keeps a zero vector, and normalizing it gives NaN.
		for (int i=0; i < normals.length/3; i++) {
			Vector3f v = new Vector3f(normals[i*3], normals[i*3+1], normals[i*3+2]);
			v.normalize();
			normals[i*3+0] = v.x;
			normals[i*3+1] = v.y;
			normals[i*3+2] = v.z;
		}
	}

	private static Vector3f normal(Point3f origin, Point3f firstPoint, Point3f secondPoint)
	{
		// Returns the unit cross product of (first − origin) × (second − origin).
		// Counter-clockwise corners give a normal by the right-hand rule.
		Vector3f d1 = new Vector3f(firstPoint);
		Vector3f d2 = new Vector3f(secondPoint);
		Vector3f v = new Vector3f(origin);

		d1.sub(v);
		d2.sub(v);

		Vector3f n = new Vector3f();
		n.cross(d1, d2);
		n.normalize();
		return n;
	}
	
	@Override
	public void segmentTransformChanged(CBoneSegment segment)
	{
		// Segment moves reach this model through the listener interface and update the surgery
		// transform and cache.
		updateSurgeryTransform(segment);
	}

	@Override
	public SegmentListenerType getListenerType()
	{
		return ISegmentChangeListener.SegmentListenerType.Other;
	}

	@Override
	public int getSurfaceModelDataPosition() {
		// Returns the stored position directly, without the segmented-tooth upper/lower rule in
		// getDataPosition.
		return m_SurfaceOverlay.getDataPosition();
	}

	/**
	 * Cached after the first positive result.
	 */
	private double m_toothNavBoundingBoxHeight = 0.0;
	
	public double getToothNavBoundingBoxHeight()
	{
		// A computed height of zero is not cached, so it is recomputed on each call.
		if (m_toothNavBoundingBoxHeight > 0.0)
			return m_toothNavBoundingBoxHeight;
		
		if (!isToothNavigationInfo())
			return 0.0;
		
		Point3f[] points = getSurfaceOverlay().getVerticesAsPoint3f();
		// The height is the distance between the first two mesh vertices, so the overlay needs at
		// least two vertices.
		m_toothNavBoundingBoxHeight = Math.sqrt(distPow2(points[0], points[1]));
		
		return m_toothNavBoundingBoxHeight;
	}

	public TransformGroup getContolledOverlay3D() {
		// Null until getBranchGroup has built the plan controller.
		return m_ControlledOverlay3D;
	}

	/**
	 * Only stored and reported; nothing in this class reads it.
	 */
	private boolean m_useSurgeryMaterial = false;
	
	public boolean useSurgeryMaterial() {
		return m_useSurgeryMaterial;
	}

	public void setUseSurgeryMaterial(boolean value) {
		m_useSurgeryMaterial = value;
	}
}
