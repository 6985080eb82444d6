/*
 * Shows the landmarks of the active cephalometric configuration as a list with a preview image of
 * the selected point above it, and turns the user's list actions into calls on the
 * ActionController and CephContainer. The constructor builds the preview label and the object
 * browser group and stacks them vertically. Every listener callback changes controller or
 * container state and then rebuilds the whole list through updateCephPointObjectBrowser, which
 * also refreshes the preview. Selection always goes through setLandmarkSelected so that the view
 * can follow the point in measure mode. Model change events with one specific ID trigger selection
 * of the next undefined landmark.
 */
package torrotor.surgery;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.ceph.CephAnalysis;
import torrotor.ceph.CephAnalysisMeasurementModel;
import torrotor.ceph.CephContainer;
import torrotor.ceph.CephObjectBrowsers;
import torrotor.panoramic.ActionController;
import torrotor.renderer.MouseListenerRendering;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.ObjectBrowserGroupGeneric;
import torrotor.ui.ObjectBrowserGroupGenericAdapter;

import cyrerex.LAFConstants;

import sellemex.surgery.SurgeryMeasurement;
import sellemex.types.AnatomicLandmark;

public class CephPointPanel extends JPanel implements ModelChangeListener{
	
	private AbstractUI                         ui_;
	private ActionController 			 actionController_;
	private CephContainer               cephContainer_;
	private ObjectBrowserGroupGeneric   cephPointObjGrp_;
	/**
	 * Read only by isAutoUpdateOn; the auto-select state toggled in the browser is stored in the
	 * ActionController by onAutoUpdate, not here.
	 */
	private boolean                     m_IsAutoUpdateOn = false;	// flag indicating whether automatic selection is activated
	protected JLabel 					cephImageLabel_;
	/**
	 * Fallback configuration used by getLandmarkConfiguration whenever the container reports -1
	 * for the selected analysis.
	 */
	private int	defaultConfiguration_ = -1;	


	public CephPointPanel(AbstractUI ui, CephContainer cephContainer, ActionController controller, int defaultConfiguration) {
		super();
		
		// initialisieren
		ui_                = ui;
		actionController_       = controller;
		cephContainer_ = cephContainer;
		defaultConfiguration_ = defaultConfiguration;
		
		// Panels erstellen
		ObjectBrowserGroupGeneric objGroup = createCephPointObjectBrowser(defaultConfiguration_, 277);
		JPanel imagePanel = createImageInfoPanel();	
		

		JPanel groupsPanel = PanelFactory.createEmptyPanel( 1 );
		groupsPanel.setAlignmentX( Component.CENTER_ALIGNMENT );
		groupsPanel.setAlignmentY( Component.TOP_ALIGNMENT    );
		groupsPanel.setBackground( LAFConstants.PANEL_BACKGROUND_DARK );
		groupsPanel.add( objGroup.getBasePanel() );		

		// Y_AXIS stacks the strut, the preview image and the landmark list from top to bottom in
		// that order.
		setLayout                 ( new BoxLayout   (this, BoxLayout.Y_AXIS                                    ));
		add                       ( Box.createVerticalStrut(2)  );
		add                       ( imagePanel                  );
		add                       ( groupsPanel                 );			

		setBackground             ( UITools.DEFAULT_BACKGROUND_COLOR );
		setAlignmentX             ( Component.CENTER_ALIGNMENT 	);
		setAlignmentY             ( Component.TOP_ALIGNMENT    	);
	}
	
	public boolean isAutoUpdateOn() { 
		return m_IsAutoUpdateOn;
	}
	
	public ObjectBrowserGroupGeneric getCephPointObjectBrowser() {
		return cephPointObjGrp_;
	}
	
	/** 
	 * ImageInfo-Panel für das Anzeigen der Cephalographie
	 * */
	public JPanel createImageInfoPanel() {
		JPanel panel = PanelFactory.createEmptyPanel( 1 );
	    panel.setBackground( LAFConstants.PANEL_BACKGROUND_DARK );
	    panel.setAlignmentX( Component.CENTER_ALIGNMENT );
		panel.setAlignmentY( Component.TOP_ALIGNMENT    );   
		
		// Kept in a field so updateCephImage can swap its icon later without rebuilding the panel.
		cephImageLabel_ = new JLabel();
		cephImageLabel_.setAlignmentX( Component.CENTER_ALIGNMENT );
		cephImageLabel_.setAlignmentY( Component.TOP_ALIGNMENT    );
		
		panel.add(cephImageLabel_);
		return panel;
	}
	
