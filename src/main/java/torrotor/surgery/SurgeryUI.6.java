/*
 * Drives a Swing surgery-planning view over a 3D image: it reacts to image, action-mode and resize
 * events, loads the bone segment hierarchy for the current cube and switches renderer overlays on
 * or off as the module is entered, left or its tool state reset. Image events are dispatched by
 * id: opening a cube runs setImageVisible, which loads the root segment from surgeryContainer_,
 * attaches listeners, builds the segment tree and restores a stored or default view, while
 * clearing resets the containers and nulls m_RootSegment. The three InProgress flags are true only
 * while set, open or clear work runs and are cleared in finally blocks. Several handlers use
 * m_RootSegment and the panel fields without null checks, so they expect a root segment to have
 * been loaded first.
 */
package torrotor.surgery;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import belsatec.implant.ModelChangeListener;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.IPrintablePanel;

import ralradex.tools.RxLogWriter;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.melmetra.ViewAttrib;

public class SurgeryUI extends AbstractUI implements ModuleChangeListener,
		SliceChangeListener, ActionModeChangeListener,ModelChangeListener
{
	
	
	// UI components
	private SurgeryCenterPanel m_SurgeryCenterPanel;
	/**
	 * Starts null; the clear branch of imageChangePerformed checks it before resetImage, but the
	 * other uses do not.
	 */
	private SurgerySurfacePanel m_SurfacePanel = null;
	private SurgeryMoveModePanel m_SpinnerPanel;
	private TrimmingToolPanel m_TrimmingToolPanel;
	private AutoCutPanel m_AutoCutPanel;
	private JToggleButton m_AutocutButton;
	private JToggleButton m_AddScrewButton;
	private JToggleButton m_ButtonTrim;
	JToggleButton m_MoveModeButton;
	
	private JToggleButton m_ButtonResetMeasurements;
	private JToggleButton m_ShowRotationAxisButton;
	private JToggleButton m_ShowGridButton;
	private JToggleButton m_ShowDentalModels;
	
	private JToggleButton m_ShowSagittalButton;
	private JToggleButton m_ShowCoronalButton;
	private JToggleButton m_ShowAxialButton;
	
	
	// ui component size in pixels
	int m_CenterPanelWidth = 0;
	int m_CenterPanelHeight = 0;
	
	/**
	 * Root of the bone segment hierarchy, assigned by setImageVisible and set back to null when an
	 * image is cleared; reloadSegmentListeners logs an error and returns while it is null.
	 */
	private CBoneSegment m_RootSegment;
	
	// Surgery segment container
	private SurgeryContainer surgeryContainer_;
	
	/**
	 * Created on the first axis update and reused afterwards.
	 */
	private RotationAxis mandibleRotationAxis_;
	
	/**
	 * Created once, on the first setImageVisible that loads a root, and reinitialized on every
	 * later load.
	 */
	private SegmentTreePanel segmentTreePanel_ = null;
	
	/**
	 * These flags are true only while setImageVisible, the open branch or the clear branch is
	 * running.
	 */
	boolean setImageInProgress = false;
	boolean openImageInProgress = false;
	boolean clearImageInProgress = false;
	
	/**
	 * Reassigned from segmentTreePanel_ each time an image is set.
	 */
	public SegmentTree m_SegmentTree;
	
	private JCheckBox downSamplingCheckBox_;
	
	/**
	 * Removal is queued with invokeLater, so it runs on the Swing event thread after the current
	 * events finish; m_SurfacePanel must be non-null by then.
	 */
	public void closeCanvases() {
		SwingUtilities.invokeLater(new Runnable() { 
            public void run() {
                   m_SurfacePanel.removeCanvas();
            }
		});
	}
	
	/**
	 * Shows the ceph points and hides the root points; when an image opens, leaveSurgeryModule
	 * runs right after this and hides the ceph points again.
	 */
	private void resetSurgeryModule() {
		setVisibilityOfCephPoints(true);
		m_Controller.setShowRootPoints(false);
	}
	
	/**
	 * Copies the current toggle-button states into the renderer overlays, then regenerates the
	 * surface models and fires model changes so listeners see the new state; only the last overlay
	 * call passes true as its second argument.
	 */
	private void setSurgeryModule() {
		m_Controller.setShowRootPoints(false);
		m_RendererPanel.hideProfaces(true);
		m_RendererPanel.setShowRotationAxis(m_ShowRotationAxisButton.isSelected(),false);
		m_RendererPanel.setShowSurgicalPlanes(m_AutocutButton.isSelected(),false);
		m_RendererPanel.setShowSurgicalRotationCenter(m_MoveModeButton.isSelected(),true);
		m_RendererPanel.setShowMeasurementGrid(m_ShowGridButton.isSelected());
		m_Controller.getSurfaceController().updateSurfaceModels();
		
		m_Controller.fireModelChanges();
		
	}
	
	/**
	 * Autocut mode is closed before the overlays are switched off, and the slider and renderer
	 * values are pushed back before the view operations update.
	 */
	private void leaveSurgeryModule() {
		if(m_AutocutButton.isSelected()) {
			m_AutoCutPanel.closeAutoCutMode();
			m_AutocutButton.setSelected(false);
		}
		m_AddScrewButton.setSelected(false);
		updateRendSliderValues();
		updateRendValues();
		m_RendererPanel.updateViewOperations();
		m_Controller.setShowRootPoints(false);
		m_Controller.setShowCephPoints(false,true);
		m_RendererPanel.hideProfaces(false);
		m_RendererPanel.setShowRotationAxis(false,false);
		m_RendererPanel.setShowSurgicalPlanes(false,false);
		m_RendererPanel.setShowSurgicalRotationCenter(false,true);
		m_RendererPanel.setShowMeasurementGrid(false);
		m_Controller.getSurfaceController().updateSurfaceModels();
		
		m_Controller.fireModelChanges();
		
	}
	
	/**
	 * Puts the tools into a neutral state before a surgery tool is chosen: measuring is stopped,
	 * the trimming result is committed with onOK before its defaults are restored, autocut is
	 * closed and every tool button is deselected. Afterwards syrgerModeBtn, if non-null, takes
	 * setSelected; for example, resetSurgeryMode(m_ButtonTrim, true) clears all the tools and then
	 * reselects only the trim button. Zoom mode is switched on last.
	 */
	private void resetSurgeryMode(AbstractButton syrgerModeBtn, boolean setSelected) {
		m_CephMeasPanel.setVisible(false);
		m_ShowDentalModels.setEnabled(true);
		m_SurfacePanel.setLengthMeasuringMode(false);
		m_SurfacePanel.setAngleMeasuringMode(false);
		
		m_ButtonMeasureLength.setEnabled(true);
		m_ButtonMeasureAngle.setEnabled(true);
		m_ButtonResetMeasurements.setEnabled(true);


		if(m_TrimmingToolPanel.isVisible()) {
			m_TrimmingToolPanel.onOK();
			m_TrimmingToolPanel.setDefaults();
			m_TrimmingToolPanel.setVisible(false);
		}
		
		disableSegmentTreeSelectionListener();
		
		// The renderer goes back to surface segments before autocut is closed, and switching to
		// voxel rendering is disallowed first.
		setCorrectRenderingPanel(RendererPanelRT.SHOW_SURFACE_SEGMENTS);
		if(m_AutoCutPanel.isVisible()) {
			m_SurfacePanel.allowSwitchingToVoxelRendering(false);
			m_AutoCutPanel.closeAutoCutMode();
		}
		
		m_SpinnerPanel.setVisible(false);
		
		m_ButtonTrim.setSelected(false);
				
		m_AddCephPointButton.setSelected(false);

		m_MoveModeButton.setSelected(false);
		m_AutocutButton.setSelected(false);
		
		m_Controller.setAutoSelectEnabled(true);
		m_Controller.resetGUIMode(getUIKey());
		m_Controller.setDefaultEditState(getUIKey());
		m_RendererPanel.setShowSurgicalRotationCenter(false,false);
		if(null!=syrgerModeBtn)syrgerModeBtn.setSelected(setSelected);
		m_Controller.setZoomMode(getUIKey(), true);
	}
	
	/**
	 * 
	 * @param tool
	 * @return true if modules segmented jaws and upper and lower model exists
	 */
	private boolean checkIfInitIsDone(String tool) {
		// Both checks run before any early return, so the message can report each requirement;
		// with models present but jaws missing, the jaws line shows T_SURGERY_MISSING and the
		// models line shows T_SURGERY_EXISTS. The message dialog blocks until it is dismissed, and
		// then false is returned.
		boolean upperAndLowerModelsExists = checkIfUpperAndLowerModelsExists();
		boolean upperAndLowerJawsExists = checkIfUpperAndLowerJawsSegmented();
		
		
		if (upperAndLowerModelsExists && upperAndLowerJawsExists) return true;
		
		String segmentedJaws = (upperAndLowerJawsExists ? ResImg3D.T_SURGERY_EXISTS : ResImg3D.T_SURGERY_MISSING);
		String upperAndLowerModels = (upperAndLowerModelsExists ? ResImg3D.T_SURGERY_EXISTS : ResImg3D.T_SURGERY_MISSING);
		String message = ResImg3D.MSG_SURGERY_IN_ORDER_TO + " " + tool + " " + ResImg3D.MSG_SURGERY_MUST_HAVE + ": " + '\n' 
				+ "        - " + ResImg3D.MSG_SURGERY_SEGMENTED_JAWS + ": " + segmentedJaws + '\n'
				+ "        - " + ResImg3D.MSG_SURGERY_UPPER_AND_LOWER_MODELS + ": " + upperAndLowerModels + '\n'
				+ '\n' + ResImg3D.MSG_SURGERY_PLEASE_RETURN + ".";
		JOptionPane.showMessageDialog(getWindowGlueOwner(), message, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
		return false;
	}
	
	/**
	 * Scans every surface overlay found below m_RootSegment and counts only type 4 overlays that
	 * neither belong to the root nor are post-op models. The result is true only when both data
	 * positions have been seen; their order and any duplicates make no difference.
	 */
	private boolean checkIfUpperAndLowerModelsExists() {
		boolean upperModelExists = false;
		boolean lowerModelExists = false;
		
		HashMap<CSurfaceOverlay, CBoneSegment> surfaceOverlays = m_ImageController.fetchCSurfaceOverlaysRecursively(m_RootSegment);
		if (surfaceOverlays.keySet() != null && surfaceOverlays.keySet().size() > 0) {
			for(CSurfaceOverlay cso: surfaceOverlays.keySet()) {
				if (cso.getType() == 4 && !cso.belongsToRoot() && !cso.isPostOpDentalModel()) {
						// Lookup for upper (1) and lower (2) dental models
						if (cso.getDataPosition() == 1) {
							upperModelExists = true;
						} else if (cso.getDataPosition() == 2) {
							lowerModelExists = true;
						}
				}
			}
		}
		
		if (upperModelExists == true && lowerModelExists == true) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True only when the container returns a segment for both id 2 and id 7.
	 */
	private boolean checkIfUpperAndLowerJawsSegmented() {
		
		CBoneSegment upperJaw = cephContainer_.getSpecificSegment(2);
		CBoneSegment lowerJaw = cephContainer_.getSpecificSegment(7);

		if (upperJaw != null && lowerJaw != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Each child segment that has no CRxMatrix4d gets a new identity segment matrix. A child that
	 * has matrices refreshes its own listeners only when refreshRoot is false; when it is true,
	 * only the root refreshes, and it does so at the end.
	 */
	private void reloadSegmentListeners(boolean refreshRoot) {
		if (m_RootSegment == null) {
			RxLogWriter.LOG.error("Could not reload listeners, main segment missing (initialization in progress?)");
			return;
		}
		ArrayList<CBoneSegment> childSegments = m_RootSegment.getChildSegments(true);
		if (childSegments != null) {
			for(CBoneSegment segment: m_RootSegment.getChildSegments(true)) {
				boolean segmentMatrixFound = false;
				if(segment.getCRxMatrices() != null) { 
					// The loop only records that the matrix list is non-empty.
					for (CRxMatrix4d mat: segment.getCRxMatrices()) {
						segmentMatrixFound = true;
					}
				} 
				if (!segmentMatrixFound) {
					Matrix4d matInJ3D = new Matrix4d();
					matInJ3D.setIdentity();
					segment.setSegmentMatrix(matInJ3D);
				} else {
					if (!refreshRoot) segment.refreshListeners();
				}
			}
		}
		if (refreshRoot) m_RootSegment.refreshListeners();
	}
	

	// image changed
	public void imageChangePerformed(ImageChangeEvent event) {
		// Each event id is handled by its own branch, and ids not listed here are ignored.
		int id = event.getID();
		if(id == 1) {
			updateViews();
		}
		else if (id == 4) {
			// Id 4 stores the current view of orientation 0 as a type 14 cube view, which
			// setStoredValues later looks for when restoring.
			CView3d view = m_Orientations[0].getView(this);
			view.setViewName("");
			view.setViewType(14);

			// This UI's attributes come first, and the view's own attributes are appended when
			// they are non-null.
			LinkedList<ViewAttrib> attributes = this.getViewAttributes(view.getViewID(), true);
			LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
			if (crossAttribs != null) {
				attributes.addAll(crossAttribs);
			}
			view.setViewAttributes(attributes);
			m_ImageController.addVoxelCubeView(0, view, 14);
		}
 		else if(id == 3) {
 			// Id 3 clears: the surface panel is reset, the panels are closed, the controller and
 			// surgery data for the cube are cleared, and m_RootSegment is set to null last.
 			try {
 				clearImageInProgress = true;
 				
 				if (m_SurfacePanel != null) m_SurfacePanel.resetImage();
 				
 				int cubeId = event.getCubeId();
 				closeAllPanels();
 				m_Controller.clearData(this.getUIKey(), cubeId);
 				surgeryContainer_.resetData();
 				// The head orientation planes are read here, before cephContainer_.resetData runs
 				// on the next line.
 				m_RendererPanel.resetHeadOrientationPlanes(cephContainer_.getHorizontalHeadOrientationPlane(), cephContainer_.getVerticalHeadOrientationPlane());
 				cephContainer_.resetData();
 				m_MoveModeButton.setSelected(false);
 				m_SpinnerPanel.setVisible(false);
 				m_SpinnerPanel.resetData();
 		
 				m_RootSegment = null;
 			} finally {
 				clearImageInProgress = false;
 			}
		}
		else if (id == 2){
			try 
			{
				// Id 2 opens the cube; downsampling is forced on and the checkbox is set to match
				// the container.
				openImageInProgress = true;
				int cubeId = event.getCubeId();
				setImageVisible(cubeId);
				
				surgeryContainer_.setDownSampling(true);
				downSamplingCheckBox_.setSelected(true);
				
				cephContainer_.setHeadOrientationToImageController();
				
				// Local setting 506 defaults to 0; only the value 1 turns on rotation around the
				// cross.
				int rotateAroundCross = m_ImageController.getLocalSettingsValue(506, 0);
				m_Controller.rotateAroundCross(rotateAroundCross==1);
				
				openDefaultPanels();
				if (id == 2) {
					// Resetting and then leaving the module returns the overlays and buttons to
					// their out-of-module state after an image opens.
					resetSurgeryModule();
					leaveSurgeryModule();
				}
				
			} finally {
				openImageInProgress = false;
			}
		}
		else if (id == 6) {
			// Integer division by 16 truncates: a window of 4000 and one of 4015 both become 250.
			int window = m_ImageController.getWindowValue()/16;
			int level = m_ImageController.getLevelValue()/16;
			
			setWindow(window);
			setLevel(level);
			setSharpen(m_ImageController.getSharpen());
			m_Controller.lookupTableChanged(this.getUIKey());
		}
		else if (id == 21) {
			// Id 21: the camera parameters are reinitialized only once the surface panel is
			// initialized; then the head planes, slice plane transforms, rotation axis,
			// osteotomies and 3D view are refreshed.
			if (m_SurfacePanel.isInitialized())	m_SurfacePanel.initCameraParamsDental();
			m_RendererPanel.resetHeadOrientationPlanes(cephContainer_.getHorizontalHeadOrientationPlane(), cephContainer_.getVerticalHeadOrientationPlane());
			m_RendererPanel.updateSurgerySlicePlanesTransform(m_RootSegment);
			updateMandibleRotationAxis();
			m_AutoCutPanel.resetOsteotomies();
			reset3DView();
			
		}
		else if (id == 23) {	
			updateMandibleRotationAxis();
		} 
		else if (id == 5) {
			m_SurgeryCenterPanel.resetCursor();
		}
	}
	
	public JSlider getRendThresholdSlider() {
		 return m_RendThresholdSlider;
	}
	
	public void updateMandibleRotationAxisFromAnatomicLandmarks() {
		// The axis is bound to cephContainer_ when it is first created, and the landmarks are
		// fetched again on every call so the axis follows their current positions.
		if (mandibleRotationAxis_ == null) {
			mandibleRotationAxis_ = new RotationAxis(cephContainer_);
		}
		AnatomicLandmark left_condyle = m_Controller.getLandmarkOfType(AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT);
		AnatomicLandmark right_condyle = m_Controller.getLandmarkOfType(AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT);
		
		mandibleRotationAxis_.updateRotationAxis(left_condyle, right_condyle);
	}
	
	public void updateMandibleRotationAxis() {
		updateMandibleRotationAxisFromAnatomicLandmarks();
		// The axis branch group is added after recomputing; when the axis is not enabled, its
		// button is deselected and disabled, so it never stays selected for a disabled axis.
		m_RendererPanel.addRotationAxis(mandibleRotationAxis_.getBranchGroup());
		if (!mandibleRotationAxis_.isEnabled()) {
			m_ShowRotationAxisButton.setSelected(false);
			m_ShowRotationAxisButton.setEnabled(false);
		} else {
			m_ShowRotationAxisButton
					.setEnabled(true);
		}
	}
	
	// action mode changed
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		// The base class handles the event first, and then the ids below are checked one by one.
		super.actionModeChangePerformed(event);

		int id = event.getID();
		boolean on = event.on();

		if(id == 46) {
			restorePanels();
		}
		
		// switch between surface and voxel rendering
		if(id == 111) {
			// Id 111 with on false switches to voxel rendering and passes the slider threshold to
			// cube 0 and to the renderer. With on true, surface models are rebuilt only when the
			// slider is not being dragged. The brightness slider is enabled only in voxel mode.
			int thress = m_RendThresholdSlider.getValue();
			int viewMode = RendererPanelRT.SHOW_SURFACE_SEGMENTS;
			if(!on) {
				viewMode = RendererPanelRT.SHOW_VOXEL_SEGMENTS;
				m_ImageController.setRendThreshold(0, thress);
				m_RendererPanel.setThreshold(thress, true);
			}
			else if(!m_RendThresholdSlider.getValueIsAdjusting()) {
				m_RootSegment.resetSurfacePresentationRecursively();
				resetSegmentSurfaceModels(true, true);
			}
			enableRendBrightnessSlider(!on);
			setCorrectRenderingPanel(viewMode);
		}
		
		if(id == 70) {
			// Id 70 takes a snapshot from the surface panel only; if it returns null, nothing is
			// stored.
			ArrayList<BufferedImage> print2DSnapshots = new ArrayList<BufferedImage>();
			
			BufferedImage snapshot = m_SurfacePanel.onSnapshot();
			if(null != snapshot) {
				print2DSnapshots.add(snapshot);
			}
			
			if(print2DSnapshots.size()<=0) {
				return;
			}
			
			
			storeSnapshot(print2DSnapshots.get(0));
			
			print2DSnapshots = null;
		}
	}
	
	public void setSizes() {
	    // Uses the module's maximum size as if the panel had been resized to it.
	    Dimension dim = m_Img3DModule.getMaxSize();
	    componentResized(dim);
	}
	
	public void componentResized(Dimension size) {
		m_CenterPanelWidth = size.width;
		m_CenterPanelHeight = size.height;
		// The slice panels are laid out again from the current sagittal, coronal and axial
		// toggles; the FIFO is then capped at the new height and the object browser reopened, but
		// only if the FIFO exists.
		restorePanels(m_ShowSagittalButton.isSelected(),m_ShowCoronalButton.isSelected(),m_ShowAxialButton.isSelected());	
		if(m_PanelFiFo != null) {
			m_PanelFiFo.setMaxSize(m_CenterPanelHeight);
			openObjectBrowserPanel();
		}
	}

	public void openDefaultPanels() {
		// Opens FIFO slots 0 to 6 in order.
		m_PanelFiFo.open(0);
		m_PanelFiFo.open(1);
		m_PanelFiFo.open(2);
		m_PanelFiFo.open(3);
		m_PanelFiFo.open(4);
		m_PanelFiFo.open(5);
		m_PanelFiFo.open(6);
	}
	
	protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey) {
		ArrayList<Integer> panelIds = new ArrayList<Integer>();
		
		return panelIds;
	}
	
    public void setVisible(final boolean aFlag)
    {
        super.setVisible(aFlag);
    }
    
	public void resetView() {
		// Generation is off while the view is reset, and it is turned back on at the end only when
		// this UI is selected and an image is available.
		m_Controller.setGenerationState(getUIKey(), false);
		m_Orientations[0].resetView(true);
		m_Orientations[0].cubeTurned(true);
		reset3DView();
		m_ShowDentalModels.setSelected(false);
		setViewAccordingToLandmark(null);
		m_ImageController.setDefaultLevels();
		
		m_Controller.setDefaultView(this.getUIKey());
		
		// The default thickness and distance are applied to each of the SX, SY and SZ slice keys.
		setDefaultThicknessValues("SX");
		setDefaultThicknessValues("SY");
		setDefaultThicknessValues("SZ");
		setDefaultDistanceValues("SX");
		setDefaultDistanceValues("SY");
		setDefaultDistanceValues("SZ");
		
		m_Controller.setZoomMode(this.getUIKey(), true);
		m_ButtonZoom.setSelected(true);
		
		m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
		// Ray tracing zoom is fixed at 0.5 before the raytracing view is updated.
		m_RendererPanel.m_RayTracingPanel.setZoom(0.5);
		m_RendererPanel.updateRaytracing();
		m_Controller.resetCephAnalysisModels();
		cephContainer_.updateCephPointRelatedObjects(null);
	}

	public void updatePlaneColors(PlaneModel selectedPlane) {
		m_AutoCutPanel.updatePlaneColors(selectedPlane);
	}
	
	public CImage getCurrentImage() {
		return m_ImageController.getCImage();
	}
	
	protected void setImageVisible()
	{
		this.setImageVisible(0);
	}

	public void setImageVisible(int cubeId)
	{
		// The flag stays set on every path, including the early returns, and is cleared in
		// finally.
		setImageInProgress = true;
		try 
		{
			// Only cube ids of 0 or below continue; for example, an id of 1 returns at once.
			if(cubeId>0) return;
			if(!m_ImageController.imageAvailable(cubeId)) 
				return;
			
			
			// A null result only logs a debug message, and m_RootSegment is left null.
			m_RootSegment =  surgeryContainer_.loadSurgeryData(cubeId, m_Img3DModule.getPatient() );
			if(m_RootSegment != null) {
				updateRendThresholdSlider(surgeryContainer_.getThreshold(),1);

				// The ray tracing panel listens only on the root, while cephContainer_ and the
				// slice panels are registered on the root and on every child found recursively.
				m_RootSegment.addListenerPanel(m_RendererPanel.m_RayTracingPanel);
				m_RootSegment.addListenerObject(this.cephContainer_);
				addSlicePanelsToSegmentChangeListener(m_RootSegment);
				ArrayList<CBoneSegment> childSegments = m_RootSegment
						.getChildSegmentsRecursively(true);
				for (CBoneSegment s : childSegments) {
					s.addListenerObject(this.cephContainer_);
					addSlicePanelsToSegmentChangeListener(s);
				}
					


				double pixelSize = m_ImageController.getCImage().getPixelSize_mm();
				// m_PixelSize is updated only when the image reports a positive pixel size that
				// differs from it.
				if(pixelSize > 0)
				{
					int index = m_ImageController.getThickness()-1;
					if(pixelSize!=m_PixelSize) {
						m_PixelSize = pixelSize;
						
					}
				}
				
				m_Controller.setGenerationState(getUIKey(), false);
				
				// Data counts as new when the root's image id is below 1, or when it has child
				// segments but no image group of type 2.
				boolean isNewData = false;
				if (m_RootSegment.getImageID() < 1) {
					isNewData = true;
				}
				else if (m_RootSegment.hasSegmentChilds() && m_RootSegment.getFirstImageGroupByType(2) == null) {
					isNewData = true;
				}
				
				if (segmentTreePanel_ == null) segmentTreePanel_ = new SegmentTreePanel(this, surgeryContainer_, m_Controller, m_RendererPanel);
				segmentTreePanel_.initSegmentTree();
				m_SegmentTree = segmentTreePanel_.getSegmentTree();
				segmentTreePanel_.loadSubSegmentsToRenderingRecursively(m_RootSegment);
				// The controller is reset before setStoredValues restores the view, and generation
				// is re-enabled under the same condition as in resetView.
				m_Controller.resetData(getUIKey());
				setStoredValues();
				m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
				// New data is prepared for saving and its listeners are reloaded, with the root
				// refreshing them, before the segments are moved to their initial position.
				if (isNewData) {
					prepareSave();
					reloadSegmentListeners(true);
				}
				setSegmentsToInitialPosition();
				
			}
			else RxLogWriter.LOG.debug("No surgery data to init");
		}
		finally
		{
			setImageInProgress = false;
		}
	}
	
	public void setSegmentColorRecursively(CBoneSegment segment) {
		// Colors only the given segment through the controller; a null segment is ignored.
		if(segment==null) return;
		m_Controller.setBoneSegmentColor(segment);
	}
	
	public void setDefaultEditState() {
		m_Controller.setDefaultEditState(getUIKey());
	}
	
    public void updateViews()
    {
    	cephObjectBrowsers_.updateCephPointObjectBrowser();
    }
    
    public void setStoredValues() {
    	// The first type 14 view, the one written by the id 4 branch, is applied to orientation 0;
    	// if there is none or the list is null, resetView supplies the defaults.
    	boolean useDefaults = true;
    	LinkedList<CView3d> views = m_ImageController.getViews(true);
    	if(views != null) {
    		for(CView3d view: views) {
    			if(view.getViewType() == 14) {
    				setView(0, view, false, true);
    				useDefaults = false;
    				break;
    			}
    		}
    	}
    	
    	if(useDefaults) {
    		resetView();
    	}

    }
    
    public ActionController getController() {
    	return m_Controller;
    }

    public void lookupTableChanged()
    {
    	m_Controller.lookupTableChanged(this.getUIKey());
    }
    
    public int getHelpCode()
    {
        return 500;
    }
    
	public void onResetOrientation() {
		// we need no orientation function here
	}
	
    protected void setPrintablePanels() {
        
        //add panels to module
    	m_ViewSaveDlg.setActionController(m_Controller);
        // The renderer panel is added as a single printable group only when it is non-null;
        // setupDialog always runs afterwards.
        if(m_RendererPanel != null) {
            IPrintablePanel[] panelR = {m_RendererPanel};
            m_ViewSaveDlg.addPanelGroup(panelR, 1, false, false, true, true);
        }
        m_ViewSaveDlg.setupDialog();
    }
}
