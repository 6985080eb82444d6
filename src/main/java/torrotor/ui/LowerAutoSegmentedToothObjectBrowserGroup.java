/*
 * Shows the lower-jaw teeth whose surface overlay models report isReluSegmentedTooth, sorted by
 * tooth number in FDI or ADA numbering. Activation, visibility, color, lock and delete actions go
 * to the ActionController. Model change events from an ImplantPlanModel replace m_Implants and
 * rebuild the rows through updateTeeth; updateSelectState then toggles the row of the plan's
 * current overlay. All model events are ignored until mode event 31 turns m_GenerationState on,
 * and mode event 93 sets the centric flag used when a tooth is activated. Lock events set
 * m_LockTeeth for the time they run, so both the rebuild and lockSelected treat every tooth as
 * locked.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import belsatec.implant.ImplantPropertiesDlg;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.types.RxSettings;

import sellemex.types.CSurfaceOverlay;
import sellemex.types.ToothMask;
import sellemex.types_3d.Constant3D;

public class LowerAutoSegmentedToothObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener, ActionModeChangeListener {

    private AbstractUI m_ParentUI;
    private ActionController m_Controller;
    /**
     * Maps row id to overlay model; the whole map is taken from the plan on each rebuild event,
     * and its keys become the row ids.
     */
    private HashMap<Integer, SurfaceOverlayModel> m_Implants = new HashMap<Integer, SurfaceOverlayModel>();
    
    /**
     * Fetched from the parent UI on the first properties click, then reused.
     */
    private ImplantPropertiesDlg m_ImplantPropDlg;
    
    /**
     * Id of the plan's current surface overlay, or null; it decides which row updateSelectState
     * toggles and whether a click activates or deactivates.
     */
    private Integer m_CurrentImplantID = null;
    /**
     * Gate for modelChangePerformed, driven by mode event 31.
     */
    private boolean m_GenerationState = false;
    
    private boolean m_CentricMode = false;
    /**
     * True only while events 53 and 54 are being handled; it forces every row locked in
     * updateTeeth and every id into lockSelected.
     */
    private boolean m_LockTeeth = false;
    
    String m_LowerGroup = "Lower teeth";
    
    

    /**
     * Registers for model changes and for mode changes under uiKey, which is stored before it is
     * used as the registration key.
     */
    public LowerAutoSegmentedToothObjectBrowserGroup(ActionController controller, AbstractUI ui, String uiKey, int maxWidth, boolean dark) {
    	super(ui.getDialogOwner(), uiKey, maxWidth, Color.WHITE, dark);
    	m_Controller = controller;
    	m_ParentUI = ui;
    	m_UIKey = uiKey;
    	m_Controller.addModelChangeListener(this);
    	m_Controller.addModeChangeListener(m_UIKey, this);
    }
  

    //================================ TOOL PANEL =================================   

    public void setCentricMode(boolean mode) {
    	// Mode event 93 writes the same flag.
    	m_CentricMode = mode;
    }    
    
    
    /**
     * Creates the tool panel with delete, eye and lock buttons
     */
    @Override
    protected void createToolPanels() {
        m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
        m_ToolElement.showDeleteButton(true);
        m_ToolElement.showEyeButton(true);
        m_ToolElement.showLockButton(true);
        m_ToolElement.createToolPanel(ResImg3D.L_LOWER_TEETH);
        m_ToolPanel.add(m_ToolElement.getBasePanel());
        m_BasePanel.add(m_ToolPanel);
    }
    
    
    
 
    public void updateTeeth() {
    	// Returns without rebuilding if the plan supplied no map.
    	if (m_Implants == null)
    		return; 
    	
        // A label's index gives its sorting ordinal: in FDI, "36" is index 2 and "41" index 8, so
        // rows run from the third molar at one end of the arch to the other.
        String[] m_ToothNumberStringsFdi = {"38", "37", "36", "35", "34", "33", "32", "31", "41", "42", "43", "44", "45", "46", "47", "48"};
        String[] m_ToothNumberStringsAda = {"17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32"};
        
        m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		// A setting value of 1 selects the ADA table and label conversion; any other value,
		// including the default 0, uses FDI.
		int toothSystem = RxSettings.getGN(100, 0);
		
    	SurfaceOverlayModel implant;
        boolean locked = false;

        ObjectSelectionElement element;

        int lowerVisibleCnt = 0;
        
        boolean visible = false;
        
    	int sortingOrdinal = -1;
    	
        Vector<ObjectSelectionElement> lowerElements = new Vector<ObjectSelectionElement>();
        
        Integer key;
        // HashMap order is arbitrary, which is why the rows are sorted afterwards.
        for (Iterator<Integer> iterator = m_Implants.keySet().iterator(); iterator.hasNext();) {
            key = iterator.next();
            implant = m_Implants.get(key);
            
            // only auto-segmented teeth of the lower jaw
            if (implant.isReluSegmentedTooth() && (implant.getDataPosition() == 2)) {
				
				// A tooth counts as locked if its model is locked or a lock event is in progress;
				// writing this back through setLocked keeps a forced lock on the model.
				locked = implant.isLocked() || m_LockTeeth;
				visible = implant.isVisible();

	    		element = new ObjectSelectionElement(this, m_MaxWidth);

	    		element.showPropertiesButton(true);
	    		element.showEyeButton(true);

	            // Locked rows cannot be chosen by clicking the panel, show the lock state, and get
	            // gray text below.
	            if (locked) {
	            	element.allowPanelSelecting(false);
	            	element.setLockState(true);
	            }
	            
	            
	            implant.setLocked(locked);
				
	    		String text = "";
	    		String model = implant.getModel();
	    		
				// For ADA, the label is converted first, and the converted label is both looked up
				// and displayed; for FDI, the raw label is used.
				if (toothSystem == 1) {			
					model = ToothMask.convertPermanentToothLabel(model, 0);
		        	
		        	for (int i = 0; i < m_ToothNumberStringsAda.length; i++) {
		        		if (m_ToothNumberStringsAda[i].equals(model)) {		
		        			// Sorting ordinal is the table index of the matching label; the loop
		        			// stops at the first match.
		        			sortingOrdinal = i;
		        			break;
		        		}
		        	}
				} else {
					for (int i = 0; i < m_ToothNumberStringsFdi.length; i++) {
		        		if (m_ToothNumberStringsFdi[i].equals(model)) {		        			
		        			sortingOrdinal = i;
		        			break;
		        		}
		        	}
				}		            
				
	    		text = implant.getCommentText() + " " + model;
	    		
	    		element.setTextColor( (locked) ? Color.GRAY : m_ElementTextColor );  
	            // The row id is the map key, so every handler gets the overlay key back.
	            element.createBasicElementPanel(key.intValue(), text, implant.getColor());
	            element.setEyeButtonSelected(visible);
	            element.setObjectBrowserSortingOrdinal(sortingOrdinal);
	            lowerElements.add(element);		
	    		if (visible)
	    			lowerVisibleCnt++;		  
	    		
            }
        }

        // Ascending by ordinal; Collections.sort is stable, so rows with equal ordinals keep their
        // iteration order.
        Collections.sort(lowerElements, Comparator.comparing(ObjectSelectionElement::getObjectBrowserSortingOrdinal));
        
        // The header eye is on when at least one lower tooth is visible.
        if (lowerVisibleCnt > 0)
        {
        	m_ToolElement.setEyeButtonSelected(true);
        }
        else
        {        	
        	m_ToolElement.setEyeButtonSelected(false);
        }
        
		
		// An empty group is not stored, so with no lower teeth the map stays empty.
		if (!lowerElements.isEmpty()) {			
			m_ElementGroups.put(m_LowerGroup, lowerElements);
		}
       
        
        updateElements(false, false); 
    }
    
    
    /**
     * Toggles only the row whose id equals the current overlay id and that allows panel selection,
     * so locked rows are never shown as toggled.
     */
    protected void updateSelectState() {
    	for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
            Vector<ObjectSelectionElement> elements = entry.getValue();
            for(ObjectSelectionElement obe : elements) {
	            if ((m_CurrentImplantID != null) && obe.panelSelectingAllowed() && (obe.getId() == m_CurrentImplantID)) {
	            	obe.setToggled(true);
	            } else {
	                obe.setToggled(false);
	            }
            }
    	}
    }
    
    
    @Override
    protected void elementSelected(int elementId) {
        // Clicking the row that is already current deactivates it. For UI key "T" the overlay is
        // activated without changing cube edit mode or orientation.
        if ((m_CurrentImplantID != null) && (m_CurrentImplantID.intValue() == elementId))
            m_Controller.deActivateObject();
        else {
        	
        	if (m_UIKey.equals("T")) {
        		m_Controller.activateSurfaceOverlay(elementId, m_UIKey);
        		return;
        	}
        	
        	// Cube edit mode is turned off before activation; in centric mode, for an explorer
        	// key, the view is then oriented to the new current overlay model.
        	m_Controller.setCubeEditMode(m_UIKey, false, 1000);
        	m_Controller.activateSurfaceOverlay(elementId, m_UIKey);

            if (m_CentricMode && Constant3D.keyOfExplorer(m_UIKey))
            	m_Controller.setOrientationAccordingToCurrentOverlayModel(m_UIKey, true);
            
        }
    }
    
    
    
    @Override
    protected void elementCheckboxSelected(int id, boolean selected) {
    	// As in the jaw browser, only a selection is passed on to the grouped elements of matching
    	// rows.
    	if (selected) {
    		if (m_Implants.containsKey(id)) {
    	        for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
    	            Vector<ObjectSelectionElement> elements = entry.getValue();
    	            for(ObjectSelectionElement obe : elements) {
    	            	if (id == obe.getId()) {
    	        			for(ObjectSelectionElement obeGrp : obe.getGroupedElements()) {
    	        				obeGrp.setSelected(selected);
    	        			}
    	            	}
    	            }
    	        }
    		}
    	}
    }    

    
 
    @Override
    protected void deleteSelected() {
    	// Collects the checked row ids across all groups; with none checked nothing is sent,
    	// otherwise the header selection is cleared after the delete.
    	Vector<Integer> ids = new Vector<Integer>();
        for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
            Vector<ObjectSelectionElement> elements = entry.getValue();
            for(ObjectSelectionElement obe : elements) {
	            if (obe.isCheckboxSelected()) {
	            	ids.add(obe.getId());
	            }
            }
    	}	
    	if (!ids.isEmpty()) {
            m_Controller.deleteSurfaceOverlay(ids);
    		m_ToolElement.setSelected(false);
    	}		
    }
    
    @Override
    protected void deleteElement(int elementId, int elementType) {
    	// A single row is deleted through the same list-based call.
    	Vector<Integer> ids = new Vector<Integer>();
    	ids.add(elementId);
    	m_Controller.deleteSurfaceOverlay(ids);
    }
        
    
    @Override
    protected void elementColorChanged(int elementId, Color newColor, int objectType) {
    	Vector<Integer> ids = new Vector<Integer>();
    	ids.add(elementId);
		m_Controller.setSurfaceOverlayColor(ids, newColor);
    }
    

    /**
     * The header eye passes useStateData false; events 55 and 56 call the two-argument form with
     * true.
     */
    @Override
    protected void eyeSelected(boolean selected) { // toolelement > all elements
    	eyeSelected(selected, false);
    }
    
    protected void eyeSelected(boolean selected, boolean useStateData) // toolelement > all elements
    {
        // Id 0 with data position 2 applies the visibility to the auto-segmented lower teeth as a
        // whole.
        int[] ids = {0};
        m_Controller.setAutoSegmentedTeethVisibility(ids, selected, 2, useStateData);
    }
    
    
    
    @Override
    public void headerEyeSelected(String groupKey, boolean selected)
    {
    	// Sends the ids of every row in the named group to setTeethVisibility; an unknown or empty
    	// group does nothing.
    	Vector<ObjectSelectionElement> elements = m_ElementGroups.get(groupKey);
		if (elements != null)
		{
			if (!elements.isEmpty()) {
    			int[] ids = new int[elements.size()];
    			int i = 0;
    			for (ObjectSelectionElement elem : elements) {
    				ids[i] = elem.getId();
    				i++;
    			}
    			m_Controller.setTeethVisibility(ids, selected);
			}
		}
    }
    
    
    @Override
    protected void eyeSelected(int elementId, boolean selected) {
        // One tooth's eye, using data position 2 and no state data.
        int[] ids = {elementId};
        m_Controller.setAutoSegmentedTeethVisibility(ids, selected, 2, false);
    }
 
    
    
    @Override
    protected void lockSelected(boolean selected) {
    	// The selected argument is not read: it locks the checked rows, or every row while
    	// m_LockTeeth is set, and clears the header selection if any id was sent.
    	Vector<Integer> impIds = new Vector<Integer>();
        for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
            Vector<ObjectSelectionElement> elements = entry.getValue();
            for(ObjectSelectionElement obe : elements) {
	            if (obe.isCheckboxSelected() || m_LockTeeth) {
	            	impIds.add(obe.getId());
	            }
            }
    	}	
    	if (!impIds.isEmpty()) {
    		m_Controller.lockSegmentedTeethWithIds(impIds);
    		m_ToolElement.setSelected(false);
    	}
    }

    
    
    @Override
    protected void colorOfSelectedChanged(Color newColor) {
    	// Unlike deleteSelected, this also collects checked grouped elements under each row.
    	Vector<Integer> ids = new Vector<Integer>();
        for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
            Vector<ObjectSelectionElement> elements = entry.getValue();
            for(ObjectSelectionElement obe : elements) {
	            if (obe.isCheckboxSelected()) {
	            	ids.add(obe.getId());
	            }
	            for(ObjectSelectionElement obeGrp : obe.getGroupedElements()) {
	            	if (obeGrp.isCheckboxSelected()) {
	            		ids.add(obeGrp.getId());
	            	}
        		}
            }
    	}
    	if (!ids.isEmpty()) {
    		m_Controller.setSurfaceOverlayColor(ids, newColor);
    		m_ToolElement.setSelected(false);
    	}	
    }  
    

    @Override
    protected void onElementProperties(int elementId, int type) {
    	// The clicked overlay is activated before the dialog is shown.
    	if (m_ImplantPropDlg == null)
            m_ImplantPropDlg = m_ParentUI.getImplantPropertiesDialog();
        
    	m_Controller.activateSurfaceOverlay(elementId);
    	m_ImplantPropDlg.setVisible(true);
    }  
    

    
    @Override
    protected void onUpButton(int elementId) {
    }
    @Override
    protected void onDownButton(int elementId) {
    }
    
    
    @Override
    public void modelChangePerformed(ModelChangeEvent event) {

    	// Until mode event 31 turns generation state on, every model event is dropped.
    	if (!m_GenerationState)
    		return;
    	
        int id = event.getID();
        if ((id == 3) ||
            (id == 30) || 
            (id == 32)) { 
        	// m_Closed is saved before the rebuild; if the rebuild changes it, one more toggle
        	// brings it back to its earlier value.
        	boolean closed = m_Closed;
            ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
            m_Implants = plan.getSurfaceOverlayModels();
            updateTeeth();
            CSurfaceOverlay imp = plan.getCurrentSurfaceOverlay();
            if (imp == null)
                m_CurrentImplantID = null;
            else
                m_CurrentImplantID = imp.getId();
            updateSelectState();
            if (closed != m_Closed)
            	super.toolDoubleClicked();
        } else if ((id == 2) || (id == 5)) {
        	ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
            CSurfaceOverlay imp = plan.getCurrentSurfaceOverlay();
            if (imp == null)
                m_CurrentImplantID = null;
            else
                m_CurrentImplantID = imp.getId();
            updateSelectState();
        } else if (id == 29) {
        	// Event 29 is handled only for this UI key; after the rebuild it always toggles the
        	// tool once.
        	String uiKey = event.getModuleKey();
        	if (uiKey.equals(m_UIKey)) {
	        	ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
	            m_Implants = plan.getSurfaceOverlayModels();
	            updateTeeth();
	            CSurfaceOverlay imp = plan.getCurrentSurfaceOverlay();
	            if (imp == null)
	                m_CurrentImplantID = null;
	            else
	                m_CurrentImplantID = imp.getId();  
	            updateSelectState();
	        	super.toolDoubleClicked();
        	}		            
            
            
        } else if ((id == 53) || (id == 54)) {
        	// Lock flow: with the flag set, the rebuild marks every tooth locked and lockSelected
        	// sends every row id; the flag is then cleared, and the tool is toggled only if
        	// m_Closed is false.
        	m_LockTeeth = true;
            ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
            m_Implants = plan.getSurfaceOverlayModels();
            updateTeeth();
            CSurfaceOverlay imp = plan.getCurrentSurfaceOverlay();
            if (imp == null)
                m_CurrentImplantID = null;
            else
                m_CurrentImplantID = imp.getId();
            updateSelectState();
            lockSelected(false);
            m_LockTeeth = false;
        	if (!m_Closed)
        		super.toolDoubleClicked();
        } else if ((id == 56) ||
        		   (id == 55)) {
        	// Event 56 shows and 55 hides all lower auto-segmented teeth, using state data.
        	if (id == 56) {
        		eyeSelected(true, true);
        	} else {
        		eyeSelected(false, true);
        	}
        }
    }
    
    
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        int id = event.getID();
        boolean on = event.on();

        // Mode 31 gates model handling and 93 sets centric mode; other mode ids are ignored.
        if (id == 31) {
            m_GenerationState = on;
        } else if (id == 93) {
            m_CentricMode = on;
        }
    }
    
    
    @Override 
    public void toolDoubleClicked() {
    	super.toolDoubleClicked();
    	
    }
    
}
