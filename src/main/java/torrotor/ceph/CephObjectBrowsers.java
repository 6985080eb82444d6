/*
 * Builds the Swing object-browser groups of the ceph view and keeps them in step with the model:
 * one list of anatomic landmarks, four lists of analysis planes (sagittal, coronal, axial, other),
 * and a label showing a preview image for the selected landmark. Each create method builds a group
 * and attaches a listener that turns row actions into calls on ActionController and CephContainer.
 * Each update method rebuilds a group's rows from the controller's current landmarks or planes.
 * The landmark listener calls updateCephPointObjectBrowser after most changes, which also
 * refreshes the preview image and asks the UI to resize the ceph panel. createImageInfoPanel and
 * the create methods must run before the matching update methods, because those use the label and
 * groups they store.
 */
package torrotor.ceph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.panoramic.ActionController;
import torrotor.renderer.MouseListenerRendering;
import torrotor.res.ResImg3D;
import torrotor.surgery.PlaneModel;
import torrotor.ui.AbstractUI;
import torrotor.ui.ObjectBrowserGroupGeneric;
import torrotor.ui.ObjectBrowserGroupGeneric.ObjectBrowserItem;
import torrotor.ui.ObjectBrowserGroupGenericAdapter;

import cyrerex.LAFConstants;

import sellemex.surgery.SurgeryMeasurement;
import sellemex.types.AnatomicLandmark;
import sellemex.types.AnatomicLandmark.Type;

/**
 * Holds the five browser groups and the preview label as shared state; the listeners are anonymous
 * inner classes, so they read these fields and call this object's methods directly.
 */
public class CephObjectBrowsers {
	
	/**
	 * Receives point-visibility, view and panel-size requests, and is asked for the rendering
	 * panel's GUI mode whenever a landmark is selected.
	 */
	private AbstractUI ui_;
	/**
	 * Passed unchanged to every plane visibility and plane color refresh on the controller.
	 */
	private String moduleKey_;
	private ActionController actionController_;
	private CephContainer cephContainer_;
	private ObjectBrowserGroupGeneric m_CephPointObjGrp;
	private ObjectBrowserGroupGeneric m_CephSagittalPlaneObjGrp;
	private ObjectBrowserGroupGeneric m_CephCoronalPlaneObjGrp;
	private ObjectBrowserGroupGeneric m_CephAxialPlaneObjGrp;
	private ObjectBrowserGroupGeneric m_CephOtherPlaneObjGrp;
	private boolean m_IsAutoUpdateOn = false;
	/**
	 * Null until createImageInfoPanel runs; updateCephImage writes its icon, so that panel must
	 * exist before any landmark rebuild.
	 */
	protected JLabel cephImageLabel_;
	/**
	 * Height in pixels of the icon last shown in the preview label; it stays 0 until
	 * updateCephImage first sets an icon.
	 */
	private int imageHeight_ = 0;

	/**
	 * Only stores the collaborators; every browser group and the preview label stay null until the
	 * matching create method is called.
	 */
	public CephObjectBrowsers(AbstractUI ui, String moduleKey, CephContainer cephContainer, ActionController controller){
		ui_ = ui;
		moduleKey_ = moduleKey;
		actionController_ = controller;
		cephContainer_ = cephContainer;
	}
	
	public boolean isAutoUpdateOn(){
		return m_IsAutoUpdateOn;
	}

	/**
	 * Each group getter returns null until its create method has run.
	 */
	public ObjectBrowserGroupGeneric getCephPointObjectBrowser(){
		return m_CephPointObjGrp;
	}
	public ObjectBrowserGroupGeneric getCephSagittalPlaneObjectBrowser(){
		return m_CephSagittalPlaneObjGrp;
	}
	public ObjectBrowserGroupGeneric getCephCoronalPlaneObjectBrowser(){
		return m_CephCoronalPlaneObjGrp;
	}
	public ObjectBrowserGroupGeneric getCephAxialPlaneObjectBrowser(){
		return m_CephAxialPlaneObjGrp;		
	}
	public ObjectBrowserGroupGeneric getCephOtherPlaneObjectBrowser(){
		return m_CephOtherPlaneObjGrp;
	}

	public int getPreviewImageHeight(){
		return this.imageHeight_;
	}
	
	/**
	 * Creates a new preview label and stores it in cephImageLabel_, replacing any earlier one, so
	 * only the label from the latest call receives icons. Alignment 0.5 on X centres the panel and
	 * label in the vertical box, and 0 on Y pins them to the top.
	 */
	public JPanel createImageInfoPanel(){
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(0.5f);
		panel.setAlignmentY(0f);
		
			this.cephImageLabel_ = new JLabel();
			this.cephImageLabel_.setAlignmentX(0.5f);
			this.cephImageLabel_.setAlignmentY(0f);
			panel.add(this.cephImageLabel_);
		
		return panel;
	}
	
