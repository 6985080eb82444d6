/*
 * Coordinates a Swing rendering view with the surgery, ceph, segmentation and surface-overlay
 * controllers. Most methods hand work to a small set of shared helpers: plane, rotation-tool and
 * grid requests go to surgeryObjects_ or cephObjects_, landmark points go to m_CubeRenderer, and
 * model bookkeeping goes to m_ActionController. After changing the scene, many methods set
 * m_NeedToUpdateJava3D on m_RayTracingPanel and then call repaint() or update(). The flag must be
 * set before the redraw so the Java3D scene is rebuilt rather than only repainted. The bone-cut
 * helpers are separate public steps: cutBone produces segments, the overlay helpers remove or move
 * affected models, and the add step registers valid results and fires one models-changed event.
 */
package torrotor.renderer;
import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeListener;

import torrotor.ceph.CephContainer;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.segmentation.JawSegmentationController;
import torrotor.surgery.PlaneModel;
import torrotor.surgery.SurgeryContainer;
import torrotor.tools.RotationTool3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;

import ralradex.tools.RxLogWriter;
import sellemex.math.RxVector3;
import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SurgeryConstants;
import sellemex.tools.MeshObject;
import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;
import sellemex.types_3d.Constant3D;

/**
 * Implements the printable-panel and several change-listener interfaces so one instance can be
 * registered with the module's event sources. Its state is only the collaborator references and
 * the few flags declared below.
 */
public class RendererPanelRT extends JPanel implements IPrintablePanel, SliceChangeListener, ActionModeChangeListener, ModuleChangeListener, AnnotationChangeListener, ImageChangeListener, ModelChangeListener
{
	
	/**
	 * Compared against m_CubeRenderer.getCurrentView() in updateCephalometricPointsVisibility. It
	 * is public, static and not final, so any code can reassign it.
	 */
	public static int SHOW_VOXEL_SEGMENTS = 0;
	
    /**
     * Only indices 0, 1, 2 and 4 are read by generationNeeded. Index 0 is for explorer keys, 1 for
     * panoramic and cross-section keys, 2 for TMJ and superimpose keys, and 4 for surgery keys.
     */
    private boolean[] m_SliceGenerationNeeded = new boolean[6];
    
    /**
     * Module key that gates which overlays may be attached. It is compared against literal keys
     * such as "J", "M", "SU", "CEPHU" and "E".
     */
    private String m_SelectedModule = "E";
        
    /**
     * In this class it is only read by isJawSegmentationMode.
     */
    private boolean m_JawSegmentationMode = false;
    
    private CubeRenderer m_CubeRenderer;
    
    /**
     * Target of the surgical plane, rotation tool, root tip and measurement grid calls. None of
     * those calls check it for null, so it must be set before any of them run.
     */
    private Surgery3DObjects surgeryObjects_;
    
    /**
     * Target of the head-orientation and ceph-analysis plane calls. Like surgeryObjects_, it is
     * used without a null check.
     */
    private Ceph3DObjects cephObjects_;
    
    
    /**
     * Public, so its flags (m_NeedToUpdateJava3D, m_NeedToTrace, waitUntilCutIsReady_) are written
     * directly from this class rather than through setters.
     */
    public RayTracingPanel m_RayTracingPanel;
    
    protected Img3DModule m_3DModule;
    
    protected ImageController m_ImageController;
    
    protected ActionController m_ActionController;
    
    protected JawSegmentationController segmentationController_;
    
    protected CephContainer m_CephContainer;

    /**
     * Tells whether the slices of the view belonging to the given UI key
     * need to be generated again.
     */
    private boolean generationNeeded(String uiKey) 
    {
    	// The checks run in order and the first match returns true. For example, an explorer key
    	// with m_SliceGenerationNeeded[0] set returns true at once. A key that matches no group
    	// returns false, whatever the flags hold.
    	if (Constant3D.keyOfExplorer(uiKey) && m_SliceGenerationNeeded[0]) return true;
    	if (Constant3D.keyOfSurgery(uiKey) && m_SliceGenerationNeeded[4]) return true;
    	if ((Constant3D.keyOfPanoramic(uiKey) || Constant3D.keyOfCrossSec(uiKey)) && m_SliceGenerationNeeded[1]) return true;
    	if (Constant3D.keyOfTMJ(uiKey) && m_SliceGenerationNeeded[2]) return true;
    	if (Constant3D.keyOfSuperimpose(uiKey) && m_SliceGenerationNeeded[2]) return true;
    	return false;
    }

