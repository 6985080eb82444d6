/*
 * Loads 3D volume images into a ray-tracing view and keeps the slice planes of several viewing
 * modules in step with it. setImageToRenderer and addImageToRenderer each load an image on their
 * own background thread. Each refuses a new request while its previous thread is alive, and
 * afterwards hops to the Swing event thread to refresh the UI and repaint. Slice events are routed
 * by key: generationState decides whether a key's planes may be built now or only flagged in
 * m_SliceGenerationNeeded. generate rebuilds that group's planes and clears the flag.
 * setGenerationState keeps one flag per module group and pauses painting while all of them are
 * off.
 */
package torrotor.renderer;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.res.ResImg3D;
import torrotor.tmj.SliceModelTMJ;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types_3d.Constant3D;

public class RendererPanelRT extends JPanel
	implements IPrintablePanel, SliceChangeListener, ActionModeChangeListener, ModuleChangeListener, AnnotationChangeListener, ImageChangeListener, ModelChangeListener
{
    /**
     * Per-group generation flags written by setGenerationState; generationState allows immediate
     * slice generation only when the key's group flag is true and that group is also the selected
     * module.
     */
    protected boolean m_GenerationStateExp = false;
    protected boolean m_GenerationStatePanSec = false;
    protected boolean m_GenerationStateTMJ = false;
    protected boolean m_GenerationStateCompare = false;
    protected boolean m_GenerationStateSurgery = false;
    protected boolean m_GenerationStateCeph = false;

    /**
     * Module key matched against incoming keys in generationState; starts as "E".
     */
    private String m_SelectedModule = "E";
    private boolean m_ShowAnnotationOverlaySelected = true;
    private CubeRenderer m_CubeRenderer;

	private Surgery3DObjects surgeryObjects_;
	private Ceph3DObjects cephObjects_;

    public RayTracingPanel m_RayTracingPanel;
    protected Img3DModule m_3DModule;
    protected ImageController m_ImageController;

    /**
     * Two independent loader slots, the first used by setImageToRenderer and the second by
     * addImageToRenderer. A thread nulls its own slot when it finishes, so a live thread in a slot
     * means a load is still running.
     */
    protected Runnable m_RendererRunnable = null;
    protected Thread m_RendererRunnableThread = null;
    protected Runnable m_RendererRunnable2 = null;
    protected Thread m_RendererRunnableThread2 = null;

    protected int m_TextureQuality = 1;
    protected int m_RendererFactor;

    /**
     * Volatile because loader threads write these flags while other threads read them; each is
     * true from the start of a load until it succeeds or fails.
     */
    public volatile boolean m_InSetImageToRenderer;
    public volatile boolean m_InSetImageToRenderer2;
       
    /**
     * True exactly when every generation flag is false; while true, the post-load callback of
     * setImageToRenderer skips update().
     */
    private boolean m_PausePaint = true;
    
    protected RawImage m_CropRawImage = null; 
    
	protected double m_PixelSize = 1;

    /**
     * All six at -1 mean no crop bounds are set; resetCropMinMax restores this state.
     */
    protected int m_CropMinX = -1;
    protected int m_CropMinY = -1;
    protected int m_CropMinZ = -1;
    protected int m_CropMaxX = -1;
    protected int m_CropMaxY = -1;
    protected int m_CropMaxZ = -1;

    /**
     * Read lazily on the first load that has a module, then reused for later loads.
     */
    Vector<RendPreset> presets;

	
	 /** Invoke method in new thread */
 	public void setImageToRenderer(RawImage rawImage) {
        // Resets crop bounds and does not force a reload of data the panel already holds.
        setImageToRenderer(rawImage, true, false);
    }

    public void setImageToRenderer(RawImage rawImage, boolean resetCrop, boolean force) {
    	
    	// Compares array references, not contents, against both the panel's current data and its
    	// backup, so reloading the same 16-bit array is skipped unless force is true.
    	if (!force && (m_RayTracingPanel.getData() == rawImage.getData16() || rawImage.getData16() == m_RayTracingPanel.m_DataBackup)) {
    		RxLogWriter.LOG.debug("VoxelCubeUI:setImageToRenderer:trying to set the same image again, returning...");
    		return;
    	}
    	m_InSetImageToRenderer = true;
    	
    	int w = rawImage.getWidth();
    	int z = rawImage.getHeight();
    	double m = Math.max(w, z);
    	
    	// Preset index 2 applies only when there is no module; with a module, the stored local
    	// setting wins (current default as fallback) and is written back to
    	// RendOptions.m_DefaultPreset.
    	int defpreset = 2;
    	if (m_3DModule != null) {
    		defpreset = CLocalSettings.getIntVal(63, RendOptions.m_DefaultPreset);

    		RendOptions.m_DefaultPreset = defpreset;

    		if (presets==null)
    			presets = RendOptions.readPresets(m_3DModule.m_App);
    		// An out-of-range index, e.g. 5 with three presets read, leaves the current settings
    		// untouched instead of failing.
    		if (defpreset<presets.size()) {
    			RxLogWriter.LOG.debug("AbstractRenderingPanel:setImageToRenderer:setting preset:"+defpreset);
    			RendOptions.setPreset(m_3DModule.getCurrentUI(), m_ImageController, this, presets.get(defpreset), false);	
    		}

    	}
    	
    	// A request arriving while the previous loader is still alive is dropped, not queued, and
    	// the busy flag is cleared. If a finished thread object is still held, the caller's thread
    	// waits 500 ms before starting the new load.
    	if (m_RendererRunnableThread!=null) {
    		try {
				if (m_RendererRunnableThread.isAlive()) {
					RxLogWriter.LOG.debug("VoxelCubeUI:setImageToRenderer:previous thread still running, returning...");
					m_InSetImageToRenderer = false;
					return;
				}		    			
    		} catch (Throwable e) {}
    		try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
    	}

    	m_RendererRunnable = new Runnable() {
    		public void run() {
    			try {			
			    	setCursor(UITools.WAIT_CURSOR);
				    	final long time = System.nanoTime();
				    	// Crop bounds are cleared before setImage is called, so the new image
				    	// starts without the previous crop region.
				    	if (resetCrop) {
					    	resetCropMinMax();
				    	}
				        setImage(rawImage, m_RendererFactor, m_TextureQuality, resetCrop);
				        m_InSetImageToRenderer = false;
				    setCursor(null);
    			}	
			    catch (final Throwable e) {
    				setCursor(null);
    				RxLogWriter.LOG.catching(e);
    				m_InSetImageToRenderer = false;
    				   				
    				SwingUtilities.invokeLater(new Runnable() {
    					public void run() {
	    					String msg = ResImg3D.MSG_FAILED_TO_SET_IMG_TO_RENDERER + "\n\n" + e;
	    					RxLogWriter.LOG.info(msg, false);
	    					JOptionPane.showMessageDialog(RendererPanelRT.this, msg, null, JOptionPane.ERROR_MESSAGE);
    					}
    				});
    				m_RendererRunnable = null;
    				m_RendererRunnableThread = null;
    				return;
    			}   			
  				// Slider values and view operations are refreshed on the event thread; the repaint
  				// is skipped while painting is paused.
  				SwingUtilities.invokeLater(new Runnable() {
  					public void run() {
  						m_3DModule.m_VoxelCubeUI.updateRendSliderValues();
  						updateViewOperations();
  						if (!m_PausePaint) {
  							update();
  						}
  					}
  				});
  				
				// Clearing the slot lets the next setImageToRenderer call start immediately
				// without the 500 ms wait.
				m_RendererRunnable = null;
				m_RendererRunnableThread = null;
    		}
    	};
    	try {
    		// If creating or starting the thread throws, all stack traces are logged and the busy
    		// flag is cleared so callers polling m_InSetImageToRenderer do not wait forever.
    		m_RendererRunnableThread = new Thread(m_RendererRunnable, "RendererThread " + RxTimeTools.getDateTimeString());
    		m_RendererRunnableThread.start();
    	} catch (Throwable e) {
    		RxLogWriter.LOG.catching(e);
    		RxLogWriter.LOG.error("Failed to create RendererThread", e);
    		RxLogWriter.writeAllStackTraces();
    		m_InSetImageToRenderer = false;
    	}
    }

    /** Adds an image to the renderer in a new thread */
    public void addImageToRenderer(RawImage rawImage, double pixelSize_mm, Matrix4d tfx, int id) {
    	// Unlike setImageToRenderer, this sets its busy flag before the running-thread check and
    	// has no same-data check, preset step or crop reset. After success it calls update()
    	// whether or not painting is paused.
    	m_InSetImageToRenderer2 = true;

    	if (m_RendererRunnableThread2!=null) {
    		try {
				if (m_RendererRunnableThread2.isAlive()) {
					RxLogWriter.LOG.debug("VoxelCubeUI:setImageToRenderer:previous thread still running, returning...");
					m_InSetImageToRenderer2 = false;
					return;
				}
    		} catch (Throwable e) {}
    		try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
    	}

    	m_RendererRunnable2 = new Runnable() {
    		public void run() {
    			try {
				    	final long time = System.nanoTime();
				        // Pixel size, transform and id go to addImage together with the same
				        // factor and texture quality used for the main image.
				        addImage(rawImage, m_RendererFactor, m_TextureQuality, pixelSize_mm, tfx, id);
				        m_InSetImageToRenderer2 = false;
				    setCursor(null);
    			}
			    catch (final Throwable e) {
    				setCursor(null);
    				RxLogWriter.LOG.catching(e);
    				m_InSetImageToRenderer2 = false;

    				SwingUtilities.invokeLater(new Runnable() {
    					public void run() {
	    					String msg = ResImg3D.MSG_FAILED_TO_SET_IMG_TO_RENDERER + "\n\n" + e;
	    					RxLogWriter.LOG.info(msg, false);
	    					JOptionPane.showMessageDialog(RendererPanelRT.this, msg, null, JOptionPane.ERROR_MESSAGE);
    					}
    				});
    				m_RendererRunnable2 = null;
    				m_RendererRunnableThread2 = null;
    				return;
    			}
  				SwingUtilities.invokeLater(new Runnable() {
  					public void run() {
  						update();
  					}
  				});

				m_RendererRunnable2 = null;
				m_RendererRunnableThread2 = null;
    		}
    	};
    	try {
    		m_RendererRunnableThread2 = new Thread(m_RendererRunnable2, "RendererThread " + RxTimeTools.getDateTimeString());
    		m_RendererRunnableThread2.start();
    	} catch (Throwable e) {
    		RxLogWriter.LOG.catching(e);
    		RxLogWriter.LOG.error("Failed to create RendererThread", e);
    		RxLogWriter.writeAllStackTraces();
    		m_InSetImageToRenderer2 = false;
    	}
    }
    
    private void resetCropMinMax() {
    	m_CropMinX = -1;
    	m_CropMaxX = -1;
    	m_CropMinY = -1;
    	m_CropMaxY = -1;
    	m_CropMinZ = -1;
    	m_CropMaxZ = -1;
    }
    
    public RawImage getCropRawImage() {
    	return m_CropRawImage;
    }
    
    /**
     * Reapplies the overlay setting, then either drops a cropped image or widens the crop to the
     * full volume. Forcing the reload is needed because the full image's data may already be the
     * panel's current or backup array, which would otherwise end the call early.
     */
    public void resetCropRawImage() {
    	
    	m_RayTracingPanel.setShowJava3D(m_ShowAnnotationOverlaySelected);
    	
    	CImage im = m_ImageController.getCImage();
    	if ((im != null) && (m_CropRawImage != null)) {
    		m_CropRawImage = null;
    		setImageToRenderer(im.getRawImage(), true, true);
    		im = null;
    	}
    	else if (im != null) {
    		// Full extents use height for Y and frame count for Z; a 400x400 image with 300 frames
    		// gives setCrop(0,400,0,400,0,300).
    		m_RayTracingPanel.setCrop(0, im.getRawImage().getWidth(), 0, im.getRawImage().getHeight(), 0, im.getRawImage().getNumFrames());
    	}
    	   	
    	update();
    }
    
  /**
   * Orientation flags flip plane directions: m_Left sets the X sign, m_Front the Y sign and the
   * first Z sign, and m_Up the second Z sign.
   */
  protected boolean m_Left = true;
     protected boolean m_Up = true;
     protected boolean m_Front = true;
    
    
    /**
     * One pending flag per group: 0 explorer, 1 panoramic or cross-section, 2 TMJ, 3 superimpose,
     * 4 surgery, 5 ceph.
     */
    private boolean m_SliceGenerationNeeded[] = new boolean[6]; 
    
    /**
     * The source must be the slice model type matching the key: SliceModelPanoramic for panoramic
     * or cross-section, SliceModelTMJ for TMJ, and SliceModel for the rest, otherwise the cast
     * throws. A key of no group does nothing.
     */
    private void generate(Object source, String key) {
    	   	
    	if (Constant3D.keyOfExplorer(key)) {
    		SliceModel sc = (SliceModel)source;	
    		// With m_Left false, m_Front true and m_Up false, X gets direction -1, Y gets 1, and Z
    		// gets 1 and -1.
    		updateExplorerPlane(sc.getCurrentSlice("X"), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
			updateExplorerPlane(sc.getCurrentSlice("Y"), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
			updateExplorerPlane(sc.getCurrentSlice("Z"), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
			m_CubeRenderer.updateExplorerPlanes();
    		// The overlay is only marked for refresh when at least one plane of this group is
    		// shown; the pending flag is cleared either way.
    		if (getShowX(key) || getShowY(key) || getShowZ(key))
    		    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    		m_SliceGenerationNeeded[0] = false;
    	} 
    	else if (Constant3D.keyOfSurgery(key)) {
    		SliceModel sc = (SliceModel)source;	
    		updateSurgeryPlane(sc.getCurrentSlice("SX"), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
			updateSurgeryPlane(sc.getCurrentSlice("SY"), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
			updateSurgeryPlane(sc.getCurrentSlice("SZ"), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
			surgeryObjects_.updateSlicePlanes();
			if (getShowX(key) || getShowY(key) || getShowZ(key))
    		    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_SliceGenerationNeeded[4] = false;
    	} 
    	else if (Constant3D.keyOfCeph(key)) {
    		SliceModel sc = (SliceModel)source;	
    		updateCephPlane(sc.getCurrentSlice("CEPHX"), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
			updateCephPlane(sc.getCurrentSlice("CEPHY"), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
			updateCephPlane(sc.getCurrentSlice("CEPHZ"), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
			cephObjects_.updateSlicePlanes();
			if (getShowX(key) || getShowY(key) || getShowZ(key))
    		    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_SliceGenerationNeeded[5] = false;
    	} 
    	else if (Constant3D.keyOfPanoramic(key) || Constant3D.keyOfCrossSec(key)) {
    		SliceModelPanoramic sc = (SliceModelPanoramic)source;	
    		updateAxialPAPlane(sc.getCurrentSlice("PA"));
			updateAxialCAPlane(sc.getCurrentSlice("CA"));
			updateSagittalPlane(sc.getCurrentSlice("PS"));
			updatePanoramicPlaneValues(source);
			// Section width is divided by m_PixelSize, unchanged at the default of 1. The slice
			// index is rounded by adding .5 and truncating, so 12.6 gives 13, while -0.7 gives 0
			// because the cast truncates toward zero.
			updateCrossSectionPlane(sc.getRendRotatedSections(), sc.getSectionWidth("CC") / m_PixelSize, (int) (sc.getCurrentSlice("CC") + .5), sc.getDataRangeMin(), 
					sc.getDataRangeMax(), sc.getCentricViewAngle());
			updateImplantCentricPlane(sc.getCentricViewWidth(), sc.getCentricViewHeight(), sc.getCentricViewAngle(), sc.getSections());
			
			m_CubeRenderer.updatePanoramicPlanes();
			m_CubeRenderer.onPanoramicTypeChange(sc.getPanoramicAutofocus());
			if (getShowPanAxial() || getShowCrossSecAxial() || getShowSagittal() || getShowPanoramic() || getShowCrossSection())
			     m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_SliceGenerationNeeded[1] = false;
    	} 
    	else if (Constant3D.keyOfTMJ(key)) {
    		SliceModelTMJ sc = (SliceModelTMJ)source;
    		updateTMJAxialPlane(sc.getCurrentSlice("TA"));
    		// TMJ section widths are passed without dividing by m_PixelSize, using the same
    		// add-.5-and-truncate rounding for indices.
    		updateRightPAPlane(sc.getRendRotatedRightPASections(), sc.getRightPASectionWidth(), (int)(sc.getCurrentSlice("PAR")+.5), 
    				sc.getDataRangeMin(), sc.getDataRangeMax());
    		updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc.getLeftPASectionWidth(), (int)(sc.getCurrentSlice("PAL")+.5), 
    				sc.getDataRangeMin(), sc.getDataRangeMax());
    		updateRightCrossPlane(sc.getRendRotatedRightSections(), sc.getRightSectionWidth(), (int)(sc.getCurrentSlice("CR")+.5), 
    				sc.getDataRangeMin(), sc.getDataRangeMax());
    		updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc.getLeftSectionWidth(), (int)(sc.getCurrentSlice("CL")+.5),
    				sc.getDataRangeMin(), sc.getDataRangeMax());
    		m_CubeRenderer.updateTMJPlanes();
    		if (getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross())
    		    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    		m_SliceGenerationNeeded[2] = false;
    	} 
    	else if (Constant3D.keyOfSuperimpose(key)) {
    		SliceModel sc = (SliceModel)source;	
    		updateComparePlane(sc.getCurrentSlice("CX"), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
			updateComparePlane(sc.getCurrentSlice("CY"), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
			updateComparePlane(sc.getCurrentSlice("CZ"), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
    		m_CubeRenderer.updateComparePlanes();
    		if (getShowX(key) || getShowY(key) || getShowZ(key))
    		    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    		m_SliceGenerationNeeded[3] = false;
    	} 
    }
    
    /**
     * Keys are matched exactly here ("E"/"S", "P"/"C", "T", "SU", "CEPHU"), with "M" honoured only
     * for ID 0 or 1000. Any other key changes no flag but still recomputes m_PausePaint.
     */
    private void setGenerationState(int ID, String key, boolean state) {
    	if (key.equals("E") || key.equals("S")) {
    		m_GenerationStateExp = state;
    	}
    	else if (key.equals("P") || key.equals("C")) {
    		m_GenerationStatePanSec = state;
    	}
    	else if (key.equals("T")) {
    		m_GenerationStateTMJ = state;
    	}
    	else if (key.equals("M") && (ID == 0 || ID == 1000)) {
    		m_GenerationStateCompare = state;
    	}
    	else if (key.equals("SU")) {
    		m_GenerationStateSurgery = state;
    	}
    	else if (key.equals("CEPHU")) {
    		m_GenerationStateCeph = state;
    	}
    	// Painting is paused only when every flag is false; turning on just the TMJ flag, for
    	// example, unpauses painting.
    	m_PausePaint = !m_GenerationStateExp && !m_GenerationStatePanSec && !m_GenerationStateTMJ && !m_GenerationStateCompare && !m_GenerationStateCompare && !m_GenerationStateSurgery && !m_GenerationStateCeph;
    }
    
    //Returns true if the slice must be generated now, otherwise marks it as needing generation
    private boolean generationState(String key) {
    	// A null key or no selected module returns false without marking anything pending.
    	if ( key == null || m_SelectedModule == null)
    			return false;
    	if (Constant3D.keyOfExplorer(key)) {
    		// When the group is enabled and selected, returns true and leaves the pending flag as
    		// it is. Otherwise the slice is marked pending and false is returned, e.g. a TMJ key
    		// while "E" is selected sets entry 2.
    		if (m_GenerationStateExp && Constant3D.keyOfExplorer(m_SelectedModule))
    			return true;
    		else
    			m_SliceGenerationNeeded[0] = true;
    			return false;
    		
    	} else if (Constant3D.keyOfPanoramic(key) || Constant3D.keyOfCrossSec(key)) {
			if (m_GenerationStatePanSec && (Constant3D.keyOfPanoramic(m_SelectedModule) || Constant3D.keyOfCrossSec(m_SelectedModule)))
				return true;
			else
				m_SliceGenerationNeeded[1] = true;
				return false;
			
		} else if (Constant3D.keyOfTMJ(key)) {
			if (m_GenerationStateTMJ && Constant3D.keyOfTMJ(m_SelectedModule))
				return true;
			else
				m_SliceGenerationNeeded[2] = true;
				return false;
			
		} else if (Constant3D.keyOfSuperimpose(key)) {
			if (m_GenerationStateCompare && Constant3D.keyOfSuperimpose(m_SelectedModule))
				return true;
			else
				m_SliceGenerationNeeded[3] = true;
				return false;
		} 
		else if (Constant3D.keyOfSurgery(key)) {
			if (m_GenerationStateSurgery && Constant3D.keyOfSurgery(m_SelectedModule))
				return true;
			else
				m_SliceGenerationNeeded[4] = true;
				return false;
		} 
		else if (Constant3D.keyOfCeph(key)) {
			if (m_GenerationStateCeph && Constant3D.keyOfCeph(m_SelectedModule))
				return true;
			else
				m_SliceGenerationNeeded[5] = true;
				return false;
		} 
		// Keys matching no group return false and mark nothing pending.
		return false;
    }
}
