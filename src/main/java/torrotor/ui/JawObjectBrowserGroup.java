/*
 * Lists up to four objects (upper and lower jaw surface overlays, upper and lower marker
 * annotations) as rows with eye buttons, and forwards visibility, color and delete actions to the
 * ActionController. The constructor registers for jaw-tracking and segmentation model changes and
 * for mode changes under the UI key. When event 15 arrives, modelChangePerformed takes the marker
 * annotations from the JawTrackingController and rebuilds the rows through updateJaws. Rows get
 * the fixed ids 1 to 4, and the eye and color handlers map each id back to the overlay id or
 * annotation identifier id before calling the controller. Mode event 85 sets a flag that blocks
 * those rebuilds while it is on.
 */
package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.implant.ImplantModel;
import torrotor.jawtracking.JawTrackingController;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import sellemex.types.CAnnotation;
import sellemex.types.CSurfaceOverlay;

public class JawObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener, ActionModeChangeListener {

    private AbstractUI m_ParentUI;
    private ActionController m_Controller;
    /**
     * Read only by elementCheckboxSelected, which passes a selection on to grouped elements only
     * when the row id is a key here.
     */
    private HashMap<Integer, ImplantModel> m_Implants = new HashMap<Integer, ImplantModel>();
    private DecimalFormat m_ValueFormat = new DecimalFormat("0.0");
    
    private Integer m_CurrentImplantID = null;
    
    /**
     * Each of these four objects that is non-null becomes one row in updateJaws; a null one gets
     * no row, and the handlers for its id do nothing.
     */
    private CSurfaceOverlay m_UpperJawOverlay;
    private CSurfaceOverlay m_LowerJawOverlay;
    private CAnnotation m_UpperMarkersAnnotation;
    private CAnnotation m_LowerMarkersAnnotation;
    
    /**
     * Set from mode event 85; while true, event 15 is ignored, so the marker annotations and the
     * rows stay as they were.
     */
    private boolean m_JawSegmentationMode = false;
    
    int markerId = 55;
    

    /**
     * m_UIKey must be assigned before addModeChangeListener, which registers this group under that
     * key.
     */
    public JawObjectBrowserGroup(ActionController controller, AbstractUI ui, String uiKey, int maxWidth) {
    	super(ui.getDialogOwner(), maxWidth, Color.WHITE);
    	m_Controller = controller;
    	m_ParentUI = ui;
    	m_UIKey = uiKey;
    	m_Controller.addJawTrackingModelChangeListener(this);
    	m_Controller.addSegmentationModelChangeListener(this);
    	m_Controller.addModeChangeListener(m_UIKey, this);
    }

  
    
    //================================ TOOL PANEL =================================   

    @Override
    protected void createPanel() {
    	// Set before the base panel is built, so the delete confirmation uses the jaw-segmentation
    	// message.
    	m_DeleteConfirmText = ResImg3D.MSG_DELETE_ALL_SEGMENTATION_OBJECTS;
        super.createPanel();
    }
    

    /**
     * Creates the tool panel with delete and eye buttons
     */
    @Override
    protected void createToolPanels() {
        // The header row offers only delete and eye; it has no checkbox and no color button.
        m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
        m_ToolElement.showDeleteButton(true);
        m_ToolElement.showEyeButton(true);
        m_ToolElement.showCheckBox(false);
        m_ToolElement.showColorButton(false);
        m_ToolElement.createToolPanel(ResImg3D.L_JAW_SEGMENTATION_OBJECTS);
        m_ToolPanel.add(m_ToolElement.getBasePanel());
        m_BasePanel.add(m_ToolPanel);
    }  
    