	/**
	 * Builds the landmark group with checkbox, delete, eye, measurement and auto-update tool
	 * elements but no color picker, and installs the listener that edits landmarks through the
	 * controller and container. The group has no rows until updateCephPointObjectBrowser fills it.
	 */
	public ObjectBrowserGroupGeneric createCephPointObjectBrowser(int controlElementWidth){
		boolean showToolElementCheckBox = true;
		boolean showToolElementColorPicker = false;
		boolean showToolElementDeleteButton = true;
		boolean showToolElementEyeButton = true;
		boolean addToolElementMeasurementButton = true;
		boolean showToolElementAutoUpdateOnButton = true;
		boolean allowClosingElementRows = false;
		m_CephPointObjGrp = 
				new ObjectBrowserGroupGeneric(null, ResImg3D.L_LANDMARKS, controlElementWidth, 
						LAFConstants.PANEL_BACKGROUND_DARK, true,
						showToolElementCheckBox, showToolElementColorPicker,
						showToolElementDeleteButton, showToolElementEyeButton, addToolElementMeasurementButton, showToolElementAutoUpdateOnButton, allowClosingElementRows);
		

		// Most handlers end with updateCephPointObjectBrowser, so the rows, preview image and
		// panel size follow the change just made; the check handlers instead redraw only the one
		// affected row.
		m_CephPointObjGrp.setListener(new ObjectBrowserGroupGenericAdapter(){
			public void onObjectToggled(Object obj) {
				// Selecting a row makes that landmark the selected one; the int from
				// getLandmarksOfSelectedAnalysis serves as the configuration key for the
				// controller.
				AnatomicLandmark l = (AnatomicLandmark)obj;
				setLandmarkSelected(l, cephContainer_.getLandmarksOfSelectedAnalysis());
				updateCephPointObjectBrowser();
				
			}
			
			public void onObjectUntoggled(Object obj) {
				// Untoggling passes null as the selected landmark for the current configuration
				// before the rows are rebuilt.
				setLandmarkSelected(null, cephContainer_.getLandmarksOfSelectedAnalysis());
				updateCephPointObjectBrowser();
			}
			
			public void onObjectPropertiesEdited(Object obj) {
				
				String oldName = ((AnatomicLandmark)obj).getName();
				// showInputDialog returns null on cancel; the name changes and the rows rebuild
				// only when the user confirms a text different from the old name, and a confirmed
				// empty text also counts as different.
				String newName = JOptionPane.showInputDialog(ResImg3D.L_SURGERY_SPECIFY_NAME, oldName);

				if(newName != null && !oldName.equals(newName)){
					((AnatomicLandmark)obj).setName(newName);
					updateCephPointObjectBrowser();
				}
				
			}
			
			public void onObjectsDeleted(ArrayList<Object> objs){
				// A null or empty selection returns at once, so no measurement, annotation or
				// selection refresh happens.
				if(objs == null || objs.isEmpty()){
					return;
				}
				
				// The steps run in a fixed order: measurements that reference the deleted
				// landmarks go first, then the landmarks themselves, then derived measurements,
				// annotations and rows are recomputed from what remains.
				ArrayList<AnatomicLandmark> landmarksToBeDeleted = new ArrayList<AnatomicLandmark>();
				// Each deleted landmark is queued together with its median partner; for example
				// deleting JUGALE_LEFT also queues the controller's JUGALE_MEDIAN landmark when
				// one is returned.
				for(Object obj : objs){
					AnatomicLandmark lm = (AnatomicLandmark)obj;
					landmarksToBeDeleted.add(lm);
					//Check if also median point has to be removed
					AnatomicLandmark medianLm = checkIfMedianPointNeedToBeRemoved(lm);
					if(medianLm != null){
						landmarksToBeDeleted.add(medianLm);
					}
				}
				
				//check if we need to delete selected user defined measurements (check if there is any measurement including the landmarks to be deleted)
				ArrayList<CephAnalysisMeasurementModel> measurements = actionController_.getUserDefinedMeasurements();
				// A distance measurement is flagged when either of its end points equals one of
				// the objects the user deleted, and a point-movement measurement when its single
				// landmark does.
				for(CephAnalysisMeasurementModel model : measurements){
					if(model.getType() == CephAnalysis.TYPE_DISTANCE){
						AnatomicLandmark lm1 = model.getAnatomicLandmark1();
						AnatomicLandmark lm2 = model.getAnatomicLandmark2();
						for(Object obj : objs){
							AnatomicLandmark landmark = (AnatomicLandmark)obj;
							if(lm1.equals(landmark) || lm2.equals(landmark)){
								//delete user defined measurement from table
								cephContainer_.removeUserDefinedMeasurementRowPanel(model);
								// Removal from the controller happens after the loop through
								// removeDeletedUserDefinedMeasurements, so this code does not
								// alter the list while iterating it.
								model.toBeDeleted();
							}
						}
					}
					if(model.getType() == CephAnalysis.TYPE_POINT_MOVEMENT){
						AnatomicLandmark lm1 = model.getAnatomicLandmark1();
						for(Object obj : objs){
							AnatomicLandmark landmark = (AnatomicLandmark)obj;
							if(lm1.equals(landmark)){
								//delete user defined measurement from table
								cephContainer_.removeUserDefinedMeasurementRowPanel(model);
								model.toBeDeleted();
							}
						}
					}
				}
				//delete user defined measurements
				actionController_.removeDeletedUserDefinedMeasurements();
				
				//delete landmarks
				actionController_.deleteAnatomicLandmarks(landmarksToBeDeleted);
				//update measurements
				cephContainer_.updateCephAnalysisMeasurements();
				//update annotations
				cephContainer_.getRendererPanel().updateCephAnalysisAnnotationModels(true);
				//update ui
				updateCephPointObjectBrowser();
				
				//set next landmark selected
				trySelectNextUndefinedLandmark(actionController_.getCurrentLandmarkConfiguration(), true);
			}
			
			public void onObjectChecked(Object obj) {
				// Finds the first row whose target equals the landmark, marks both the landmark
				// and the row as checked, redraws that one row and recomputes the measurement
				// button from all rows; if no row matches, nothing changes.
				List<ObjectBrowserItem> existingItems = m_CephPointObjGrp.getItems();
				for(ObjectBrowserItem i : existingItems)
				{
					if (!i.target.equals(obj)) {
						continue;
					}
					
					((AnatomicLandmark)obj).setChecked(true);
					
					// The row's parameter is set as well, so the single-row redraw shows the new
					// checkbox state without a full rebuild.
					i.parameters.isCheckBoxChecked = true;
					m_CephPointObjGrp.updateElement(i);
						
					m_CephPointObjGrp.updateDistanceMeasurementButtonState(existingItems);
					break;
				}
			}
			
			public void onObjectUnChecked(Object obj) {
				// Mirror of onObjectChecked that clears the mark on the landmark and its row.
				List<ObjectBrowserItem> existingItems = m_CephPointObjGrp.getItems();
				for(ObjectBrowserItem i : existingItems)
				{
					if (!i.target.equals(obj)) {
						continue;
					}
					
					((AnatomicLandmark)obj).setChecked(false);
					
					i.parameters.isCheckBoxChecked = false;
					m_CephPointObjGrp.updateElement(i);
					m_CephPointObjGrp.updateDistanceMeasurementButtonState(existingItems);
					break;
				}
			}
			
			public void onAutoUpdate(boolean value){
				// Toggling auto-select either way clears every landmark selection first, then asks
				// the controller for the next undefined landmark, so the selection restarts from
				// the controller's choice rather than the row picked before.
				actionController_.setAutoSelectEnabled(value);
				actionController_.deselectAllLandmarks(actionController_.getCurrentLandmarkConfiguration());
				trySelectNextUndefinedLandmark(actionController_.getCurrentLandmarkConfiguration(), true);
				updateCephPointObjectBrowser();
				
			}
			
			public void onAllObjectsSetInvisible(){
				// Hides all ceph points through one UI call rather than per landmark; the rebuild
				// then passes the controller's show-ceph-points flag to the group.
				ui_.setVisibilityOfCephPoints(false);
				updateCephPointObjectBrowser();
			}
			public void onAllObjectsSetVisible(){
				ui_.setVisibilityOfCephPoints(true);
				updateCephPointObjectBrowser();
			}
			public void onCreateDistanceMeasurement(ArrayList<Object> objs){
				// Builds a default name from the selected landmarks: a name containing both
				// parentheses contributes the text between its first "(" and first ")", others are
				// used whole, joined by "-". For example "Point (P)" and "Other (Q)" give "P-Q".
				if(objs == null || objs.isEmpty()){
					return;
				}
				String initInput = "";
				ArrayList<AnatomicLandmark> selectedLandmarks = new ArrayList<AnatomicLandmark>();
				for(Object obj : objs){
					((AnatomicLandmark)obj).setChecked(false);
					selectedLandmarks.add((AnatomicLandmark)obj);
					String text = ((AnatomicLandmark)obj).getName();
					if(text.contains("(") && text.contains(")")){
						text = text.substring(text.indexOf("(")+1, text.indexOf(")"));
					}
					initInput += text;
					initInput += "-";
				}
				// Strips the one separator appended after the last name.
				if(initInput.endsWith("-")){
					initInput = initInput.substring(0, initInput.lastIndexOf("-"));
				}
				
				// With a null selection-values array the dialog shows a free text field prefilled
				// with the default name and returns the typed String, or null on cancel.
				String[] vals = null;
				String input = (String)JOptionPane.showInputDialog(
					    null,
					    null,
					    ResImg3D.L_MEASUREMENT_NAME,
					    JOptionPane.PLAIN_MESSAGE, null, vals, initInput);
				
				// A cancelled or empty name creates nothing; otherwise the first two selected
				// landmarks become the end points, recorded both as a SurgeryMeasurement on the
				// root segment and as a user-owned measurement in the container.
				if (input != null && !input.isEmpty()){
					SurgeryMeasurement measurement = new SurgeryMeasurement(input, selectedLandmarks.get(0), selectedLandmarks.get(1));
					
					cephContainer_.getRootSegment().addMeasurement(measurement);
					cephContainer_.addUserOwnDistanceMeasurement(input, selectedLandmarks.get(0), selectedLandmarks.get(1));
					
				}
				// Annotations and rows are refreshed in every case, because the checkbox marks
				// were cleared above.
				cephContainer_.getRendererPanel().updateCephAnalysisAnnotationModels(true);
				updateCephPointObjectBrowser();
			}
			
		});
		
		return m_CephPointObjGrp;
		
	}
	