	/**
	 * Creates the object browser of the ceph points.
	 * @param controlElementWidth
	 * @return ObjectBrowserGroupGeneric
	 */
	public ObjectBrowserGroupGeneric createCephPointObjectBrowser(int defaultConfiguration, int controlElementWidth) {
		// These flags are passed positionally, so their order must match the
		// ObjectBrowserGroupGeneric constructor parameters exactly.
		boolean showToolElementCheckBox = true;
		boolean showToolElementColorPicker = false; 
		boolean showToolElementDeleteButton = true;
		boolean showToolElementEyeButton = true;
		boolean addToolElementMeasurementButton = true;
		boolean showToolElementAutoUpdateOnButton = true;
		boolean allowClosingElementRows = false;
		
		// Stored in the field so the listener callbacks and updateCephPointObjectBrowser all act
		// on this instance; calling this method again replaces it.
		cephPointObjGrp_ = new ObjectBrowserGroupGeneric( null, ResImg3D.L_LANDMARKS, controlElementWidth,
				  LAFConstants.PANEL_BACKGROUND_DARK, true, showToolElementCheckBox, showToolElementColorPicker, showToolElementDeleteButton, showToolElementEyeButton,
				  addToolElementMeasurementButton, showToolElementAutoUpdateOnButton, allowClosingElementRows);

		cephPointObjGrp_.setListener( new ObjectBrowserGroupGenericAdapter() {
			public void onObjectToggled( Object obj ) {
				// The cast holds because updateCephPointObjectBrowser builds every item from an
				// AnatomicLandmark.
				AnatomicLandmark l = (AnatomicLandmark) obj;

				// Selects first, then focuses the DIR_X panel and the view on the point, and
				// rebuilds the list last so the highlighted row matches the new selection.
				setLandmarkSelected(l, getLandmarkConfiguration());
				cephContainer_.focusOnPoint(l, ui_.getPanel( CubeOrientation.DIR_X ));
				ui_.setViewAccordingToLandmark(l);
				
				updateCephPointObjectBrowser();
			}
			
			public void onObjectUntoggled( Object obj ) {
				// Passing null clears the selection for the active configuration.
				setLandmarkSelected(null, getLandmarkConfiguration());
				updateCephPointObjectBrowser();
			}

			public void onObjectPropertiesEdited( Object obj ) 
			{
				String oldName = ((AnatomicLandmark) obj).getName();
				String newName = JOptionPane.showInputDialog( ResImg3D.L_SURGERY_SPECIFY_NAME, oldName);
				// A null result means the dialog was cancelled; an unchanged name also skips the
				// rename and the refresh.
				if (newName != null && !oldName.equals(newName))
				{
					((AnatomicLandmark) obj).setName( newName );
					updateCephPointObjectBrowser();
				}		
			}
			public void onObjectsDeleted( ArrayList<Object> objs ) 
			{	
				// Steps run in order: collect the landmarks plus any median partners, flag and
				// remove measurements that use them, delete the landmarks, then refresh
				// measurements, annotations and the list, and finally pick the next undefined
				// landmark.
				if (objs != null && !objs.isEmpty()){
					ArrayList<AnatomicLandmark> landmarksToBeDeleted = new ArrayList<AnatomicLandmark>();
					for (Object obj: objs){
						AnatomicLandmark lm = (AnatomicLandmark)obj;
						landmarksToBeDeleted.add(lm);
						
						// Deleting one side of a left/right pair also deletes its median, e.g.
						// deleting LEFT_GONION adds the GONION_MEDIAN landmark to the list.
						AnatomicLandmark medianLm = checkIfMedianPointNeedToBeRemoved(lm);
						if (medianLm != null)
							landmarksToBeDeleted.add(medianLm);
					}
					//delete the user defined measurement.
					ArrayList<CephAnalysisMeasurementModel> measurements = actionController_.getUserDefinedMeasurements();
					for (CephAnalysisMeasurementModel model : measurements){
						// A distance measurement uses two landmarks, so a match on either one
						// flags it.
						if (model.getType() ==   CephAnalysis.TYPE_DISTANCE){
							AnatomicLandmark lm1 = model.getAnatomicLandmark1();
							AnatomicLandmark lm2 = model.getAnatomicLandmark2();
							for (Object obj: objs){
								AnatomicLandmark landmark = (AnatomicLandmark)obj;
								if (lm1.equals(landmark) || lm2.equals(landmark)){
									cephContainer_.removeUserDefinedMeasurementRowPanel(model);
									// Only flags the model; removal happens later in
									// removeDeletedUserDefinedMeasurements, so the measurements
									// list is not changed while it is being iterated.
									model.toBeDeleted();
								}
							}
						}
						// Point movement measurements use only their first landmark, so only that
						// one is compared.
						if (model.getType() ==   CephAnalysis.TYPE_POINT_MOVEMENT){
							AnatomicLandmark lm1 = model.getAnatomicLandmark1();
							for (Object obj: objs){
								AnatomicLandmark landmark = (AnatomicLandmark)obj;
								if (lm1.equals(landmark)){
									cephContainer_.removeUserDefinedMeasurementRowPanel(model);
									model.toBeDeleted();
								}
							}
						}
					}
					actionController_.removeDeletedUserDefinedMeasurements();
					
					actionController_.deleteAnatomicLandmarks(landmarksToBeDeleted);
					
					cephContainer_.updateCephAnalysisMeasurements();
					cephContainer_.getRendererPanel().updateCephAnalysisAnnotationModels(true);
					updateCephPointObjectBrowser();
					// Passes true for allowAutoSelection here, whereas modelChangePerformed passes
					// the controller's auto-select flag.
					trySelectNextUndefinedLandmark(actionController_.getCurrentLandmarkConfiguration(), true);
					
				}
			}
			
			public void onObjectChecked(Object obj)
			{
	            // Finds the first item whose target equals the landmark, updates both the landmark
	            // and the row state, and re-evaluates the distance button; if no item matches,
	            // nothing changes.
	            List<ObjectBrowserGroupGeneric.ObjectBrowserItem> existingItems = cephPointObjGrp_.getItems();
	            
            	for(ObjectBrowserGroupGeneric.ObjectBrowserItem i : existingItems) 
            	{
            		if (i.target.equals(obj))
            		{
            			((AnatomicLandmark) obj).setChecked( true );
            			i.parameters.isCheckBoxChecked = true;
            			cephPointObjGrp_.updateElement( i );
        	            cephPointObjGrp_.updateDistanceMeasurementButtonState(existingItems);
        	            break;		
            		}
            	}			
			}
			public void onObjectUnChecked(Object obj)
			{
	            List<ObjectBrowserGroupGeneric.ObjectBrowserItem> existingItems = cephPointObjGrp_.getItems();
	            
            	for(ObjectBrowserGroupGeneric.ObjectBrowserItem i : existingItems) 
            	{
            		if (i.target.equals(obj))
            		{
            			((AnatomicLandmark) obj).setChecked( false );
            			i.parameters.isCheckBoxChecked = false;
            			cephPointObjGrp_.updateElement( i );
        	            cephPointObjGrp_.updateDistanceMeasurementButtonState(existingItems);
        	            break;		
            		}
            	}				
			}
			public void onAutoUpdate(boolean value)
			{
				// Turning auto-update on or off clears every selection in the controller's current
				// configuration and then selects the next undefined landmark again.
				actionController_.setAutoSelectEnabled(value);
				actionController_.deselectAllLandmarks(actionController_.getCurrentLandmarkConfiguration());
				trySelectNextUndefinedLandmark(actionController_.getCurrentLandmarkConfiguration(), true);
				updateCephPointObjectBrowser();
			}
			
			public void onAllObjectsSetInvisible()
			{
				// Visibility is set globally through the UI; the refresh reads it back via
				// getShowCephPoints when it re-initialises the list.
				ui_.setVisibilityOfCephPoints(false);
				updateCephPointObjectBrowser();
			}
			
			public void onAllObjectsSetVisible()
			{
				ui_.setVisibilityOfCephPoints(true);
				updateCephPointObjectBrowser();
			}
			
			//create a distance measurement by the checked landmarks.
			public void onCreateDistanceMeasurement(ArrayList<Object> objs){
				if (objs != null && !objs.isEmpty()){
					// Builds the suggested measurement name by joining the landmark names with
					// hyphens and using the text inside parentheses when present, e.g. "Sella (S)"
					// and "Nasion (N)" give "S-N".
					String initInput = "";
					String[] vals = null;
					ArrayList<AnatomicLandmark> selectedLandmarks = new ArrayList<AnatomicLandmark>();
					
					for (Object obj: objs){
						((AnatomicLandmark) obj).setChecked( false );
						selectedLandmarks.add(((AnatomicLandmark)obj));
						String text = ((AnatomicLandmark)obj).getName();
						if (text.contains("(") && text.contains(")")){
							// Takes the text between the first "(" and the first ")".
							text = text.substring(text.indexOf("(")+1, text.indexOf(")"));
						}
						
						initInput += text;
						initInput += "-";
					}
					// Drops the trailing hyphen left by the loop, turning "S-N-" into "S-N".
					if (initInput.endsWith("-")) 
						initInput = initInput.substring(0, initInput.lastIndexOf("-"));
					String input = (String)JOptionPane.showInputDialog(null, null, ResImg3D.L_MEASUREMENT_NAME ,
							JOptionPane.PLAIN_MESSAGE, null, vals , initInput);	
					// Cancel (null) or empty text creates nothing; otherwise only the first two
					// landmarks are used and the measurement is added both to the root segment and
					// to the container's user-defined list.
					if (input != null && !input.isEmpty()){
						SurgeryMeasurement measurement =  new SurgeryMeasurement(input, 
								selectedLandmarks.get(0), selectedLandmarks.get(1));
						cephContainer_.getRootSegment().addMeasurement(measurement);
						cephContainer_.addUserOwnDistanceMeasurement(input, selectedLandmarks.get(0), selectedLandmarks.get(1));
						
					}
					
					cephContainer_.getRendererPanel().updateCephAnalysisAnnotationModels(true);
					updateCephPointObjectBrowser();
				}
			}

		}); 
		return cephPointObjGrp_;
	}
	
