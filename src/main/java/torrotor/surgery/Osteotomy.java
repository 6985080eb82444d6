/*
 * Provides the shared base for an osteotomy tool in the 3D surgery view. It holds draggable
 * ControlPoint spheres, head-aligned axis vectors and a BranchGroup of cut planes that hangs under
 * a Switch. Subclasses build their geometry in initOsteotomy, which init calls after storing the
 * panel, switch and UI; the axes are then derived from the ceph container's head orientation. A
 * drag reaches ControlPoint.updateTranslationVector, which calls updateControlPoints(dt): that
 * moves every selected point, rebuilds the planes and refreshes root distances. Helpers also
 * measure landmark-to-cut distances, merge a segment's surface overlays, move landmarks and
 * reparent segments.
 */
package torrotor.surgery;

import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.ceph.CephContainer;
import torrotor.panoramic.ActionController;
import torrotor.renderer.ControlledShape3D;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SurgeryConstants;
import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

/**
 * Subclasses supply the cut geometry and selection rules. initDone_ is never set true here, so
 * tryToUpdateControlPoints does nothing until a subclass sets it.
 */
public abstract class Osteotomy {
	protected SurgeryUI ui_;
	protected SegmentTreePanel segmentTreePanel_;
	protected Window anc_;
	protected RayTracingPanel rayTracingPanel_;
	protected Switch planeSwitch_;
	protected SurgeryContainer surgeryContainer_;
	protected CephContainer cephContainer_;
	protected ActionController actionController_;

	/**
	 * Holds the plane geometry. It stays null until a subclass builds it, and
	 * attachPlaneBranchGroup returns null in that case.
	 */
	protected BranchGroup bg_;
	protected OrderedGroup og_;
	protected String osteotomyName_ = "";

	protected static Font boldFont_ = new Font(RomexisLookAndFeel.getFontName(), Font.PLAIN,
			RomexisLookAndFeel.getFontSize());

	/**
	 * These points are moved together by updateControlPoints(dt); subclasses fill the list through
	 * updatePointSelection.
	 */
	protected ArrayList<ControlPoint> selectedControlPoints_ = new ArrayList<ControlPoint>();
	/**
	 * The axes start as world axes and are replaced with head-rotated unit vectors by
	 * updateOrientationVectors.
	 */
	protected Vector3d xDir_ = new Vector3d(1, 0, 0);
	protected Vector3d yDir_ = new Vector3d(0, 1, 0);
	protected Vector3d zDir_ = new Vector3d(0, 0, 1);

	/**
	 * When true, updateControlPoints runs even if some landmark is undefined; resetTemplate sets
	 * it again.
	 */
	protected boolean needToResetControlPoints_ = true;
	protected boolean initDone_ = false;

	protected boolean isSelected_ = false;

	/**
	 * Both containers are cached from the controller once, so later changes to the controller's
	 * containers are not seen here.
	 */
	public Osteotomy(ActionController actionController) {
		actionController_ = actionController;
		cephContainer_ = actionController.getCephContainer();
		surgeryContainer_ = actionController.getSurgeryContainer();
	}

	/*
	 * Updates the planes when control points have been moved.
	 */
	protected abstract void updatePlanes();

	protected abstract double getRootPointMinimumDistanceToOsteotomyPlanes(AnatomicLandmark landmark);

	protected abstract void updatePointSelection(boolean selected, ControlPoint controlPoint, boolean isAltDown);

	protected abstract int getNumberOfCuts();
	
	protected abstract void initOsteotomy();
	
	protected abstract void updateControlPoints();

	/**
	 * Fields are stored before initOsteotomy so the subclass can use the panel, switch and UI;
	 * surgeryUi must be non-null because its segment tree panel is read at once.
	 */
	protected void init(RayTracingPanel rayTracingPanel, Switch planeSwitch, SurgeryUI surgeryUi) {
		rayTracingPanel_ = rayTracingPanel;
		planeSwitch_ = planeSwitch;
		ui_ = surgeryUi;
		segmentTreePanel_ = ui_.getSegmentTreePanel();
		anc_ = SwingUtilities.getWindowAncestor(ui_);
		
		initOsteotomy();

		updateOrientationVectors();
	}

	public String getName() {
		return osteotomyName_;
	}