    private boolean canAttachOverlays() 
    {
    	// True for every module key except "J", "M" and "SU". An unrecognised key such as "CEPHU"
    	// therefore yields true.
    	if (m_SelectedModule.equals("J") || m_SelectedModule.equals("M") || m_SelectedModule.equals("SU"))
    		return false;
    	else 
    		return true;
    }
    
    private boolean canAttachSurgeryOverlays() 
    {
    	// Matching is exact and case-sensitive through equals, so only the key "SU" returns true.
    	if (m_SelectedModule.equals("SU")) return true;
    	else return false;
    }
    
    private boolean canAttach3DCephOverlays() 
    {
    	if (m_SelectedModule.equals("CEPHU"))
    		return true;
    	else 
    		return false;
    }
    
    private boolean canAttachJaws() 
    {
    	if (m_SelectedModule.equals("E"))
    		return true;
    	else 
    		return false;
    }
    
    /**
     * Sets whether the RayTracing panel waits until the cut
     * operation is ready before rendering.
     * @param value
     */
    public void waitUntilFinished(boolean value) {
        // Writes the panel field directly. The caller decides when to switch waiting on and off
        // again.
        this.m_RayTracingPanel.waitUntilCutIsReady_ = value;
    }
    
    /**
     * This method cuts the given segment with the cut data
     * and returns the cut segments in a list for further processing.
     * 
     * @param parent the segment that is cut
     * @return a list of segments that result from the cuts
     */
    public ArrayList<CBoneSegment> createSegmentsAndRemoveParentFromView(CBoneSegment parent, short[][] data_a, short[][] data_b) {
    	
    	// A null parent yields null rather than an empty list, so callers must check for null
    	// before iterating the result.
    	if (parent == null) {
    		RxLogWriter.LOG.debug("Cut data: segment parent missing.");
    		return null;
    	}
    	
    	/**
    	 * Let SurgeryOperators do the work..
    	 */
    	ArrayList<CBoneSegment> resultSegments = SurgeryOperators.cutBone(parent, data_a, data_b, false);
    	// A null from cutBone is passed through unchanged, so null is the single failure signal of
    	// this method.
    	if (resultSegments == null) return null;
    	
    	return resultSegments;
    }
    
    /**
     * This method determines the surfaceOverlays affected by the cut
     * and removes their models from the view.
     * @return true if any models were removed
     */
    public boolean handleSegmentCSurfaceOverlays(CBoneSegment s, CBoneSegment segmentA, CBoneSegment segmentB) {
    	
    	// With no segment, nothing is looked up and false is returned.
    	if (s == null) {
    		RxLogWriter.LOG.debug("Cut data: segment param missing.");
    		return false;
    	}
    	
    	ArrayList<CSurfaceOverlay> modelsToBeRemoved = SurgeryOperators.handleSegmentCSurfaceOverlays(s, segmentA, segmentB);
    	
    	
        // A null or empty list means no models were affected, and the method returns false.
        if (modelsToBeRemoved != null && !modelsToBeRemoved.isEmpty())
        {
        	Iterator<CSurfaceOverlay> csurfIter = modelsToBeRemoved.iterator();
        	// The try wraps the whole loop. The first failing removal is logged and ends the loop,
        	// yet the method still returns true because the list was non-empty.
        	try {
        	while (csurfIter.hasNext()) {
        		CSurfaceOverlay modelToBeRemoved = csurfIter.next();
        		this.m_ActionController.getSurgeryContainer().removeSegmentModelsFromView(s, modelToBeRemoved, false);
        	}
        	} catch (Exception e) {
        		RxLogWriter.LOG.catching(e);
        	}
        	
	    	return true;
		} 
		return false;
    }
    