	private int getLandmarkConfiguration()
	{
		 // -1 means the selected analysis gives no configuration, so the constructor's default is
		 // used.
		 int landmarkConfiguration = cephContainer_.getLandmarksOfSelectedAnalysis();
		 if (landmarkConfiguration == -1)
			 landmarkConfiguration = defaultConfiguration_;
		 return landmarkConfiguration;
	}
	
	
	/**
	 * Update the Ceph-Point-Object-Browser with the given Landmarks for currently selected configuration
	 * In addition the preview image is updated for the currently selected landmark
	 */
	public void updateCephPointObjectBrowser() 
	{
        // The list is rebuilt from scratch on every call; calculated points are left out, so they
        // never appear as rows.
        ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem> items = new ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem>();
        for(AnatomicLandmark landmark : actionController_.getAnatomicLandmarks(getLandmarkConfiguration()))
        {
        	if (!landmark.getType().isCalculatedPoint()) 
                {
                	ObjectBrowserGroupGeneric.ObjectBrowserItem item = cephPointObjGrp_.new ObjectBrowserItem( landmark, landmark.getName());
                	item.parameters.isUndefined = landmark.isUndefined();
                	// Compares by identity, so only the exact landmark instance held by the
                	// controller is marked selected.
                	item.parameters.isSelected = (actionController_.getSelectedLandmark(getLandmarkConfiguration()) == landmark);
                	//always show the checkbox unless the landmark is not defined yet
                	item.parameters.showCheckBox = !landmark.isUndefined();
                	item.parameters.isCheckBoxChecked = landmark.isChecked();
                	//no eye shown
                	item.parameters.showEyeIcon = false;
                	//show the delete button if the landmark is user defined or already defined
                	item.parameters.showDeleteButton = landmark.getType() == AnatomicLandmark.Type.USER_DEFINED || !landmark.isUndefined();
                	//always show the properties button if landmark is user defined,
                	item.parameters.showPropertiesButton = landmark.getType() == AnatomicLandmark.Type.USER_DEFINED; 
                	items.add(item);
                }
        }
        // Replaces all rows and applies the controller's current show-points flag.
        cephPointObjGrp_.init(items, actionController_.getShowCephPoints());
        // A null selection makes updateCephImage show the nothing-selected image.
        updateCephImage(actionController_.getSelectedLandmark(getLandmarkConfiguration()));
        ui_.updateCephPanelSize();
	}
	