    public void updateJaws() {
        // The map is replaced on every call, so the containsKey check below always fails and the
        // rows are rebuilt from scratch.
        m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
    	String name = null;
    	
    	String groupKey = "Jaws";
        Vector<ObjectSelectionElement> elements;
        if (m_ElementGroups.containsKey(groupKey))
        	elements = m_ElementGroups.get(groupKey);
        else
        	elements = new Vector<ObjectSelectionElement>();
        
        // Counts visible rows so the header eye can match them.
        int visibleCnt = 0;
        
        boolean visible;
        ObjectSelectionElement element;
        
        // Row id 1 is the upper overlay and 2 the lower; new Color(int) turns the overlay's packed
        // RGB value into a Color.
        if (m_UpperJawOverlay != null) {
            element = new ObjectSelectionElement(this, m_MaxWidth);
        	element.showEyeButton(true);
        	element.showCheckBox(false);
        	// Rows cannot be selected by clicking the panel; only their eye buttons act.
        	element.allowPanelSelecting(false);
        	String text = m_UpperJawOverlay.getSurfaceOverlay().getOverlayText();
        	Color color = new Color(m_UpperJawOverlay.getSurfaceOverlay().getColor());
            element.createBasicElementPanel(1, text, color);
            visible = m_UpperJawOverlay.isVisible();
            element.setEyeButtonSelected(visible);
            elements.add(element);
    		if (visible)
    			visibleCnt++;
        }
        
        if (m_LowerJawOverlay != null) {
            element = new ObjectSelectionElement(this, m_MaxWidth);
        	element.showEyeButton(true);
        	element.showCheckBox(false);
        	element.allowPanelSelecting(false);
        	String text = m_LowerJawOverlay.getSurfaceOverlay().getOverlayText();
        	Color color = new Color(m_LowerJawOverlay.getSurfaceOverlay().getColor());
            element.createBasicElementPanel(2, text, color);
            visible = m_LowerJawOverlay.isVisible();
            element.setEyeButtonSelected(visible);
            elements.add(element);
    		if (visible)
    			visibleCnt++;
        }
        
        // Ids 3 and 4 are the marker annotations, which supply a Color directly.
        if (m_UpperMarkersAnnotation != null) {
            element = new ObjectSelectionElement(this, m_MaxWidth);
        	element.showEyeButton(true);
        	element.showCheckBox(false);
        	element.allowPanelSelecting(false);
        	String text = m_UpperMarkersAnnotation.getText();
        	Color color = m_UpperMarkersAnnotation.getColor();
            element.createBasicElementPanel(3, text, color);
            visible = m_UpperMarkersAnnotation.isVisible();
            element.setEyeButtonSelected(visible);
            elements.add(element);
    		if (visible)
    			visibleCnt++;
        }
        
        if (m_LowerMarkersAnnotation != null) {
            element = new ObjectSelectionElement(this, m_MaxWidth);
        	element.showEyeButton(true);
        	element.showCheckBox(false);
        	element.allowPanelSelecting(false);
        	String text = m_LowerMarkersAnnotation.getText();
        	Color color = m_LowerMarkersAnnotation.getColor();
            element.createBasicElementPanel(4, text, color);
            visible = m_LowerMarkersAnnotation.isVisible();
            element.setEyeButtonSelected(visible);
            elements.add(element);
    		if (visible)
    			visibleCnt++;
        }        
        
        
        
        // The header eye is on if any row is visible: with only the upper jaw visible, visibleCnt
        // is 1 and the header is selected; with none visible it is cleared.
        if (visibleCnt > 0)
        	m_ToolElement.setEyeButtonSelected(true);
        
        if (visibleCnt == 0)
        	m_ToolElement.setEyeButtonSelected(false);
        
		// An empty group is not stored, so with no objects the map stays empty.
		if (!elements.isEmpty())
			m_ElementGroups.put(groupKey, elements);

		updateElements(false, false);
    }
    
    
    
    @Override
    protected void elementCheckboxSelected(int id, boolean selected) {
    	// Only a selection is passed on; clearing a checkbox changes nothing else. Every row with
    	// a matching id in any group has its grouped elements selected.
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
    	// Deletes all jaw segmentations through the controller, whatever the checkbox states.
    	m_Controller.deleteJawSegmentations(true);
    }
    