    /**
     * This method registers the valid cut-result-segments with the surgery UI
     * and adds their dental model, root and nerve overlays to the view.
     */
    public void addCutResultSegmentsAndModelsToView(ArrayList<CBoneSegment> resultSegments) {
    	
        // A null list throws a NullPointerException here, so callers must handle a null result of
        // createSegmentsAndRemoveParentFromView first.
        for (CBoneSegment newSegment : resultSegments) {
            
        	// Both conditions must hold: status 1 and isValid(). A segment failing either gets no
        	// listeners and no models, but it still receives refreshListeners in the final loop.
        	if (newSegment.getImageInfo().getStatus() == 1 
        			&&
        		newSegment.isValid()) { // only add valid segments..
        		
        		// Registers the surgery UI slice panels as listeners of the new segment, so they
        		// follow its changes.
        		this.m_3DModule.getSurgeryUI().addSlicePanelsToSegmentChangeListener(newSegment);
        		
        		// add the ceph container as listener
        		newSegment.addListenerObject(this.m_ActionController.getSurgeryContainer().getCephContainer());
        		
        		ArrayList<ISegmentTreeElem> newElements = newSegment.getChildren();
        		
        		if (newElements != null && !newElements.isEmpty()) {
        			// add the surface overlay children
        			// to surgery view..
        			for (ISegmentTreeElem elem : newElements) {
        				// Only SegmentAnnex children are considered, and only those of type
        				// DENTAL_MODEL, ROOTS or NERVE get a model. All other children are
        				// skipped.
        				if (elem instanceof SegmentAnnex) {
        					SegmentAnnex annex = (SegmentAnnex)elem;
        					if (annex.getType().equals(SegmentAnnex.Type.DENTAL_MODEL) 
        							||
        						annex.getType().equals(SegmentAnnex.Type.ROOTS)
        							||
        						annex.getType().equals(SegmentAnnex.Type.NERVE)) {
                            	CSurfaceOverlay cso = annex.getSurfaceOverlay();
            		            // addToView is true, so the model is handed to the controller;
            		            // refreshListeners is false, so no per-model refresh happens. The
            		            // segment then keeps the model as a listener so later segment
            		            // changes reach it.
            		            SurfaceOverlayModel surfModel = this.addSurfaceOverlayModelToView(newSegment, cso, false, true);
                                newSegment.addListenerObject(surfModel);
        					}
        				}
       			} 
            }
        }
        }
        
       
        // A single event is fired after all models are added, instead of one per model.
        this.m_ActionController.fireModelsChangedEvent();

        // The refresh runs after the event and covers every result segment, including those
        // skipped above.
        for (CBoneSegment newSegment : resultSegments) {
        	newSegment.refreshListeners();
        }
}
    
    
    /** 
     * This method moves the active surfaceOverlays
     * from the cut-parent-bone to the given target segment
     * and adapts the color of their models.
     */
    public void moveSurfOverlaysToPreassignedTarget(CBoneSegment fromSegment, CBoneSegment newTargetSegment) {
    	
    	// fromSegment and newTargetSegment must be non-null; neither is checked.
    	LinkedList<CSurfaceOverlay> surfs = fromSegment.getCSurfaceOverlays();
    	
    	if (surfs != null && !surfs.isEmpty()) {
    		
    		RxLogWriter.LOG.debug("After cut in autocut -> moving result model to correct segment...");

    		// An explicit iterator is used so that surfIter.remove() can drop entries during the
    		// loop. Removing through the list itself inside the loop would throw a
    		// ConcurrentModificationException for a LinkedList.
    		Iterator<CSurfaceOverlay> surfIter = surfs.iterator();
    		
    		while (surfIter.hasNext()) {
    			
    			CSurfaceOverlay surf = surfIter.next();
    			
    		   	 // Null and inactive overlays are left on the source list untouched.
    		   	 if (surf != null && surf.isActive()) {
    	             // move the overlay from the source segment to the target segment
    	             
    	             newTargetSegment.addSurfaceOverlay(surf);
    	             // Removes the overlay from the iterated list right after it has been added to
    	             // the target segment.
    	             surfIter.remove();
    	             
    	             Color c = surf.getColor();
    	             
    	             // Nerve overlays keep their own color. All other overlays take the color that
    	             // SegmentColorMap assigns to the target segment's type.
    	             if (!surf.isNerve()) c = SurgeryConstants.SegmentColorMap.get(newTargetSegment.getType());
    	             
    	             // find the surface overlay model
    	             // and adapt its color..
    	             HashMap<Integer, SurfaceOverlayModel> somsMap = this.m_ActionController.getSurfaceOverlayModels();
    	           
    	             SurfaceOverlayModel oldSom = null;
    	             
    	             if (somsMap != null && somsMap.values() != null) {
	    	             for (SurfaceOverlayModel som : somsMap.values()) {
	    	            	 // A model matches either by equal overlay or by equal id, and the
	    	            	 // first match in map-iteration order wins.
	    	            	 if (som.getSurfaceOverlay().equals(surf) || som.getId() == surf.getId()) {
	    	            		 oldSom = som;
	    	            		 break;
	    	            	 }
	    	             }
    	             }
    	             
    	             // If no matching model exists, the overlay is still moved but no color is
    	             // updated.
    	             if (oldSom != null) {
    	        	     // update the color of the geometryArray to the color of the segment type (if not nerve)
    	        	     oldSom.updateConstantColorGeometryArrayColorList(c);
    	             }
    		   	 }
			}       	
    		
    	}
    	
    }
   
    
    /**
     * Always builds the model through createNewSurfaceOverlayModel, and registers it with the
     * controller only when addToView is true. The model is returned in both cases, so a caller can
     * attach it as a listener without showing it.
     */
    public SurfaceOverlayModel addSurfaceOverlayModelToView(CBoneSegment selected_segment, CSurfaceOverlay cso, boolean refreshListeners, boolean addToView) {
        SurfaceOverlayModel surfModel = createNewSurfaceOverlayModel(selected_segment, cso);
        RxLogWriter.LOG.debug("addSurfaceOverlayModelToView: belongToRoot?: "+surfModel.getSurfaceOverlay().belongsToRoot());
        if (addToView) m_ActionController.addSurfaceOverlay(surfModel, refreshListeners);
        return surfModel;
}
    
    
/**
 * Pixel size comes from the image controller and the slice extent from the segment. zSize-1 is the
 * last slice index; for example, a segment 400 slices deep passes 399. Vertex conversion runs
 * before createSurgeryShape3D, the shape is then stored by both setInitValues and set3DShape, and
 * finally the root segment's dimensions are recorded.
 */
public SurfaceOverlayModel createNewSurfaceOverlayModel(CBoneSegment selected_segment, CSurfaceOverlay cso) {
	
	double pixelSize = this.m_ImageController.getPixelSizeMM();
	int zSize = selected_segment.getSizeZ();
	
	SurfaceOverlayModel surfModel = new SurfaceOverlayModel(cso, pixelSize);
	surfModel.setImplantPlanModel(this.m_ActionController.getImplantPlanModel());
	MeshObject meshobj = new MeshObject(pixelSize, zSize-1, surfModel.getMovementMatrix());
	surfModel.convertVerticesToFittingPosition(zSize-1, pixelSize, meshobj, true, true);
	 
	Shape3D shape = surfModel.createSurgeryShape3D();
	 
	 surfModel.setInitValues(shape, meshobj);

	 // set the 3D Representation of the models
	 surfModel.set3DShape(shape);
	 surfModel.setDataDimensions(selected_segment.getRootSizeX(), selected_segment.getRootSizeY(), selected_segment.getRootSizeZ());
  return surfModel;
}
   
