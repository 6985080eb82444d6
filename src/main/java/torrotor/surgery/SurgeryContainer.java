/*
 * Keeps the bone segment tree of a surgery plan in memory and drives what is done to it: turning
 * jaw segmentation results into maxilla and mandible segments, copying dental models, fused teeth
 * and nerves onto segments, moving anatomic landmarks between segments, and saving the tree or
 * copies of it as operation steps through SegmentTreeDataPersistence and the imaging proxy. The
 * root segment, the tree model, the selected operation step images and the mandible rotation
 * entity are shared state that loadSurgeryData or the jaw segmentation path must set before most
 * methods are used, and initTreeModel must run before landmarks are moved. Drawing goes through
 * the action controller and the renderer panel, so setRendererPanel, setIImagingProxy and
 * setIRxApplication must be called before models are shown or data is stored. The class also
 * exports the plan as STL files and imports external STL models into the selected operation step.
 */
package torrotor.surgery;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.media.j3d.Shape3D;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;

import torrotor.ceph.AnatomicLandmarkConfigurationProvider;
import torrotor.ceph.CephContainer;
import torrotor.implant.ImplantModel;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.OverlayPlanModel;
import torrotor.panoramic.SplineModel;
import torrotor.persistence.SegmentTreeDataPersistence;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.segmentation.JawSegmentationContainer;
import torrotor.segmentation.JawSegmentationController;
import torrotor.segmentation.SegmentationUtilities;
import torrotor.ui.AbstractUI;
import torrotor.ui.PlanElementSTLExporter;
import torrotor.ui.VoxelCube;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SegmentRotationEntity;
import sellemex.surgery.SegmentTreeModel;
import sellemex.surgery.SurgeryConstants;
import sellemex.tools.IndsAndVerts;
import sellemex.tools.MeshObject;
import sellemex.tools.RxMeshTools;
import sellemex.tools.RxNormalGenerator;
import sellemex.tools.STLObjectJ3D;
import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.AnatomicLandmarkCollection;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImplant;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;
import sellemex.types.LabeledTissueContainer;
import sellemex.types.RawImage;
import sellemex.types_3d.NerveShape;
import sellemex.melmetra.AnnotationVertex;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageGroupElem;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Implant;
import sellemex.melmetra.SurfaceOverlay;

import solmetra.types.CPatient;

/**
 * Implements ModelChangeListener so that a saved jaw segmentation, registered in the constructor,
 * reaches modelChangePerformed and is turned into segments.
 */
public class SurgeryContainer implements ModelChangeListener
{
	/** currently selected operation step image
	 */
	private CImage m_selectedOperationStepCImage = null;
	
	/** operation step image of the mandible segment
	 */
	private CImage m_selectedOperationStepMandible = null;
	
	/** root of the segment tree
	 * (direct child segments and annexes)
	 */
	CBoneSegment m_rootSegment;
	
	/**
	 * Collaborators set by the constructor or the setters; m_ImagingProxy and m_App stay null
	 * until setIImagingProxy and setIRxApplication are called, and every save, delete or fetch
	 * through the proxy depends on them.
	 */
	ImageController m_ImageController;
	ActionController m_ActionController;
	ImplantPlanModel m_ImplantPlanModel;
	IImagingProxy m_ImagingProxy;
	IRxApplication m_App;
	
	// treeModel for surgical jtree
	private SegmentTreeModel m_SegmentTreeModel;

	/**
	 * Set by setRendererPanel and used directly by operation step loading, tissue simulation
	 * saving and segment mesh model creation.
	 */
	public RendererPanelRT m_RendererPanel;
	
	/**
	 * Only read and written through getTransparency and setTransparency in this class.
	 */
	protected int m_Transparency = 123;
	
	//applies the mandible rotation to the mandible segments
	private SegmentRotationEntity m_mandibleRotationEntity = null;

	private CephContainer cephContainer_;
	/**
	 * Static, so the last export parent folder or import folder is shared by all instances;
	 * importProModelDataToSurgeryPlan opens its file chooser there.
	 */
	public static String m_PreviousDir = null;
	
	/**
	 * Mesh switches passed unchanged to JawSegmentationContainer.createSegmentCSurfaceOverlay by
	 * generateSegmentMesh, so a change affects only meshes generated afterwards.
	 */
	private boolean downSampling_ = true;
	private boolean extraSmoothing_ = true;
	private boolean rescaling_ = false;
	private boolean drawSegmentSurfacesOnSlices_ = false;
	private boolean drawSegmentVoxelsOnSlices_ = false;
	private boolean applyTrim_ = true;
	/**
	 * Overwritten by inactivatePreviousCuts with the caller's current threshold and exposed
	 * through getThreshold; the mesh methods here take their threshold as a parameter instead.
	 */
	private int threshold_ = 1500;
	
	/**
	 * The action controller must already hold its implant plan model and ceph container, since
	 * both are cached here and not looked up again.
	 */
	public SurgeryContainer(ImageController imageController, ActionController actionController)
	{
		m_ImageController = imageController;
		m_ActionController = actionController;
		m_ImplantPlanModel = actionController.getImplantPlanModel();
		cephContainer_ = actionController.getCephContainer();
		m_ActionController.addSegmentationModelChangeListener(this);
	}
	
	public void setRendererPanel(RendererPanelRT rendererPanel)
	{
		m_RendererPanel = rendererPanel;
	}
	
	public void setIImagingProxy(IImagingProxy imagingProxy)
	{
		m_ImagingProxy = imagingProxy;
	}
	
	public void setIRxApplication(IRxApplication app)
	{
		m_App = app;
	}
	
	/**
	 * Order matters: the old mandible rotation entity is dropped first, the root comes from the
	 * ceph container, validateDataIntegrity may then save an initial position step for that root,
	 * the nerve cache is rebuilt, and the tree model is built last and only when a root was
	 * loaded.
	 */
	public CBoneSegment loadSurgeryData(int cubeId, CPatient patient)
	{	
		m_mandibleRotationEntity = null;
		m_rootSegment = cephContainer_.loadSurgeryData(cubeId, patient);
		
		//fix legacy issues if needed:
		validateDataIntegrity();
		
		// Refreshes the cache of nerve overlays with status 5 or 3, which
		// addNervesToSegmentsIfMissing consults so those nerves are not created again.
		fetchInactivatedAndDeletedNerveSurfaceOverlaysToCache();
		if (m_rootSegment != null)
		{
			initTreeModel();
		}
		return m_rootSegment;
	}

	
	/**
	 * Returns the stored tree without changing this container's root, tree model or cache, unlike
	 * loadSurgeryData.
	 */
	public CBoneSegment fetchSurgeryData(int cubeId, CPatient patient)
	{	
		return cephContainer_.fetchSurgeryData(cubeId, patient);
	}
	
	public IRxApplication getDialogOwner()
	{
		return m_App;
	}
	
	public CephContainer getCephContainer()
	{
		return cephContainer_;
	}
	
	public ImageController getImageController()
	{
		return m_ImageController;
	}
	
	public ActionController getActionController()
	{
		return m_ActionController;
	}
	
	public CBoneSegment getRootSegment()
	{
		return m_rootSegment;
	}
	
	
	/**
	 * If the tree has more than one leaf segment but no initial position
	 * operation step, a new initial position is extracted.
	 */
	private void validateDataIntegrity()
	{
		if (m_rootSegment == null)
		{
			RxLogWriter.LOG.info("Root segment is not defined");
			return;
		}
		
		// Only trees with two or more leaf segments are checked; when no type 6 step is found,
		// extractOperationStep saves the tree first if any segment is not stored yet.
		ArrayList<ISegmentTreeElem> leafs = m_rootSegment.getLeafSegments();
		if (leafs.size() > 1)
		{
			CImage initialPositionOpStepCImage = getOpStepCImage(6);
			if (initialPositionOpStepCImage == null)
			{
				RxLogWriter.LOG.info("Initial position save point expected but not found - preparing new initial position.");
				String opStepName = "Initial position";
				extractOperationStep(opStepName, 6, null);
			}
		}
	}
	
	
	/**
	 * moves anatomic landmarks such as ANS to the correct segments when os is cut
	 */
	public void moveAnatomicLandmarksToCorrectSegment()
	{
		// Visits every descendant segment; the map from segment type to landmark group decides
		// which landmarks belong to a segment, and a segment with no raw data or no mapped group
		// is skipped.
		ArrayList<CBoneSegment> childSegments  = m_rootSegment.getChildSegmentsRecursively(true);
		for (CBoneSegment segment:childSegments)
		{
			Integer provider = AnatomicLandmarkConfigurationProvider.SegmentLandmarkMap.get(segment.getType());
			if (segment != null && segment.getRawData() != null && provider != null)
			{
				ArrayList<AnatomicLandmark> landmarks = m_ActionController.getAnatomicLandmarks(provider);
				for (AnatomicLandmark lm : landmarks)
				{
					CBoneSegment owner = cephContainer_.getOwnerSegmentOfAnatomicLandmark(lm);
					if (owner != null)
					{
						// Only segment types are compared, so a landmark whose owner has the same
						// type as this segment stays; otherwise it is moved through the tree
						// model.
						if (owner.getType() != segment.getType())
						{
							RxLogWriter.LOG.debug("Move landmark: "+lm.getName()+ " "+owner.getName()+" -> "+segment.getName());
							moveLandmarkToTargetSegment(lm.getType(), segment);
						}
					}
				}
			}//if
		}//for
	}
	
	/**
	 * Clears the tree, tree model, rotation entity and selected step images; the overlay id map
	 * and the deleted nerve cache are not touched here, the cache being rebuilt by the next
	 * loadSurgeryData.
	 */
	public void resetData()
	{
		m_rootSegment = null;
		m_SegmentTreeModel = null;
		m_mandibleRotationEntity = null;
		m_selectedOperationStepCImage = null;
		m_selectedOperationStepMandible = null;
	}
	
	/**
	 * Must run after m_rootSegment is set and before moveLandmarkToTargetSegment, which reads this
	 * model.
	 */
	public void initTreeModel()
	{
		m_SegmentTreeModel = new SegmentTreeModel(m_rootSegment);
	}
	
	/**
	 * when the segmentation is saved
	 */
	public void modelChangePerformed(ModelChangeEvent event)
	{
		int id = event.getID();
		
		//segmentation was saved
		if (id == 39)
		{
			// The cast relies on event 39 always having a JawSegmentationController as source.
			JawSegmentationController controller = (JawSegmentationController)event.getSource();
			addUpperAndLowerJawsToSegmentTree(controller);
		}
	}
	
	/**
	 * Drops the current cut state while keeping landmarks: the threshold is stored, missing
	 * landmark annotations are copied to the root, all operation steps of cimage are deleted,
	 * child segments are inactivated, all type 2 groups and their elements get status 5, and the
	 * root is written back. An exception stops the remaining steps and is only logged; the method
	 * returns true in every case.
	 */
	public boolean inactivatePreviousCuts(CImage cimage, int currentThreshold){
		try {
			setDefaultThreshold(currentThreshold);
		    CBoneSegment rootSegment = getRootSegment();
	    	AnatomicLandmarkCollection collection = rootSegment.getAnatomicLandmarkCollection();
	    	ArrayList<AnatomicLandmark> landmarks = collection.getLandmarks(-1);
	    	for (AnatomicLandmark landmark : landmarks) {
	    		// Landmarks whose annotation is not among the root's annotations get a copy with
	    		// image id 0 on the root, undefined landmarks excepted, so the root still holds
	    		// them after the child segments are inactivated.
	    		if (!rootSegment.getCAnnotations().contains(landmark.getCAnnotation())){
	    			//add book-keeping copy of annotation back to segment-tree(copy with image-id=0)
	    			if (!landmark.isUndefined()){
	    				CAnnotation newCannoCopy = new CAnnotation(landmark.getCAnnotation());
	    				newCannoCopy.getAnnotation().setImageID(0);
	    				rootSegment.addAnnotation(newCannoCopy);
	    			}
	    		}
			}
	    	
	        deleteAllOperationSteps(cimage);
	                
	        // Each child returned by getChildSegments(true) is handed to
	        // SurgeryOperators.inactivateSurgerySegmentsRecursively with the current user.
	        for (CBoneSegment subSegment : rootSegment.getChildSegments(true))
	        {
	        	RxLogWriter.LOG.info("Jt-dlg: Re-segmentation: inactivating subsegment: ("+subSegment.getType()+")"+subSegment.getName());
	        	if (subSegment != null)
			 	{
					inactivateSurgerySegmentsRecursively(subSegment);
			 	}//if
	        }//for
	        
	        // Status 5 is written on each group and on each of its elements; a null or empty
	        // element list only skips the element loop, the group itself still gets the status.
	        LinkedList<CImageGroup> surgeryGroups = rootSegment.getImageGroupsByType(2);
			for (CImageGroup surgeryGroup : surgeryGroups)
			{
				if (surgeryGroup != null)
				{
					LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements();
					if (firstLevelSubSegments != null && !firstLevelSubSegments.isEmpty())
					{
						for (ImageGroupElem element : firstLevelSubSegments)
						{
							element.setStatus(5);
						}
					}// if - has children
					surgeryGroup.getGroup().setStatus(5);
				}// if surgery group not null
			}//for
			
	        // The root is written through the persistence layer together with the shared overlay
	        // id map; failures land in the catch below.
	        updateSegment(rootSegment);
		} catch (Exception e1)
		{
			RxLogWriter.LOG.error( e1);
		}
		return true;
	}
	
	/**
	 * Counts as cut only when the image is surgery data (a CBoneSegment or carrying attribute
	 * 1802) and its first type 2 group has more than one element; two elements give true, a single
	 * element gives false.
	 */
	public boolean imageIsCutAllready(CImage cimage){
		ImageAttrib surgerySegmentAttr = cimage.getAttrib(1802);
		
		boolean isSegmentedSurgeryData = (cimage instanceof CBoneSegment || surgerySegmentAttr != null);
		boolean allreadyCut = false;
		if (isSegmentedSurgeryData)
		{
			CImageGroup surgeryGroup = cimage.getFirstImageGroupByType(2);
			if (surgeryGroup != null
					&& surgeryGroup.getGroupElements() != null
					&& surgeryGroup.getGroupElements().size() > 1)
			{
				allreadyCut = true;
			}
		}
		return allreadyCut;
	}
		
	/**
	 * Asks the user before discarding an existing cut plan of the UI's current image and, on
	 * confirmation, runs the same inactivation sequence as inactivatePreviousCuts, without
	 * changing the threshold. Returns true only when the cancel option was chosen; an image that
	 * is not cut shows no dialog and returns false.
	 */
	public boolean clearPreviousSurgerySegmentations(AbstractUI ui){
		
		CImage cimage = ui.getCurrentImage();
		ImageAttrib surgerySegmentAttr = cimage.getAttrib(1802);
		
		boolean isSegmentedSurgeryData = (cimage instanceof CBoneSegment || surgerySegmentAttr != null);
		boolean allreadyCut = false;
		boolean cancelled = false;
		if (isSegmentedSurgeryData)
		{
			CImageGroup surgeryGroup = cimage.getFirstImageGroupByType(2);
			if (surgeryGroup != null
					&& surgeryGroup.getGroupElements() != null
					&& surgeryGroup.getGroupElements().size() > 1)
			{
				allreadyCut = true;
			}
		}
		
		// Option order matters: index 0 continues and index 1 cancels, and only a result of 1 is
		// treated as cancel below.
		Object[] options =
            {
            ResImg3D.MSG_CONTINUE_SEGMENTATION,
            ResImg3D.MSG_CANCEL_SEGMENTATION
            
            };
		
		int value = -1;
		
		
		if(allreadyCut){
					
			String confirmMsg = ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_CONFIRM;
    		confirmMsg = confirmMsg + "<br /><br />";
    		confirmMsg = confirmMsg + ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_1 + " <br />";
    		confirmMsg = confirmMsg + ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_2 + "<br />";
    		confirmMsg = confirmMsg + ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_3 + "<br />";
    		confirmMsg = confirmMsg + ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_4;
    		// The parts are joined with br tags inside an html wrapper so JOptionPane renders them
    		// as separate lines.
    		String confirmMsgHtml = "<html>" + confirmMsg + "</html>";
    		
    		value = JOptionPane.showOptionDialog(ui.getModule(),
				    confirmMsgHtml,
				    "Dispose of Previous Surgery plan?",
				    JOptionPane.YES_NO_CANCEL_OPTION,
				    JOptionPane.WARNING_MESSAGE,
				    null,
				    options,
				    null);
		
    		if(value != 1)
    		{
    			// The work runs on the container the action controller currently holds, not
    			// necessarily this one; a null container skips clearing and still returns false.
    			SurgeryContainer surgeryContainer = m_ActionController.getSurgeryContainer();
    			
    			if (surgeryContainer != null)
    			{
		            try 
		            {
		            	
		            	//######## INACTIVATION SEGMENT PROC. START #################//
		            	
		            	CBoneSegment rootSegment = surgeryContainer.getRootSegment();
		            	
		            	
		    	    	AnatomicLandmarkCollection collection = rootSegment.getAnatomicLandmarkCollection();
		    	    	ArrayList<AnatomicLandmark> landmarks = collection.getLandmarks(-1);
		    	    	for (AnatomicLandmark landmark : landmarks) {
		    	    		if (!rootSegment.getCAnnotations().contains(landmark.getCAnnotation())){
		    	    			//add book-keeping copy of annotation back to segment-tree(copy with image-id=0)
		    	    			if (!landmark.isUndefined()){
		    	    				CAnnotation newCannoCopy = new CAnnotation(landmark.getCAnnotation());
		    	    				newCannoCopy.getAnnotation().setImageID(0);
		    	    				rootSegment.addAnnotation(newCannoCopy);
		    	    			}
		    	    		}
		    			}
		    	    	
		    	        // Operation steps are deleted before the segments are inactivated, the
		    	        // same order as inactivatePreviousCuts.
		    	        surgeryContainer.deleteAllOperationSteps(cimage);
		    	                
		    	        for (CBoneSegment subSegment : rootSegment.getChildSegments(true))
		    	        {
		    	        	RxLogWriter.LOG.info("Jt-dlg: Re-segmentation: inactivating subsegment: ("+subSegment.getType()+")"+subSegment.getName());
		    	        	if (subSegment != null)
		    			 	{
		    					surgeryContainer.inactivateSurgerySegmentsRecursively(subSegment);
		    			 	}//if
		    	        }//for
		    	        
		    	        LinkedList<CImageGroup> surgeryGroups = rootSegment.getImageGroupsByType(2);
		    			for (CImageGroup surgeryGroup : surgeryGroups)
		    			{
		    				if (surgeryGroup != null)
		    				{
		    					LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements();
		    					if (firstLevelSubSegments != null && !firstLevelSubSegments.isEmpty())
		    					{
		    						for (ImageGroupElem element : firstLevelSubSegments)
		    						{
		    							element.setStatus(5);
		    						}
		    					}// if - has children
		    					surgeryGroup.getGroup().setStatus(5);
		    				}// if surgery group not null
		    			}//for
		    			
		    	        surgeryContainer.updateSegment(rootSegment);
		    			
		    	        //######## INACTIVATION SEGMENT PROC. END #################//
		            } catch (Exception e)
		            {
		            	RxLogWriter.LOG.error( e);
		            }
    			}//if
    		}else{
    			cancelled = true;
    		}	
		}//if - Yes
		
		return cancelled;
	}
	