	/**
	 * Rebuilds all landmark rows from the controller for the current configuration, skipping
	 * calculated points, in the controller's list order. It needs createCephPointObjectBrowser and
	 * createImageInfoPanel to have run, and it calls updateCephImage before updateCephPanelSize,
	 * so imageHeight_ already holds the new icon's height when the panel is resized.
	 */
	public void updateCephPointObjectBrowser(){
		ArrayList<ObjectBrowserItem> items = new ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem>();
		
		for(AnatomicLandmark landmark : actionController_.getAnatomicLandmarks(cephContainer_.getLandmarksOfSelectedAnalysis())){
			
			if(!landmark.getType().isCalculatedPoint()){
				ObjectBrowserItem item = m_CephPointObjGrp.new ObjectBrowserItem(landmark, landmark.getName());
				item.parameters.isUndefined = landmark.isUndefined();
				// Selection is compared by reference, so only the exact object the controller
				// returns as selected is highlighted.
				item.parameters.isSelected = actionController_.getSelectedLandmark(cephContainer_.getLandmarksOfSelectedAnalysis()) == landmark;
				// Only landmarks that have been placed get a checkbox.
				item.parameters.showCheckBox = !landmark.isUndefined();
				item.parameters.isCheckBoxChecked = landmark.isChecked();
				item.parameters.showEyeIcon = false;
				// Delete is offered for any user-defined landmark and for any placed landmark; an
				// undefined landmark of another type shows no delete button.
				item.parameters.showDeleteButton = (landmark.getType() == Type.USER_DEFINED || !landmark.isUndefined());
				item.parameters.showPropertiesButton = (landmark.getType() == Type.USER_DEFINED);	//name can be edited only for user defined points
				items.add(item);
				
			}
		}
		
		// The second argument is the group-wide visibility state, taken from the controller's
		// show-ceph-points flag.
		m_CephPointObjGrp.init(items, actionController_.getShowCephPoints());
		updateCephImage(actionController_.getSelectedLandmark(cephContainer_.getLandmarksOfSelectedAnalysis()));
		ui_.updateCephPanelSize();
	}
	