    public void resetHeadOrientationPlanes(PlaneModel horizontalPlane, PlaneModel verticalPlane)
    {
    	cephObjects_.resetHeadOrientationPlanes(horizontalPlane, verticalPlane);
    }
    

	public void setShowHorizontalHeadOrientationPlane(boolean on) {
		cephObjects_.setShowHorizontalHeadOrientationPlane(on);
	}
	
	public void setShowVerticalHeadOrientationPlane(boolean on) {
		cephObjects_.setShowVerticalHeadOrientationPlane(on);
	}
	
	public void updateVerticalHeadOrientationPlaneTransform(Matrix4d tfx) {
		cephObjects_.updateVerticalHeadOrientationPlaneTransform(tfx);
	}
	
	public void updateHorizontalHeadOrientationPlaneTransform(Matrix4d tfx) {
		cephObjects_.updateHorizontalHeadOrientationPlaneTransform(tfx);
	}
	
    
    public boolean horizontalHeadOrientationPlaneExists()
    {
    	return cephObjects_.horizontalHeadOrientationPlaneExists();
    }
    
    public boolean verticalHeadOrientationPlaneExists()
    {
    	return cephObjects_.verticalHeadOrientationPlaneExists();
    }
    
	/**
	 * Visibility is always recomputed. A Java3D update and repaint are requested only when repaint
	 * is true.
	 */
	public void updateVisibilityOfCephPlanes(boolean repaint) 
	{
		this.cephObjects_.updateVisibilityOfCephPlanes();
		
		if (repaint) {
			this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			this.m_RayTracingPanel.repaint();
		}
	}
	
