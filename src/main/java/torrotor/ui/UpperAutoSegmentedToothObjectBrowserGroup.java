/*
 * Builds and maintains the browser list of automatically segmented upper-jaw teeth, and passes
 * user actions on that list to an ActionController. Model change events from the controller
 * rebuild the list from the plan's surface overlay models through updateTeeth. updateSelectState
 * then restores which element is toggled. Both methods work on the shared m_Implants and
 * m_ElementGroups maps. Model events are ignored until an action mode event turns the generation
 * state on. Clicks, checkboxes, eye, lock, colour and delete actions collect element ids from
 * m_ElementGroups and send them back to the controller, which answers with further model events.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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

import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ToothMask;
import sellemex.types_3d.Constant3D;

public class UpperAutoSegmentedToothObjectBrowserGroup extends ObjectSelectionGroup implements
	ModelChangeListener, ActionModeChangeListener {

    private AbstractUI m_ParentUI;
    private ActionController m_Controller;
    /**
     * Surface overlay models keyed by overlay id. The map is replaced by the plan's map on each
     * rebuilding event, and its keys become element ids, so controller calls receive the same ids.
     */
    private HashMap<Integer, SurfaceOverlayModel> m_Implants = new HashMap<Integer, SurfaceOverlayModel>();
    private ImplantPropertiesDlg m_ImplantPropDlg;
    /**
     * Id of the overlay the plan reports as current, or null when there is none. updateSelectState
     * toggles only the element with this id.
     */
    private Integer m_CurrentImplantID = null;
    /**
     * Gate for modelChangePerformed. It is set only from action mode event 31.
     */
    private boolean m_GenerationState = false;
    private boolean m_CentricMode = false;
    /**
     * True only while events 53 and 54 are handled. While it is set, updateTeeth builds every
     * tooth locked and lockSelected takes all ids, checked or not.
     */
    private boolean m_LockTeeth = false;
    
    /**
     * Key of the single group that updateTeeth puts into m_ElementGroups.
     */
    String m_UpperGroup = "Upper teeth";

    public UpperAutoSegmentedToothObjectBrowserGroup(ActionController controller,
	    AbstractUI ui, String uiKey, int maxWidth, boolean dark) {
	super(ui.getDialogOwner(), uiKey, maxWidth, Color.WHITE, dark);
	m_Controller = controller;
	m_ParentUI = ui;
	m_UIKey = uiKey;

	// Registers for plan changes and for mode changes under this UI key. The model listener does
	// nothing until a mode event turns the generation state on.
	m_Controller.addModelChangeListener(this);
	m_Controller.addModeChangeListener(m_UIKey, this);
    }

    public void setCentricMode(boolean mode) {
	m_CentricMode = mode;
    }
    
    @Override
    protected void createToolPanels() {
	m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
	m_ToolElement.showDeleteButton(true);
	m_ToolElement.showEyeButton(true);
	m_ToolElement.showLockButton(true);
	m_ToolElement.createToolPanel(ResImg3D.L_UPPER_TEETH);
	m_ToolPanel.add(m_ToolElement.getBasePanel());
	m_BasePanel.add(m_ToolPanel);
    }

    public void updateTeeth() {
	if (m_Implants == null) {
	    return;
	}
	// The array index is the sorting ordinal, so elements run from "18" to "28" in FDI or from "1"
	// to "16" in ADA. For example, FDI "21" gets ordinal 8.
	String toothNumberStringsFdi[] = { "18", "17", "16", "15", "14", "13",
		"12", "11", "21", "22", "23", "24", "25", "26", "27", "28" };
	String toothNumberStringsAda[] = { "1", "2", "3", "4", "5", "6", "7",
		"8", "9", "10", "11", "12", "13", "14", "15", "16" };
	// A new map is built on every call, so teeth no longer in m_Implants drop out of the list.
	m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
	// Setting 100 holds the tooth numbering system (1 = ADA, otherwise FDI)
	int toothSystem = RxSettings.getGN(100, 0);
	String text;
	boolean locked = false;
	boolean visible = false;

	Vector<ObjectSelectionElement> upperElements = new Vector<ObjectSelectionElement>();
	int upperVisibleCnt = 0;
	int sortingOrdinal = -1;
	for (Integer key : m_Implants.keySet()) {
	    SurfaceOverlayModel implant = m_Implants.get(key);

	    // Data position 1 is the upper jaw
	    if (implant.isReluSegmentedTooth()
		    && implant.getDataPosition() == 1) {
		// A tooth counts as locked if its model is locked or m_LockTeeth is set. The result is
		// written back to the model below, so a lock forced by the flag persists.
		locked = implant.isLocked() || m_LockTeeth;
		visible = implant.isVisible();
		ObjectSelectionElement element = new ObjectSelectionElement(
			this, m_MaxWidth);
		element.showPropertiesButton(true);
		element.showEyeButton(true);
		// Locked elements cannot be panel-selected, which also keeps updateSelectState from
		// toggling them.
		if (locked) {
		    element.allowPanelSelecting(false);
		    element.setLockState(true);
		}
		implant.setLocked(locked);
		text = "";
		String model = implant.getModel();
		if (toothSystem == 1) {
		    // In ADA mode the label is converted before matching, and the converted label is also
		    // the one the element shows.
		    model = ToothMask.convertPermanentToothLabel(model, 0);
		    for (int i = 0; i < toothNumberStringsAda.length; i++) {
			if (toothNumberStringsAda[i].equals(model)) {
			    sortingOrdinal = i;
			    break;
			}
		    }
		} else {
		    for (int i = 0; i < toothNumberStringsFdi.length; i++) {
			if (toothNumberStringsFdi[i].equals(model)) {
			    sortingOrdinal = i;
			    break;
			}
		    }
		}
		// Element text is the comment text, a space, then the tooth label.
		text = implant.getCommentText() + " " + model;

		element.setTextColor(locked ? Color.GRAY
			: m_ElementTextColor);
		element.createBasicElementPanel(key, text, implant.getColor());
		element.setEyeButtonSelected(visible);
		element.setObjectBrowserSortingOrdinal(sortingOrdinal);
		upperElements.add(element);
		if (visible) {
		    upperVisibleCnt++;
		}
	    }
	}
	
	// Collections.sort is stable and orders elements by ordinal, because HashMap iteration order
	// is unspecified.
	Collections.sort( upperElements, Comparator.comparing(ObjectSelectionElement::getObjectBrowserSortingOrdinal));
	// The tool eye shows as selected when at least one upper tooth is visible.
	if (upperVisibleCnt > 0) {
	    m_ToolElement.setEyeButtonSelected(true);
	} else {
	    m_ToolElement.setEyeButtonSelected(false);
	}

	// The group is left out when there are no upper teeth, so headerEyeSelected finds nothing for
	// it.
	if (!upperElements.isEmpty()) {
	    m_ElementGroups.put(m_UpperGroup, upperElements);
	}
	
	updateElements(false, false);
    }

    protected void updateSelectState() {
	for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
		.entrySet()) {
	    Vector<ObjectSelectionElement> elements = entry.getValue();
	    for (ObjectSelectionElement obe : elements) {
		// A locked element is never toggled, even when it is the current overlay.
		if (m_CurrentImplantID != null && obe.panelSelectingAllowed()
			&& obe.getId() == m_CurrentImplantID) {
		    obe.setToggled(true);
		} else {
		    obe.setToggled(false);

		}
	    }
	}
    }

    @Override
    protected void elementSelected(int elementId) {
	// Clicking the element that is already current deactivates it instead of activating it again.
	if (m_CurrentImplantID != null && m_CurrentImplantID == elementId) {
	    m_Controller.deActivateObject();
	} else {
	    // For UI key "T" the overlay is activated without changing cube edit mode or orientation.
	    if (m_UIKey.equals("T")) {
		m_Controller.activateSurfaceOverlay(elementId, m_UIKey);
		return;
	    }

	    m_Controller.setCubeEditMode(m_UIKey, false, 1000);
	    m_Controller.activateSurfaceOverlay(elementId, m_UIKey);
		
	    // Orientation follows the newly activated overlay, so activation must come first.
	    if (m_CentricMode && Constant3D.keyOfExplorer(m_UIKey)) {
		m_Controller.setOrientationAccordingToCurrentOverlayModel(
			m_UIKey, true);
	    }
	}
    }
    
    @Override
    protected void elementCheckboxSelected(int id, boolean selected) {
	// Only checking propagates: the checked element's grouped elements are checked too, while
	// unchecking leaves them alone. Ids not in m_Implants are ignored.
	if (selected && m_Implants.containsKey(id)) {
	    for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
		    .entrySet()) {
		Vector<ObjectSelectionElement> elements = entry.getValue();
		for (ObjectSelectionElement obe : elements) {
		    if (id == obe.getId()) {
			for (ObjectSelectionElement obeGrp : obe
				.getGroupedElements()) {
			    obeGrp.setSelected(selected);
			}
		    }
		}
	    }
	}
    }

    @Override
    protected void deleteSelected() {
	Vector<Integer> ids = new Vector<Integer>();
	for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
		.entrySet()) {
	    Vector<ObjectSelectionElement> elements = entry.getValue();
	    for (ObjectSelectionElement obe : elements) {
		if (obe.isCheckboxSelected()) {
		    ids.add(obe.getId());
		}
	    }
	}
	
	// Nothing is sent and the tool checkbox stays as it is when no element is checked.
	if (!ids.isEmpty()) {
	    m_Controller.deleteSurfaceOverlay(ids);
	    m_ToolElement.setSelected(false);
	}
    }
    
    @Override
    protected void deleteElement(int elementId, int elementType){
	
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

    @Override
    protected void eyeSelected(boolean selected) {
	eyeSelected(selected, false);
    }

    protected void eyeSelected(boolean selected, boolean useStateData) {
	// The tool-level eye sends the fixed array {0} rather than the ids of listed teeth, unlike
	// eyeSelected(int, boolean), which sends one element id.
	int ids[] = { 0 };

	m_Controller.setAutoSegmentedTeethVisibility(ids, selected,
		1, useStateData);
    }

    @Override
    public void headerEyeSelected(String groupKey, boolean selected) {
	// An unknown or empty group returns without a controller call. Otherwise every element id of
	// the group goes through setTeethVisibility.
	Vector<ObjectSelectionElement> elements = m_ElementGroups.get(groupKey);
	if (elements == null || elements.isEmpty()) {
	    return;
	}

	int[] ids = new int[elements.size()];
	
	int i=0;

	for (ObjectSelectionElement elem : elements) {
	    ids[i] = elem.getId();
	    i++;
	}

	m_Controller.setTeethVisibility(ids, selected);
    }

    @Override
    protected void eyeSelected(int elementId, boolean selected) {
	int ids[] = { elementId };
	m_Controller.setAutoSegmentedTeethVisibility(ids, selected,
		1, false);
    }

    @Override
    protected void lockSelected(boolean selected) {
	// The selected argument is not used. Ids come from checked elements, or from every element
	// while m_LockTeeth is set.
	Vector<Integer> impIds = new Vector<Integer>();

	for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
		.entrySet()) {
	    Vector<ObjectSelectionElement> elements = entry.getValue();
	    for (ObjectSelectionElement obe : elements) {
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
	Vector<Integer> ids = new Vector<Integer>();
	for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
		.entrySet()) {
	    Vector<ObjectSelectionElement> elements = entry.getValue();
	    // An element and its grouped elements each contribute their id when checked.
	    for (ObjectSelectionElement obe : elements) {
		if (obe.isCheckboxSelected()) {
		    ids.add(obe.getId());
		}
		for (ObjectSelectionElement obeGrp : obe.getGroupedElements()) {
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
	// The dialog is fetched once from the parent UI and reused. The overlay is activated before
	// the dialog is shown.
	if (m_ImplantPropDlg == null) {
	    m_ImplantPropDlg = m_ParentUI.getImplantPropertiesDialog();
	}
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
	// Every event is dropped until event 31 has turned the generation state on.
	if (!m_GenerationState) {
	    return;
	}
	
	int id = event.getID();

	// These ids rebuild the list, reload the current overlay id and re-toggle its element, in that
	// order.
	if (id == 3 || id == 30 || id == 32) {
	    boolean closed = m_Closed;
	    ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
	    m_Implants = plan.getSurfaceOverlayModels();
	    updateTeeth();
	    CSurfaceOverlay imp = plan.getCurrentSurfaceOverlay();
	    if (imp == null) {
		m_CurrentImplantID = null;
	    } else {
		m_CurrentImplantID = imp.getId();
	    }
	    updateSelectState();

	    // m_Closed is compared before and after the rebuild. If it changed, the base
	    // toolDoubleClicked is called once more.
	    if (closed != m_Closed) {
		super.toolDoubleClicked();
	    }
	} else if (id == 2 || id == 5) {
	    // Only the current selection is refreshed here. The element list is kept as it is.
	    ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
	    CSurfaceOverlay imp = plan.getCurrentSurfaceOverlay();
	    if (imp == null) {
		m_CurrentImplantID = null;
	    } else {
		m_CurrentImplantID = imp.getId();
	    }
	    updateSelectState();
	} else if (id == 29) {
	    // Only react to events of this module
	    String uiKey = event.getModuleKey();
	    if (uiKey.equals(m_UIKey)) {
		ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
		m_Implants = plan.getSurfaceOverlayModels();
		updateTeeth();
		// Unlike the other branches, the current id comes from the plan's current implant, and the
		// base toolDoubleClicked is always called.
		CImplant imp = plan.getCurrentImplant();
		if (imp == null) {
		    m_CurrentImplantID = null;
		} else {
		    m_CurrentImplantID = imp.getImplantId();
		}
		updateSelectState();

		super.toolDoubleClicked();
	    }
	} else if (id == 53 || id == 54) {
	    // The flag must be set before updateTeeth and lockSelected and cleared after them, so both
	    // treat every upper tooth as locked.
	    m_LockTeeth = true;
	    ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
	    m_Implants = plan.getSurfaceOverlayModels();
	    updateTeeth();
	    CSurfaceOverlay imp = plan.getCurrentSurfaceOverlay();
	    if (imp == null) {
		m_CurrentImplantID = null;
	    } else {
		m_CurrentImplantID = imp.getId();
	    }
	    updateSelectState();
	    lockSelected(false);
	    m_LockTeeth = false;
	    // The base toolDoubleClicked is called only when the group is open.
	    if (!m_Closed) {
		super.toolDoubleClicked();
	    }
	} else if (id == 56 || id == 55) {
	    // Id 56 shows and 55 hides the teeth. Both go through the tool-level eye with useStateData
	    // set to true.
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
	
	// Id 31 sets the generation state that gates modelChangePerformed, and 93 sets the centric
	// mode used by elementSelected. Other ids are ignored.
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