	public boolean isInitialized() {
		return initDone_;
	}

	/**
	 * Control points are recomputed only when every landmark of the configuration is defined, or
	 * when a reset is pending. Example: one undefined landmark with the flag false means no
	 * update. An empty landmark list counts as all set.
	 */
	public void tryToUpdateControlPoints(int landmarkConfiguration) {
		if (!initDone_)
			return;

		boolean allSet = true;
		for (AnatomicLandmark landmark : actionController_.getAnatomicLandmarks(landmarkConfiguration)) {
			if (landmark.isUndefined()) {
				allSet = false;
				break;
			}
		}

		if (allSet || needToResetControlPoints_)
			updateControlPoints();
	}

	/**
	 * When surgeryContainer_ is null the axes keep their previous values.
	 */
	public void updateOrientationVectors() {
		if (surgeryContainer_ != null) {
			Matrix4d rotation = cephContainer_.getHeadOrientationInWorld();
			// A missing head orientation falls back to identity, so the axes stay along the world
			// axes.
			if (rotation == null) {
				rotation = new Matrix4d();
				rotation.setIdentity();
			}
			// The translation column is cleared so only the rotation part moves the unit vectors.
			// Example: a 90° turn about z maps x to (0,1,0).
			rotation.m03 = 0;
			rotation.m13 = 0;
			rotation.m23 = 0;

			Transform3D t = new Transform3D(rotation);
			xDir_ = new Vector3d(1, 0, 0);
			t.transform(xDir_);
			xDir_.normalize();

			yDir_ = new Vector3d(0, 1, 0);
			t.transform(yDir_);
			yDir_.normalize();

			zDir_ = new Vector3d(0, 0, 1);
			t.transform(zDir_);
			zDir_.normalize();
		}
	}

	/**
	 * The axes are recomputed before updateControlPoints so the template is laid out along the
	 * current head orientation. Unlike tryToUpdateControlPoints, this does not check initDone_.
	 */
	public void resetTemplate() {
		needToResetControlPoints_ = true;
		updateOrientationVectors();
		updateControlPoints();
	}

	public boolean isSelected() {
		return isSelected_;
	}

	public void setSelected(boolean value) {
		isSelected_ = value;
	}

	/*
	 * Sets transform of each selected point.
	 */
	public void updateControlPoints(Vector3d dt) {
		// The same delta goes to each selected point; the planes are rebuilt only after all points
		// have moved. With an empty selection, planes and distances are still recomputed.
		for (ControlPoint p : selectedControlPoints_)
			p.updateTransform(dt);

		updatePlanes();
		actionController_.updateRootPointDistances();
	}

	public BranchGroup attachPlaneBranchGroup() {
		if (bg_ == null)
			return null;
		// The parent check keeps the group from being added twice, since a Java 3D node may have
		// only one parent.
		if (bg_.getParent() == null)
			planeSwitch_.addChild(bg_);

		return bg_;
	}

	public BranchGroup getBranchGroup() {
		return bg_;
	}

	/**
	 * Computes the distance from the root landmark to the plane through c1, c2 and c3. The
	 * landmark is projected onto the plane, and the ray from the landmark toward its foot is
	 * tested against the triangle; the distance is the ray length measured before normalising. The
	 * result is NaN unless the test returns 1.
	 */
	public double getDistance(Vector3d c1, Vector3d c2, Vector3d c3, AnatomicLandmark root) {

		Vector3f planeNormal = SurgeryMath.getPlaneNormal(new Point3d(c1), new Point3d(c2), new Point3d(c3));
		Vector3f pointOnPlane = new Vector3f(c1);

		Point3d point = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(root);
		Vector3f pointf = new Vector3f(point);
		pointOnPlane = SurgeryMath.projectPointOnPlane(planeNormal, pointOnPlane, pointf);

		Vector3d intersection = new Vector3d();
		Vector3d ray = new Vector3d(pointOnPlane);
		ray.sub(point);
		Vector3d dist = new Vector3d(ray);
		ray.normalize();

		int intersects = SurgeryMath.rayIntersectsTriangle(c1, c2, c3, ray, point, intersection);

		if (intersects == 1)
			return dist.length();
		else
			return Double.NaN;
	}