	public void updateCephAnalysisPlanes() 
	{
		// The old analysis planes are cleared first, so planes no longer held by the controller do
		// not linger.
		cephObjects_.resetCephAnalysisPlanes();
		
		HashMap<Integer, PlaneModel> planes = m_ActionController.getCephAnalysisPlanes();
		
		// With no planes, the method returns before updateVisibilityOfCephPlanes, so the reset
		// above is not followed by a repaint request.
		if (planes == null || planes.size() == 0) return;
		
		for (Integer key : planes.keySet()) 
		{
			cephObjects_.addCephAnalysisPlane(planes.get(key));
		}
		
		/**
		 * Updates the visibility of the Ceph Planes and repaints.
		 */
		updateVisibilityOfCephPlanes(true);
	}

	public void resetCephPlanes() 
	{
		// Clears the analysis planes without requesting any redraw.
		cephObjects_.resetCephAnalysisPlanes();
	}
	

    /**
     * Shows or hides the surgical planes, optionally repainting.
     * 
     */
    public void setShowSurgicalPlanes(boolean value, boolean repaint) 
    {
    	
    	surgeryObjects_.setShowSurgicalPlanes(value);
		
    	// Without repaint the new visibility shows only at the next redraw caused by something
    	// else.
    	if (repaint) {
			this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			this.m_RayTracingPanel.repaint();
		}
	}
    
    public PlaneModel getSelectedSurgicalPlane() {
    	return surgeryObjects_.getSelectedSurgicalPlane();
    }
    
    public void removeSurgicalPlane(PlaneModel plane) {
    	surgeryObjects_.removeSurgicalPlane(plane);
    }
  
   /**
    * Calculates array of shapes (loops) for cuttingTemplate 
    * for the current model as a projection into a cutting plane.
    */
   public ArrayList<GeneralPath> getPlaneOsteotomyTemplateProjection(CubeOrientation orientation,  Matrix4d head_orientation, RxVector3[] rotPlane, int zSize, double pixelSize, double scale, double Xoffset, double Yoffset) 
   {
   	
   	// All arguments are passed through unchanged. Scaling and offsets are applied by
   	// surgeryObjects_.
   	return surgeryObjects_.getPlaneOsteotomyTemplateProjection(orientation, head_orientation,rotPlane, zSize, pixelSize, scale, Xoffset, Yoffset);
 }
    
   public void setShowSurgicalRotationCenter(boolean value, boolean repaint) 
   {
    	this.surgeryObjects_.setShowSurgeryRotationTool(value);
		
    	if (repaint) {
			this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			this.m_RayTracingPanel.repaint();
		}
    }
    
   public void updateCurrentRotationCenter(Point3d p, boolean repaint) {
	   
	   // A null point is ignored, and the tool keeps its previous position.
	   if (p == null) return;
	   
	   // Builds a translation-only matrix. For example, p=(10,20,30) gives the identity rotation
	   // with translation (10,20,30).
	   Matrix4d mat = new Matrix4d();
	   mat.setIdentity();
	   mat.setTranslation(new Vector3d(p));
	   this.surgeryObjects_.updateRotationTool(mat, true);
	   
	   if (repaint) {
		   this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		   // Tracing is switched off for this repaint, so only the Java3D overlay is refreshed to
		   // move the tool.
		   this.m_RayTracingPanel.m_NeedToTrace = false;
		   this.m_RayTracingPanel.repaint();
	   }
   }
   