	/**
	 * The distance-measurement tool is shown only while the selected analysis equals the exact
	 * string "Orthognathic Surgery"; any other value, including null, hides it.
	 */
	public void updateDistMeasurementButtonVisibility(){
		m_CephPointObjGrp.setToolElementMeasurementButtonVisibility("Orthognathic Surgery".equals(cephContainer_.getSelectedAnalysis()));
	}
	
	/**
	 * A null landmark, or a type absent from cephPointPreviewImage, shows the nothing-selected
	 * image. When loadIcon returns null for a mapped name, the label and imageHeight_ keep their
	 * previous values.
	 */
	public void updateCephImage(AnatomicLandmark landmark){
		Icon icon = null;
		if(landmark == null){
			icon = ResImg3D.loadIcon("ceph_point_nothing_selected_240.png");
			cephImageLabel_.setIcon(icon);
			imageHeight_ = icon.getIconHeight();
			return;
		}
		
		if(cephPointPreviewImage.containsKey(landmark.getType())){
			icon = ResImg3D.loadIcon(cephPointPreviewImage.get(landmark.getType()));
		}else{
			icon = ResImg3D.loadIcon("ceph_point_nothing_selected_240.png");
		}
		if(icon != null){
			cephImageLabel_.setIcon(icon);
			imageHeight_ = icon.getIconHeight();
		}
	}
	
	public AnatomicLandmark trySelectNextUndefinedLandmark(int currentConfiguration, boolean allowAutoSelection){
		// Lets the controller pick the next undefined landmark, reads back whatever it now reports
		// as selected (possibly null), and re-applies it through setLandmarkSelected so the view
		// follows in measure mode; that landmark is returned.
		actionController_.selectNextUndefinedLandmark(currentConfiguration, allowAutoSelection);
		AnatomicLandmark nextLandmark = actionController_.getSelectedLandmark(currentConfiguration);
		setLandmarkSelected(nextLandmark, currentConfiguration);
		return nextLandmark;
	}
	public void setLandmarkSelected(AnatomicLandmark nextLandmark, int currentConfiguration){
		actionController_.setLandmarkSelected(nextLandmark, currentConfiguration);
		
		// Only in MEASURE mode does the view move to the landmark; in other modes only the
		// controller's selection changes.
		if(ui_.getRenderingPanel().getGUIMode().equals(MouseListenerRendering.RenderingGUIMode.MEASURE)){
			ui_.setViewAccordingToLandmark(nextLandmark);
		}
	}
	