	/**
	 * updates the visibility of the "create measurement" button
	 * based on whether the selected CephAnalysis equals a certain analysis
	 * currently, for the sake of simplicity, some hardcoded analysis name
	 * is used here. The advantage is that no changes to the underlying analysis structure
	 * have to be made. The disadvantage is that if the analysisName occurs twice somewhere,
	 * the button will be visible though. 
	 */
	public void updateDistMeasurementButtonVisibility()
	{
		cephPointObjGrp_.setToolElementMeasurementButtonVisibility(
				"Orthognathic Surgery".equals(cephContainer_.getSelectedAnalysis()));
	}
	
	/**
	 * Update the Ceph-Image with an icon (selected-Point or noSelectedPoint)
	 * 
	 * @param landmark the Point that has been selected at last
	 */
	public void updateCephImage(AnatomicLandmark landmark) {
		Icon icon = null; 
		if (landmark == null) {
			icon = ResImg3D.loadIcon("ceph_point_nothing_selected_240.png");
			cephImageLabel_.setIcon( icon );
			return;
		}
		// Preview images are looked up by landmark type; types without an entry fall back to the
		// nothing-selected image.
		if (CephObjectBrowsers.cephPointPreviewImage.containsKey(landmark.getType()))
		{
			icon = ResImg3D.loadIcon( CephObjectBrowsers.cephPointPreviewImage.get(landmark.getType()));
		}
		else
		{
			icon = ResImg3D.loadIcon("ceph_point_nothing_selected_240.png");
		}
		// If loading fails and returns null, the previous icon stays on the label.
		if (icon != null)
			cephImageLabel_.setIcon( icon );
	}
	