   public RotationTool3D getRotationCenter() {
	   return this.surgeryObjects_.getRotationTool();
   }
   
    public void setShowRotationAxis(boolean value, boolean needToRepaint) {
    	surgeryObjects_.setShowRotationAxis(value);
    	
		// The update flag is set only when needToRepaint is true, but repaint() is requested in
		// both cases.
		if (needToRepaint)
			this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		
    	this.m_RayTracingPanel.repaint();
    }
    
    public void addRotationAxis(BranchGroup axis) 
    {
    	surgeryObjects_.addRotationAxis(axis);
    }

    
    public void updateAnatomicLandmarks(boolean update) {
		
    	// set visibility of Ceph Landmarks
    	// whatever mode you are in...
    	this.m_CubeRenderer.setShowCephalometricPoints(this.m_CubeRenderer.m_ShowCephPoints);
    	
    	int config = this.m_ActionController.getCurrentLandmarkConfiguration();

    	// The point groups are fetched for the controller's current landmark configuration, so
    	// switching configuration changes which points are shown.
    	ArrayList<BranchGroup> bgs = this.m_CephContainer.getCephPointsBranchGroups(config);
    	
    	this.m_CubeRenderer.updateCephPoints(bgs);
    	
        if (update) 
        { 
        	this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        	this.update();
        }
    }
    
    public void updateCephalometricPointsVisibility(boolean value) 
    {
    	// Visibility is always stored. The Java3D refresh is requested only under the condition
    	// that follows.
    	this.m_CubeRenderer.setShowCephalometricPoints(value);
        if (m_SelectedModule != "SU" || this.m_CubeRenderer.getCurrentView() == SHOW_VOXEL_SEGMENTS)
        {
        	this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        	this.update();
        }
 	}
    
    /**
     * A new position of an anatomic landmark has been set.
     * Thus it is added to the current landmark configuration.
     */
    public void addAnatomicalLandmark(String uiKey, Point3d intersectionPoint)
    {
    	// Any exception is caught and discarded silently, so a failed landmark placement leaves no
    	// log entry.
    	try {
    		Point3d voxPoint = new Point3d(intersectionPoint);
			voxPoint.scale(1.0f/(float)this.m_ImageController.getPixelSizeMM());
			voxPoint.z = m_ImageController.getSizeZ() - voxPoint.z;
			    		
    		// The landmark is added with the intersection point as given, together with the
    		// current landmark configuration.
    		AnatomicLandmark landmark = this.m_ActionController.addAnatomicLandmark(uiKey, intersectionPoint, m_ActionController.getCurrentLandmarkConfiguration());
        	// Focuses the X-direction panel of the current UI on the new landmark.
        	this.m_ActionController.getCephContainer().focusOnPoint(landmark, this.m_3DModule.getCurrentUI().getPanel(CubeOrientation.DIR_X));
        } catch (Exception e) 
        {}
    }
    
    public void updateRootPoints(boolean update) {
		
    	// The visibility flag is taken from the controller on every call, whichever module is
    	// active.
    	this.surgeryObjects_.setShowRootTips(this.m_ActionController.getShowRootPoints());
    	
    	// show axes and points..
    	if (this.m_SelectedModule == "SU") { // only show in SU!
    	// The root tip groups are replaced only while the module key is "SU".
    	this.surgeryObjects_.updateRootTips(this.m_ActionController.getCephContainer()
    										  .getRootTipBranchGroups());
    	}
    	if (update) { 
        	this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        	this.update();
        }
    }
    
	public void updateCephAnalysisAnnotationModels(boolean update) {
		
		// The visibility flag comes from the controller, and the annotation groups are replaced on
		// every call.
		cephObjects_.setShowCephAnnotation(this.m_ActionController.getShowCephMeasurements());
		
		cephObjects_.updateCephAnnotations(this.m_ActionController.getCephContainer()
				.getCephAnnotationBranchGroups());

		if (update) {
			this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			this.update();
		}
	}
	
