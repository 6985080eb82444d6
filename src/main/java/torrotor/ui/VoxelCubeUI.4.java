/*
 * Drives the three-axis voxel cube screen: it applies a stored CView3d to the shared
 * ActionController and image controller, resets everything to defaults, and reloads state when a
 * different image becomes visible. Most entry points first switch the controller's generation
 * state off for this UI key, apply many settings, and then switch it back on only when the UI is
 * selected and an image is available. When a new image ID appears, setImageVisible() resets
 * controller data, then setStoredValues() queues either setView() for the first type 2 view or
 * resetView() on the event dispatch thread. updateViews() pairs stored views with annotations and
 * hands them to the annotation and view button groups.
 */
package torrotor.ui;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.SwingUtilities;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.ScrollPanel;
import ralradex.tools.RxLogWriter;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.melmetra.View3d;
import sellemex.melmetra.ViewAttrib;

/**
 * Voxelcube user interface implementation.
 */
public class VoxelCubeUI extends AbstractUI implements IArtefactCtrl, 
			ModuleChangeListener, SliceChangeListener, ActionModeChangeListener{

	/**
	 * ID of the image last loaded by setImageVisible(); a view or state reload happens only when
	 * the controller reports a different ID, and it starts at 0 until the first load.
	 */
	private int m_CurrentImageId;
	/**
	 * One ScrollPanel per module key "X", "Y" and "Z"; setView() and resetView() size their grids
	 * per axis, and visibility, cursors and caches are handled for all three together.
	 */
	private ScrollPanel m_PanelX, m_PanelY, m_PanelZ;
	
	/** Are to reconstruct */
	public boolean m_ReReconstruct;
	
	/** User wishes to use HU values */
	public boolean m_HUCorrection;
	
	/**
	 * Sets view 
	 * @param cubeId : Cube id
	 * @param cview : View to set
	 * @param adjustGenerationState : Should generation state be tested?
	 * @param setsliders : Set slider values?
	 */
	@Override
	public void setView(int cubeId, CView3d cview, boolean adjustGenerationState, boolean setsliders) {
		// Generation is switched off first so the many controller calls below do not each trigger
		// a recompute; it is switched back on at the end only when adjustGenerationState is true.
		View3d view = cview.getView3d();
		// Set current generation state for preventing useless computings
		m_Controller.setGenerationState(getUIKey(), false);
		
		// Set slice view innitial cube
		m_Orientations[0].setView(cview);
		m_Orientations[0].cubeTurned(true);
		
		// Set units from view
		int type = Integer.valueOf(view.getViewType()).intValue();
		// Gamma, lookup table and sharpen come from the view only for view types other than 4.
		if (type != 4) {
			double dv = view.getViewGamma();
			// A gamma of zero or below leaves the current gamma untouched.
			if(dv>0)
				m_ImageController.setGammaValue(view.getViewGamma());
			// Set lut - if level is below zero, attributes are not set
			int level = view.getViewLevel();
			int window = view.getViewWindow();
			// Sharpen is read from attribute 22 under this UI's key and defaults to 0 when the
			// view has none.
			ViewAttrib viewAttr = cview.getViewAttribute(22, getUIKey());
			int sharpen = 0;
			if (viewAttr!=null)
				sharpen = viewAttr.getIntValue();
			// Level and window give the lookup bounds, for example level 400 and window 200 give
			// 300 to 500; a negative level or window skips the update and only logs when sliders
			// were requested.
			if (setsliders && level >= 0 && window >= 0) {
				m_ImageController.updateLookupTable(level - window/2,
						level + window/2,
						dv);
				m_ImageController.setSharpen(sharpen);
				m_ImageController.lookupTableChanged();
			} else if(setsliders)
				RxLogWriter.LOG.debug("VoxelCubeUI:setView:View has bad level and window values");
		}
		
		ViewAttrib viewAttr = null;
		try {
			String[] sp = view.getViewName().split(":");
			// View types 1, 2 and 7 restore per-axis distance, thickness, mirroring and grid size,
			// and then the renderer and sub-view attributes.
			if ((type == 2) || (type == 1) || (type == 7)) {
				try {
					// The Z distance and thickness attributes are optional and are skipped when
					// absent, whereas the later lookups have no null check.
					viewAttr = cview.getViewAttribute(5, "Z");
					if (viewAttr!=null)
						m_Controller.adjustDistance(
								viewAttr.getDoubleValue(),
								false,
								"Z");
					
					viewAttr = cview.getViewAttribute(4, "Z");
					if (viewAttr!=null)
						m_Controller.adjustThickness(
								viewAttr.getDoubleValue(), 
								false,
								"Z");
					
					// A missing mirror attribute clears mirroring for that axis, so a previous
					// view's mirroring never carries over.
					viewAttr = cview.getViewAttribute(54, "X");
					if (viewAttr!=null)
						m_Controller.mirrorView("X",viewAttr.getIntValue() == 1);
					else
						m_Controller.mirrorView("X", false);
					
					viewAttr = cview.getViewAttribute(54, "Y");
					if (viewAttr!=null)
						m_Controller.mirrorView("Y",viewAttr.getIntValue() == 1);
					else
						m_Controller.mirrorView("Y", false);
					
					viewAttr = cview.getViewAttribute(54, "Z");
					if (viewAttr!=null)
						m_Controller.mirrorView("Z",viewAttr.getIntValue() == 1);
					else
						m_Controller.mirrorView("Z", false);
					
					// Grid size comes from attribute 6 divided by attribute 7; for example 6 and 2
					// pass 3 and 2 to setGridSize. A missing attribute here makes getIntValue()
					// throw the NullPointerException handled below.
					viewAttr = cview.getViewAttribute(6, "Z");
					int panelCnt = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(7, "Z");
					int rowCnt = viewAttr.getIntValue();
					m_PanelZ.setGridSize(
							panelCnt / rowCnt, 
							rowCnt, 
							true);

					// Y and X attributes are read without null checks, so any one that is missing
					// lands in the catch below.
					viewAttr = cview.getViewAttribute(5, "Y");
					m_Controller.adjustDistance(
							viewAttr.getDoubleValue(),
							false,
							"Y");
				
					viewAttr = cview.getViewAttribute(4, "Y");
					m_Controller.adjustThickness(
							viewAttr.getDoubleValue(),
							false,
							"Y");
					
					viewAttr = cview.getViewAttribute(6, "Y");
					panelCnt = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(7, "Y");
					rowCnt = viewAttr.getIntValue();
					m_PanelY.setGridSize(
							panelCnt / rowCnt, 
							rowCnt, 
							true);

					viewAttr = cview.getViewAttribute(5, "X");
					m_Controller.adjustDistance(
							viewAttr.getDoubleValue(),
							false,
							"X");
				
					viewAttr = cview.getViewAttribute(4, "X");
					m_Controller.adjustThickness(	
							viewAttr.getDoubleValue(),
							false,
							"X");
					
					viewAttr = cview.getViewAttribute(6, "X");
					panelCnt = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(7, "X");
					rowCnt = viewAttr.getIntValue();
					m_PanelX.setGridSize(
							panelCnt / rowCnt, 
							rowCnt, 
							true);	
				} catch(java.lang.NullPointerException n) {
					// Fallback for a missing attribute: distance 2 and a 1x1 grid on every axis.
					// This overwrites values already applied before the exception, while thickness
					// and mirroring keep what was set.
					RxLogWriter.LOG.error(n);
					m_Controller.adjustDistance(2,
							false,
							"X");
					m_PanelX.setGridSize(1,1, true);

					m_Controller.adjustDistance(2,
							false,
							"Y");
					m_PanelY.setGridSize(1,1, true);

					m_Controller.adjustDistance(2,
							false,
							"Z");
					m_PanelZ.setGridSize(1,1, true);
				}
				// Renderer and sub-view attributes are restored only for these view types, never
				// for type 4.
				setRendViewAttributes(cview);
				setViewSubAttributes(cview);
			}
			else
				if (type == 4) {
					try {
						// Set 3-dimensional grid sizes etc
						String key = sp[1];
						if (key.endsWith("Z") || key.equals(getUIKey())) {
							viewAttr = cview.getViewAttribute(5, "Z");
							m_Controller.adjustDistance(
									viewAttr.getDoubleValue(),
									false,
									"Z");
						
							viewAttr = cview.getViewAttribute(4, "Z");
							m_Controller.adjustThickness(
									viewAttr.getDoubleValue(),
									false,
									"Z");
							
							viewAttr = cview.getViewAttribute(6, "Z");
							int panelCnt = viewAttr.getIntValue();
							viewAttr = cview.getViewAttribute(7, "Z");
							int rowCnt = viewAttr.getIntValue();
							m_PanelZ.setGridSize(
									panelCnt / rowCnt, 
									rowCnt, 
									true);
						}
						if (key.endsWith("Y") || key.equals(getUIKey())) {
							viewAttr = cview.getViewAttribute(5, "Y");
							m_Controller.adjustDistance(
									viewAttr.getDoubleValue(),
									false,
									"Y");
						
							viewAttr = cview.getViewAttribute(4, "Y");
							m_Controller.adjustThickness(
									viewAttr.getDoubleValue(),
									false,
									"Y");
							
							viewAttr = cview.getViewAttribute(6, "Y");
							int panelCnt = viewAttr.getIntValue();
							viewAttr = cview.getViewAttribute(7, "Y");
							int rowCnt = viewAttr.getIntValue();
							m_PanelY.setGridSize(
									panelCnt / rowCnt, 
									rowCnt, 
									true);
						}
						if (key.endsWith("X") || key.equals(getUIKey())) {
							viewAttr = cview.getViewAttribute(5, "X");
							m_Controller.adjustDistance(
									viewAttr.getDoubleValue(),
									false,
									"X");
						
							viewAttr = cview.getViewAttribute(4, "X");
							m_Controller.adjustThickness(	
									viewAttr.getDoubleValue(),
									false,
									"X");
							
							viewAttr = cview.getViewAttribute(6, "X");
							int panelCnt = viewAttr.getIntValue();
							viewAttr = cview.getViewAttribute(7, "X");
							int rowCnt = viewAttr.getIntValue();
							m_PanelX.setGridSize(
									panelCnt / rowCnt,
									rowCnt, 
									true);	
						}
					} catch(java.lang.NullPointerException n) {  //If view does not have the value, set default value
						// Fallback for type 4 views also resets thickness to 0.3 on every axis,
						// unlike the branch above.
						RxLogWriter.LOG.error(n);
						m_Controller.adjustDistance(2,
								false,
								"X");
						m_Controller.adjustThickness(0.3,
								false,
								"X");
						m_PanelX.setGridSize(1, 1, true);
						
						m_Controller.adjustDistance(2,
								false,
								"Y");
						m_Controller.adjustThickness(0.3,
								false,
								"Y");
						m_PanelY.setGridSize(1, 1, true);
						
						m_Controller.adjustDistance(2,
								false,
								"Z");
						m_Controller.adjustThickness(0.3,
								false,
								"Z");
						m_PanelZ.setGridSize(1, 1, true);

					}
				}
			// reset slice views
			viewAttr = cview.getViewAttribute(23, "X");
			// Attribute 23 takes priority as the slice position; otherwise the view's own slice
			// value is used only when it is zero or greater.
			if (viewAttr!=null) {
				double slice = viewAttr.getDoubleValue();
				m_Controller.sliceChange("X",
						slice, 
						false);
			} else if (view.getSliceX()>=0)
				m_Controller.sliceChange("X", view.getSliceX(), false);
			viewAttr = cview.getViewAttribute(23, "Y");
			if (viewAttr!=null) {
				double slice = viewAttr.getDoubleValue();
				m_Controller.sliceChange("Y",
						slice, 
						false);
			} else if (view.getSliceY()>=0)
				m_Controller.sliceChange("Y",
						view.getSliceY(), 
						false);
			viewAttr = cview.getViewAttribute(23, "Z");
			if (viewAttr!=null) {
				double slice = viewAttr.getDoubleValue();
				m_Controller.sliceChange("Z",
						slice, 
						false);
			} else if (view.getSliceZ()>=0)
				m_Controller.sliceChange("Z",
						view.getSliceZ(), 
						false);
			
			// Jaw objects are reset after all slices have been moved.
			m_Controller.resetJawObjects();
		} catch (Exception e) {
			// Any other failure is logged rather than thrown, so the generation state below is
			// still restored.
			RxLogWriter.LOG.catching(e);
		}
		
		// Set generation state back
		if (adjustGenerationState)
			m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
	}
	
	/** Set sub values */
	private void setViewSubAttributes(CView3d cview)
	{
		// For every slice-view option ID, each stored attribute is forwarded to the controller
		// with its module key.
		final int[] ViewAttrList = SliceViewOptions.SLICEVIEWOPTS;
		for(int attrId : ViewAttrList)
		{
			ArrayList<ViewAttrib> viewAttrList = cview.getViewAttributeList(attrId);
			for(ViewAttrib att : viewAttrList)
			{
				String moduleKey = att.getModuleKey();
				double subVal = att.getDoubleValue();
				// Stored view positions are offset by 1000, so position 1003 becomes sub-view 3.
				int subPos = att.getViewPosition()-1000;
				m_Controller.setStoredSubViewValue(subPos, attrId, subVal, moduleKey);
			}
		}
	}
	
	/**
	 * Get visible panel numbers for single image 
	 */
	@Override
	protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey) {
		// A key other than "X", "Y" or "Z" yields an empty list.
		ArrayList<Integer> panelIds = new ArrayList<Integer>();
		if (moduleKey.equals("X")) {
			panelIds = m_PanelX.getVisiblePanelPositions();
		} else if (moduleKey.equals("Y")) {
			panelIds = m_PanelY.getVisiblePanelPositions();
		} else if (moduleKey.equals("Z")) {
			panelIds = m_PanelZ.getVisiblePanelPositions();
		}
		return panelIds;
	}
	
	/** Make UI visible or not. If visible, clean caches */
	@Override
	public void setVisible(boolean aFlag) {
		// Image caches are cleared only when showing, before the component becomes visible, so
		// stale images are never painted.
		if (aFlag) {
			m_PanelX.resetImageCaches();
			m_PanelY.resetImageCaches();
			m_PanelZ.resetImageCaches();
		}
		super.setVisible(aFlag);
	}

	/**
	 * Set cursor back to default when tool is inactivated
	 */
	private void resetCursor() {
		// A null cursor makes each component use its parent's cursor.
		setCursor(null);
		m_PanelX.setCursor(null);
		m_PanelY.setCursor(null);
		m_PanelZ.setCursor(null);
	}
	
	/**
	 * Sets view back to default 
	 */
	@Override
	public void resetView() {
		// Generation stays off while every default below is applied, so nothing recomputes on
		// intermediate states.
		m_Controller.setGenerationState(getUIKey(), false);
		
		// Reset cube orientations
		m_Orientations[0].resetView(true);
		m_Orientations[0].cubeTurned(true);
		m_Controller.resetJawTracking();
		
		if (m_RendererPanel != null) {
			m_RendererPanel.resetCropRawImage();
			m_ImageController.setDefaultRendValues(0);
			updateRendSliderValues();
			updateRendValues();
			m_RendererPanel.updateViewOperations();
			// doClick() is used instead of setSelected(false) so the button's action listeners run
			// and leave anatomic mode.
			if (m_AnatomicModeButton.isSelected())
				m_AnatomicModeButton.doClick();
		}
		
		// Set default values for lut
		m_ImageController.setDefaultLevels();
		// Resampling combo returns to index 2.
		m_ComboResample.setSelectedIndex(2);
		
		// The controller's default view is set before the per-axis thickness, distance and grid
		// defaults that follow.
		m_Controller.setDefaultView(getUIKey());
		
		// Default thickness, distance and grid size
		setDefaultThicknessValues("X");
		setDefaultThicknessValues("Y");
		setDefaultThicknessValues("Z");
		setDefaultDistanceValues("X");
		setDefaultDistanceValues("Y");
		setDefaultDistanceValues("Z");
		setDefaultGridSize("X");
		setDefaultGridSize("Y");
		setDefaultGridSize("Z");
		
		// Set default zoom and overlay and cube edit mode
		m_Controller.setZoomMode(getUIKey(), true);
		// Overlay and zoom are set both in the controller and on their toggle buttons so the two
		// stay in step.
		m_Controller.showOverlay(getUIKey(), true);
		m_ButtonShowOLns.setSelected(true);
		m_ButtonZoom.setSelected(true);
		// Set generation state back
		m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
		// Select edit cube tool if no jaw tracking or tooth segmentation is active
		if (!jawSegmentationIsOn() && !toothSegmentationIsOn()) {
			// The edit cube tool is chosen only when neither jaw nor tooth segmentation is active,
			// so it does not replace those tools.
			m_EditCubeButton.setSelected(true);
			m_Controller.setCubeEditMode(getUIKey(), true, 0);
		}
		// Panel layout is restored last, after generation has been re-enabled.
		restorePanels();
	}
	
	/** Returns current image 
	 * @return : Current image */
	@Override
	public CImage getCurrentImage() {
		return m_ImageController.getCImage();
	}
	
	/** Sets image visible */
	@Override
	protected void setImageVisible() {
		// Generation is off during the reload and is restored only when an image is available;
		// otherwise it stays off.
		m_Controller.setGenerationState(getUIKey(), false);
		if (m_ImageController.imageAvailable()) {
			if (m_RendererPanel!=null)
				m_RendererPanel.updateImageParameters();
			double pixelSize = m_ImageController.getPixelSizeMM();
			int id = m_ImageController.getCImage().getImageID();
			
			// Everything inside runs only when the image ID changes, so showing the same image
			// again just restores generation.
			if (m_CurrentImageId != id) {
				m_CurrentImageId = id;
				if(pixelSize>0){
					// Update resampling values according to loaded image
					int index = m_ImageController.getThickness() - 1;
					// Resampling values are set for index thickness minus 1, for example thickness
					// 3 gives index 2; the true flag is passed only when the pixel size differs
					// from the one stored earlier, which is then updated.
					if(pixelSize != m_PixelSize)
					{
						m_PixelSize = pixelSize;
						setResamplingValues(index, true);
					}
					else
						setResamplingValues(index, false);
				}
				// A pending cropped raw image is pushed into the renderer once and then cleared.
				if (m_RendererPanel!=null && m_RendererPanel.getCropRawImage()!=null) {
					m_RendererPanel.setImageToRenderer(m_RendererPanel.getCropRawImage());
					m_RendererPanel.resetCropRawImage();
				}
				
				// Controller data is reset before stored values are queued, so the queued
				// setView() or resetView() works on clean data.
				m_Controller.resetData(getUIKey());
				setStoredValues();
				if(m_ImageController.getSoftTissueOverlay(0)!=null && m_RendererPanel!=null)
					m_RendererPanel.updateSoftTissueOverlay(m_ImageController.getSoftTissueOverlay(0), false);
				updateViews();
				openDefaultPanels();
				
			}
			m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
		}	
	}
	
	/**
	 * Set default edit state 
	 */
	@Override
	public void setDefaultEditState() {
		m_Controller.setDefaultEditState(getUIKey());
	}
	
	/**
	 * Updates views to image object
	 */
	@Override
	public void updateViews() {
		
		CImage image = m_ImageController.getCImage();
		if (image!=null) {
			// Active annotations and active 3D views of the current image are matched here; with
			// no image, nothing is updated.
			LinkedList<CAnnotation> cAnnotations = image.getActiveCAnnotations();
			Hashtable<CView3d, CAnnotation> annotations = new Hashtable<CView3d, CAnnotation>();
			LinkedList<CView3d> views = image.getActive3DViews();
			Vector<CView3d> userViews = new Vector<CView3d>();
			
			int viewId = 0;
			// Iterate views and load views if users views
			for (CView3d view : views) {
				// Type 4 views are matched to annotations, and they are skipped entirely when the
				// image has no active annotations.
				if (view.getViewType() == 4) {
					if (cAnnotations == null)
						continue;
					viewId = view.getViewID();
					String[] sp = view.getViewName().split(":");
					// Only names with at least three colon-separated fields qualify; the first
					// field is the annotation number and the second is the module key.
					if ((sp.length > 2)) {
						String moduleKey = sp[1];
						if (Constant3D.keyOfExplorer(moduleKey)) {
							if (cAnnotations == null)
								continue;
							int annoNum = Integer.parseInt(sp[0]);
							CAnnotation numbered = null;
							// Try to get annotation by view id
							if (viewId!=0) {								
								// A nonzero view ID stored in an annotation matches before the
								// annotation number is used.
								int viewIdAnno = 0;
								for (CAnnotation anno2 : cAnnotations) {
									viewIdAnno = anno2.getAnnotation().getViewID();
									if ((viewIdAnno!=0) && (viewId==viewIdAnno)) {
										numbered = anno2;
										break;
									}
								}
							}
							// Otherwise get annotation by number
							if (numbered==null) {
								// Fallback match by number among annotations whose status is not
								// 3. When the updated dates differ, the view is marked with status
								// 3 instead, and the search stops at the first number match either
								// way.
								for (CAnnotation anno2 : cAnnotations) {
									if (anno2.getAnnotationNumber()==annoNum &&
										anno2.getStatus()!=3) {
										// Check edit date of annotation and view
										if (anno2.getAnnotation().getUpdatedDate() == view.getView3d().getUpdatedDate()) {
											numbered = anno2;
										} else
											// Mark delete view
											view.setStatus(3);
										break;
									}
								}
							}
							if (numbered!=null) {
								int num = numbered.getAnnotationNumber();
								boolean add = true;
								CView3d brokenView = null;
								// Each annotation number may belong to only one view. On a clash
								// the earlier view is removed and both views get status 3, the
								// annotation is set deleted, and the new view is never added.
								for (CView3d cv : annotations.keySet()) {
									CAnnotation cann = annotations.get(cv);
									if (cann.getAnnotationNumber()==num) {
										// Annotation number already in use
										add = false;
										brokenView = cv;
										break;
									}
								}
								if (add)
									annotations.put(view, numbered);
								if (brokenView!=null) {
									// Mark delete view 
									annotations.remove(brokenView);
									brokenView.setStatus(3);
									numbered.setDeleted();
									view.setStatus(3);
								}
							}	
						}
					}
				} else if (view.getViewType() == 1) {
					// Type 1 views with an explorer module key in their second name field are
					// collected as user views.
					String[] sp = view.getViewName().split(":");
					if ((sp.length > 1)) {
						String moduleKey = sp[1];
						if (Constant3D.keyOfExplorer(moduleKey)) {
							userViews.add(view);
						}
					}
				}
			}

			Hashtable<CView3d, CAnnotation> annos = annotations;
			// The same annotation map goes to the controller and to the annotation button group,
			// so both show the same pairs.
			m_Controller.setAnnotations(getUIKey(), annos);
			m_AnnotationObjBGrp.updateAnnotations(annotations);
			m_ViewObjBGrp.updateViews(userViews);
		}
		image = null;
	}
	
	
	/**
	 * Load default values or stored values for views
	 */
	public void setStoredValues()
	{
		// Defaults are used unless a type 2 view is found among the controller's views.
		boolean useDefaults = true;
		LinkedList<CView3d> views = m_ImageController.getViews(true);
		
		if(views!= null)
		{
			for(final CView3d view : views)
			{
				if(view.getViewType() == 2)
				{
					// Only the first type 2 view is applied, later on the event dispatch thread,
					// with setView() told to set sliders but not to restore generation state.
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							setView(0, view, false, true);
						}
					});
					useDefaults = false;
					break;
				}
			}
		}
		// With no type 2 view, or a null view list, a full resetView() is queued instead.
		if(useDefaults)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					resetView();
				}
			});
		}
	}
	
	/**
	 * Get lookup table 
	 * @return  Lookup table
	 */
	@Override
	public int[] getLookupTable() {
		// Get clean lookup table from image operator
		return m_ImageController.getRGBLookupTable();
		
	}
	
	/**
	 * Refresh lookup table
	 */
	@Override
	public void refreshLookupTable() {

		// The current window and level are passed back to rebuild the table, then the controller
		// is notified for this UI key.
		int window = m_ImageController.getWindowValue();
		int level = m_ImageController.getLevelValue();
		m_ImageController.updateLookupTable(window, level);
		
		m_Controller.lookupTableChanged(getUIKey());
	}
	
	/**
	 * Are to reconstruct 2D image
	 */
	@Override
	public boolean reReconstruct() 
	{
		// Returns the public flag as-is; nothing in this class sets it.
		return m_ReReconstruct;
	}
	
	/**
	 * User wishes to use HU values
	 */
	@Override
	public boolean useHUCorrection() 
	{
		return m_HUCorrection;
	}
	
	/**
	 * Get ActionController 
	 * @return Action controller
	 */
	@Override
	public ActionController getController() 
	{
		return m_Controller;
	}
}