	/**
	 * Delegates entirely to the renderer panel.
	 */
	public static ArrayList<CBoneSegment> createSegmentsAndRemoveParentFromView(CBoneSegment parent,
			RendererPanelRT rendererPanelRT, short[][] data_a, short[][] data_b) {

		return rendererPanelRT.createSegmentsAndRemoveParentFromView(parent, data_a, data_b);
	}

	public static void handleSegmentCSurfaceOverlays(CBoneSegment s, RendererPanelRT rendererPanelRT,
			CBoneSegment segmentA, CBoneSegment segmentB) {
		rendererPanelRT.handleSegmentCSurfaceOverlays(s, segmentA, segmentB);
	}

	/**
	 * Gathers surface overlays from annex children of the three listed annex types and splits them
	 * into three groups by overlay type code. Each group is merged separately. Overlays with any
	 * other code are gathered but never merged.
	 */
	public void combineModels(CBoneSegment s) 
	{
		ArrayList<ISegmentTreeElem> elements = s.getChildren();
		ArrayList<CSurfaceOverlay> models = new ArrayList<CSurfaceOverlay>();
		
		if(elements != null && !elements.isEmpty())
		{
			for (ISegmentTreeElem elem : elements) 
			{
				if(elem instanceof SegmentAnnex)
				{
					SegmentAnnex annex = (SegmentAnnex)elem;
					if(annex.getType().equals(SegmentAnnex.Type.DENTAL_MODEL)
							|| annex.getType().equals(SegmentAnnex.Type.ROOTS) 
							|| annex.getType().equals(SegmentAnnex.Type.NERVE))
					{
						models.add(annex.getSurfaceOverlay());
					}
				}
			}
		}

		List<CSurfaceOverlay> dentalModels = models.stream().filter(x -> x.getType() == 4)
				.collect(Collectors.toList());
		List<CSurfaceOverlay> dentalTeethModels = models.stream().filter(x -> x.getType() == 21)
				.collect(Collectors.toList());
		List<CSurfaceOverlay> nerveModels = models.stream().filter(x -> x.getType() == 22)
				.collect(Collectors.toList());

		combineModelsHelper(s, dentalModels);
		combineModelsHelper(s, dentalTeethModels);
		combineModelsHelper(s, nerveModels);

	}

	/**
	 * Only groups of two or more are merged. The merged overlay gets identity matrices in slots 1
	 * and 2, is added to the segment, and every source overlay is removed from view. Exceptions
	 * are logged here, so a failure in one group does not stop the next call.
	 */
	private void combineModelsHelper(CBoneSegment s, List<CSurfaceOverlay> dentalModels) 
	{
		try {
			if (dentalModels != null && dentalModels.size() > 1) {
				Color c = SurgeryConstants.SegmentColorMap.get(s.getType());
				c = SurgeryOperators.addNerveColor(dentalModels.get(0), c);
				
				CSurfaceOverlay cso_new = SurgeryOperators.buildSurfaceOverlayFromModels(dentalModels);
				
				if (cso_new != null) {
					Matrix4d fitting_matrix = new Matrix4d();
					fitting_matrix.setIdentity();
					cso_new.setMatrix(fitting_matrix, 1);

					Matrix4d movement_matrix = new Matrix4d();
					movement_matrix.setIdentity();
					cso_new.setMatrix(movement_matrix, 2);

					s.addSurfaceOverlay(cso_new);

					Iterator<CSurfaceOverlay> csurfIter = dentalModels.iterator();
					while (csurfIter.hasNext()) 
					{
						CSurfaceOverlay modelToBeRemoved = csurfIter.next();
						surgeryContainer_.removeSegmentModelsFromView(s, modelToBeRemoved, false);
					}

				} else 
				{
					RxLogWriter.LOG.warn("Something went wrong when surface models were combined");
				}
			}
		} catch (Exception e) 
		{
			RxLogWriter.LOG.catching(e);
		}

	}

	public void moveLandmarksToPreassignedTarget(CBoneSegment targetSegment, int filter) {
		// Every landmark that passes the filter is moved into the target segment, one type at a
		// time.
		ArrayList<AnatomicLandmark> landmarks = actionController_.getAnatomicLandmarks(filter);

		for (AnatomicLandmark lm : landmarks)
			surgeryContainer_.moveLandmarkToTargetSegment(lm.getType(), targetSegment);
	}