	/**
	 * after segmentation is done
	 */
	public void addUpperAndLowerJawsToSegmentTree(JawSegmentationController container)
	{	
		// Reads both jaw volumes and the shared sub volume corner and sizes from the controller
		// and stores them with the caller flag false, so no extra attribute is added.
		short[][] segmentedDataUpper = container.getUpperJawSegmentation();
		short[][] segmentedDataLower = container.getLowerJawSegmentation();
		
		Point3i corner = container.getSegmentCorner();
		int xs = container.getSegmentXS();
		int ys = container.getSegmentYS();
		int zs = container.getSegmentZS();
		
		addUpperAndLowerJawsToSegmentTree(segmentedDataUpper, segmentedDataLower, corner, xs, ys, zs, false);
		
	}
	
	
	/**
	 * after segmentation is done: separates the segmented data into maxilla and mandible
	 * and adds them to the segment tree
	 */
	public void addUpperAndLowerJawsToSegmentTree(short[][] segmentedData, Point3i corner, int xs, int ys, int zs, boolean fromRomexisSmart, HashMap<String, Integer> mapping)
	{	
		RxLogWriter.LOG.info("Dimensions from segmented data: xs="+xs+" ys="+ys+" zs="+zs);
		// separateMaxillaAndMandible splits the single segmentation array into maxilla and
		// mandible arrays according to mapping; both results keep the corner and sizes of the
		// input.
		SegmentationUtilities.SkullSegmentData skullSegmentData = SegmentationUtilities.separateMaxillaAndMandible(segmentedData,xs,ys,zs,mapping);
		addUpperAndLowerJawsToSegmentTree(skullSegmentData.getMaxilla(), skullSegmentData.getMandible(), corner, xs, ys, zs, fromRomexisSmart);
		skullSegmentData = new SegmentationUtilities.SkullSegmentData(new short[0][0], new short[0][0]); // Clean the references to the big arrays
	}