	public AnatomicLandmark trySelectNextUndefinedLandmark(int currentConfiguration, boolean allowAutoSelection)
	{
		// The controller chooses the next undefined landmark; reading it back and passing it
		// through setLandmarkSelected lets measure mode move the view to it.
		actionController_.selectNextUndefinedLandmark(currentConfiguration, allowAutoSelection);
		AnatomicLandmark nextLandmark = actionController_.getSelectedLandmark(currentConfiguration);
		setLandmarkSelected(nextLandmark, currentConfiguration);
		return nextLandmark;
	}
	
	public void setLandmarkSelected(AnatomicLandmark nextLandmark, int currentConfiguration)
	{
		// The controller is updated before the view so the view acts on the new selection.
		actionController_.setLandmarkSelected(nextLandmark, currentConfiguration);
		// in measure mode the view follows the selected landmark
		if (ui_.getRenderingPanel().getGUIMode().equals(MouseListenerRendering.RenderingGUIMode.MEASURE))
		{
			ui_.setViewAccordingToLandmark(nextLandmark);
		}
	}
	
	//if a user deletes the lower left incisor landmark, then delete the median point. 
	private AnatomicLandmark checkIfMedianPointNeedToBeRemoved(AnatomicLandmark lm){
		// Maps each left/right pair to the landmark of its median type; any other type returns
		// null, so no extra landmark is deleted.
		if (lm.getType() == AnatomicLandmark.Type.CONDYLION_LEFT || 
				lm.getType() == AnatomicLandmark.Type.CONDYLION_RIGHT)
			return actionController_.getLandmarkOfType(AnatomicLandmark.Type.CONDYLION_MEDIAN);
		else if (lm.getType() == AnatomicLandmark.Type.UPPER_INCISOR_EDGE_LEFT || 
				lm.getType() == AnatomicLandmark.Type.UPPER_INCISOR_EDGE_RIGHT)
			return actionController_.getLandmarkOfType(AnatomicLandmark.Type.UPPER_EDGE_MEDIAN);
		else if (lm.getType() == AnatomicLandmark.Type.UPPER_INCISOR_APEX_LEFT || 
				lm.getType() == AnatomicLandmark.Type.UPPER_INCISOR_APEX_RIGHT)
			return actionController_.getLandmarkOfType(AnatomicLandmark.Type.UPPER_APEX_MEDIAN);
		else if (lm.getType() == AnatomicLandmark.Type.LOWER_INCISOR_EDGE_LEFT || 
				lm.getType() == AnatomicLandmark.Type.LOWER_INCISOR_EDGE_RIGHT)
			return actionController_.getLandmarkOfType(AnatomicLandmark.Type.LOWER_EDGE_MEDIAN);
		else if (lm.getType() == AnatomicLandmark.Type.LOWER_INCISOR_APEX_LEFT || 
				lm.getType() == AnatomicLandmark.Type.LOWER_INCISOR_APEX_RIGHT)
			return actionController_.getLandmarkOfType(AnatomicLandmark.Type.LOWER_APEX_MEDIAN);
		else if (lm.getType() == AnatomicLandmark.Type.JUGALE_LEFT || 
				lm.getType() == AnatomicLandmark.Type.JUGALE_RIGHT)
			return actionController_.getLandmarkOfType(AnatomicLandmark.Type.JUGALE_MEDIAN);
		else if (lm.getType() == AnatomicLandmark.Type.LEFT_GONION || 
				lm.getType() == AnatomicLandmark.Type.RIGHT_GONION)
			return actionController_.getLandmarkOfType(AnatomicLandmark.Type.GONION_MEDIAN);
		else{
			return null;
		}
	}
	
	/**
	 * Method for observing the event of selected items.
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent e) {
		
		// Events with any other ID are ignored.
		if(e.getID() == 40) 
		{
			int currentConfiguration = actionController_.getCurrentLandmarkConfiguration();
			
			trySelectNextUndefinedLandmark(currentConfiguration, actionController_.getAutoSelectEnabled());
			updateCephPointObjectBrowser();
		}
	}
}