	public void changeSegmentParent(CBoneSegment segment, CBoneSegment targetSegment,
			TreeTransferHandler treeTransferHandler) {
		// Does nothing if either segment is null; the three flags are passed unchanged to the
		// transfer handler.
		if (targetSegment != null && segment != null) {
			treeTransferHandler.moveSegmentToTargetSegment(targetSegment, segment, false, true, false);
		}
	}

	public SurgeryOperators.Plane3D getPlane(Vector3d c1, Vector3d c2, Vector3d c3) {

		// The plane is given by its normal and c1 as the point on it.
		Vector3d normal = SurgeryMath.getPlaneNormal(c1, c2, c3);
		return new SurgeryOperators.Plane3D(normal, c1);
	}

	/*
	 * Draw a coloured sphere on the coordinate p
	 */
	protected BranchGroup DEBUD_bg(Color c, Vector3d p) {

		// Builds a sphere of radius 5 translated to p and returns it detached; the caller must add
		// it to the scene.
		BranchGroup bg = new BranchGroup();
		Color3f color = new Color3f(c);
		Sphere sphere = new Sphere(5.0f);

		Appearance appearance = ControlledShape3D.createAppearance(color.x, color.y, color.z);

		TransformGroup tfxGroup = new TransformGroup();
		tfxGroup.setCapability(18);
		tfxGroup.setCapability(14);
		tfxGroup.setCapability(12);
		tfxGroup.setCapability(13);

		Vector3d point = new Vector3d(p);
		Transform3D t = new Transform3D();
		t.setTranslation(point);
		tfxGroup.setTransform(t);
		tfxGroup.addChild(sphere);

		sphere.setCapability(19);
		sphere.setCapability(15);
		sphere.setCapability(18);
		sphere.setCapability(14);
		sphere.setCapability(13);
		sphere.setCapability(12);

		sphere.setAppearance(appearance);
		bg.setCapability(17);
		bg.addChild(tfxGroup);

		return bg;
	}

	/*
	 * Used for moving the osteotomy planes
	 */
	public class ControlPoint extends BranchGroup {

		private Osteotomy osteotomy_;
		/**
		 * Stays null until setControlPoint runs; updateTransform and setTransform dereference it,
		 * so setControlPoint must be called first.
		 */
		private Vector3d controlPoint_;

		private float radius_ = 2.0f;

		private TransformGroup tfxGroup_;
		private Appearance appearance_;
		private Material selectedMaterial_;
		private Material defaultMaterial_;

		private boolean isSelected_ = false;

		/**
		 * The default material is red and the selected one green. The appearance keeps whatever
		 * createAppearance gives until setSelected swaps the material in.
		 */
		public ControlPoint(Osteotomy osteotomy) {

			osteotomy_ = osteotomy;
			selectedMaterial_ = createMaterial(Color.GREEN);
			defaultMaterial_ = createMaterial(Color.RED);

			Sphere sphere = new Sphere(radius_);

			Color3f color = new Color3f(Color.RED);
			appearance_ = ControlledShape3D.createAppearance(color.x, color.y, color.z);

			tfxGroup_ = new TransformGroup();
			tfxGroup_.setCapability(18);
			tfxGroup_.setCapability(14);
			tfxGroup_.setCapability(12);
			tfxGroup_.setCapability(13);
			tfxGroup_.addChild(sphere);

			sphere.setCapability(19);
			sphere.setCapability(15);
			sphere.setCapability(18);
			sphere.setCapability(14);
			sphere.setCapability(13);
			sphere.setCapability(12);

			sphere.setAppearance(appearance_);
			setCapability(17);
			addChild(tfxGroup_);
		}

		/**
		 * The point is copied, so later changes to the argument do not move the sphere.
		 */
		public void setControlPoint(Vector3d point) {

			controlPoint_ = new Vector3d(point);
			Transform3D t = new Transform3D();
			t.setTranslation(controlPoint_);
			tfxGroup_.setTransform(t);
		}