    /** 
     * This methods adds a new screw to the Screw-Container
     */
    public void addSurgeryScrew(String uiKey, Point3d intersectionPoint, Matrix4d screwOrientMat, CBoneSegment segment) 
    {    			    		
    	try {
    		// The world-space hit point is converted to voxel coordinates before the screw is
    		// added.
    		Point3d p = this.m_RayTracingPanel.getWorldPointAsVoxelPoint(intersectionPoint);

            this.m_ActionController.addProModelScrew(p, 5.0, 15.0, screwOrientMat, segment);
        } catch (Exception ex) 
        {
        	// Exceptions from the conversion or from adding the screw are logged, and no screw is
        	// added.
        	RxLogWriter.LOG.error(ex);        	
        }
    }
        
   
    public MouseListenerRendering.RenderingGUIMode getGUIMode() 
    {
    	return this.m_RayTracingPanel.getRenderingGUIMode();	
    }
    
    public void rotationTool2DUpdated() {
    	
    	this.m_ActionController.rotationTool2DUpdated();

    }
    
    /**
     * Sets whether the Java3D scene of the RayTracing panel needs updating.
     * @param value
     */
    public void setUpdateJava3D(boolean value) 
    {
    	this.m_RayTracingPanel.setUpdateJava3D(value);
    }
        
    public SurgeryContainer getSurgeryContainer() {
    	return this.m_ActionController.getSurgeryContainer();
    }
    
    public CephContainer getCephContainer() {
    	return this.m_ActionController.getCephContainer();
    }

 
	public void changePickedPointPair(boolean altDown) {
		
		boolean needToUpdate = this.m_RayTracingPanel.changePickedPointPair(altDown);
		
		if (needToUpdate) {
			this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			this.update();
		}
	}
	
	
	public void setShowMeasurementGrid(boolean value) {

		this.surgeryObjects_.setShowMeasurementGrid(value);
		
		// Both flags are cleared before the repaint, so neither a retrace nor a Java3D rebuild is
		// requested for the grid change.
		this.m_RayTracingPanel.m_NeedToTrace = false;
		this.m_RayTracingPanel.m_NeedToUpdateJava3D = false;
		this.m_RayTracingPanel.repaint();
	}

	public boolean getShowMeasurementGrid() {
		return surgeryObjects_.getShowMeasurementGrid();
	}
	
	public void updateSurgerySlicePlanesTransform(CBoneSegment rootSegment) {
		this.surgeryObjects_.updateSlicePlanesTransform(rootSegment);
	}
    
	public void updateCephSlicePlanesTransform(CBoneSegment rootSegment) {
		this.cephObjects_.updateSlicePlanesTransform(rootSegment);
	}

	
	public boolean isJawSegmentationMode() {
		return m_JawSegmentationMode;
	}


	public void updateParentOf3DObjects(Group newOwner, int currentView) 
	{
		m_CubeRenderer.updateParentOf3DObjects(newOwner, currentView);
	}
		
	public boolean voxelIsInsideROI(Point3d voxelPoint) {
		return this.m_RayTracingPanel.voxelIsInsideROI(voxelPoint);
	}
	
	/**
	 * Unlike getSegmentationMode, this has no null check on segmentationController_.
	 */
	public RxCanvas3D.ROIType getSegmentationROIType() {
		 return this.segmentationController_.getSegmentationROIType();
	}
	
	public int getSegmentationMode() {
		// With no segmentation controller, SEGMENTATION_MODE_NONE is reported instead of throwing.
		if (this.segmentationController_ == null) return JawSegmentationController.SEGMENTATION_MODE_NONE;
		else return this.segmentationController_.getSegmentationMode();
	}
    
	public void cleanSegmentedJaw() {
		this.segmentationController_.cleanSegmentedJaw();
	}


	/**
	 * Stays null until updateSelectedSplintPoint is called. That method stores the given reference
	 * as is, and getHitPoint returns the same reference.
	 */
	private Point3d hitPoint_ = null;
	
	public Point3d getHitPoint() {
		return hitPoint_;
	}

	public void updateSelectedSplintPoint(Point3d hitPoint) {
		this.hitPoint_ = hitPoint;
	}

}