	/**
	 * adds the upper and lower jaw segments to the segment tree
	 */
	public void addUpperAndLowerJawsToSegmentTree(short[][] segmentedDataUpper, short[][] segmentedDataLower, Point3i corner, int xs, int ys, int zs, boolean fromRomexisSmart)
	{	
		// Both arrays are required; if either is null nothing is added, saved or extracted.
		if(segmentedDataUpper != null && segmentedDataLower != null)
		{
			// Type 2 is stored as the maxilla and type 7 as the mandible; the same types are
			// looked up again by getSpecificSegment in moveLandmarkToMaxillaOrMandible,
			// rotateAroundAxis and addDentalModelsToSegmentsIfMissing.
			CBoneSegment maxilla = addJawToSegmentTree(segmentedDataUpper, 2, corner, xs,ys,zs);
			CBoneSegment mandible = addJawToSegmentTree(segmentedDataLower, 7, corner, xs,ys,zs);
			if(fromRomexisSmart) {
				// Attribute 263 with value 1 is what segmentsAreFromRomexisSmart later searches
				// for among the child segments.
				maxilla.replaceAttribute(addSmartVolumeAttribute());
				mandible.replaceAttribute(addSmartVolumeAttribute());
			}
	        m_ActionController.setJawSegmentationMode("E", false);
	        
	        // In accuracy test mode the fused tooth overlays and landmark moves are skipped, but
	        // the data is still saved and an initial position extracted.
	        boolean isAccuracyMode = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE);
	        
	        if(!isAccuracyMode) {
	        	if(maxilla.isValid() && mandible.isValid()) {
		        	// Fused teeth are added only when both jaws are valid and the action
		        	// controller holds overlay models; position 1 goes to the maxilla, position 2
		        	// to the mandible, and a failure is logged without stopping the save.
		        	HashMap<Integer, SurfaceOverlayModel> soms = m_ActionController.getSurfaceOverlayModels();
			        if(soms !=null && soms.size()>0) {
			        	List<SurfaceOverlayModel> models = new ArrayList<SurfaceOverlayModel>(soms.values());
				        try {
				        	addFusedToothToSegment(maxilla, models, 1, "Fused tooth");
				        	addFusedToothToSegment(mandible, models, 2, "Fused tooth");
				        }catch (Exception ee) { RxLogWriter.LOG.catching(ee); }
			        }
		        }
				// Landmarks of group 11 go to the maxilla and group 17 to the mandible;
				// moveLandmarkToTargetSegment needs the tree model from initTreeModel.
				for(AnatomicLandmark landmark : m_ActionController.getAnatomicLandmarks(11))
				{
					moveLandmarkToTargetSegment(landmark.getType(), maxilla);
				}
				for(AnatomicLandmark landmark : m_ActionController.getAnatomicLandmarks(17))
				{
					moveLandmarkToTargetSegment(landmark.getType(), mandible);
				}
	        }
	        
			// Saving comes first so the new jaw segments have database ids; the type 6 step then
			// replaces any older initial position through tryToRemoveInitialOperationStep.
			saveDataAndUpdateReferences();
			
			String opStepName = "Initial position";
			extractOperationStep(opStepName, 6, null);
			
			// The root is hidden so that only the new jaw segments remain visible after the
			// visibility change event.
			m_rootSegment.setVisible(false);
			m_ActionController.boneSegmentVisbilityChanged();
			m_ActionController.setJawSegmentationMode("E", false);
			RxLogWriter.LOG.info("Segment data stored");
		}
	}
	
	/**
	 * Builds a fresh attribute on each call, so maxilla and mandible get separate instances.
	 */
	private ImageAttrib addSmartVolumeAttribute() {
		  ImageAttrib attr = new ImageAttrib();
		  attr.setAttribType(263);
		  attr.setIntValue(1);
		  return attr;
	}
	
	/**
	 * Takes a list of SurfaceOverlayModels, filters out the tooth models of the given position, combines them to a new CSurfaceOverlay
	 * and adds a copy of it to the segment
	 * @param segment
	 * @param models
	 * @param position
	 * @param comment
	 * @return true if the copy was added
	 */
	public boolean addFusedToothToSegment(CBoneSegment segment, List<SurfaceOverlayModel> models, int position, String comment)
	{
		// Only the models for the given position are merged into one overlay of type 21; if the
		// builder returns null, nothing is registered and false is returned.
		List<SurfaceOverlayModel> filteredModels = SegmentationUtilities.filterSegmentedToothModels(models, position);
		CSurfaceOverlay newOverlay = SegmentationUtilities.buildSurfaceOverlayFromListOfModels(filteredModels, 21, position, comment, new Color(233,150,122).getRGB());
		if(newOverlay != null) {
			// The merged overlay is marked as root owned and registered with the action
			// controller; the segment receives a copy made from the registered overlay.
			newOverlay.setBelongsToRoot(true);
			SurfaceOverlayModel overlay = m_ActionController.addSurfaceOverlay(newOverlay);
			CSurfaceOverlay copyOverlay = createSurgerySurfaceOverlayModels(segment, overlay.getSurfaceOverlay());
			if(copyOverlay!=null) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Sets ownership after a nerve overlay was copied onto a segment: the copy never belongs to
	 * the root; without the segmented tooth flag on the original, the original is marked root
	 * owned, and with it the copy takes the original's colour. A null copy changes nothing.
	 */
	private void fillSettings(CSurfaceOverlay modelOld, CSurfaceOverlay modelNew) {
		if(modelNew!=null) {
			if(!modelOld.isSegmentedTooth_DEBUGGING_SURGERY()) {
				modelNew.setBelongsToRoot(false);
				modelOld.setBelongsToRoot(true);
			}else {
				modelNew.setBelongsToRoot(false);
				modelNew.setColor(modelOld.getColor());
			}
		}
	}
	
	/**
	 * Reuses the existing segment of the given type or creates a new child of the root with image
	 * sub type 150. Only a newly created segment whose data is valid is attached to the root and
	 * returned; a reused segment or an invalid new one yields null.
	 */
	private CBoneSegment addJawToSegmentTree(short[][] segmentation, int type, Point3i corner, int xs, int ys, int zs)
	{
		CBoneSegment segment = null;
		boolean addNewJaw = false;
		if (cephContainer_.getSpecificSegment(type) != null)
		{
			segment = cephContainer_.getSpecificSegment(type);
		}
			
		if (segment == null)
		{
			segment = new CBoneSegment(m_rootSegment, type);
			segment.getImageInfo().setImageSubType(150);
			segment.setParent(m_rootSegment);
			segment.resetListeners();
			addNewJaw = true;
		}
		
		// The segment's raw image is cut from the segmentation at corner with sizes xs, ys and zs,
		// replacing any earlier data of a reused segment.
		segment.generateRawImage(corner, xs,ys,zs, segmentation);
		
		segmentation = new short[0][0]; //Clean the references to the big arrays
		if(addNewJaw && segment.isValid()) {
			m_rootSegment.addChildSegment(segment);
	        return segment;
		}
			
		RxLogWriter.LOG.debug("Maxilla was not cut as the other part would have been empty");
		return null;
	}
	
	
	/**
	 * Copies the model's overlay onto segment and registers the copy with the action controller;
	 * returns the new model, or null when no copy was made.
	 */
	public SurfaceOverlayModel createSurgerySurfaceOverlayModels(CBoneSegment segment, SurfaceOverlayModel som)
	{
		SurfaceOverlayModel new_som = createCopySurfaceOverlayModel(segment, som);
		if (new_som != null)
		{
			m_ActionController.addSurfaceOverlay(new_som, true);
			return new_som;
		}
		
		return null;
	}
	
	/**
	 * Same as the model overload, but takes the overlay directly and returns the copied overlay
	 * rather than its model.
	 */
	public CSurfaceOverlay createSurgerySurfaceOverlayModels(CBoneSegment segment, CSurfaceOverlay csurf)
	{
		SurfaceOverlayModel new_som = createCopySurfaceOverlayModel(segment, csurf);
		if (new_som != null)
		{
			m_ActionController.addSurfaceOverlay(new_som, true);
			return new_som.getSurfaceOverlay();
		}
		
		return null;
	}



	private SurfaceOverlayModel createCopySurfaceOverlayModel(CBoneSegment segment, SurfaceOverlayModel som) 
	{
		return createCopySurfaceOverlayModel(segment, som.getSurfaceOverlay());
	}
	
	/**
	 * Builds a segment's own copy of an overlay: new overlay id, image id 0, zeroed update date
	 * and time, status 1, no file references, and the source id kept as parent id, which
	 * getParentCSurfaceOverlayOfSegmentSurfaceObject and checkVisibleDentalModels match on. The
	 * copy is added to the segment, given a mesh and shape for the current volume, and attached as
	 * segment listener.
	 */
	private SurfaceOverlayModel createCopySurfaceOverlayModel(CBoneSegment segment, CSurfaceOverlay csurf) 
	{
		
		int zSize = m_ImageController.getVoxelCube(0).getSizeZ();
		double pixelSize = m_ImageController.getPixelSizeMM();
		
		CSurfaceOverlay newCSurf = new CSurfaceOverlay(csurf, true);
		
		int surfInt = OverlayPlanModel.getNewId();
		
		newCSurf.getSurfaceOverlay().setSurfaceOverlayID(surfInt);
		
		newCSurf.getSurfaceOverlay().setImageID(0);
		newCSurf.getSurfaceOverlay().setUpdatedDate(0);
		newCSurf.getSurfaceOverlay().setUpdatedTime(0);
		newCSurf.getSurfaceOverlay().setStatus(1);
		
		// Colour comes from the segment type map; nerves keep their own colour, or red when they
		// have none, and a segment type missing from the map gives a null colour.
		Color c = SurgeryConstants.SegmentColorMap.get(segment.getType());
		if(csurf.isNerve()) {
			if(csurf.getColor()!=null) {
				c = csurf.getColor();
			}else {
				c = Color.RED;
			}
		}
		newCSurf.setColor(          c            );
		newCSurf.getSurfaceOverlay().setIndicesFile(null);
		newCSurf.getSurfaceOverlay().setNormalsFile(null);
		newCSurf.getSurfaceOverlay().setTextureFile(null);
		newCSurf.getSurfaceOverlay().setVertexColorsFile(null);
		newCSurf.getSurfaceOverlay().setVerticesFile(null);
		
		newCSurf.getSurfaceOverlay().setParentID(csurf.getId());
		
		segment.addSurfaceOverlay(newCSurf);

		SurfaceOverlayModel surfModel = new SurfaceOverlayModel(newCSurf, pixelSize);
	
		csurf.getMatrix(1);
		// When the source has a type 1 matrix, the copy gets the identity as its type 1 matrix;
		// the source movement matrix, if any, is copied as type 2.
		Matrix4d identity = new Matrix4d();
		identity.setIdentity();
		if (csurf.getMatrix(1) != null)
			surfModel.getSurfaceOverlay().setMatrix(identity, 1);
		
		if (csurf.getMovementMatrix() != null)
			surfModel.getSurfaceOverlay().setMatrix(csurf.getMovementMatrix(), 2);		
		
		surfModel.setImplantPlanModel(m_ActionController.getImplantPlanModel());

		// Vertices are converted for a volume whose last slice index is zSize - 1; a cube with 400
		// slices passes 399 together with the pixel size.
		MeshObject meshobj = new MeshObject(pixelSize, zSize - 1, surfModel.getMovementMatrix());
		

		surfModel.convertVertices(null, zSize - 1, pixelSize, meshobj,true, true);
		Shape3D shape = surfModel.createSurgeryShape3D();
		surfModel.setInitValues(shape, meshobj);
		surfModel.set3DShape(shape);
		
		surfModel.setDataDimensions(m_ImageController.getSizeX(),m_ImageController.getSizeY(),m_ImageController.getSizeZ());
		
		segment.addListenerObject(surfModel);
		
		return surfModel;

	}
	

	/**
	 * Turns a nerve tube shape into a red type 22 overlay with data position 2, status 1 and a new
	 * id, filling vertices, float vertices, normals and indices; a null shape or null triangle
	 * array gives null.
	 */
	public CSurfaceOverlay createNerveSurfaceOverlayModel(NerveShape nerveShape) 
	{
		if(nerveShape!=null && nerveShape.getTriangles()!=null) {
			
	        // generate the nerve tube mesh
			int m_nVertices = nerveShape.getTriangles().length / 3;
	        // The triangle array holds x, y, z per vertex, so its length divided by 3 is the
	        // vertex count; each plate gives two triangles, so six indices per plate per tube.
	        int m_nIndices = nerveShape.getNumberOfTriangleTubes()*nerveShape.getNumberOfTrianglePlates() * 6;
	        
	        double[] tris = nerveShape.getTriangles();
	        
	        Point3f vertices[] = new Point3f[m_nVertices];
	        int indices[] = new int[m_nIndices];


			int ind = 0;
			
			// TRIANGLES
			int tbase = 0;
			
			for(int i=0;i<vertices.length;i++)
			{
				vertices[i]	= new Point3f((float)tris[i*3+0],(float)tris[i*3+1],(float)tris[i*3+2]);
			}
			
			float vertices_f[] = new float[vertices.length*3];
			for(int i=0;i<vertices.length;i++)
			{
				vertices_f[i*3] = vertices[i].x;
				vertices_f[i*3+1] = vertices[i].y;
				vertices_f[i*3+2] = vertices[i].z;
			}
			
		    int tube = 0;
		    
		    
			// Each tube holds plates + 1 vertex pairs laid out as a strip, so plate t uses
			// vertices 2t to 2t+3 of its tube. With 2 plates, tube 0 gives triangles (0,1,2),
			// (1,3,2), (2,3,4), (3,5,4) and the next tube starts at base 6.
			for(tube=0;tube<nerveShape.getNumberOfTriangleTubes();tube++)
			{
			    for(int t=0;t<nerveShape.getNumberOfTrianglePlates();t++)
			    {
			    	//TRIANGLE1
			    	indices[ind++] = tbase+t*2;indices[ind++] = tbase+t*2+1;indices[ind++] = tbase+t*2+2;
			    	
			    	//TRIANGLE2
			    	indices[ind++] = tbase+t*2+1;indices[ind++] = tbase+t*2+3;indices[ind++] = tbase+t*2+2;
			    }
			    tbase += (nerveShape.getNumberOfTrianglePlates()+1)*2;
			}
			
			
			SurfaceOverlay surf = new SurfaceOverlay();
			surf.setOverlayType(22);

			surf.setModel(ResImg.L_DENTAL_MODEL);
			
			//set this to data position
			surf.setDataPosition(2);
			
			CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
			
			// Normals are computed from the same index and float vertex arrays that are stored on
			// the overlay.
			float[] normals = RxNormalGenerator.createNormals(indices, vertices_f);
			csurf.setId(SurgeryOperators.getNewId());
			csurf.setVertices(vertices);
			csurf.setVerticesF(vertices_f);
			csurf.setNormalsF(normals);
			csurf.setAllIndices(indices);
			
			csurf.setColor(Color.RED);
			
			csurf.getSurfaceOverlay().setStatus(1);
			return csurf;
		}
		return null;
	}
	
	/**
	 * returns the root surface overlay of the given type that has a copy in the segment or its child segments
	 */
	public CSurfaceOverlay getParentCSurfaceOverlayOfSegmentSurfaceObject(CBoneSegment segment, int type)
	{
		if (segment != null)
		{

			// Only types 4 and 21 map to an annex type; any other type becomes a single null annex
			// type that matches no annex, so no segments are found and null is returned.
			ArrayList<CBoneSegment> segments = getChildSegmentsWithDentalModel(segment, convertCSurfaceTypeToAnnexType(type));
			
			LinkedList<CSurfaceOverlay> rootCSurfaceOverlays = m_rootSegment.getActiveCSurfaceOverlays();
			
			// Returns the first active root owned overlay of the type that some segment copy
			// points to by parent id; a root dental model with id 42 is returned when a listed
			// segment holds an active copy whose parent id is 42.
			for (CSurfaceOverlay csurf : rootCSurfaceOverlays)
			{
				if (csurf.getType() == type && csurf.belongsToRoot())
				{
					for(CBoneSegment s : segments)
					{
						LinkedList<CSurfaceOverlay> cSurfaces = s.getActiveCSurfaceOverlays();
						for (CSurfaceOverlay segmentcsurf : cSurfaces)
						{
							if (segmentcsurf.getSurfaceOverlay().getParentID() == csurf.getId())
							{	
								return csurf;
							}
						}
					}
					
				}
			}//for
		}//if
		
		return null;
	}
	private SegmentAnnex.Type convertCSurfaceTypeToAnnexType(int surfaceType){
		switch (surfaceType) {
		case 4:
			return SegmentAnnex.Type.DENTAL_MODEL;
		case 21:
			return SegmentAnnex.Type.ROOTS;
		default:
			break;
		}
		return null;
	}
	
	public SegmentTreeModel getSegmentTreeModel()
	{
		return m_SegmentTreeModel;
	}
	
	/**
	 * Uses a fresh disk space warning flag, for callers that save once.
	 */
	public void saveDataAndUpdateReferences()
	{
		AtomicBoolean diskSpaceWarningShown = new AtomicBoolean(false);
		saveDataAndUpdateReferences(diskSpaceWarningShown);
	}
	
	/**
	 * Order matters: operation step images selected as intermediate or final are written first,
	 * the tree is saved as live data with operation step type 0, the id map given to that save is
	 * passed to the action controller and reset, and landmark collections are refreshed last
	 * against the saved segments.
	 */
	public void saveDataAndUpdateReferences(AtomicBoolean diskSpaceWarningShown)
	{
		long startTime = System.currentTimeMillis();
		updateIfCurrentIsIntermedOrFinalOpStep();
		SegmentTreeDataPersistence.saveTreeChildsRecursivelyInReversedOrder(m_App, m_ActionController, m_App.getCurrentPatient(), m_rootSegment, 
    			true, m_rootSegment.getPixelSizeMM(), /*surgery op step*/0, null, null, m_surfIdsBeforeAfter,diskSpaceWarningShown);
    	long endTime = System.currentTimeMillis();
    	
    	RxLogWriter.LOG.info("Surgery data save took: "+(endTime-startTime)+"ms");
    	
    	updateSurfIdsInActionController();
		
		updateLandmarkReferences();
	}
	
	/**
	 * replace the saved surface overlay ids in ActionController
	 */
	public void updateSurfIdsInActionController() {
		// Hands the current before and after id map to the action controller and starts a new
		// empty map, so each mapping is passed on only once.
		RxLogWriter.LOG.debug("DEBUG updateSurfIdsInActionController...");
		m_ActionController.replaceSavedSurfaceOverlayIDs(m_surfIdsBeforeAfter);
        m_surfIdsBeforeAfter = new HashMap<Integer, SurfaceOverlay>();
	}
	
	/**
	 * Shared by every persistence call in this class and replaced with a new map by
	 * updateSurfIdsInActionController.
	 */
	HashMap<Integer, SurfaceOverlay> m_surfIdsBeforeAfter = new HashMap<Integer, SurfaceOverlay>();
	
	/**
	 * Writes one segment through the persistence layer with the shared id map; exceptions go to
	 * the caller.
	 */
	public void updateSegment(CBoneSegment csegment) throws RemoteException, Exception
    {
    	SegmentTreeDataPersistence.updateSegment(m_App,  m_ImagingProxy, csegment,m_surfIdsBeforeAfter);
    }

	/**
	 * Truncates System.nanoTime to an int and flips negative values, so a truncated value of -1234
	 * becomes 1234.
	 */
	public static int getNewId()
	{
		int id = (int)System.nanoTime();
		if (id < 0)
			id *= -1;
		return id;
	}

	/**
	 * Returns the first segment with data, in the order getSegmentsWithNonNullDataRecursively
	 * lists them, that contains the voxel point; the root is returned when none contains it or the
	 * root has no child segments, and null only when no root is loaded.
	 */
	public CBoneSegment findVoxelOwnerSegment(Point3d voxelPoint)
	{
		if (m_rootSegment == null)
		{
			return null;
		}
		
		//which one is the deepest child of the tree
		ArrayList<CBoneSegment> segments = new ArrayList<CBoneSegment>();
		
		CBoneSegment resultSegment = m_rootSegment;

		if (resultSegment.hasSegmentChilds())
		{
			m_rootSegment.getSegmentsWithNonNullDataRecursively(segments);
		}

		boolean segmentContainsVoxelPoint = false;
		
		for (CBoneSegment segment : segments)
		{
			segmentContainsVoxelPoint = segment.checkIfContainsVoxelPoint(voxelPoint);
			if (segmentContainsVoxelPoint)
			{
				resultSegment = segment;
				break;
			}
		}
		
		
		if (resultSegment == null)
		{
			RxLogWriter.LOG.info("No owner segment found for target point: "+voxelPoint);
		}
		
		return resultSegment;
	}
	
	/**
	 * Requires a loaded root; returns an empty list when the root has no child segments.
	 */
	public ArrayList<CBoneSegment> getAllSelectedSegments()
	{
		ArrayList<CBoneSegment> segments = new ArrayList<>();
		
		CBoneSegment resultSegment = m_rootSegment;
	
		if (resultSegment.hasSegmentChilds())
		{
			m_rootSegment.getSelectedSegmentsRecursively(segments);
		}
		
		return segments;
	}
	
	/**
	 * Empty when the root has no child segments, so a lone root is never included.
	 */
	public ArrayList<CBoneSegment> getAllSegmentsWithoutChilds()
	{
		ArrayList<CBoneSegment> segments = new ArrayList<CBoneSegment>();
		
		CBoneSegment resultSegment = m_rootSegment;
	
		if (resultSegment.hasSegmentChilds())
		{
			m_rootSegment.getAllSegmentsWithoutChildsRecursively(segments);
		}
		
		return segments;
	}
	
	public void unselectParentsRecursively()
	{
		m_rootSegment.unselectParentsRecursively();
	}
	

	/**
	 * Export surgery plan for ProModel
	 * - creates a folder where the files of each segment/model/screw are saved, and in addition the full model
	 * 
	 * @param folderName
	 * @param itemName
	 * @param transparency
	 * @param surfaceThreshold
	 */
	public void exportSurgeryPlanForProModel(Component parent, String folderName, String itemName, float transparency, int surfaceThreshold)
	{
		try{
		
			if (folderName == null)
			{
				RxLogWriter.LOG.debug("Export Plan: No target output selected. Aborting...");
				return;
			}
			
			// Spaces become underscores and the name is appended directly to folderName, so
			// folderName must end with a separator; a folder name ending in exports/ with item My
			// plan gives the folder exports/My_plan.
			itemName = itemName.replace(' ', '_');
			File folder = new File(folderName+itemName);
			
			//create folder
			if (!folder.exists() || !folder.isDirectory())
				folder.mkdirs();
			
			// Keeping the parent lets a later import open its chooser next to the exported folder.
			m_PreviousDir = folder.getParent();
			
			
			CBoneSegment segment = getRootSegment();

			int segNum = 1;
			
			// Recursion starts at level 1, element 1 for the root; each segment mesh and dental
			// model mesh is also collected here for the combined file.
			ArrayList<IndsAndVerts> indicesAndVertices = new ArrayList<IndsAndVerts>();
			
			// recursively OUTPUT ALL THE CHILD SEGMENTS and they get annexes out to separate files
			exportSegmentAndContentsRecursively(folder, segment, segNum, 1, indicesAndVertices, transparency, surfaceThreshold);
			
			String fullSegmentFileName = "full";
			
			// The fixed name never ends with .stl, so the combined file is always full.stl.
			if (!fullSegmentFileName.toLowerCase().endsWith(".stl"))
				fullSegmentFileName = fullSegmentFileName + ".stl";
			
			// SurgeryOperators.generateSTL writes all collected meshes into this one file; any
			// exception is logged and the method returns normally.
			File output = new File(folder.getAbsolutePath() + FileTools.getFileSeparator() + fullSegmentFileName);
			
			// SEGMENT
			SurgeryOperators.generateSTL(indicesAndVertices, output, null);

		} catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		finally{
			RxLogWriter.LOG.debug("SurgeryContainer.exportSurgeryPlanForProModel(): ALL DONE");
		}
	}
	

	/**
	 * Add the STL data to output objects: a) export to folder  and b) the main plan we are returning
	 * @param folder
	 * @param segment
	 * @param recursionLevel
	 * @param elementNroOnLevel
	 * @param indicesAndVertices
	 */	
	public void exportSegmentAndContentsRecursively(File folder, CBoneSegment segment, int recursionLevel, int elementNroOnLevel, ArrayList<IndsAndVerts> indicesAndVertices, float transparency, int surfaceThreshold)
	{
		RxLogWriter.LOG.debug("Exporting surg plan data: "+recursionLevel);
	
		HashMap<Integer, SurfaceOverlayModel> soms = m_ImplantPlanModel.getSurfaceOverlayModels();
		
		if (segment == null)
		{
			RxLogWriter.LOG.debug("Failed to export segment "+recursionLevel+": null");
			return;
		}

		
		//get segment data

		RawImage rawImage = segment.getRawImage();
		short[][] data = null;
		if (rawImage != null)
		{
			data = rawImage.getData16();
		}
		else
		{
			RxLogWriter.LOG.debug("rawImage was null");
		}
		
		// Names encode the position in the tree: level 2, third element, segment Mandible gives
		// segment_2-3_Mandible, and annex files add _MODEL, _SCREW or _SCREW-EXTENSION.
		String segmentFilename = "segment_"+recursionLevel+"-"+elementNroOnLevel+"_" + segment.getName();
		
		if (rawImage != null && data != null && data.length >= 1)
		{
			//a root segment with children has no model file of its own
			if (!segment.isRootSegment() || !segment.hasSegmentChilds())
			{
				try
				{
					
					// A fresh mesh is generated from the segment voxels at the export threshold
					// with the current sampling, smoothing, rescaling and trim switches, and a
					// view model is built so its surgery transform can move the vertices.
					CSurfaceOverlay csurf = generateSegmentMesh(segment, /*color*/ null, surfaceThreshold);
					
					SurfaceOverlayModel som = createNewSurfaceOverlayModel(segment, csurf, transparency);
					
					
					int[] origIndices = som.getSurfaceOverlay().getAllIndices();
					
					// The indices are copied so the exported array is separate from the model's
					// own index array.
					int[] indices = new int[origIndices.length];
					System.arraycopy(origIndices, 0, indices, 0, indices.length);
					
					Point3f[] vertices = turnVerticesToFinalPosition(segment, som);
					
					// FILE
					try
					{
						String fileWithoutExt = folder.getAbsolutePath() + FileTools.getFileSeparator() + segmentFilename;
						// A failed write of the segment file is logged, and the mesh is still
						// added to the combined list.
						File output = FileTools.checkForIdenticalFilenames(fileWithoutExt, "stl");
						StlFileWriter.writeSTL(vertices, null, indices, output);
					} catch (Exception e)
					{
						RxLogWriter.LOG.catching(e);
					}
					
					// SEGMENT
					IndsAndVerts indsAndVerts = new IndsAndVerts(indices, vertices);
					indicesAndVertices.add(indsAndVerts);
					
				} catch (Exception e)
				{
					RxLogWriter.LOG.debug("Failed to export segment "+segmentFilename+ " : "+e.getMessage());
					RxLogWriter.LOG.catching(e);
				}
			}
		}//if
		else
		{
			RxLogWriter.LOG.debug("Cannot export segment "+segmentFilename+" - data is missing (BUT continuing recursive iteration of the segment tree)");
		}
		
		// loop the child nodes
		int e = 1;
		// e counts every child, segments and annexes alike, so sub segments and annex files share
		// one numbering on a level.
		for (ISegmentTreeElem elem:	segment.getChildren())
		{
			if (elem instanceof CBoneSegment)
			{
				exportSegmentAndContentsRecursively(folder, (CBoneSegment) elem, recursionLevel+1, e, indicesAndVertices, transparency, surfaceThreshold);
	
			}
			else //this is an annex see below
			{
				SegmentAnnex annexElem = (SegmentAnnex) elem;
				
				// Dental models, segmented teeth, roots and nerves are written as _MODEL files,
				// but only dental models join the combined mesh.
				if (annexElem.getType() == SegmentAnnex.Type.DENTAL_MODEL ||
					annexElem.getType() == SegmentAnnex.Type.SEGMENTED_TOOTH ||
					annexElem.getType() == SegmentAnnex.Type.ROOTS ||
					annexElem.getType() == SegmentAnnex.Type.NERVE)
				{
					String annexModelFilename = "segment_"+recursionLevel+"-"+e+"_" + segment.getName() + "_MODEL";
					
					CSurfaceOverlay csurfOverlay = annexElem.getSurfaceOverlay();
					
					Point3f[] vertices = csurfOverlay.getVerticesAsPoint3f();
					float[] verticesF = csurfOverlay.getVerticesF();
					
					// Without a Point3f array, float vertices are grouped in threes into points; 9
					// floats give 3 points.
					if (vertices != null && vertices.length >= 1){
						RxLogWriter.LOG.error("No dental model vertices to export -> loading from the DB");
					}
					else if (verticesF != null && verticesF.length >= 3 && verticesF.length % 3 == 0){
						vertices = new Point3f[verticesF.length/3];
						
						int i = 0;
						for (int n = 0; n < vertices.length;n++){
							
							Point3f newPoint = new Point3f(verticesF[i],
									verticesF[i + 1],
									verticesF[i + 2]);
							vertices[n] = newPoint;
							i+=3;
						}
					}
					else{
						RxLogWriter.LOG.error("Could not export dental model for segment '"+segment.getName()+"': vertices f length: "+(verticesF != null ? verticesF.length : "null"));
					}
					try
					{
						// The written vertices come from the plan model with the overlay's id,
						// moved by its surgery transform; an overlay without a plan model ends in
						// the catch below and no file is written for it.
						SurfaceOverlayModel selectedModel = soms.get(csurfOverlay.getId());
						vertices = turnVerticesToFinalPosition(segment, selectedModel);
						
						
						File output = new File(folder.getAbsolutePath() + FileTools.getFileSeparator() + annexModelFilename+".stl");
						int[] indices = csurfOverlay.getAllIndices();
						if (annexElem.getType() == SegmentAnnex.Type.DENTAL_MODEL)
						{
							IndsAndVerts indsAndVerts = new IndsAndVerts(indices, vertices);
							indicesAndVertices.add(indsAndVerts);
						}
						
						StlFileWriter.writeSTL(vertices, null, indices, output);
															
					} catch (Exception ee)
					{
						RxLogWriter.LOG.error(ee);
					}
					
				}//if model
				else if (annexElem.getType() == SegmentAnnex.Type.IMPLANT)
				{
					// Implants are written twice: the generic implant mesh moved to the plan
					// position as _SCREW, and a generated extension mesh as _SCREW-EXTENSION.
					CImplant cimplant = annexElem.getCimplant();
					
					Point3f[] origVertices = getGenericSTLVertices();
					
					HashMap<Integer, ImplantModel> implantModels = m_ImplantPlanModel.getImplantModels();
					
					// OUTPUT FILE
					ImplantModel selectedModel = implantModels.get(cimplant.getImplantId());
					
					Point3f[] vertices = turnVerticesToFinalPosition(segment, selectedModel, origVertices);
					
					String annexImplantFilename = "segment_"+recursionLevel+"-"+e+"_"+segment.getName()+"_SCREW";
					
					File outputFilePath = new File(folder.getAbsolutePath() + FileTools.getFileSeparator() + annexImplantFilename+".stl");
					
					int[] indices = null;
					try
					{
						// The screw file is written with null indices, so StlFileWriter receives
						// only the vertex list.
						StlFileWriter.writeSTL(vertices, null, indices, outputFilePath);
					} catch (Exception e1)
					{
						RxLogWriter.LOG.error( e1);
					}
					
					RxLogWriter.LOG.debug("Exporting the screw extension");
					
					// IMPLANT EXTENSION FEATURES
					int sectorsInImplant = 100;
					float implantExtDiameter = 2.0f;
					float implantExtLength = 15.0f;
					
					Implant implant = selectedModel.getImplant().getImplant();
					
					int zs = m_ImageController.getVoxelCube(0).getSizeZ();
					float pixelSizeMM = (float) m_ImageController.getVoxelCube(0).getPixelSizeMM();
					

					
					// IMPLANT EXTENSION CORDINATES
					int nVertices = ((sectorsInImplant)+(sectorsInImplant)+2); //Upper, lower, and centres
					int nIndices = 4*(sectorsInImplant)*3;
					
					// With 100 sectors the extension has 100 + 100 + 2 = 202 vertices and 4 * 100
					// * 3 = 1200 indices, the array sizes the exporter fills in place.
					Point3f[] newVertices = new Point3f[nVertices];
					int[] newIndices = new int[nIndices];
					
					LinkedList<Point3d> mCtrls = selectedModel.getCtrlPoints();
					Point3f p1 = new Point3f(mCtrls.get(0));
					Point3f p2 = new Point3f(mCtrls.get(1));
					
					// A type 9 implant matrix switches the exporter to the initial control points,
					// and the same matrix feeds getSegmentTransformMatrix for the extension's
					// final position.
					boolean useInitialControlPoints = false;
					Matrix4d implantMatrix = selectedModel.getImplant().getMatrix(9);
					if (implantMatrix != null){
						useInitialControlPoints = true;
					}
					
					//Returning arrays as params
					PlanElementSTLExporter.insertImplantExtensionCoordinatesToArrays(implant,newVertices, 0, newIndices, 0, sectorsInImplant, zs, pixelSizeMM, implantExtLength, implantExtDiameter, p2, p1, useInitialControlPoints);
					
					Matrix4d segmentMatrix = SurgeryOperators.getSegmentTransformMatrix(segment, implantMatrix, -1);
					newVertices = turnVerticesToFinalPosition(segment, newVertices, segmentMatrix);
					
					
					// EXTENSION FILE
					String annexImplantExtensionFilename = "segment_"+recursionLevel+"-"+e+"_"+segment.getName()+"_SCREW-EXTENSION";
					
					File outputFilePath2 = new File(folder.getAbsolutePath() + FileTools.getFileSeparator() + annexImplantExtensionFilename+".stl");
					
					try
					{
						StlFileWriter.writeSTL(newVertices, null, newIndices, outputFilePath2);
					} catch (Exception e1)
					{
						RxLogWriter.LOG.error( e1);
					}
					
				}//if implant
				
				
			}//else
			
			
			e++;
		}//for
		
	}
	
	/**
	 * Loads the bundled generic implant STL resource and returns its vertices, or null with a
	 * debug log when the resource is missing.
	 */
	public Point3f[] getGenericSTLVertices(){
		byte[] stlBytes = ResBase.getGenericPath("generic_implant.stlo");
		
		if (stlBytes != null)
		{
			STLObjectJ3D genericImplantObj3D = new STLObjectJ3D(stlBytes, Color.BLUE, false);
			
			Point3f[] origVertices = genericImplantObj3D.getVerticesPoint3f();
			
			return origVertices;
			}
		else
		{
			String errMsg = "SurgeryContainer:getGenericSTLVertices() - Failed to load generic vertices generic_implant.stlo";
			RxLogWriter.LOG.debug(errMsg);
		}
		
		return null;
	}
	
	/**
	 * turn the vertices to their defined surgery transform location for the layer
	 * @param segment
	 * @param som
	 * @return
	 */
	private Point3f[] turnVerticesToFinalPosition(CBoneSegment segment, SurfaceOverlayModel som)
	{
		// Uses the model's own vertices and surgery transform.
		Matrix4d mat = som.getSurgeryTransform();
		Point3f[] origVertices = som.getSurfaceOverlay().getVerticesAsPoint3f();
		
		return turnVerticesToFinalPosition(segment, origVertices, mat);
	}
	
	/**
	 * turn the vertices with the given segment matrix, relative to the center point in head orientation
	 * @param segment
	 * @param origVertices
	 * @param segmentMatrix
	 * @return
	 */
	private Point3f[] turnVerticesToFinalPosition(CBoneSegment segment, Point3f[] origVertices, Matrix4d segmentMatrix)
	{	
		// IMPORTANT - TURN TO ORIENTATED HEAD COORDINATE SPACE
		AnatomicLandmark center = m_ActionController.getLandmarkOfType(AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS);
		// The centre of upper incisors is used when it has a point, otherwise the volume centre,
		// each transformed into the segment's space in head orientation.
		Point3d centerInHeadOrientation = null;
		if (center.getPoint() != null) {
			centerInHeadOrientation = CephContainer.getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(center, segment, true, false);
			
		}else {
			AnatomicLandmark vol_center = m_ActionController.getLandmarkOfType(AnatomicLandmark.Type.VOLUME_CENTER);

			centerInHeadOrientation = CephContainer.getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(vol_center, segment, true, false);
			
		}
			
			Matrix4d translationToCenter = new Matrix4d();
			translationToCenter.setIdentity();
			translationToCenter.setTranslation(new Vector3d(centerInHeadOrientation));
			
			// After inversion the translation moves by minus the centre; mul(translationToCenter,
			// segmentMatrix) then applies the segment matrix first and this shift second. With
			// centre (10, 20, 30), a vertex the segment matrix maps to (12, 20, 30) ends at (2, 0,
			// 0).
			translationToCenter.invert();
			
			//transform this back
			segmentMatrix.mul(translationToCenter, segmentMatrix);
			
	        Point3f[] vertices = new Point3f[origVertices.length];
	        System.arraycopy(origVertices, 0, vertices, 0, vertices.length);
	        
			for (int i = 0;i<vertices.length;i++)
			{	
				Point3f pnt = vertices[i];

				segmentMatrix.transform(pnt);
				
				vertices[i] = pnt;
			}//for
		
	        return vertices;
	}//turnVerticesToFinalPosition
	
	// THIS IS FOR IMPLANT
	private Point3f[] turnVerticesToFinalPosition(CBoneSegment segment, ImplantModel som, Point3f[] origVertices)
	{
		// Same centring as the overlay version, but the transform comes from the implant model and
		// the vertices from origVertices.
		Matrix4d segmentMatrix = som.getSurgeryTransform();
		
		// IMPORTANT - TURN TO ORIENTATED HEAD COORDINATE SPACE
		AnatomicLandmark center = m_ActionController.getLandmarkOfType(AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS);
		Point3d centerInHeadOrientation = null;
		if (center.getPoint() != null) {
			centerInHeadOrientation = CephContainer.getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(center, segment, true, false);
			
		}else {
			AnatomicLandmark vol_center = m_ActionController.getLandmarkOfType(AnatomicLandmark.Type.VOLUME_CENTER);

			centerInHeadOrientation = CephContainer.getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(vol_center, segment, true, false);
			
		}
			
			Matrix4d translationToCenter = new Matrix4d();
			translationToCenter.setIdentity();
			translationToCenter.setTranslation(new Vector3d(centerInHeadOrientation));
			
			translationToCenter.invert();
			
			//transform this back
			segmentMatrix.mul(translationToCenter, segmentMatrix);
			
	        Point3f[] vertices = new Point3f[origVertices.length];
	        System.arraycopy(origVertices, 0, vertices, 0, vertices.length);
	        
			for (int i = 0;i<vertices.length;i++)
			{	
				Point3f pnt = vertices[i];

				segmentMatrix.transform(pnt);
				
				vertices[i] = pnt;
			}//for
		
	        return vertices;
	}//turnVerticesToFinalPosition
	
	/**
	 * get the output model for the DB and export
	 */
	public CSurfaceOverlay getCSurfaceOverlayOfSegment(CBoneSegment segment) 
	{
		return getCSurfaceOverlayOfSegment(segment, SegmentAnnex.Type.DENTAL_MODEL, SegmentAnnex.Type.SEGMENTED_TOOTH, SegmentAnnex.Type.ROOTS);
	}
	
	/**
	 * Looks only at direct annexes of segment and returns the first of the listed types whose
	 * overlay exists, is not root owned and is not a post-op dental model; a null type array gives
	 * an empty type list and so null.
	 */
	public CSurfaceOverlay getCSurfaceOverlayOfSegment(CBoneSegment segment, SegmentAnnex.Type... type) 
	{
		List<SegmentAnnex.Type> types = type != null ? Arrays.asList(type) : new ArrayList<SegmentAnnex.Type>();
		
		for (ISegmentTreeElem elem:	segment.getChildren())
		{
			if (!(elem instanceof CBoneSegment))
			{
				SegmentAnnex annexElem = (SegmentAnnex) elem;
				if (types.contains(annexElem.getType())
						&& annexElem.getSurfaceOverlay() != null
						&& !annexElem.getSurfaceOverlay().belongsToRoot()
						&& !annexElem.getSurfaceOverlay().isPostOpDentalModel())
				{
					CSurfaceOverlay csurfOverlay = annexElem.getSurfaceOverlay();

					return csurfOverlay;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * The root is appended after all descendants, so a descendant holding an active overlay with
	 * the id is found before the root.
	 */
	public CBoneSegment getOwnerSegmentOfSurfaceOverlay(int overlayID)
	{
		if (m_rootSegment == null)
		{
			return null;
		}
		
		ArrayList<CBoneSegment> segments = m_rootSegment.getChildSegmentsRecursively(false);
		segments.add(m_rootSegment);
		
		for (CBoneSegment segment : segments)
		{
			for (CSurfaceOverlay overlay : segment.getActiveCSurfaceOverlays())
			{
				if (overlay.getId() == overlayID)
				{
					return segment;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Finds the segment whose surface presentation equals overlay, checking descendants before the
	 * root.
	 */
	public CBoneSegment getSegmentOfSurfacePresentation(CSurfaceOverlay overlay)
	{
		if (m_rootSegment == null)
		{
			return null;
		}
		
		ArrayList<CBoneSegment> segments = m_rootSegment.getChildSegmentsRecursively(false);
		segments.add(m_rootSegment);
		
		for (CBoneSegment segment : segments)
		{
			if (segment.getSurfacePresentation() != null
					&& segment.getSurfacePresentation().equals(overlay))
			{
				return segment;
			}
		}
		
		return null;
	}
	
	public CImage getOpStepMandibleCImage()
	{
		return m_selectedOperationStepMandible;
	}
	
	/**
	 * Saves a copy of the current segment tree as an operation step of the given type
	 */
	public void extractOperationStep(String name, int type, ProgressMonitor progressMonitor)
	{
		AtomicBoolean diskSpaceWarningShown = new AtomicBoolean(false);
		
		try
		{
			// A null or empty name skips extraction, but the finally block still passes on overlay
			// ids and sets progress to 90.
			if (name != null && !name.isEmpty())
			{
				// If any segment in the tree has an image id of 0 or less, the tree is saved first
				// so the step copy refers to stored data; the same disk space flag is passed to
				// every save in this method.
				boolean areAllSegmentsInDB = areAllSegmentsInDB(m_rootSegment, false);
				if (!areAllSegmentsInDB)
				{
					RxLogWriter.LOG.debug("DEBUG: Save original data in DB before Op Step extraction...");
					saveDataAndUpdateReferences(diskSpaceWarningShown);
					RxLogWriter.LOG.debug("DEBUG: Save original data in DB before Op Step extraction... DONE");
					if (progressMonitor != null)
					{
						progressMonitor.setProgress(30);
					}
				}
				
				RxLogWriter.LOG.debug("Generating copy of the segment tree...");
				// surfParentIdMap is shared by both saves of an intermediate step, so both copies
				// are built with the same parent id map.
				HashMap<Integer, Integer> surfParentIdMap = new HashMap<Integer, Integer>();
				
				// Types 2 and 3 produce two copies: one saved as type 1 under the plain name, one
				// saved as the given type under the name plus intermediate, and a new type 5 group
				// on the final copy lists the intermediate copy's image id. Name Step A with type
				// 3 saves Step A and Step A intermediate.
				if(type == 3 || type == 2)
				{
					String opStepName = name + " intermediate";
					//1.save with final type 
					CBoneSegment finalStep = SegmentTreeDataPersistence.saveTreeChildsRecursivelyInReversedOrder(m_App, m_ActionController, m_App.getCurrentPatient(), m_rootSegment, 
			    			true, m_rootSegment.getPixelSizeMM(), 1, name,surfParentIdMap,m_surfIdsBeforeAfter,diskSpaceWarningShown);
			    	//2.save with intermediate type
					CBoneSegment intermedStep = SegmentTreeDataPersistence.saveTreeChildsRecursivelyInReversedOrder(m_App, m_ActionController, m_App.getCurrentPatient(), m_rootSegment, 
			    			true, m_rootSegment.getPixelSizeMM(), type, opStepName,surfParentIdMap,m_surfIdsBeforeAfter,diskSpaceWarningShown);
					
			    	//3.Link the op steps
			    	CImageGroup opStepIntermedToFinalGroup = ImageController.createNewImageGroupForImage(finalStep,5,null);
			    	opStepIntermedToFinalGroup.addNewGroupElement(intermedStep.getImageID());
			    	try
			    	{
			    		// If storing the link group fails, the group is still attached to the
			    		// final copy locally and the failure only logged.
			    		opStepIntermedToFinalGroup = m_ImagingProxy.upsertImageGroup(opStepIntermedToFinalGroup);
			    		
			    	} catch (Exception e)
			    	{
			    		RxLogWriter.LOG.catching(e);
			    	}
			    	finalStep.addOwnedImageGroup(opStepIntermedToFinalGroup);
			    	if (progressMonitor != null)
					{
						progressMonitor.setProgress(50);
					}
				}
				// Types 5, 4 and 1 are saved once under their own type; a type not handled in this
				// method saves nothing.
				if(type == 5)
				{
					SegmentTreeDataPersistence.saveTreeChildsRecursivelyInReversedOrder(m_App, m_ActionController, m_App.getCurrentPatient(), 
							m_rootSegment, true, m_rootSegment.getPixelSizeMM(), 5, name,surfParentIdMap,m_surfIdsBeforeAfter,diskSpaceWarningShown);
				}			
				if(type == 4)
				{
					SegmentTreeDataPersistence.saveTreeChildsRecursivelyInReversedOrder(m_App, m_ActionController, m_App.getCurrentPatient(), 
							m_rootSegment, true, m_rootSegment.getPixelSizeMM(), 4, name,surfParentIdMap,m_surfIdsBeforeAfter,diskSpaceWarningShown);
				}			
				
				if(type == 1)
				{
					SegmentTreeDataPersistence.saveTreeChildsRecursivelyInReversedOrder(m_App, m_ActionController, m_App.getCurrentPatient(), 
							m_rootSegment, true, m_rootSegment.getPixelSizeMM(), 1, name,surfParentIdMap,m_surfIdsBeforeAfter,diskSpaceWarningShown);
				}
				
				
				if(type == 6)
				{
					//when saving a inital position  replace the previous
					tryToRemoveInitialOperationStep();
					SegmentTreeDataPersistence.saveTreeChildsRecursivelyInReversedOrder(m_App, m_ActionController, m_App.getCurrentPatient(), 
							m_rootSegment, true, m_rootSegment.getPixelSizeMM(), 6, name,surfParentIdMap,m_surfIdsBeforeAfter,diskSpaceWarningShown);
				}
				
			    RxLogWriter.LOG.debug("Generating copy of the segment tree DONE");
			    if (progressMonitor != null)
				{
					progressMonitor.setProgress(75);
				}
			}
			else
			{
				RxLogWriter.LOG.debug("Operation step extract cancelled -> no name specified...");
			}
		}
		finally{
			updateSurfIdsInActionController();
			if (progressMonitor != null)
			{
				progressMonitor.setProgress(90);
			}
		}
	}
	
	/**
	 * When saving a initial position new version is required to replace the old one
	 */
	public void tryToRemoveInitialOperationStep()
	{
		try{
			// Walks the root's type 3 groups with status 1, loads the image of each group's first
			// sub image id, and marks the first one with attribute 1802 equal to 1 and attribute
			// 1803 equal to 6 as deleted together with its group reference; at most one step is
			// removed and any failure is logged.
			LinkedList<CImageGroup> rootOpStepGroups = m_rootSegment.getImageGroupsByType(3);
			for(CImageGroup rootOpStepGroup : rootOpStepGroups)
			{
				if(rootOpStepGroup.getGroup().getStatus() == 1)
				{
					int[] subImageIds = rootOpStepGroup.getSubImageIds();
					int opStepImageId = subImageIds[0];
					ImageInfo imInfoProto = new ImageInfo();
					imInfoProto.setPatientID(m_ImageController.getModule().getVolumeImagingServices().getPatient().getPersonID());
					imInfoProto.setImageID(opStepImageId);
					LinkedList<ImageInfo> imageInfos = m_ImagingProxy.selectImageInfo(imInfoProto);
					for(ImageInfo imInfo : imageInfos)
					{
						CImage cim = m_ImagingProxy.getCImage(imInfo, false, false);
						if (cim.getIntAttrib(1802) == 1)
						{
							int groupType = cim.getAttrib(1803).getIntValue();
							
							if (groupType == 6)
							{
								//sets the opstep image into be deleted status
								deleteSegmentsRecursively(cim);
								
								//sets the opstep group used in opstep image into be deleted status
								deleteOpStepGroupReference(cim);
								
								return;
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}
	
	/**
	 * True only when this segment and every child from getChildSegments(true), checked
	 * recursively, have image ids above 0; with checkModels the segment's active overlays must
	 * also report isStoredToDB. A root with id 12 and a child with id 0 gives false, and every
	 * child is still visited after a false result.
	 */
	public boolean areAllSegmentsInDB(CBoneSegment segment, boolean checkModels)
	{
		boolean areSegmentsInDb = segment.getImageID() > 0 ? true : false;
		if (areSegmentsInDb)
		{
			ArrayList<CBoneSegment> childSegments = segment.getChildSegments(true);
			if (childSegments != null && !childSegments.isEmpty())
			{
				for (CBoneSegment childSeg : childSegments)
				{
					boolean areChildSegmentsInDb = areAllSegmentsInDB(childSeg, checkModels);
					areSegmentsInDb = areSegmentsInDb && areChildSegmentsInDb;
				}
			}
			
			if (checkModels && areSegmentsInDb) {
				//check models if needed
				boolean areModelsInDB = true;
				List<CSurfaceOverlay> csus = segment.getActiveCSurfaceOverlays();
				if(csus != null && !csus.isEmpty())
				{
					for(CSurfaceOverlay csu : csus)
					{
						areModelsInDB = areModelsInDB && csu.isStoredToDB();
					}
				}
				areSegmentsInDb = areSegmentsInDb && areModelsInDB;
			}
		}
		
		// A negative id is only logged; it has already made the result false above.
		if(segment.getImageID() < 0)
		{
			RxLogWriter.LOG.debug("Exception! segment id was "+segment.getImageID());
		}
		
		return areSegmentsInDb;
	}
	

	
	/**
	 * Sets visibility on the subtree and collects overlay and implant ids, then applies them in
	 * one call each before signalling a single visibility change.
	 */
	public void setSegmentVisibilityRecursively(CBoneSegment segment, boolean value)
	{
		//collect the model and implant ids so that their visibility is set at once
		ArrayList<Integer> dentalModel_ids = new ArrayList<Integer>();
		ArrayList<Integer> implant_ids = new ArrayList<Integer>();
		setSegmentVisibilityRecursively(segment,dentalModel_ids,implant_ids, value);
		int[] ids_dental = new int[dentalModel_ids.size()];
		for(int i=0;i<dentalModel_ids.size();i++)ids_dental[i] = dentalModel_ids.get(i);
		m_ActionController.setSurfaceOverlayVisibility(ids_dental, value, false);
		int[] ids_implant = new int[implant_ids.size()];
		for(int i=0;i<implant_ids.size();i++)ids_implant[i] = implant_ids.get(i);
		m_ActionController.setImplantVisibility(ids_implant, value);
		//update 3d
		m_ActionController.boneSegmentVisbilityChanged();
	}
	
	/**
	 * Set segment visibility recursively and collect the ids of its models and implants
	 * @param segment
	 * @param value
	 */
	private void setSegmentVisibilityRecursively(CBoneSegment segment, ArrayList<Integer> dentalModel_ids,ArrayList<Integer> implant_ids, boolean value)
	{
		if (segment == null)
		{
			return;
		}
		
		//take current
		segment.setVisible(value);
		
		//take all annexes
		ArrayList<ISegmentTreeElem> allChildren = segment.getChildren();
		if (allChildren != null && !allChildren.isEmpty()) {
			// Post-op dental models are left untouched; child segments are handled after all
			// annexes of this segment.
			for (ISegmentTreeElem child : allChildren) {
				//take overlays that are not postop overlays for display model managing
				if (child instanceof SegmentAnnex) {
					//set the visibility to object itself
					SegmentAnnex annex = (SegmentAnnex) child;
					CSurfaceOverlay csurf = annex.getSurfaceOverlay();
					CImplant cimplant 	  = annex.getCimplant();
					if (csurf != null && !csurf.isPostOpDentalModel()) {
						csurf.setVisible(value);
						dentalModel_ids.add(csurf.getId());
					}
					else if (cimplant != null){
						cimplant.setVisible(value);
						implant_ids.add(cimplant.getImplantId());
					}
				}
			}
		}
		
		if (segment.getChildren() != null &&
				!segment.getChildren().isEmpty())
		{
			for (ISegmentTreeElem childSegment  : segment.getChildren())
			{
				if (childSegment instanceof CBoneSegment)
				{
					setSegmentVisibilityRecursively((CBoneSegment) childSegment,dentalModel_ids,implant_ids, value);
				}
			}
		}
	}
	
	
	
	/**
	 * Loads each active type 3 group's first sub image from the server and returns the first with
	 * attribute 1802 equal to 1 and attribute 1803 equal to opStepType. No match, no loaded root
	 * and any server error all end in null, and each call queries the server again.
	 */
	public CImage getOpStepCImage(int opStepType)
	{
		try{
			LinkedList<CImageGroup> rootOpStepGroups = m_rootSegment.getImageGroupsByType(3);
			for(CImageGroup rootOpStepGroup : rootOpStepGroups)
			{
				if(rootOpStepGroup.getGroup().getStatus() == 1)
				{
					int[] subImageIds = rootOpStepGroup.getSubImageIds();
					int opStepImageId = subImageIds[0];
					ImageInfo ii = new ImageInfo();
					ii.setPatientID(m_ImageController.getModule().getVolumeImagingServices().getPatient().getPersonID());
					ii.setImageID(opStepImageId);
					LinkedList<ImageInfo> imageInfos = m_ImagingProxy.selectImageInfo(ii);
					for(ImageInfo imInfo : imageInfos)
					{
						CImage cim = m_ImagingProxy.getCImage(imInfo, false, false);
						if (cim.getIntAttrib(1802) == 1)
						{
							int groupType = cim.getIntAttrib(1803);
							
							if (groupType == opStepType)
							{
								return cim;
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
			
		}
		
		return null;
	}
	
	/**
	 * Only when both a selected step and its mandible counterpart are held and the step's
	 * attribute 1803 is 1, 2 or 3 are both images written back; the step reference is replaced by
	 * the returned image while the mandible reference is kept.
	 */
	public void updateIfCurrentIsIntermedOrFinalOpStep()
	{
		if(m_selectedOperationStepMandible != null && m_selectedOperationStepCImage != null &&
				(	m_selectedOperationStepCImage.getIntAttrib(1803)  == 1 ||
					m_selectedOperationStepCImage.getIntAttrib(1803)  == 3 ||
					m_selectedOperationStepCImage.getIntAttrib(1803)  == 2
				)
			)
		{
			try
			{
				m_ImagingProxy.updateImage(m_selectedOperationStepMandible, m_App.getCurrentUser().getUserToken());
				
				m_selectedOperationStepCImage = m_ImagingProxy.updateImage(m_selectedOperationStepCImage, m_App.getCurrentUser().getUserToken());
			} catch (Exception e)
			{
				RxLogWriter.LOG.catching(e);
			}
		}
	}
	
	/**
	 * Clearing the selection also clears the mandible step; a new step keeps the previous mandible
	 * reference until loadOperationStepStateToCurrentData sets it.
	 */
	public void setSelectedOpStepCImage(CImage cimage)
	{
		m_selectedOperationStepCImage = cimage;
		if (cimage == null){
			m_selectedOperationStepMandible = null;		}
	}
	
	public CImage getSelectedOpStepCImage()
	{
		return m_selectedOperationStepCImage;
	}
	
	/**
	 * Called when table opstep is selected
	 */
	public void loadOperationStepStateToCurrentData(CImage cimOpStep)
	{
		// Models of types 10, 16, 17 and 14 are taken off the view first and their list passed
		// down, so each segment drops them from its overlays and listeners before the step's own
		// models of those types are added.
		LinkedList<SurfaceOverlayModel> oldSomIdList = removeSurgerySplintFromView(false);
		oldSomIdList.addAll(removeModelOfTypeFromView(10, false));
		oldSomIdList.addAll(removeModelOfTypeFromView(16, false));
		oldSomIdList.addAll(removeModelOfTypeFromView(17, false));
		oldSomIdList.addAll(removeModelOfTypeFromView(14, false));
		loadOperationStepStateToCurrentDataRecursively(m_rootSegment,cimOpStep,oldSomIdList, false);
		
		// Listeners are refreshed once here, since the recursive load passes false for refreshing.
		m_ActionController.fireModelsChangedEvent();
		m_rootSegment.refreshListeners();
	}
	
	/**
	 * removes surgical splint surface overlays from view
	 */
	public LinkedList<SurfaceOverlayModel> removeSurgerySplintFromView(boolean updateView)
	{
		// Type 10 models are collected first and removed afterwards, so the action controller's
		// map is not changed while it is being iterated.
		HashMap<Integer, SurfaceOverlayModel> somsMap = m_ActionController.getSurfaceOverlayModels();
		LinkedList<SurfaceOverlayModel> oldSomIdList = new LinkedList<SurfaceOverlayModel>();
		if(somsMap != null && somsMap.values() != null)
		{
			for(SurfaceOverlayModel som : somsMap.values())
			{
				if(som.getSurfaceOverlay().getType() == 10)
				{
					oldSomIdList.add(som);
					RxLogWriter.LOG.debug("DEBUG: Removing previous splint from view: "+som.getId());
				}
			}
		}
		for(SurfaceOverlayModel oldSom : oldSomIdList)
		{
			m_ActionController.removeSurfaceOverlay(oldSom, updateView);
		}
		
		return oldSomIdList;
	}
	
	/**
	 * removes selected surface overlay type from view
	 */
	public LinkedList<SurfaceOverlayModel> removeModelOfTypeFromView(int modelType, boolean refresListeners)
	{
		// Collects the models of modelType first and removes them afterwards, passing
		// refresListeners to each removal.
		HashMap<Integer, SurfaceOverlayModel> somsMap = m_ActionController.getSurfaceOverlayModels();
		LinkedList<SurfaceOverlayModel> oldSomIdList = new LinkedList<SurfaceOverlayModel>();
		if(somsMap != null && somsMap.values() != null)
		{
			for(SurfaceOverlayModel som : somsMap.values())
			{
				if(som.getSurfaceOverlay().getType() == modelType)
				{
					oldSomIdList.add(som);
					RxLogWriter.LOG.debug("DEBUG: Removing previous motel of type '"+modelType+"' from view: "+som.getId());
				}
			}
		}
		for(SurfaceOverlayModel oldSom : oldSomIdList)
		{
			m_ActionController.removeSurfaceOverlay(oldSom, refresListeners);
		}
		return oldSomIdList;
	}
	
	/**
	 * loads the matrices and models of the operation step counterpart to the segment and its child segments
	 * @param segment
	 * @param cimOpStepCounterpart
	 */
	private void loadOperationStepStateToCurrentDataRecursively(CBoneSegment segment, CImage cimOpStepCounterpart, LinkedList<SurfaceOverlayModel> oldSomIdList, boolean refreshListeners)
	{
		//################ BEGIN MATRIX LOAD ###################
		boolean segmentNodeMatrixWasFound = false;
		Matrix4d mandibleRotation = null;
		
		for (CRxMatrix4d mat : cimOpStepCounterpart.getCRxMatrices())
		{
			if (mat == null)
			{
				continue;
			}
			
			// A type 8 matrix is kept aside and used only on a type 7 segment; type 6 matrices are
			// ignored; every other matrix is copied onto the segment under its own type, and a
			// type 5 matrix counts as the segment's position.
			if (mat.isType(8))
			{
				if (segment.getType() == 7)
				{
					//rotate mandible with this matrix
					mandibleRotation = mat.getMatrix();
					segmentNodeMatrixWasFound = true;
				}
				else
				{
					RxLogWriter.LOG.debug("UNEXPECTED: Mandible rotation matrix was found but segment type does not match: "+segment.getType());
				}
			}
			else if(mat.isType(6)){
				RxLogWriter.LOG.debug("Skip reading head orientation from intial position");
			}
			else
			{
				segment.setMatrixOfType(new Matrix4d(mat.getMatrix()), mat.getRxMatrix().getMatrixType());
				if (mat.isType(5))
				{
					segmentNodeMatrixWasFound = true;
				}
			}
			
		}
		
		// mandible rotation is applied after the other matrices
		if (mandibleRotation != null)
		{
			if (segment.getType() == 7)
			{
				// loadMandibleRotationFromOpStep builds a new rotation entity, replacing any
				// earlier one, so later rotateAroundAxis calls work from this step's mandible.
				loadMandibleRotationFromOpStep(segment, mandibleRotation);
				
				segmentNodeMatrixWasFound = true;
			}else{
				RxLogWriter.LOG.error("Exception loading mandible rotation: segment type  "+segment.getType());
			}
		}
		
		//################ END MATRIX LOAD ###################
		
		// put back to identity if no segment matrix was found
		if(!segmentNodeMatrixWasFound){
			Matrix4d zeroPos = new Matrix4d();
			zeroPos.setIdentity();
			segment.setMatrixOfType(zeroPos, 5);
		}
		
		// Remove previous models from segment
		if(segment.getType() == 7){
			// The mandible's counterpart becomes the image that rotateAroundAxis writes its type 8
			// matrix to.
			m_selectedOperationStepMandible = cimOpStepCounterpart;
		}
		// Old models are matched by overlay id against the model id and removed through the
		// iterator, so the list can change during the loop.
		for(SurfaceOverlayModel oldSom : oldSomIdList){
			LinkedList<CSurfaceOverlay> overlays = segment.getCSurfaceOverlays();
			Iterator<CSurfaceOverlay> iter = overlays.iterator();
			while(iter.hasNext()){
				CSurfaceOverlay csurfToRemove = iter.next();
				if(csurfToRemove.getSurfaceOverlay().getSurfaceOverlayID() == oldSom.getId()){
					RxLogWriter.LOG.debug("Successfully unloaded som from segment: "+oldSom.getId());
					iter.remove();
				}
			}
			segment.removeListenerObject(oldSom);
		}
		
	
		//load possible splint or tissue simulation from counterpart
		for (CSurfaceOverlay cso: cimOpStepCounterpart.getActiveCSurfaceOverlays())
		{
			if(cso.getType() == 10 || 
					cso.getType() == 16 ||
					cso.getType() == 17 ||
					cso.getType() == 14)
			{
				RxLogWriter.LOG.debug("Loading splint or tissue simulation to view: "+cso.getId() + " - " + cso.getType());
				
				cso = loadVerticesFromFile(cso);
				
				cso.setBelongsToRoot(false);
			
				//load colors to managed set also
				float[] surfaceColors = cso.getSurfaceColorsF();
				// Without per vertex colours, one RGB triple of the overlay colour is written per
				// vertex; 9 float coordinates for 3 vertices give 9 colour values.
				if (surfaceColors == null || surfaceColors.length < 1)
				{
					float[] vertices_f = cso.getVerticesF();
					surfaceColors = new float[vertices_f.length]; // color n indices for each vertex
					
					Color3f surfaceColor = new Color3f(cso.getColor());
					
					for (int i = 0; i < surfaceColors.length / 3; i++)
					{
						surfaceColors[3 * i] = surfaceColor.x;
						surfaceColors[3 * i + 1] = surfaceColor.y;
						surfaceColors[3 * i + 2] = surfaceColor.z;
						
					}
					cso.setSurfaceColorsF(surfaceColors);
				}//if
				
				SurfaceOverlayModel surfModel = m_RendererPanel.addSurfaceOverlayModelToView(segment, cso, refreshListeners, true);
				
				//In surgery add listener to segment mover enabling SOM to be updated to new location
				segment.addListenerObject(surfModel);
			}
		}
		
		cimOpStepCounterpart.getStringAttrib(1801);
		
		// Sub segments are matched by image ids: the counterpart's first type 2 group lists its
		// sub segment images, each child's type 3 groups list the step images made from it, and
		// the first positive id found in both is the child's counterpart.
		CImageGroup counterPartGroup = cimOpStepCounterpart.getFirstImageGroupByType(2);
		if (counterPartGroup == null)
		{
			RxLogWriter.LOG.debug("Debug: No sub group was found for segment: "+segment.getImageID()+ " -> This is normal");
			return;
		}

		int[] counterpartSubSegmentIds = counterPartGroup.getSubImageIds();
				
		for (CBoneSegment subSegment: segment.getChildSegments(true))
		{
			//pick up the right matching opstep of subsegment
			LinkedList<CImageGroup> opStepGroups = subSegment.getImageGroupsByType(3);
			int counterpartSubsegmentId = 0;
			for (CImageGroup opStepGroup : opStepGroups)
			{
				int[] counterpartIds = opStepGroup.getSubImageIds();
				for (int counterpartSubId : counterpartSubSegmentIds)
				{
					for (int counterpartId : counterpartIds)
					{
						if (counterpartSubId > 0)
						{
							if (counterpartSubId == counterpartId)
							{
								counterpartSubsegmentId = counterpartSubId;
								break;
							}//if
						}
					}//for
					if (counterpartSubsegmentId > 0)
					{
						break;
					}
				}//for
				if (counterpartSubsegmentId > 0)
				{
					break;
				}
			}//for
			
			// Each matched counterpart is loaded from the server and processed recursively; an
			// unmatched child keeps its current matrices and models and is logged.
			if (counterpartSubsegmentId > 0)
			{
				RxLogWriter.LOG.debug("Matching counterpartSubsegmentId was found: "+counterpartSubsegmentId);
				try
				{
					ImageInfo imInfo = new ImageInfo();
					imInfo.setImageID(counterpartSubsegmentId);
					
					CImage subSegmentCounterpartCim = m_ImagingProxy.getCImage(imInfo,false,false);
					loadOperationStepStateToCurrentDataRecursively(subSegment, subSegmentCounterpartCim, oldSomIdList, refreshListeners);
				} catch (Exception e)
				{
					RxLogWriter.LOG.catching( e);
				}
			}
			else
			{
				RxLogWriter.LOG.error("Unexpected: Matching counterpartSubsegmentId was NOT FOUND for segment: "+subSegment.getImageID());
			}
		}//for rescursive child segmnets
	
	}
	
	/**
	 * Prefers the stored vertices file through the imaging proxy, falls back to parsing the
	 * original STL file, and otherwise leaves the overlay as it is; load failures are only logged,
	 * so the returned overlay may lack geometry.
	 */
	private CSurfaceOverlay loadVerticesFromFile(CSurfaceOverlay cso){
		String origpath = cso.getSurfaceOverlay().getOriginalFile();
		String verticesPath =  cso.getSurfaceOverlay().getVerticesFile();
		if (verticesPath != null && !verticesPath.isEmpty())
		{
			try {
				cso = m_ImagingProxy.loadBinaryData(cso);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		else if (origpath != null && !origpath.isEmpty()){
			RxLogWriter.LOG.debug("Load overlay data from original file:  "+origpath);
			byte[] stlBytes = m_ImageController.getBinaryFileBytes(origpath);
			STLObjectJ3D stlo = new STLObjectJ3D(stlBytes, cso.getColor());
			GeometryInfo gi = stlo.getGeometryInfo();
			
			try {
				Point3f[] vertices = gi.getCoordinates();
				int[]	 indices  = gi.getCoordinateIndices();
				float[] verticesf = RxMeshTools.convertPoint3fToFloatArray(vertices);
			
				cso.setVertices(vertices);
				cso.setVerticesF(verticesf);
				cso.setAllIndices(indices);
			}catch (Exception ee)
			{
				RxLogWriter.LOG.error("Failed to store indices and vertices!");
				RxLogWriter.LOG.catching(ee);
			}
		}
		else {
			RxLogWriter.LOG.info("EXCEPTION: Failed to load overlay data, both vertices path and original file path missing.");
		}
		
		return cso;
	}
	
	public void deleteSegmentsRecursively(CImage cimage)
	{
		SurgeryOperators.deleteSegmentsRecursively(cimage, m_ImagingProxy);

	}
	
	/**
	 * The root segment is passed as the owner of the group reference.
	 */
	public void deleteOpStepGroupReference(CImage cim)
	{
		SurgeryOperators.deleteOpStepGroupReference(m_rootSegment, cim);
	}
	

	
	/**
	 * Returns the server's stored overlay, or the unchanged input when the upsert throws.
	 */
	public CSurfaceOverlay insertNewSurfaceOverlay(CSurfaceOverlay cSurfaceOverlay)
	{
		try {
			cSurfaceOverlay = m_ImageController.getImagingProxy().upsertCSurfaceOverlay(cSurfaceOverlay, true);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		return cSurfaceOverlay;
	}
	
	/**
	 * Takes dental model, roots and nerve annexes of this segment only; limitType 0 accepts every
	 * overlay type, any other value only that type. Returns the overlays the segment reported as
	 * removed.
	 */
	public ArrayList<CSurfaceOverlay> removeSegmentModelsFromView(CBoneSegment segment, int limitType, boolean refreshImplantPlanModelListeners)
	{
		ArrayList<CSurfaceOverlay> updatedCSOs = new ArrayList<>();
		
		ArrayList<ISegmentTreeElem> oldElements = segment.getChildren();
		if (oldElements != null && !oldElements.isEmpty()) {
			for (ISegmentTreeElem elem : oldElements) {
				if (elem instanceof SegmentAnnex) {
					SegmentAnnex annex = (SegmentAnnex)elem;
					if ( annex.getType().equals(SegmentAnnex.Type.DENTAL_MODEL) ||
							annex.getType().equals(SegmentAnnex.Type.ROOTS) ||
							annex.getType().equals(SegmentAnnex.Type.NERVE)
							)
					{
						CSurfaceOverlay cso = annex.getSurfaceOverlay();
						if (cso != null) {
							
							//leaves off other types of segment model data
							if(limitType != 0){
								if(cso.getType() != limitType)
									continue;
							}
							
							RxLogWriter.LOG.debug("Removing old model from parent segment and from the plan, id "+cso.getId()+", type "+cso.getType());
							
							
							boolean updatedCSO = removeSegmentModelsFromView(segment, cso, refreshImplantPlanModelListeners);
							if(updatedCSO) {
								updatedCSOs.add(cso);
							}
						}
						else{
							RxLogWriter.LOG.debug("Exception: removing dental model: moved/new cso was empty for segment: "+segment.getImageID());
						}
					}
				}//if SegmentAnnex
			}//for
		}
		
		return updatedCSOs;
	}
	
	/**
	 * removes the model from the view and from the segment
	 * @param refreshImplantPlanModelListeners 
	 */
	public boolean removeSegmentModelsFromView(CBoneSegment segment, CSurfaceOverlay cso, boolean refreshImplantPlanModelListeners)
	{
		HashMap<Integer, SurfaceOverlayModel> somsMap = m_ActionController.getSurfaceOverlayModels();
		SurfaceOverlayModel oldSom = null;
		if(somsMap != null && somsMap.values() != null)
		{
			for(SurfaceOverlayModel som : somsMap.values())
			{
				// A plan model matches when its overlay equals cso or shares its id; the first
				// such model is removed from the view.
				if(som.getSurfaceOverlay().equals(cso) || som.getId() == cso.getId())
				{
					oldSom = som;
					break;
				}
			}
		}
		if(oldSom != null)
		{
			m_ActionController.removeSurfaceOverlay(oldSom, refreshImplantPlanModelListeners);
		}
		
		boolean updatedCSO = segment.removeSurfaceOverlay(cso, false);
		if (segment != null){
		    segment.removeListenerObject(oldSom);
		}
		
		return updatedCSO;
	}
	
	/**
	 * Requires a loaded root; true when the root owns at least one type 3 image group.
	 */
	public boolean doOperationStepsExist()
	{
		LinkedList<CImageGroup> opStepImageGroups = m_rootSegment.getImageGroupsByType(3);
		
		return (opStepImageGroups != null && !opStepImageGroups.isEmpty());
	}
	
	public void deleteAllOperationSteps(CImage segment)
	{
		SurgeryOperators.deleteAllOperationSteps(segment, m_ImagingProxy, m_App.getCurrentPatient());
	}
	
	/**
	 * Static variant taking the proxy, patient and user from the application, usable without a
	 * container.
	 */
	public static void inactivateAllOperationSteps(CImage segment, IRxApplication app)
	{
		SurgeryOperators.inactivateAllOperationSteps(segment, app.getImagingProxy(), app.getCurrentPatient(), app.getCurrentUser());
	}
	
	public void inactivateSurgerySegmentsRecursively(CImage cimage) throws RemoteException, Exception
	{
		SurgeryOperators.inactivateSurgerySegmentsRecursively(cimage, m_ImagingProxy, m_App.getCurrentUser());
	}
	
	public static void inactivateSurgerySegmentsRecursively(CImage cimage, IRxApplication app) throws RemoteException, Exception
	{
		SurgeryOperators.inactivateSurgerySegmentsRecursively(cimage, app.getImagingProxy(), app.getCurrentUser());
	}
	
	/**
	 * newValue is scaled by 0.1 and then by pi / 360, so 100 gives 10 and then about 0.0873 as the
	 * value passed to the axis. The matrix is stored as type 8 on the mandible step, newValue as
	 * attribute 1805 on the selected step, and the mandible segments are rotated.
	 */
	public void rotateAroundAxis(RotationAxis mandibleRotationAxis, double newValue)
	{
		double angle = 0.1*newValue;
		//transfer to dangle and to radians
		double dAngle = angle /360D*Math.PI;
		
		// Created lazily around the type 7 segment; it stays until loadSurgeryData, resetData or
		// loadMandibleRotationFromOpStep replaces it.
		if (m_mandibleRotationEntity == null)
		{
			//init the segment rotation matrixes
			CBoneSegment mandible = cephContainer_.getSpecificSegment(7);
			
			ArrayList<CBoneSegment> mandibleSegments = new ArrayList<>();
			mandibleSegments.add(mandible);
			
			m_mandibleRotationEntity = new SegmentRotationEntity(mandibleSegments);
		}
			
		
		//cancels rotation if it wasnt inited properly
		if (mandibleRotationAxis != null && mandibleRotationAxis.isEnabled())
		{
			Matrix4d rotation = mandibleRotationAxis.getRotationAroundRotationAxis( dAngle);

			CImage opStepMandible = getOpStepMandibleCImage();
			// Without a mandible step the rotation is still applied to the segments but not
			// recorded in any step.
			if (opStepMandible != null)
			{
				opStepMandible.setMatrixOfType(rotation, 8);	
				
				m_selectedOperationStepCImage.replaceAttribute(1805, newValue);
			}
			//rotate the parent with reference to the axis
			m_mandibleRotationEntity.rotateAroundAxis(rotation);
		}
		else
		{
			RxLogWriter.LOG.error("rotateAroundAxis: cannot rotate, axis info missing...");
		}
	}
	
	/**
	 * applies the stored mandible rotation of an operation step
	 * 
	 * @param mandible
	 */
	public void loadMandibleRotationFromOpStep(CBoneSegment mandible, Matrix4d rotation)
	{	
		// Replaces the rotation entity with one built around mandible and applies the stored
		// rotation; a null argument leaves the existing entity.
		if (mandible != null && rotation != null){
			ArrayList<CBoneSegment> mandibleSegments = new ArrayList<>();
			mandibleSegments.add(mandible);
			m_mandibleRotationEntity = new SegmentRotationEntity(mandibleSegments);
			m_mandibleRotationEntity.rotateAroundAxis(rotation);
		}else{
			RxLogWriter.LOG.debug("loadMandibleRotationFromOpStep, nothing to load");
		}
	}
	
	/**
	 * ProModel import of STL files to the target segment
	 */
	public SurfaceOverlayModel importProModelDataToSurgeryPlan(Component parent, CBoneSegment targetSegment)
	{
		// Each chosen STL file is imported into the selected operation step and only the last
		// file's model is returned; read or import errors are printed and the loop goes on, and
		// unreadable files reach importExternalSTL with null bytes, which gives null.
		SurfaceOverlayModel surfModel = null;
		RxFileFilter ff = new RxFileFilter(new String[]{"stl"});
		
		File importDir = null;
		if(m_PreviousDir != null)
			importDir = new File(m_PreviousDir);
		
		File[] files = UITools.openFileChooser(parent, ff, importDir, "ProModel Import", RxText.L_OPEN, true, true,false, false, false);
		if (files != null && files.length > 0){
			m_PreviousDir = files[0].getParent();
			
			for(File f : files) {
				
				if(f!=null) {
								
					String name = f.getName();
					
					RxLogWriter.LOG.debug(name);
					
					try
					{
						byte[] stlBytes = null;
						try
						{
							stlBytes = FileTools.readAsBytes(f.getAbsolutePath());
						}catch (Exception ex){
							ex.printStackTrace(System.out);
						}
						
						surfModel = importExternalSTL(stlBytes, DEFAULT_COLOR, name, null, targetSegment);
					}
					catch (Exception ex)
					{
						ex.printStackTrace(System.out);
					}
				}
			}//for (Files)
		}
		return surfModel;
	}
	
	
	
	/**
	 * Stores cSurf as a model of surfaceOverlayType in the selected operation step and shows it on
	 * targetSegment; vertices and indices are required. With no selected step the overlay is still
	 * retyped, renamed and given a new id, but nothing is stored and null is returned.
	 */
	public SurfaceOverlayModel saveTissueSimulationToOpStep(CSurfaceOverlay cSurf, int surfaceOverlayType, String modelNameBase, boolean addTimeStampToName, CBoneSegment targetSegment ) {
		
		SurfaceOverlayModel surfModel = null;
		if(cSurf!=null && cSurf.getVerticesF()!=null && cSurf.getAllIndices() != null) {
			cSurf.getSurfaceOverlay().setOverlayType(surfaceOverlayType);
			
			cSurf.getSurfaceOverlay().setModel(ResImg.L_DENTAL_MODEL);
			cSurf.setId(SurgeryOperators.getNewId());
			
			String name = modelNameBase;
			if (addTimeStampToName){
				// Base Sim with addTimeStampToName gives Sim followed by the date string, an
				// underscore and the time string.
				name = modelNameBase + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString();
			}
			cSurf.getSurfaceOverlay().setCommentText(name);
			
			cSurf.setVisible(true);
			cSurf.setBelongsToRoot(false);
			
			Matrix4d orientation_matrix = cephContainer_.getHeadOrientationInWorld();
			if (orientation_matrix != null){
				orientation_matrix.invert();
			}
			
        	CImage selectedOpStepCImage = getSelectedOpStepCImage();
        	if (selectedOpStepCImage != null) {
        		
        		// Types 16 and 17 replace earlier models: older active ones of the same type in
        		// the step are deleted on the server, and their views are removed and detached
        		// from targetSegment before the new one is saved.
        		if (surfaceOverlayType == 17 || surfaceOverlayType == 16) {
        			try {
        				// Mark the old models of this type as deleted and remove them from view
        				LinkedList<CSurfaceOverlay> existingModels = selectedOpStepCImage.getActiveCSurfaceOverlays();
        				if (existingModels != null && !existingModels.isEmpty()){
        					for(CSurfaceOverlay cso : existingModels){
        						if (cso != null && cso.getType() == surfaceOverlayType){
        							RxLogWriter.LOG.info("Generate splint: inactivating the old simulation: "+cso.getId());
        							cso.delete();
        							getImagingProxy().upsertCSurfaceOverlay(cso, false);
        						}
        					}
        				}
        				LinkedList<SurfaceOverlayModel> oldSomIdList = removeModelOfTypeFromView(surfaceOverlayType, true);
        				for(SurfaceOverlayModel oldSom : oldSomIdList){
        					targetSegment.removeListenerObject(oldSom);
	        			}
	        				
	            		
        			}catch(Exception e) {
        				RxLogWriter.LOG.catching(e);
        			}
        		}
        		
            	try{
	            	// The vertices file is saved under the step image with scale 1.0 and its path
	            	// becomes the original file, so loadVerticesFromFile can reload it later; a
	            	// failed save is logged and the overlay is still added to the step and the
	            	// view.
	            	String modelFilePath = SegmentTreeDataPersistence.saveVerticesFileToDb(m_App.getImagingProxy(), selectedOpStepCImage, cSurf,0, 1.0 /* localScaleFactor*/);
	            	RxLogWriter.LOG.debug("Model of type "+surfaceOverlayType+" saved to "+modelFilePath);
	            	cSurf.getSurfaceOverlay().setOriginalFile( modelFilePath );
	            	cSurf.setImageID(selectedOpStepCImage.getImageID());
	            	
	            	cSurf = insertNewSurfaceOverlay(cSurf);
            	} catch (Exception e) {
            		RxLogWriter.LOG.catching(e);
            	}
            	selectedOpStepCImage.addSurfaceOverlay(cSurf);
            	surfModel = m_RendererPanel.addSurfaceOverlayModelToView(targetSegment, cSurf, true, true);
            	
            	//In surgery add listener to segment mover enabling SOM to be updated to new location
				targetSegment.addListenerObject(surfModel);
				
            	targetSegment.refreshListeners();
        	}
        	
        	
		}        
                                      
		return surfModel;
	}
	
	/**
	 * Colour argument used by importProModelDataToSurgeryPlan; importExternalSTL colours the
	 * overlay with COLOR_PROMODEL_IMPLANT.
	 */
	public static int DEFAULT_COLOR = 8421616;
	
	/**
	 * Parses STL bytes into a locked, visible type 14 overlay, moves the vertices into data
	 * position space using the type 1 segment, and stores it in the selected operation step
	 * through saveTissueSimulationToOpStep. Null bytes are only logged and give null.
	 */
	public SurfaceOverlayModel importExternalSTL(byte[] stlbytes,
			int color, String name, Matrix4d matrix, CBoneSegment targetSegment)
	{
		SurfaceOverlay surf = new SurfaceOverlay();
			
		SurfaceOverlayModel surfModel = null;
		
		surf.setOverlayType(14);

		surf.setModel(ResImg.L_DENTAL_MODEL);
		
		CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
		csurf.setVisible(true);
		csurf.setLocked(true);
		
		csurf.setColor(SurgeryConstants.COLOR_PROMODEL_IMPLANT);
		
		if (matrix != null) {
			csurf.setMatrix(matrix, 1);
		}
		
		// Placement always uses the type 1 segment, whose depth also sets the last slice index for
		// the mesh conversion.
		CBoneSegment rootSegment = cephContainer_.getSpecificSegment(1);
		
		if(stlbytes != null)
		{
			double pixelSize = m_ImageController.getPixelSizeMM();
			int zSize = rootSegment.getSizeZ();
			
            SurfaceOverlayModel surfModelForInit = new SurfaceOverlayModel(csurf, pixelSize);
            
            STLObjectJ3D stlo = new STLObjectJ3D(stlbytes,SurgeryConstants.COLOR_PROMODEL_IMPLANT, false);
			Point3f[] vertices = stlo.getVerticesPoint3f();
			
			vertices = turnVerticesToDataPosition(rootSegment, vertices);
			
			stlo.createGeometry(vertices, false);
			surfModelForInit.getSurfaceOverlay().setVerticesF(stlo.getVerticesF());
			surfModelForInit.getSurfaceOverlay().setAllIndices(stlo.getIndices());
			
			int surfInt = OverlayPlanModel.getNewId();
			surfModelForInit.setDataDimensions(m_ImageController.getSizeX(),m_ImageController.getSizeY(),m_ImageController.getSizeZ());
        	surfModelForInit.getSurfaceOverlay().getSurfaceOverlay().setSurfaceOverlayID(surfInt);
        	stlo = null;
	        
	        // The mesh object uses last slice index zSize - 1, so a segment with 300 slices passes
	        // 299.
	        MeshObject meshobj = new MeshObject(pixelSize, zSize - 1, null);
	        surfModelForInit.convertVertices(null, zSize - 1, pixelSize, meshobj, true, false);
					
	        Shape3D shape = surfModelForInit.createShape3D();
	        surfModelForInit.setInitValues(shape, meshobj);
	        surfModelForInit.set3DShape(shape);
	        
		    surfModelForInit.getSurfaceOverlay().setVertices(vertices);			    
	        
			surfModel = saveTissueSimulationToOpStep(csurf, 14, name, false, targetSegment);
			
			RxLogWriter.LOG.debug("Added ProModel model to view...");
		}
		else
		{
			
			String errMsg = "SurgeryContainer.insertSTL() - Failed to load geometry file";

			RxLogWriter.LOG.info(errMsg, true);
			RxLogWriter.LOG.error(errMsg);
		}
		
		return surfModel;
	}

	
	//transforms the vertices from head orientation space to the data position space
	private Point3f[] turnVerticesToDataPosition(CBoneSegment segment, Point3f[] vertices){
		
		//here only the central axis is needed
		AnatomicLandmark center = m_ActionController.getLandmarkOfType(AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS);
		Point3d centerInHeadOrientation = null;
		if (center.getPoint() != null) {
			centerInHeadOrientation = CephContainer.getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(center, segment, true, false);
			
		}else {
			AnatomicLandmark vol_center = m_ActionController.getLandmarkOfType(AnatomicLandmark.Type.VOLUME_CENTER);

			centerInHeadOrientation = CephContainer.getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(vol_center, segment, true, false);
			
		}
			
			//MULT CENTER POINT AND HEAD ORIENTATION
			Matrix4d centerInHeadOrientationMat = new Matrix4d();
			centerInHeadOrientationMat.setIdentity();
			centerInHeadOrientationMat.setTranslation(new Vector3d(centerInHeadOrientation));
			
			Matrix4d headOrientation = cephContainer_.getHeadOrientationInWorld();
			if (headOrientation == null){
				headOrientation = new Matrix4d();
				headOrientation.setIdentity();
			}
			// The result is the inverted head orientation times the centre translation, so each
			// point is first shifted by the centre and then turned by the inverse orientation; a
			// missing orientation counts as identity, and then centre (10, 20, 30) moves (1, 0, 0)
			// to (11, 20, 30). Points are changed in place and the same array is returned.
			headOrientation.invert();
			headOrientation.mul(centerInHeadOrientationMat);
			
			for (Point3f pnt : vertices){
				headOrientation.transform(pnt);
			}
			
			return vertices;
	}
	
	public IImagingProxy getImagingProxy()
	{
		return m_ImagingProxy;
	}
	
	/**
	 * Always reports true.
	 */
	public boolean isAnyDataDirty()
	{
		return true;
	}
	
	/**
	 * Only stored segments with a non-empty string attribute 1 are replaced on the server, and no
	 * study is passed.
	 */
	public void replaceDicomImageData(CBoneSegment selectedSegment)
	{
		if (selectedSegment.getImageID() > 0)
		{
			String imagePath = selectedSegment.getStringAttrib(1);
			if (imagePath != null && !imagePath.isEmpty())
			{
				try
				{
					RxLogWriter.LOG.debug("'joinSubSegmentsAsOne': Replace image Data in DB...");
					CStudy cstudy = null;
					m_ImagingProxy.replaceDicomImageData(m_ImageController.getModule().getVolumeImagingServices().getPatient(), cstudy, selectedSegment);
				} catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
			else
			{
				RxLogWriter.LOG.debug("'joinSubSegmentsAsOne': Cannot replace image Data in DB, no image path available (image not saved yet? -> no need to update here)");
			}
		}
	}
	
	/**
	 * Allocates one byte per voxel of the root volume, so 400 x 400 x 300 gives 48,000,000 bytes,
	 * then lets the segment tree label voxels with bone threshold 1 and soft tissue threshold 500.
	 */
	public LabeledTissueContainer generateLabeledVolumeDataForTissueSimulation()
	{
		LabeledTissueContainer segCont = new LabeledTissueContainer();
		byte[] voxelGrid = new byte[m_rootSegment.getSizeX() * m_rootSegment.getSizeY() * m_rootSegment.getSizeZ()];
		segCont.setFullTissueArray(voxelGrid, m_rootSegment.getSizeX(), m_rootSegment.getSizeY(), m_rootSegment.getSizeZ());
		short softTissueThreshold = 500;
		short boneThreshold = 1;
		m_rootSegment.mapVoxelsInFullTissueArrayRecursively(segCont, boneThreshold, softTissueThreshold);
		return segCont;
	}
	
	public void setDownSampling(boolean value)
	{
		downSampling_ = value;
	}
	
	public void setApplyTrim(boolean value)
	{
		applyTrim_ = value;
	}
	
	public boolean getDownSampling()
	{
		return downSampling_;
	}
	
	public void setExtraSmoothing(boolean value)
	{
		extraSmoothing_ = value;
	}
	
	public boolean getExtraSmoothing()
	{
		return extraSmoothing_;
	}
	
	public void setRescaling(boolean value)
	{
		rescaling_ = value;
	}
	
	public boolean getRescaling()
	{
		return rescaling_;
	}
	
	public void setDefaultThreshold(int value)
	{
		threshold_ = value;
	}
	
	public int getThreshold()
	{
		return threshold_;
	}
	
	/**
	 * Builds a type 15 overlay named Segment from the segment's voxels within the root volume,
	 * placed at the segment's recursive corner, with its trimmed voxels and the current sampling,
	 * smoothing, rescaling and trim switches; rescaling thresholds are passed as null and the
	 * result is never root owned.
	 */
	private CSurfaceOverlay generateSegmentMesh(CBoneSegment segment, Color color, int surfaceThreshold)
	{
		short[] rescalingThresholds = null;
		if (rescaling_) {}
		CSurfaceOverlay csurf = JawSegmentationContainer.createSegmentCSurfaceOverlay(color, 15, "Segment", surfaceThreshold,
				m_rootSegment.getData(), m_rootSegment.getSizeX(), m_rootSegment.getPixelSize_mm(),
				segment.getData(), segment.getTrimmedVoxels(), segment.getSegmentCornerRecursively(),
				segment.getXS(), segment.getYS(), segment.getZS(), rescalingThresholds,
				downSampling_, extraSmoothing_, rescaling_, applyTrim_);
		csurf.setBelongsToRoot(false);
		return csurf;
	}
	
	/**
	 * Creates the view model through the renderer panel, applies the transparency and then aligns
	 * it with the segment's current surgery transform.
	 */
	private SurfaceOverlayModel createNewSurfaceOverlayModel(CBoneSegment segment, CSurfaceOverlay csurf, float transparency)
	{
		SurfaceOverlayModel surfModel = m_RendererPanel.createNewSurfaceOverlayModel(segment, csurf);
		surfModel.updateTransparency(transparency);
		surfModel.getBranchGroupSurgery();
		surfModel.updateSurgeryTransform(segment);
		return surfModel;
	}
	
	/**
	 * Old type 15 listeners and plan overlays are removed first so no earlier mesh keeps following
	 * a segment, trimming tables are refreshed for the chosen jaws, and each descendant with raw
	 * data of at least 2 by 2 gets a model. An existing surface presentation is reused; otherwise
	 * one is generated in the segment type colour or light grey.
	 */
	public void regenerateSegmentSurfaceOverlayModels(boolean applyTrimToMaxilla, boolean applyTrimToMandible, float transparency, int surfaceThreshold)
	{
		removeSegmentSurfaceOverlayModels();
		updateDentalAreaTrimmingTables(applyTrimToMaxilla, applyTrimToMandible);
		ArrayList<CBoneSegment> childSegments = getRootSegment().getChildSegmentsRecursively(true);
		for (CBoneSegment segment : childSegments)
		{
			if (segment.getRawData() != null && segment.getRawData().length > 1 && segment.getRawData()[0].length > 1)
			{
				Color c = SurgeryConstants.SegmentColorMap.get(segment.getType());
				if (c == null)
				{
					c = Color.LIGHT_GRAY;
				}
				CSurfaceOverlay csurf = segment.getSurfacePresentation();
				if (csurf == null)
				{
					csurf = generateSegmentMesh(segment, c, surfaceThreshold);
					segment.setSurfacePresentation(csurf);
					try
					{
						// A stored segment passes its image id to the newly generated surface.
						if (segment.getImageID() > 0)
						{
							csurf.setImageID(segment.getImageID());
						}
					} catch (Exception e)
					{
						e.printStackTrace(System.out);
					}
				}
				SurfaceOverlayModel model = createNewSurfaceOverlayModel(segment, csurf, transparency);
				model.setVisibility(segment.isVisible());
				m_ActionController.addSurfaceOverlay(model, false);
				segment.addListenerObject(model);
			}
		}
		m_ActionController.boneSegmentModelsChanged();
	}
	
	/**
	 * Only type 15 listener models are detached from the segments; the plan model then drops all
	 * bone segment overlays in one call.
	 */
	private void removeSegmentSurfaceOverlayModels()
	{
		ArrayList<CBoneSegment> childSegments = getRootSegment().getChildSegmentsRecursively(true);
		for (CBoneSegment segment : childSegments)
		{
			LinkedList<SurfaceOverlayModel> oldSomIdList = new LinkedList<SurfaceOverlayModel>();
			for (ISegmentChangeListener listener : segment.getListenerObjects())
			{
				if (listener instanceof SurfaceOverlayModel)
				{
					SurfaceOverlayModel som = (SurfaceOverlayModel) listener;
					if (som.getSurfaceOverlay().getType() == 15)
					{
						oldSomIdList.add(som);
					}
				}
			}
			for (SurfaceOverlayModel oldSom : oldSomIdList)
			{
				segment.removeListenerObject(oldSom);
			}
		}
		m_ActionController.getImplantPlanModel().removeBoneSegmentSurfaceOverlays();
	}
	
	/**
	 * Detaches every implant model with the given id from every descendant; collecting first keeps
	 * the listener collection unchanged while it is iterated.
	 */
	public void removeImplantModelFromSegmentListeners(int id)
	{
		ArrayList<CBoneSegment> childSegments = getRootSegment().getChildSegmentsRecursively(true);
		for (CBoneSegment segment : childSegments)
		{
			LinkedList<ImplantModel> oldIdList = new LinkedList<ImplantModel>();
			for (ISegmentChangeListener listener : segment.getListenerObjects())
			{
				if (listener instanceof ImplantModel)
				{
					ImplantModel implantModel = (ImplantModel) listener;
					if (implantModel.getId() == id)
					{
						oldIdList.add(implantModel);
					}
				}
			}
			for (ImplantModel oldModel : oldIdList)
			{
				segment.removeListenerObject(oldModel);
			}
		}
	}
	
	public void setTransparency(int value)
	{
		m_Transparency = value;
	}
	
	public int getTransparency()
	{
		return m_Transparency;
	}
	
	/**
	 * The one piece cut is also reported when a two or three piece cut exists; two and three
	 * pieces both need segments 5 and 6 and differ only in whether segment 20 exists.
	 */
	public boolean osteotomyLeFort_1_1piece_exists()
	{
		return cephContainer_.getSpecificSegment(4) != null || osteotomyLeFort_1_2piece_exists() || osteotomyLeFort_1_3piece_exists();
	}
	
	public boolean osteotomyLeFort_1_2piece_exists()
	{
		return cephContainer_.getSpecificSegment(5) != null && cephContainer_.getSpecificSegment(6) != null
				&& cephContainer_.getSpecificSegment(20) == null;
	}
	
	public boolean osteotomyLeFort_1_3piece_exists()
	{
		return cephContainer_.getSpecificSegment(5) != null && cephContainer_.getSpecificSegment(6) != null
				&& cephContainer_.getSpecificSegment(20) != null;
	}
	
	/**
	 * Needs both segments 12 and 15, while genioplasty below needs either 18 or 9.
	 */
	public boolean osteotomyRamus_exists()
	{
		return cephContainer_.getSpecificSegment(12) != null && cephContainer_.getSpecificSegment(15) != null;
	}
	
	public boolean osteotomyGenioplasty_exists()
	{
		return cephContainer_.getSpecificSegment(18) != null || cephContainer_.getSpecificSegment(9) != null;
	}
	
	/**
	 * Called after saves so the root and action controller landmark collections reflect the saved
	 * annotations.
	 */
	public void updateLandmarkReferences()
	{
		m_rootSegment.refreshAnatomicLandmarkCollection();
		m_ActionController.updateAnatomicLandmarkCollection();
	}
	
	/**
	 * Every landmark annex of that type in the tree model is removed and recreated as a new
	 * annotation on targetSegment with its image id, so several matches are all moved. When none
	 * is found, the first active root annotation whose subtype equals the landmark's annotation
	 * type is copied to the target and deleted from the root.
	 */
	public void moveLandmarkToTargetSegment(AnatomicLandmark.Type landmarkType, CBoneSegment targetSegment)
	{
		ArrayList<ISegmentTreeElem> anatomicLandmarks = m_SegmentTreeModel.getAllSegmentAnnexes(SegmentAnnex.Type.ANATOMIC_LANDMARK);
		boolean landmarkFound = false;
		for (ISegmentTreeElem elem : anatomicLandmarks)
		{
			if (elem instanceof SegmentAnnex)
			{
				SegmentAnnex annex = (SegmentAnnex) elem;
				AnatomicLandmark landmark = annex.getAnatomicLandmark();
				if (landmark != null && landmark.getType() == landmarkType)
				{
					m_SegmentTreeModel.removeNodeFromParent(elem);
					CAnnotation newAnno = landmark.createNewCAnnotation();
					targetSegment.addAnnotation(newAnno);
					newAnno.getAnnotation().setImageID(targetSegment.getImageID());
					landmarkFound = true;
				}
			}
		}
		if (!landmarkFound)
		{
			//the landmark annotation may still be stored in the root segment
			RxLogWriter.LOG.debug("DEBUG: find missing landmark anno frmo ROOT");
			CAnnotation cannoToRemoveFromRoot = null;
			for (CAnnotation canno : m_rootSegment.getCAnnotations())
			{
				if (canno.getStatus() == 1 && canno.getSubType() == landmarkType.getAnnotationType())
				{
					cannoToRemoveFromRoot = canno;
					targetSegment.addAnnotation(new CAnnotation(canno));
					break;
				}
			}
			if (cannoToRemoveFromRoot != null)
			{
				m_rootSegment.deleteAnnotation(cannoToRemoveFromRoot.getAnnotationNumber());
			}
		}
	}
	
	/**
	 * Group 11 sends a matching landmark to the maxilla and group 17 to the mandible; a type in
	 * both groups is moved twice and ends on the mandible. A landmark that moved to neither jaw
	 * goes to the root.
	 */
	public void moveLandmarkToMaxillaOrMandible(AnatomicLandmark landmark)
	{
		boolean belongsToRoot = true;
		CBoneSegment maxillaSegment = cephContainer_.getSpecificSegment(2);
		if (maxillaSegment != null)
		{
			for (AnatomicLandmark maxillaLandmark : m_ActionController.getAnatomicLandmarks(11))
			{
				if (landmark.getType() == maxillaLandmark.getType())
				{
					moveLandmarkToTargetSegment(landmark.getType(), maxillaSegment);
					belongsToRoot = false;
				}
			}
		}
		CBoneSegment mandibleSegment = cephContainer_.getSpecificSegment(7);
		if (mandibleSegment != null)
		{
			for (AnatomicLandmark mandibleLandmark : m_ActionController.getAnatomicLandmarks(17))
			{
				if (landmark.getType() == mandibleLandmark.getType())
				{
					moveLandmarkToTargetSegment(landmark.getType(), mandibleSegment);
					belongsToRoot = false;
				}
			}
		}
		if (belongsToRoot && m_rootSegment != null)
		{
			moveLandmarkToTargetSegment(landmark.getType(), m_rootSegment);
		}
	}
	
	/**
	 * Refreshing root listeners lets the slice views redraw with the new setting; a loaded root is
	 * required.
	 */
	public void setDrawSegmentSurfacesOnSlices(boolean value)
	{
		drawSegmentSurfacesOnSlices_ = value;
		m_rootSegment.refreshListeners();
	}
	
	public boolean getDrawSegmentSurfacesOnSlices()
	{
		return drawSegmentSurfacesOnSlices_;
	}
	
	public void setDrawSegmentVoxelsOnSlices(boolean value)
	{
		drawSegmentVoxelsOnSlices_ = value;
		m_rootSegment.refreshListeners();
	}
	
	public boolean getDrawSegmentVoxelsOnSlices()
	{
		return drawSegmentVoxelsOnSlices_;
	}
	
	/**
	 * Scans all plan models and keeps the last root owned overlay that matches position and
	 * parentId; its type 1 matrix is returned, or null when none matches.
	 */
	public Matrix4d getFittingMatrix(int position, int parentId)
	{
		HashMap<Integer, SurfaceOverlayModel> models = m_ImplantPlanModel.getSurfaceOverlayModels();
		Matrix4d fittingMatrix = null;
		for (Integer key : models.keySet())
		{
			CSurfaceOverlay cso = models.get(key).getSurfaceOverlay();
			if (cso.belongsToRoot() && cso.getDataPosition() == position && cso.getId() == parentId)
			{
				fittingMatrix = cso.getMatrix(1);
			}
		}
		return fittingMatrix;
	}
	
	/**
	 * Lists descendants with raw data of at least 2 by 2 and a direct annex overlay of the annex
	 * type, then the root itself under the same test; a null root gives an empty list.
	 */
	public ArrayList<CBoneSegment> getChildSegmentsWithDentalModel(CBoneSegment rootSegment, SegmentAnnex.Type type)
	{
		ArrayList<CBoneSegment> segments = new ArrayList<CBoneSegment>();
		if (rootSegment == null)
		{
			return segments;
		}
		ArrayList<CBoneSegment> childSegments = rootSegment.getChildSegmentsRecursively(true);
		for (CBoneSegment segment : childSegments)
		{
			if (segment.getRawData() != null && segment.getRawData().length > 1 && segment.getRawData()[0].length > 1)
			{
				CSurfaceOverlay cSurf = getCSurfaceOverlayOfSegment(segment, type);
				if (cSurf != null)
				{
					segments.add(segment);
				}
			}
		}
		if (rootSegment.getRawData() != null && rootSegment.getRawData().length > 1
				&& rootSegment.getRawData()[0].length > 1)
		{
			CSurfaceOverlay cSurf = getCSurfaceOverlayOfSegment(rootSegment, type);
			if (cSurf != null)
			{
				segments.add(rootSegment);
			}
		}
		return segments;
	}
	
	/**
	 * Collects every overlay in the tree that is of type 4, not root owned, not a post-op model,
	 * and at the given data position.
	 */
	public  LinkedList<CSurfaceOverlay> getJawDentalModels(int position){
		LinkedList<CSurfaceOverlay> models =new  LinkedList<CSurfaceOverlay>();
		HashMap<CSurfaceOverlay, CBoneSegment> surfaceOverlays  = m_ImageController.fetchCSurfaceOverlaysRecursively(m_rootSegment);
		
		if(surfaceOverlays.keySet() != null && surfaceOverlays.keySet().size() > 0) {
			for(CSurfaceOverlay cso : surfaceOverlays.keySet()) {
				// dental models of the segments at the given data position
				if (cso.getType() == 4 && !cso.belongsToRoot() && !cso.isPostOpDentalModel()) {
					if (cso.getDataPosition() == position) {
						models.add(cso);
					}
				}
			}
		}
		return models;
	}

	/**
	 * Static variant that starts at the given segment and uses the given image controller.
	 */
	public static  LinkedList<CSurfaceOverlay> getJawDentalModels(int position, CBoneSegment segment, ImageController m_ImageController){
		LinkedList<CSurfaceOverlay> models =new  LinkedList<CSurfaceOverlay>();
		HashMap<CSurfaceOverlay, CBoneSegment> surfaceOverlays  = m_ImageController.fetchCSurfaceOverlaysRecursively(segment);
		
		if(surfaceOverlays.keySet() != null && surfaceOverlays.keySet().size() > 0) {
			for(CSurfaceOverlay cso : surfaceOverlays.keySet()) {
				// dental models of the segments at the given data position
				if (cso.getType() == 4 && !cso.belongsToRoot() && !cso.isPostOpDentalModel()) {
					if (cso.getDataPosition() == position) {
						models.add(cso);
					}
				}
			}
		}
		return models;
	}
	
	/**
	 * True when any descendant carries attribute 263 equal to 1, as set by
	 * addUpperAndLowerJawsToSegmentTree when its flag is on; a null root or any exception gives
	 * false.
	 */
	public boolean segmentsAreFromRomexisSmart(CBoneSegment rootSegment) {
		try {
			if(rootSegment == null)
				return false;
			ArrayList<CBoneSegment> childSegments = rootSegment.getChildSegmentsRecursively(false);
			return childSegments.stream().anyMatch(x->x.getIntAttrib(263) == 1);
		}catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Each flag refreshes the trimming tables of its jaw with the shared overlap constant.
	 */
	private void updateDentalAreaTrimmingTables(boolean doMaxilla, boolean doMandible) {
		if (doMaxilla)
			TrimmingTool.updateDentalAreaTrimmingUpper(m_ActionController, SurgeryConstants.TRIMMING_OVERLAP, true);
        if (doMandible)
        	TrimmingTool.updateDentalAreaTrimmingLower(m_ActionController, SurgeryConstants.TRIMMING_OVERLAP, true);
	}
	
	/**
	 * Returns 1 when no visible active root dental model exists at position, 2 when more than one
	 * does, 3 when the segment holds no copy, 4 when the first copy's parent id is that model's
	 * id, and 5 otherwise. One visible root model with id 42 and a copy whose parent id is 42
	 * gives 4.
	 */
	public static int checkVisibleDentalModels(int position, CBoneSegment segment, ImageController imageController, ActionController actionController){
		LinkedList<CSurfaceOverlay> activeSurfaceOverlaysInSegment = getJawDentalModels(position, segment, imageController);
		List<SurfaceOverlayModel> models = actionController.getSurfaceOverlayModels().values().stream().filter(x -> x.getSurfaceOverlay().getType() == 4
        						&& x.isVisible() && x.getSurfaceOverlay().isActive()
        						&& x.getSurfaceOverlay().belongsToRoot() 
        						&& x.getDataPosition() == position).collect(Collectors.toList());
        if (models.isEmpty()) {
        	return 1;
        }
        if (models.size() > 1) {
        	return 2;
        }
        if (activeSurfaceOverlaysInSegment.size() < 1) {
        	return 3;
        }
        int parentId = activeSurfaceOverlaysInSegment.getFirst().getSurfaceOverlay().getParentID();
        if (parentId == models.get(0).getId()) {
        	return 4;
        }
        if (parentId != models.get(0).getId()) {
        	return 5;
        }
    	return -1;
	}
	
    /**
     * Copies dental models onto maxilla and mandible only when the tree has none, both jaws exist,
     * and exactly one visible, active root dental model exists at position 1 and at position 2;
     * the copies are registered without refreshing listeners and the tree is saved once.
     */
    public void addDentalModelsToSegmentsIfMissing() {
        RxLogWriter.LOG.info("addDentalModelsToSegmentsIfMissing()");

    	if (m_rootSegment == null)
    	{
    		RxLogWriter.LOG.info("No surgery data available");
            return;
    	}

    	boolean dentalModelsAdded = SegmentationUtilities.hasSegmentTreeDentalModels(m_rootSegment);
    	if(dentalModelsAdded)
    		return;
        CBoneSegment segmentMaxilla = cephContainer_.getSpecificSegment(2);
        CBoneSegment segmentMandible = cephContainer_.getSpecificSegment(7);
        if (segmentMaxilla != null && segmentMandible != null) { 
        	List<SurfaceOverlayModel> upperSurfaceModel = m_ActionController.getSurfaceOverlayModels().values().stream().filter(x -> x.getSurfaceOverlay().getType() == 4
        			&& x.isVisible() && x.getSurfaceOverlay().isActive() && x.getSurfaceOverlay().belongsToRoot() && x.getDataPosition() == 1).collect(Collectors.toList());
        	List<SurfaceOverlayModel> lowerSurfaceModel = m_ActionController.getSurfaceOverlayModels().values().stream().filter(x -> x.getSurfaceOverlay().getType() == 4
        			&& x.isVisible() && x.getSurfaceOverlay().isActive() && x.getSurfaceOverlay().belongsToRoot() && x.getDataPosition() == 2).collect(Collectors.toList());
             if (upperSurfaceModel.size() != 1 ||  lowerSurfaceModel.size() != 1) {
            	 RxLogWriter.LOG.info("Zero or too many dental models are selected ");
            	 return;
             }
        	if (upperSurfaceModel.size() == 1 &&  lowerSurfaceModel.size() == 1) {
        		RxLogWriter.LOG.info("Add Upper or lower dental models to the segments");
        		// Add dental model
        		SurfaceOverlayModel first = createCopySurfaceOverlayModel(segmentMaxilla, upperSurfaceModel.get(0).getSurfaceOverlay());
        		first.getSurfaceOverlay().setBelongsToRoot(false);
                m_ActionController.addSurfaceOverlay(first, false);
                SurfaceOverlayModel second = createCopySurfaceOverlayModel(segmentMandible, lowerSurfaceModel.get(0).getSurfaceOverlay());
                second.getSurfaceOverlay().setBelongsToRoot(false);
        		m_ActionController.addSurfaceOverlay(second, false);
        		saveDataAndUpdateReferences(); 
    		}
            else {
            	RxLogWriter.LOG.info("Upper or lower dental model is missing");
            }
        }
        else {
        	RxLogWriter.LOG.info("Segments are null");
        }
    }
    
    /**
     * Targets originalJaw, or the deepest mandible segment when it is null. First, splines with
     * negative overlay ids have the overlay with the positive id removed from the segment and the
     * plan and their id set to 0; -42 removes overlay 42.
     */
    public void addNervesToSegmentsIfMissing(CBoneSegment originalJaw) {

    	CBoneSegment targetSegment = originalJaw != null? originalJaw : getDeepestMandible();
    	if(targetSegment == null){
    		RxLogWriter.LOG.info("Mandible is null");
            return;
    	}
    	
        boolean needSave = false;
        
        HashMap<Integer, SplineModel> spline = m_ImplantPlanModel.getNerves();
        spline.values().stream().forEach(x -> {
            if (x.getSurfaceOverlayID()<0) {
                int realId = x.getSurfaceOverlayID()*-1;
                List<CSurfaceOverlay> lis = targetSegment.getCSurfaceOverlays().stream().filter(t -> t.isActive() && t.getSurfaceOverlay().getSurfaceOverlayID() == realId).collect(Collectors.toList());
                if(lis.size() > 0) {
                    targetSegment.removeSurfaceOverlay(lis.get(0), false);
                    m_ActionController.removeSurfaceOverlay(lis.get(0).getSurfaceOverlay().getSurfaceOverlayID());
                }
                x.setSurfaceOverlayID(0);
            }
        });

        HashMap<Integer, CAnnotation> nerveAnntotaions = m_ImageController.getNerveAnnotations();
        HashMap<Integer, SplineModel> splineModels = convertCannotaitonsToSplinemodels(nerveAnntotaions);
		
        try {
        	for(CAnnotation nerve : nerveAnntotaions.values()) {
	            List<CSurfaceOverlay> surfaceOverlayNerves = targetSegment.getCSurfaceOverlays().stream().filter(x -> x.isNerve()).collect(Collectors.toList());
	            // && binds tighter than ||, so a nerve is skipped when the segment already holds a
	            // nerve overlay with its id, or when its id is positive and cached as deleted or
	            // inactivated.
	            if (!surfaceOverlayNerves.isEmpty() && surfaceOverlayNerves.stream().anyMatch(x -> x.getSurfaceOverlay().getSurfaceOverlayID() == nerve.getAnnotation().getSurfaceOverlayID()) || nerve.getAnnotation().getSurfaceOverlayID()>0 && m_DeletedNerveCache.containsKey(nerve.getAnnotation().getSurfaceOverlayID())) {
	                continue;
	            }
	            SplineModel n = splineModels.get(nerve.getAnnotationNumber());
	            if (n==null) {
	                continue;
	            }
	            
				// Each nerve gets a root overlay registered with the plan and then a segment copy,
				// whose new id is written to the annotation and to the plan's nerve link.
				CSurfaceOverlay model = createNerveSurfaceOverlayModel(n.buildNerveShape());
	            
				if (n.getColor()!=null) {
					model.setColor(n.getColor());
				}
				
				if (model != null) 
				{
					if (n.getName()!=null && !n.getName().isEmpty()) {
						model.getSurfaceOverlay().setCommentText(n.getName());
					}
					
					SurfaceOverlayModel addedModel  = m_ActionController.addSurfaceOverlay(model);
					System.out.println("CREATE NERVE "+targetSegment.getName());
					CSurfaceOverlay newNerveSurfaceOverlay =  createSurgerySurfaceOverlayModels(targetSegment, addedModel.getSurfaceOverlay());
					
		          	nerve.getAnnotation().setSurfaceOverlayID(newNerveSurfaceOverlay.getSurfaceOverlay().getSurfaceOverlayID());
		          	m_ActionController.getImplantPlanModel().updateSurfaceOverlayIdToNerveAnnotation(nerve.getViewId(), newNerveSurfaceOverlay.getSurfaceOverlay().getSurfaceOverlayID());
		          	fillSettings(model, newNerveSurfaceOverlay);
		          	needSave = true;
		        }
	        }
	        // The tree is saved and the nerves reloaded once, only when at least one nerve was
	        // added.
	        if(needSave) {
	        	saveDataAndUpdateReferences();
	        	m_ActionController.getImplantPlanModel().reloadNerves();
	        }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }

    }
    

	/**
	 * Starts at the type 7 segment; a type 8 descendant is taken if one exists, with a type 10
	 * descendant preferred; without type 8 a type 19 descendant is taken. Otherwise the type 7
	 * segment itself is returned, or null when it is missing.
	 */
	public CBoneSegment getDeepestMandible() {
		CBoneSegment targetSegment = cephContainer_.getSpecificSegment(7);
    	if(targetSegment == null){
    		return null;
    	}
		ArrayList<CBoneSegment> segments = targetSegment.getChildSegmentsRecursively(true);
		List<CBoneSegment> mandibleMid = segments.stream().filter(x -> x.getType() == 8).collect(Collectors.toList());
		if(mandibleMid.size() > 0) {
			targetSegment = mandibleMid.get(0);
			List<CBoneSegment> mandibleMidUpper = segments.stream().filter(x -> x.getType() == 10).collect(Collectors.toList());
			if(mandibleMidUpper.size() > 0) {
				targetSegment = mandibleMidUpper.get(0);
			}
		}else {
			List<CBoneSegment> mandibleUpper = segments.stream().filter(x -> x.getType() == 19).collect(Collectors.toList());
			if(mandibleUpper.size() > 0) {
				targetSegment = mandibleUpper.get(0);
			}
		}
		return targetSegment;
	}
    
    /**
     * Builds spline models for annotations of type 13 or 80, skipping status 3 and those without
     * vertices; stored values are divided by 1000, so vertex (12500, 8000, 30250) becomes (12.5,
     * 8.0, 30.25) and size 2500 becomes 2.5. Without a voxel cube image holding annotations the
     * map is empty.
     */
    private HashMap<Integer, SplineModel> convertCannotaitonsToSplinemodels(HashMap<Integer, CAnnotation> nerveAnntotaions) {
    	VoxelCube voxelCube = getImageController().getVoxelCube(0);
    	HashMap<Integer, SplineModel> nerves = new HashMap<>();
    	if (voxelCube != null && 
    			voxelCube.getCImage() != null &&
    			voxelCube.getCImage().getCAnnotations() != null) {	
    		try {
    			for (CAnnotation anno : nerveAnntotaions.values()) {
    				
    			    if (anno.getAnnotation().getAnnotationType() == 13 || anno.getAnnotation().getAnnotationType() == 80) {

    			    	if(anno.getStatus() == 3) {
        	    			continue;
        	    		}
    			    	
	            		int id = anno.getAnnotationNumber();
	            		
	                	if (anno.getVertices()!=null) {
		            		// Type 80 sets the spline's last constructor flag, and the annotation
		            		// text becomes the name later used as the nerve overlay comment.
		            		SplineModel sm = new SplineModel(id, anno.getAnnotation().getAnnotationSize() / 1000f, anno.getColor(), voxelCube.getCImage().getPixelSize_mm(), true, anno.getAnnotation().getAnnotationType() == 80);
	            			
	            			sm.setDataDimensions(voxelCube.getSizeX(),voxelCube.getSizeY(),voxelCube.getSizeZ());
	            			for (AnnotationVertex vert: anno.getVertices()) {
	            				sm.add(new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0));
	            			}
	            			sm.setName(anno.getText());
	            			sm.calculateCoordinates();
	            			nerves.put(id, sm);
	                	}
						
	            	}
	        	}
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
    		return nerves;
    	}
    	return nerves;
		
    }
    
    /**
     * True when at least one segment dental model exists at position.
     */
    public boolean segmentHasDentalmodels(int position){
		LinkedList<CSurfaceOverlay> activeSurfaceOverlaysInSegment = getJawDentalModels(position);
		if(activeSurfaceOverlaysInSegment.size()>0){
			return true;
		}
		return false;
    }
    
    /**
     * Checks only the segments that getChildSegmentsRecursively(false) returns.
     */
    public boolean segmentHasJaw(CBoneSegment segment, int type) {
		return segment.getChildSegmentsRecursively(false).stream().anyMatch(x -> x.getType() == type);
	}
    
    /**
     * Nerve overlays found on the server with status 5 or 3, keyed by overlay id;
     * addNervesToSegmentsIfMissing does not create nerves again for ids listed here.
     */
    private HashMap<Integer, CSurfaceOverlay> m_DeletedNerveCache = new HashMap<Integer, CSurfaceOverlay>();
    
    // caches the inactivated and deleted nerve surface overlays, refreshed when surgery data is loaded
    private void fetchInactivatedAndDeletedNerveSurfaceOverlaysToCache() {
    	// Status 5 is queried first and status 3 only when that finds nothing, and the first match
    	// is cached; an error ends the scan and keeps what was cached so far.
    	try
    	{
    		m_DeletedNerveCache.clear();
    		HashMap<Integer, CAnnotation> nerves = m_ImageController.getNerveAnnotations();
    		for (CAnnotation n : nerves.values()) {
    			SurfaceOverlay pred = new SurfaceOverlay();
				pred.setSurfaceOverlayID(n.getAnnotation().getSurfaceOverlayID());
                pred.setStatus(5);
        		LinkedList<CSurfaceOverlay> inactivated = m_ImageController.getImagingProxy().selectCSurfaceOverlay(pred, false);
    			if(inactivated.size()>0) {
    				m_DeletedNerveCache.put(inactivated.getFirst().getId(), inactivated.getFirst());
    				continue;
    			}

    			pred = new SurfaceOverlay();
				pred.setSurfaceOverlayID(n.getAnnotation().getSurfaceOverlayID());
                pred.setStatus(3);
        		inactivated = m_ImageController.getImagingProxy().selectCSurfaceOverlay(pred, false);
    			if(inactivated.size()>0) {
    				m_DeletedNerveCache.put(inactivated.getFirst().getId(), inactivated.getFirst());
    			}
    		}
    	} catch (Exception e) {
    		RxLogWriter.LOG.catching(e);
    	}
    }
    
	public RendererPanelRT getRendererPanel() {
		return m_RendererPanel;
	}
}