		/**
		 * Same as the other constructor except for the default colour. The initial appearance is
		 * still built from red until setSelected(false) applies c.
		 */
		public ControlPoint(Osteotomy osteotomy, Color c) {

			osteotomy_ = osteotomy;
			selectedMaterial_ = createMaterial(Color.GREEN);
			defaultMaterial_ = createMaterial(c);

			Sphere sphere = new Sphere(radius_);

			Color3f color = new Color3f(Color.RED);
			appearance_ = ControlledShape3D.createAppearance(color.x, color.y, color.z);

			tfxGroup_ = new TransformGroup();
			tfxGroup_.setCapability(18);
			tfxGroup_.setCapability(14);
			tfxGroup_.setCapability(12);
			tfxGroup_.setCapability(13);
			tfxGroup_.addChild(sphere);

			sphere.setCapability(19);
			sphere.setCapability(15);
			sphere.setCapability(18);
			sphere.setCapability(14);
			sphere.setCapability(13);
			sphere.setCapability(12);

			sphere.setAppearance(appearance_);
			setCapability(17);
			addChild(tfxGroup_);
		}

		/**
		 * Applies a relative move. Both matrices are pure translations, so their product just adds
		 * the offsets. Example: point (1,2,3) and tr (0,0,5) give (1,2,8). controlPoint_ is
		 * updated in place, so the vector from getControlPoint reflects the move.
		 */
		public void updateTransform(Vector3d tr) {
			Matrix4d currentMat = new Matrix4d();
			currentMat.setIdentity();
			currentMat.m03 = controlPoint_.x;
			currentMat.m13 = controlPoint_.y;
			currentMat.m23 = controlPoint_.z;

			Matrix4d dMat = new Matrix4d();
			dMat.setIdentity();
			dMat.m03 = tr.x;
			dMat.m13 = tr.y;
			dMat.m23 = tr.z;

			currentMat.mul(dMat, currentMat);
			tfxGroup_.setTransform(new Transform3D(currentMat));

			controlPoint_.x = currentMat.m03;
			controlPoint_.y = currentMat.m13;
			controlPoint_.z = currentMat.m23;
		}

		public Vector3d getControlPoint() {
			return controlPoint_;
		}

		/**
		 * Sets an absolute position rather than adding an offset, and writes into the existing
		 * controlPoint_ vector.
		 */
		public void setTransform(Vector3d tr) {
			Matrix4d dMat = new Matrix4d();
			dMat.setIdentity();
			dMat.m03 = tr.x;
			dMat.m13 = tr.y;
			dMat.m23 = tr.z;

			tfxGroup_.setTransform(new Transform3D(dMat));

			controlPoint_.x = dMat.m03;
			controlPoint_.y = dMat.m13;
			controlPoint_.z = dMat.m23;
		}

		public double getRadius() {
			return radius_;
		}

		/**
		 * Returns this so callers can chain the call.
		 */
		public ControlPoint setSelected(boolean value) {
			isSelected_ = value;
			if (value)
				appearance_.setMaterial(selectedMaterial_);
			else
				appearance_.setMaterial(defaultMaterial_);

			return this;
		}

		/**
		 * The owning osteotomy decides what the selection becomes. This overload passes the given
		 * state; the next passes the point's current state.
		 */
		public void pointPicked(boolean value, boolean isAltDown) {
			osteotomy_.updatePointSelection(value, this, isAltDown);
		}

		public void pointPicked(boolean isAltDown) {
			osteotomy_.updatePointSelection(isSelected_, this, isAltDown);
		}

		/**
		 * The drag delta moves every selected point of the owner, not only this one.
		 */
		public void updateTranslationVector(Vector3d dt) {
			osteotomy_.updateControlPoints(dt);
		}

		/**
		 * Ambient and diffuse use the same colour with a white highlight. Read and write
		 * capabilities let the material be changed while the scene is live.
		 */
		private Material createMaterial(Color c) {
			Color3f color = new Color3f(c);
			Material material = new Material();
			Color3f ambientColor = new Color3f(color.x, color.y, color.z);
			Color3f diffuseColor = new Color3f(color.x, color.y, color.z);
			Color3f specularColor = new Color3f(1f, 1f, 1f);

			material.setShininess(12.5f);
			material.setAmbientColor(ambientColor);
			material.setDiffuseColor(diffuseColor);
			material.setSpecularColor(specularColor);

			material.setCapability(Material.ALLOW_COMPONENT_READ);
			material.setCapability(Material.ALLOW_COMPONENT_WRITE);

			return material;
		}
	}
}