	/**
	 * Maps a landmark type to the file name of its preview image, loaded through
	 * ResImg3D.loadIcon. It is a public mutable static shared by all instances and filled once
	 * when the class loads; a later put for the same type replaces an earlier one.
	 */
	public static final HashMap<AnatomicLandmark.Type, String> cephPointPreviewImage = new HashMap<AnatomicLandmark.Type, String>();	
	static{			    
	     cephPointPreviewImage.put(AnatomicLandmark.Type.LEFT_ORBITALE,"ceph_point_OrL.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.RIGHT_ORBITALE,"ceph_point_OrR.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.SELLA,"ceph_point_sella.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.NASION,"ceph_point_nasion.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_LEFT,"ceph_point_crestal_left.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_RIGHT,"ceph_point_crestal_right.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.GNATHION,"ceph_point_gnathion.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.LOWER_INCISOR_EDGE_LEFT,"ceph_point_lower_edge_inc_left.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.LOWER_INCISOR_EDGE_RIGHT,"ceph_point_lower_edge_inc_right.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.UPPER_INCISOR_EDGE_LEFT,"ceph_point_upper_edge_inc_left.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.UPPER_INCISOR_EDGE_RIGHT,"ceph_point_upper_edge_inc_right.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.UPPER_INCISOR_APEX_LEFT,"ceph_point_upper_apex_inc_left.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.UPPER_INCISOR_APEX_RIGHT,"ceph_point_upper_apex_inc_right.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.LOWER_INCISOR_APEX_LEFT,"ceph_point_lower_apex_inc_left.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.LOWER_INCISOR_APEX_RIGHT,"ceph_point_lower_apex_inc_right.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.JUGALE_LEFT,"ceph_point_jugale_left.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.JUGALE_RIGHT,"ceph_point_jugale_right.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE,"ceph_point_ANS.png");      
	     cephPointPreviewImage.put(AnatomicLandmark.Type.POGONION,"ceph_point_Pog.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.A,"ceph_point_A.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.B,"ceph_point_B.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.LEFT_PORION,"ceph_point_PoL.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.RIGHT_PORION,"ceph_point_PoR.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.CONDYLION_LEFT,"ceph_point_2d_CoL.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.CONDYLION_RIGHT,"ceph_point_2d_CoR.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.LEFT_GONION,"ceph_point_gonionL.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.RIGHT_GONION,"ceph_point_gonionR.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.MENTON,"ceph_point_menton.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.TOOTH_26,"ceph_point_occ_left_2d.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.TOOTH_16,"ceph_point_occ_right_2d.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.RPP,"RPP_right_cortical.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.R16,"R16_roots.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.FOSSA_16,"A16_central_fossa.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.FOSSA_46,"A46&F46_central_fossa.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.R46,"R46_roots.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.LPP,"LPP_left_cortical.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.R26,"R26_roots.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.FOSSA_26,"A26_central_fossa.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.FOSSA_36,"A36&F36_central_fossa.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.R36,"R36_roots.png");
	     cephPointPreviewImage.put(AnatomicLandmark.Type.MESIOLINGUAL_CUSP_16,"C16_mesiolingual_cusp.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.MESIOLINGUAL_CUSP_26,"C26_mesiolingual_cusp.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT,"RotL_mandible_left_axis.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT,"RotR_mandible_right_axis.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS,"CUI_center_upper_incisors.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.TOOTH_13,"13_cusp.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.TOOTH_15,"15_buccal_cusp.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.TOOTH_16,"16_mesiobuccal_cusp.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.TOOTH_23,"23_cusp.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.TOOTH_25,"25_buccal_cusp.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.TOOTH_26,"26_mesiobuccal_cusp.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.CENTER_OF_LOWER_INCISORS,"CLI_center_lower_incisors.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.TOOTH_33,"33_cusp.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.TOOTH_35,"35_buccal_cusp.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.TOOTH_36,"36_mesiobuccal_cusp.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.TOOTH_43,"43_cusp.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.TOOTH_45,"45_buccal_cusp.png");
		 cephPointPreviewImage.put(AnatomicLandmark.Type.TOOTH_46,"46_mesiobuccal_cusp.png");

	} 
	
	/**
	 * Builds the sagittal plane group with only the eye tool element and closable rows, using the
	 * constructor without an auto-update flag. Planes cannot be checked, renamed or deleted here;
	 * the listener handles color changes and visibility only.
	 */
	public ObjectBrowserGroupGeneric createCephSagittalPlaneObjectBrowser(int controlElementWidth){
		boolean showToolElementCheckBox = false;
		boolean showToolElementColorPicker = false;
		boolean showToolElementDeleteButton = false;
		boolean showToolElementEyeButton = true;
		boolean showToolElementMeasurementButton = false;
		boolean allowClosingElementRows = true;
		m_CephSagittalPlaneObjGrp = 
				new ObjectBrowserGroupGeneric(null, ResImg3D.L_CEPH_SAGITTAL_PLANES, controlElementWidth, 
						LAFConstants.PANEL_BACKGROUND_DARK, true,
						showToolElementCheckBox, showToolElementColorPicker,
						showToolElementDeleteButton, showToolElementEyeButton, showToolElementMeasurementButton, allowClosingElementRows);
		

		m_CephSagittalPlaneObjGrp.setListener(new ObjectBrowserGroupGenericAdapter(){
			// Empty overrides make these row events do nothing for planes in this class.
			public void onObjectToggled(Object obj) {
			}
			
			public void onObjectUntoggled(Object obj) {
			}
			
			public void onObjectPropertiesEdited(Object obj) {
			}
			
			public void onObjectsDeleted(ArrayList<Object> objs){
			}
			
			public void onObjectChecked(Object obj) {

			}
			
			public void onObjectUnChecked(Object obj) {

			}
			
			// Keeps the adapter's own double-click behaviour.
			public void onToolBarDoubleClicked()
			{
				super.onToolBarDoubleClicked();
			}
			
			public void onObjectColorChanged(Object obj, Color color)
			{
				// Color edits of all four plane groups go through onPlaneColorChanged.
				onPlaneColorChanged((PlaneModel)obj, color);
			}
			
			
			public void onCreateDistanceMeasurement(ArrayList<Object> objs){
			}
			
			// Visibility is stored on the PlaneModel itself; the controller is then asked to
			// refresh ceph-plane visibility for moduleKey_.
			public void onObjectSetInvisible(Object obj){
				PlaneModel plane = (PlaneModel)obj;
				plane.setVisible(false);
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			public void onObjectSetVisible(Object obj){
				PlaneModel plane = (PlaneModel)obj;
				plane.setVisible(true);
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			public void onAllObjectsSetInvisible(){
				// Hide-all touches only the sagittal planes, fetched fresh from the controller,
				// and ends with a single refresh call instead of one per plane.
				ArrayList<PlaneModel> planes = actionController_.getCephAnalysisPlanes(PlaneModel.DIR_SAGITTAL);
				for(PlaneModel plane : planes){
					plane.setVisible(false);
				}
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			public void onAllObjectsSetVisible(){
				ArrayList<PlaneModel> planes = actionController_.getCephAnalysisPlanes(PlaneModel.DIR_SAGITTAL);
				for(PlaneModel plane : planes){
					plane.setVisible(true);
				}
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			
		});
		
		return m_CephSagittalPlaneObjGrp;
	}
	
	/**
	 * Same structure as the sagittal group, but titled for coronal planes, with show-all and
	 * hide-all acting on DIR_CORONAL planes only.
	 */
	public ObjectBrowserGroupGeneric createCephCoronalPlaneObjectBrowser(int controlElementWidth){
		boolean showToolElementCheckBox = false;
		boolean showToolElementColorPicker = false;
		boolean showToolElementDeleteButton = false;
		boolean showToolElementEyeButton = true;
		boolean showToolElementMeasurementButton = false;
		boolean allowClosingElementRows = true;
		m_CephCoronalPlaneObjGrp = 
				new ObjectBrowserGroupGeneric(null, ResImg3D.L_CEPH_CORONAL_PLANES, controlElementWidth, 
						LAFConstants.PANEL_BACKGROUND_DARK, true,
						showToolElementCheckBox, showToolElementColorPicker,
						showToolElementDeleteButton, showToolElementEyeButton, showToolElementMeasurementButton, allowClosingElementRows);
		

		m_CephCoronalPlaneObjGrp.setListener(new ObjectBrowserGroupGenericAdapter(){
			public void onObjectToggled(Object obj) {
			}
			
			public void onObjectUntoggled(Object obj) {
			}
			
			public void onObjectPropertiesEdited(Object obj) {
			}
			
			public void onObjectsDeleted(ArrayList<Object> objs){
			}
			
			public void onObjectChecked(Object obj) {

			}
			
			public void onObjectUnChecked(Object obj) {

			}
			
			public void onToolBarDoubleClicked()
			{
				super.onToolBarDoubleClicked();
			}
			
			public void onCreateDistanceMeasurement(ArrayList<Object> objs){
			}
			
			public void onObjectColorChanged(Object obj, Color color)
			{
				onPlaneColorChanged((PlaneModel)obj, color);
			}
			
			public void onObjectSetInvisible(Object obj){
				PlaneModel plane = (PlaneModel)obj;
				plane.setVisible(false);
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			public void onObjectSetVisible(Object obj){
				PlaneModel plane = (PlaneModel)obj;
				plane.setVisible(true);
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			public void onAllObjectsSetInvisible(){
				ArrayList<PlaneModel> planes = actionController_.getCephAnalysisPlanes(PlaneModel.DIR_CORONAL);
				for(PlaneModel plane : planes){
					plane.setVisible(false);
				}
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			public void onAllObjectsSetVisible(){
				ArrayList<PlaneModel> planes = actionController_.getCephAnalysisPlanes(PlaneModel.DIR_CORONAL);
				for(PlaneModel plane : planes){
					plane.setVisible(true);
				}
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			
		});
		
		return m_CephCoronalPlaneObjGrp;
	}
	
	/**
	 * Same structure as the sagittal group, but titled for axial planes, with show-all and
	 * hide-all acting on DIR_AXIAL planes only.
	 */
	public ObjectBrowserGroupGeneric createCephAxialPlaneObjectBrowser(int controlElementWidth){
		boolean showToolElementCheckBox = false;
		boolean showToolElementColorPicker = false;
		boolean showToolElementDeleteButton = false;
		boolean showToolElementEyeButton = true;
		boolean showToolElementMeasurementButton = false;
		boolean allowClosingElementRows = true;
		m_CephAxialPlaneObjGrp = 
				new ObjectBrowserGroupGeneric(null, ResImg3D.L_CEPH_AXIAL_PLANES, controlElementWidth, 
						LAFConstants.PANEL_BACKGROUND_DARK, true,
						showToolElementCheckBox, showToolElementColorPicker,
						showToolElementDeleteButton, showToolElementEyeButton, showToolElementMeasurementButton, allowClosingElementRows);
		

		m_CephAxialPlaneObjGrp.setListener(new ObjectBrowserGroupGenericAdapter(){
			public void onObjectToggled(Object obj) {
			}
			
			public void onObjectUntoggled(Object obj) {
			}
			
			public void onObjectPropertiesEdited(Object obj) {
			}
			
			public void onObjectsDeleted(ArrayList<Object> objs){
			}
			
			public void onObjectChecked(Object obj) {

			}
			
			public void onObjectUnChecked(Object obj) {

			}
			
			public void onToolBarDoubleClicked()
			{
				super.onToolBarDoubleClicked();
			}
			public void onObjectColorChanged(Object obj, Color color)
			{
				onPlaneColorChanged((PlaneModel)obj, color);
			}
			
			
			public void onObjectSetInvisible(Object obj){
				PlaneModel plane = (PlaneModel)obj;
				plane.setVisible(false);
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			public void onObjectSetVisible(Object obj){
				PlaneModel plane = (PlaneModel)obj;
				plane.setVisible(true);
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			public void onAllObjectsSetInvisible(){
				ArrayList<PlaneModel> planes = actionController_.getCephAnalysisPlanes(PlaneModel.DIR_AXIAL);
				for(PlaneModel plane : planes){
					plane.setVisible(false);
				}
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			public void onAllObjectsSetVisible(){
				ArrayList<PlaneModel> planes = actionController_.getCephAnalysisPlanes(PlaneModel.DIR_AXIAL);
				for(PlaneModel plane : planes){
					plane.setVisible(true);
				}
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			
		});
		
		return m_CephAxialPlaneObjGrp;
	}
	
	/**
	 * Same structure as the sagittal group, but titled for other planes, with show-all and
	 * hide-all acting on DIR_OTHER planes only.
	 */
	public ObjectBrowserGroupGeneric createCephOtherPlaneObjectBrowser(int controlElementWidth){
		boolean showToolElementCheckBox = false;
		boolean showToolElementColorPicker = false;
		boolean showToolElementDeleteButton = false;
		boolean showToolElementEyeButton = true;
		boolean showToolElementMeasurementButton = false;
		boolean allowClosingElementRows = true;
		m_CephOtherPlaneObjGrp = 
				new ObjectBrowserGroupGeneric(null, ResImg3D.L_CEPH_OTHER_PLANES, controlElementWidth, 
						LAFConstants.PANEL_BACKGROUND_DARK, true,
						showToolElementCheckBox, showToolElementColorPicker,
						showToolElementDeleteButton, showToolElementEyeButton, showToolElementMeasurementButton, allowClosingElementRows);
		

		m_CephOtherPlaneObjGrp.setListener(new ObjectBrowserGroupGenericAdapter(){
			public void onObjectToggled(Object obj) {
			}
			
			public void onObjectUntoggled(Object obj) {
			}
			
			public void onObjectPropertiesEdited(Object obj) {
			}
			
			public void onObjectsDeleted(ArrayList<Object> objs){
			}
			
			public void onObjectChecked(Object obj) {

			}
			
			public void onObjectUnChecked(Object obj) {

			}
			
			public void onToolBarDoubleClicked()
			{
				super.onToolBarDoubleClicked();
			}
			
			public void onObjectColorChanged(Object obj, Color color)
			{
				onPlaneColorChanged((PlaneModel)obj, color);
			}
			
			
			public void onObjectSetInvisible(Object obj){
				PlaneModel plane = (PlaneModel)obj;
				plane.setVisible(false);
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			public void onObjectSetVisible(Object obj){
				PlaneModel plane = (PlaneModel)obj;
				plane.setVisible(true);
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			public void onAllObjectsSetInvisible(){
				ArrayList<PlaneModel> planes = actionController_.getCephAnalysisPlanes(PlaneModel.DIR_OTHER);
				for(PlaneModel plane : planes){
					plane.setVisible(false);
				}
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			public void onAllObjectsSetVisible(){
				ArrayList<PlaneModel> planes = actionController_.getCephAnalysisPlanes(PlaneModel.DIR_OTHER);
				for(PlaneModel plane : planes){
					plane.setVisible(true);
				}
				actionController_.updateVisibilityOfCephPlanes(true, moduleKey_);
			}
			
		});
		
		return m_CephOtherPlaneObjGrp;
	}
	
	/**
	 * Rebuilds the sagittal rows from the controller's planes, each with its color, a per-row
	 * color picker even though the group's color-picker tool element was created off, and an eye
	 * button showing its visibility. allVisible is false as soon as one plane is hidden and stays
	 * true for a null or empty list; for example three planes with one hidden initialise the group
	 * with false.
	 */
	public void updateCephSagittalPlanesObjectBrowser(){
		ArrayList<ObjectBrowserItem> items = new ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem>();
		ArrayList<PlaneModel> planes = actionController_.getCephAnalysisPlanes(PlaneModel.DIR_SAGITTAL);
		boolean allVisible = true;
		if(planes != null && planes.size() > 0){
			for(PlaneModel plane: planes){
				ObjectBrowserItem item = m_CephSagittalPlaneObjGrp.new ObjectBrowserItem(plane, plane.getName());
				item.parameters.showColorPicker = true;
				item.parameters.showCheckBox = false;
				item.parameters.showPropertiesButton = false;
				item.parameters.elementColor = plane.getColor();
				item.parameters.showEyeIcon = true;
				item.parameters.setEyeButtonSelected = plane.isVisible();
				if(!plane.isVisible()){
					allVisible = false;
				}
				items.add(item);
			}
					
		}
		
		m_CephSagittalPlaneObjGrp.init(items, allVisible);
	}
	
	/**
	 * Same rebuild as the sagittal one, for DIR_CORONAL planes and the coronal group.
	 */
	public void updateCephCoronalPlanesObjectBrowser(){
		ArrayList<ObjectBrowserItem> items = new ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem>();
		ArrayList<PlaneModel> planes = actionController_.getCephAnalysisPlanes(PlaneModel.DIR_CORONAL);
		boolean allVisible = true;
		if(planes != null && planes.size() > 0){
			for(PlaneModel plane: planes){
				ObjectBrowserItem item = m_CephCoronalPlaneObjGrp.new ObjectBrowserItem(plane, plane.getName());
				item.parameters.showColorPicker = true;
				item.parameters.showCheckBox = false;
				item.parameters.showPropertiesButton = false;
				item.parameters.elementColor = plane.getColor();
				item.parameters.showEyeIcon = true;
				item.parameters.setEyeButtonSelected = plane.isVisible();
				if(!plane.isVisible()){
					allVisible = false;
				}
				items.add(item);
			}
					
		}
		
		m_CephCoronalPlaneObjGrp.init(items, allVisible);
	}
	
	/**
	 * Same rebuild as the sagittal one, for DIR_AXIAL planes and the axial group.
	 */
	public void updateCephAxialPlanesObjectBrowser(){
		ArrayList<ObjectBrowserItem> items = new ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem>();
		ArrayList<PlaneModel> planes = actionController_.getCephAnalysisPlanes(PlaneModel.DIR_AXIAL);
		boolean allVisible = true;
		if(planes != null && planes.size() > 0){
			for(PlaneModel plane: planes){
				ObjectBrowserItem item = m_CephAxialPlaneObjGrp.new ObjectBrowserItem(plane, plane.getName());
				item.parameters.showColorPicker = true;
				item.parameters.showCheckBox = false;
				item.parameters.showPropertiesButton = false;
				item.parameters.elementColor = plane.getColor();
				item.parameters.showEyeIcon = true;
				item.parameters.setEyeButtonSelected = plane.isVisible();
				if(!plane.isVisible()){
					allVisible = false;
				}
				items.add(item);
			}
					
		}
		
		m_CephAxialPlaneObjGrp.init(items, allVisible);
	}
	
	/**
	 * Same rebuild as the sagittal one, for DIR_OTHER planes and the other-planes group.
	 */
	public void updateCephOtherPlanesObjectBrowser(){
		ArrayList<ObjectBrowserItem> items = new ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem>();
		ArrayList<PlaneModel> planes = actionController_.getCephAnalysisPlanes(PlaneModel.DIR_OTHER);
		boolean allVisible = true;
		if(planes != null && planes.size() > 0){
			for(PlaneModel plane: planes){
				ObjectBrowserItem item = m_CephOtherPlaneObjGrp.new ObjectBrowserItem(plane, plane.getName());
				item.parameters.showColorPicker = true;
				item.parameters.showCheckBox = false;
				item.parameters.showPropertiesButton = false;
				item.parameters.elementColor = plane.getColor();
				item.parameters.showEyeIcon = true;
				item.parameters.setEyeButtonSelected = plane.isVisible();
				if(!plane.isVisible()){
					allVisible = false;
				}
				items.add(item);
			}
					
		}
		
		m_CephOtherPlaneObjGrp.init(items, allVisible);
	}
	/**
	 * Refreshes all four plane groups; each must already have been created, because every rebuild
	 * calls init on its group.
	 */
	public void updateCephPlaneObjectBrowsers(){
		updateCephSagittalPlanesObjectBrowser();
		updateCephCoronalPlanesObjectBrowser();
		updateCephAxialPlanesObjectBrowser();
		updateCephOtherPlanesObjectBrowser();
	}
	
	/**
	 * Maps a left or right landmark of a paired type to the controller's median landmark of that
	 * pair; for example UPPER_INCISOR_APEX_RIGHT gives the UPPER_APEX_MEDIAN landmark. Any other
	 * type gives null, and the caller skips a null result.
	 */
	private AnatomicLandmark checkIfMedianPointNeedToBeRemoved(AnatomicLandmark lm){
		//Check if median point should be removed, this has to be done for condylion, incisors, jugale and gonion
		if(lm.getType() == Type.CONDYLION_LEFT || lm.getType() == Type.CONDYLION_RIGHT){
			return actionController_.getLandmarkOfType(Type.CONDYLION_MEDIAN);
		}else if(lm.getType() == Type.UPPER_INCISOR_EDGE_LEFT || lm.getType() == Type.UPPER_INCISOR_EDGE_RIGHT){
			return actionController_.getLandmarkOfType(Type.UPPER_EDGE_MEDIAN);
		}else if(lm.getType() == Type.UPPER_INCISOR_APEX_LEFT || lm.getType() == Type.UPPER_INCISOR_APEX_RIGHT){
			return actionController_.getLandmarkOfType(Type.UPPER_APEX_MEDIAN);	
		}else if(lm.getType() == Type.LOWER_INCISOR_EDGE_LEFT || lm.getType() == Type.LOWER_INCISOR_EDGE_RIGHT){
			return actionController_.getLandmarkOfType(Type.LOWER_EDGE_MEDIAN);			
		}else if(lm.getType() == Type.LOWER_INCISOR_APEX_LEFT || lm.getType() == Type.LOWER_INCISOR_APEX_RIGHT){
			return actionController_.getLandmarkOfType(Type.LOWER_APEX_MEDIAN);
		}else if(lm.getType() == Type.JUGALE_LEFT || lm.getType() == Type.JUGALE_RIGHT){
			return actionController_.getLandmarkOfType(Type.JUGALE_MEDIAN);
		}else if(lm.getType() == Type.LEFT_GONION || lm.getType() == Type.RIGHT_GONION){
			return actionController_.getLandmarkOfType(Type.GONION_MEDIAN);
		}else{
			return null;
		}
		
	}
	
	/**
	 * Stores the new color on the plane and, for plane types with a color attribute, writes it to
	 * the root segment as the packed ARGB int from getRGB, then has the controller recolor the
	 * ceph planes for moduleKey_.
	 */
	private void onPlaneColorChanged(PlaneModel plane, Color color)
	{
		plane.setColor(color);
    	int attribType = PlaneModel.getImageAttribTypeForPlaneColor(plane.getType());
    	// -1: plane type has no color attribute
    	if(attribType != -1){
    		cephContainer_.getRootSegment().replaceAttribute(attribType, color.getRGB());
    	}
    	actionController_.updateColorsOfCephPlanes(moduleKey_);
	}

}