    @Override
    protected void elementColorChanged(int elementId, Color newColor, int objectType) {
    	// Maps the row id to the controller id: rows 1 and 2 use the overlay id, rows 3 and 4 use
    	// the annotation's identifier id.
    	if (elementId == 1) {
    		if (m_UpperJawOverlay != null) {
    			int id = m_UpperJawOverlay.getId();
    			m_Controller.setJawSegmentationColor(id, newColor);
    		}
    	} else if (elementId == 2) {
    		if (m_LowerJawOverlay != null) {
    			int id = m_LowerJawOverlay.getId();
    			m_Controller.setJawSegmentationColor(id, newColor);
    		}    		
    	} else if (elementId == 3) {
    		if (m_UpperMarkersAnnotation != null) {
    			int id = m_UpperMarkersAnnotation.getIdentifierId();
    			m_Controller.setJawMarkerColor(id, newColor);
    		}    		
		} else if (elementId == 4) {
    		if (m_LowerMarkersAnnotation != null) {
    			int id = m_LowerMarkersAnnotation.getIdentifierId();
    			m_Controller.setJawMarkerColor(id, newColor);
    		}    		
		}
    }

    
    @Override
    protected void eyeSelected(boolean selected) { // toolelement > all elements
		// Passes id 0 to both calls, so the header eye drives segmentation and marker visibility
		// together.
		m_Controller.setJawSegmentionVisibility(0, selected);
		m_Controller.setJawMarkerVisibility(0, selected);
    }
    
    @Override
    protected void eyeSelected(int elementId, boolean selected) {
    	// Uses the same id mapping as elementColorChanged; if the object for a row id is null, the
    	// click has no effect.
    	if (elementId == 1) {
    		if (m_UpperJawOverlay != null) {
    			int id = m_UpperJawOverlay.getId();
    			m_Controller.setJawSegmentionVisibility(id, selected);
    		}
    	} else if (elementId == 2) {
    		if (m_LowerJawOverlay != null) {
    			int id = m_LowerJawOverlay.getId();
    			m_Controller.setJawSegmentionVisibility(id, selected);
    		}    		
    	} else if (elementId == 3) {
    		if (m_UpperMarkersAnnotation != null) {
    			int id = m_UpperMarkersAnnotation.getIdentifierId();
    			m_Controller.setJawMarkerVisibility(id, selected);
    		}    		
		} else if (elementId == 4) {
    		if (m_LowerMarkersAnnotation != null) {
    			int id = m_LowerMarkersAnnotation.getIdentifierId();
    			m_Controller.setJawMarkerVisibility(id, selected);
    		}    		
		}    	
    }
    
    
    /**
     * Rows keep their fixed order of 1 to 4, so the up and down buttons do nothing.
     */
    @Override
    protected void onUpButton(int elementId) {
    }
    @Override
    protected void onDownButton(int elementId) {
    }

    @Override
    protected void colorOfSelectedChanged(Color newColor) {
    }  
    

    
       
    @Override
    public void modelChangePerformed(ModelChangeEvent event) {
        int id = event.getID();
        // The source is cast to JawTrackingController; only the marker annotations are refreshed
        // here, and the jaw overlays keep their current values.
        if ((id == 15) && (!m_JawSegmentationMode)) {
            JawTrackingController cont = (JawTrackingController)event.getSource();
            m_UpperMarkersAnnotation = cont.getUpperMarkersAnnotation();
            m_LowerMarkersAnnotation = cont.getLowerMarkersAnnotation();
            updateJaws();
        }
    }

    
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        int id = event.getID();
        boolean on = event.on();

        // Only mode event 85 is handled; every other mode id is ignored.
        if (id == 85) {
            m_JawSegmentationMode = on;
        }
    }
    
    
    @Override 
    public void toolDoubleClicked() {
    	super.toolDoubleClicked();
    }
    
}
