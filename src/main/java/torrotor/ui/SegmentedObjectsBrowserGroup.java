/*
 * Keeps a browser panel of the segmented surface overlays of an implant plan, and rebuilds its
 * rows from the plan when model-change events arrive while a generation flag is on. The
 * constructor registers this object with the controller for both model changes and mode changes
 * under its UI key. Mode events set the generation and centric flags. Model events refresh the
 * overlay map, the current id and the toggled row. Row and group-tool actions (select, delete,
 * color, eye, lock) become controller calls with overlay ids, and the model events that follow
 * feed back into the rebuild path.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import sellemex.types.CSurfaceOverlay;
import sellemex.types_3d.Constant3D;
import sellemex.melmetra.SurfOverlayAttr;

public class SegmentedObjectsBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener, ActionModeChangeListener
{
	private AbstractUI m_ParentUI;
	private ActionController m_Controller;
	/**
	 * Overlay models keyed by overlay id, replaced as a whole from the plan on each refresh event;
	 * rows are built only from entries that are segmented objects belonging to the root.
	 */
	private HashMap<Integer, SurfaceOverlayModel> m_SurfaceOverlays = new HashMap<Integer, SurfaceOverlayModel>();
	private CSurfaceOverlay m_CurrentSurfaceOverlay = null;
	/**
	 * Id of the plan's current overlay, or null when there is none; updateSelectState toggles only
	 * the row whose id matches it.
	 */
	private Integer m_CurrentID = null;
	/**
	 * Gate for modelChangePerformed: while false every model event is ignored, so the list stays
	 * as last built; it follows mode events with id 31.
	 */
	private boolean m_GenerationState = false;
	private boolean m_CentricMode = false;
	/**
	 * Raised only for the length of one rebuild inside modelChangePerformed, so that every row is
	 * built locked and every model is marked locked.
	 */
	private boolean m_SetObjectsLocked = false;
	
	/**
	 * Both listeners are registered here, so events can arrive as soon as construction ends;
	 * modelChangePerformed still does nothing until a mode event turns m_GenerationState on.
	 */
	public SegmentedObjectsBrowserGroup(ActionController controller, AbstractUI ui, String uiKey, int maxWidth, boolean dark)
	{
		super(ui.getDialogOwner(), uiKey, maxWidth, Color.WHITE, dark);
		m_Controller = controller;
		m_ParentUI = ui;
		m_Controller.addModelChangeListener(this);
		m_Controller.addModeChangeListener(m_UIKey, this);
	}
	
	public void setCentricMode(boolean mode)
	{
		m_CentricMode = mode;
	}
	
	@Override
	protected void createToolPanels()
	{
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.showPropertiesButton(false);
		m_ToolElement.showUpButton(false);
		m_ToolElement.showDownButton(false);
		m_ToolElement.showAlignButton(false);
		// The group lock button stays hidden when the UI key is a jaw-tracking key.
		if (!Constant3D.keyOfJawTracking(m_UIKey))
		{
			m_ToolElement.showLockButton(true);
		}	
		m_ToolElement.createToolPanel(ResImg.L_SEGMENTED_OBJECTS);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}
	
	/**
	 * Rebuilds m_ElementGroups from m_SurfaceOverlays with one row per root segmented object,
	 * sorts the rows by where their comment text sits in the fixed label order, then sets the
	 * group eye button and calls updateElements.
	 */
	public void updateSurfaceOverlays()
	{
		if (m_SurfaceOverlays == null)
		{
			return;
		}
		
		// Fixed display order: a row's sorting ordinal is the index of its comment text in this
		// array, e.g. a row whose text equals L_LEFT_NERVE gets ordinal 2 and sorts after the two
		// arch rows.
		String[] segmentedObjects = new String[] {ResImg3D.L_3DDX_GUIDE_ARCH_MAXILLA,
												  ResImg3D.L_3DDX_GUIDE_ARCH_MANDIBLE,
												  ResImg3D.L_LEFT_NERVE,
												  ResImg3D.L_RIGHT_NERVE,
												  ResImg3D.L_LEFT_SINUS,
												  ResImg3D.L_RIGHT_SINUS,
												  ResImg3D.L_AIRWAY,
												  ResImg3D.L_SOFT_TISSUE};
		// A fresh map on every call, so rows from a previous build are dropped, including when no
		// overlay qualifies.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		boolean locked = false;
		boolean visible = false;
		int segmentedObjectsCnt = 0;
		int sortingOrdinal = -1;
		String segmentedObjectsGroup = ResImg.L_SEGMENTED_OBJECTS;
		Vector<ObjectSelectionElement> segmentedObjectElements = new Vector<ObjectSelectionElement>();
		for(Integer key : m_SurfaceOverlays.keySet())
		{
			SurfaceOverlayModel surfOverlay = m_SurfaceOverlays.get(key);
			// m_SetObjectsLocked forces every row locked whatever the model's own flag says;
			// setLocked below writes the result back to the model, so a forced lock stays on the
			// model.
			locked = surfOverlay.isLocked() || m_SetObjectsLocked;
			Color textCol = (locked)?(Color.GRAY):(m_ElementTextColor);
			if (surfOverlay.isSegmentedObject() && surfOverlay.getSurfaceOverlay().belongsToRoot())
			{
				visible = surfOverlay.isVisible();
				ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
				element.showPropertiesButton(false);
				element.showAlignButton(false);
				element.showDownButton(false);
				element.showUpButton(false);
				element.showEyeButton(true);
				if (visible)
				{
					// Only visible rows are counted; any visible row turns the group eye button on
					// afterwards.
					segmentedObjectsCnt++;
				}
				element.showVerticalArrowButton(false);
				if (locked)
				{
					// Locked rows cannot be panel-selected, which also keeps updateSelectState
					// from toggling them.
					element.allowPanelSelecting(false);
					element.setLockState(true);
				}
				surfOverlay.setLocked(locked);
				String text = surfOverlay.getCommentText();
				for (int i = 0; i < segmentedObjects.length; i++)
                {
					if (segmentedObjects[i].equals(text)) 
					{
						sortingOrdinal = i;
						break;
					}
                }
				element.setTextColor(textCol);
				element.createBasicElementPanel(key, text, surfOverlay.getColor());
				int dataPosition = surfOverlay.getDataPosition();
				// The vertical arrow button shows as selected only when the model's data position
				// is 2.
				boolean selected = (dataPosition == 2);
				element.setVerticalArrowButtonSelected(selected);
				element.setEyeButtonSelected(visible);
				element.setObjectBrowserSortingOrdinal(sortingOrdinal);
				segmentedObjectElements.add(element);
			}
		}
		// Collections.sort is stable, so rows with equal ordinals keep the map's iteration order.
		Collections.sort(segmentedObjectElements, Comparator.comparing(ObjectSelectionElement::getObjectBrowserSortingOrdinal));	
		if (segmentedObjectsCnt > 0)
		{
			m_ToolElement.setEyeButtonSelected(true);
		}
		else
		{
			m_ToolElement.setEyeButtonSelected(false);
		}
		// The group key is added only when at least one row exists, so an empty build leaves
		// m_ElementGroups empty.
		if (!segmentedObjectElements.isEmpty())
		{
			m_ElementGroups.put(segmentedObjectsGroup, segmentedObjectElements);
		}	
		updateElements(false, false);
	}
	
	/**
	 * Toggles only a row whose id equals m_CurrentID and that allows panel selection, and
	 * untoggles every other row in every group; with a null current id all rows end up untoggled.
	 */
	protected void updateSelectState()
	{
		for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) 
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for(ObjectSelectionElement obe : elements)
			{
				if (m_CurrentID != null && obe.panelSelectingAllowed() && obe.getId() == m_CurrentID)
				{
					obe.setToggled(true);
				}
				else
				{
					obe.setToggled(false);
				}
			}
		}
	}
	
	@Override
	protected void elementSelected(int elementId)
	{
		// Clicking the row that is already current deactivates it. Any other row turns cube
		// editing off for this UI key and activates that overlay, and in centric mode on an
		// explorer key the view is also reoriented to it.
		if (m_CurrentID != null && m_CurrentID == elementId)
		{
			m_Controller.deActivateObject();
		}
		else
		{
			m_Controller.setCubeEditMode(m_UIKey, false, 1000);
			m_Controller.activateSurfaceOverlay(elementId);
			if (m_CentricMode && Constant3D.keyOfExplorer(m_UIKey))
			{
				m_Controller.setOrientationAccordingToCurrentOverlayModel(m_UIKey, true);
			}
		}
	}

	@Override
	protected void elementCheckboxSelected(int id, boolean selected)
	{
		// When a row's checkbox is ticked, the same selection is pushed to every row grouped with
		// it; unticking, or an id that is not in the map, changes nothing.
		if (selected && m_SurfaceOverlays.containsKey(id))
		{
			for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) 
			{
				Vector<ObjectSelectionElement> elements = entry.getValue();
				for(ObjectSelectionElement obe : elements)
				{
					if (id == obe.getId())
					{
						//check grouped elements
						for (ObjectSelectionElement obeGrp : obe.getGroupedElements())
						{
							obeGrp.setSelected(selected);
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void deleteSelected()
	{
		// Collects the ids of all checkbox-selected rows across the groups; the controller is
		// called, and the tool element unselected, only when at least one id was found.
		Vector<Integer> ids = new Vector<Integer>();
		for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) 
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for(ObjectSelectionElement obe : elements)
			{
				if (obe.isCheckboxSelected())
				{
					ids.add(obe.getId());
				}
			}
		}
		if (!ids.isEmpty())
		{
			m_Controller.deleteSurfaceOverlay(ids);
			m_ToolElement.setSelected(false);
		}
	}
	
	@Override
	protected void deleteElement(int elementId, int elementType)
	{
		// Deletes one overlay through the same list-based controller call used for bulk deletion;
		// elementType is not used.
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(elementId);
		m_Controller.deleteSurfaceOverlay(ids);
	}
	
	/**
	 * Up and down buttons are hidden on the tool element and on every row built here, so nothing
	 * is done.
	 */
	@Override
	protected void onUpButton(int elementId)
	{
		
	}
	
	@Override
	protected void onDownButton(int elementId)
	{
		
	}
	
	@Override
	protected void elementColorChanged(int elementId, Color newColor, int objectType)
	{
		// objectType is not used; the new color goes to this one overlay only.
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(elementId);
		m_Controller.setSurfaceOverlayColor(ids, newColor);
	}
	
	@Override
	protected void eyeSelected(boolean selected)
	{
		eyeSelected(selected, false);
	}
	
	protected void eyeSelected(boolean selected, boolean useStateData)
	{
		// The group-wide eye toggle sends the single id 0 rather than the row ids; within this
		// class useStateData is true only when the call comes from model events 55 and 56.
		int[] ids = {0};
		m_Controller.setSurfaceOverlayVisibility(ids, selected, true, useStateData);
	}
	
	@Override
	protected void eyeSelected(int elementId, boolean selected)
	{
		int[] ids = {elementId};
		m_Controller.setSurfaceOverlayVisibility(ids, selected, true, false);
	}
	
	@Override
	protected void lockSelected(boolean selected)
	{
		// The selected argument is not used: the ids of all checkbox-ticked rows go to
		// lockSurfaceOverlays, and only when there are any.
		Vector<Integer> ids = new Vector<Integer>();
		for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) 
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for(ObjectSelectionElement obe : elements)
			{
				if (obe.isCheckboxSelected())
				{
					ids.add(obe.getId());
				}
			}
		}
		if (!ids.isEmpty())
		{
			m_Controller.lockSurfaceOverlays(ids);
			m_ToolElement.setSelected(false);
		}
	}

	
	@Override
	protected void colorOfSelectedChanged(Color newColor)
	{
		// Unlike deleteSelected and lockSelected, this also collects the ticked grouped elements
		// of each row.
		Vector<Integer> ids = new Vector<Integer>();
		for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) 
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();
			for(ObjectSelectionElement obe : elements)
			{
				if (obe.isCheckboxSelected())
				{
					ids.add(obe.getId());
				}
				//check grouped elements
				for (ObjectSelectionElement obeGrp : obe.getGroupedElements())
				{
					if (obeGrp.isCheckboxSelected())
					{
						ids.add(obeGrp.getId());
					}
				}
			}
		}
		if (!ids.isEmpty())
		{
			m_Controller.setSurfaceOverlayColor(ids, newColor);
			m_ToolElement.setSelected(false);
		}
	}
	
	@Override
	public void modelChangePerformed(ModelChangeEvent event)
	{
		int id = event.getID();
		//need a state: see if we are in create mode
		if (!m_GenerationState)
		{
			return;
		}
		// These ids trigger a full rebuild from the plan's segmented objects and current overlay.
		if (id == 3 
			|| id == 30 
			|| id == 31)
		{
			ImplantPlanModel plan =  (ImplantPlanModel) event.getSource();
			m_SurfaceOverlays = plan.getSegmentedObjects();
			m_CurrentSurfaceOverlay = plan.getCurrentSurfaceOverlay();
			setSurfaceOverlays(m_SurfaceOverlays, m_CurrentSurfaceOverlay);
		}
		else if (id == 2 || id == 5)
		{
			// Ids 2 and 5 change only which row is toggled; the rows themselves are not rebuilt.
			ImplantPlanModel plan =  (ImplantPlanModel) event.getSource();
			CSurfaceOverlay surf = plan.getCurrentSurfaceOverlay();
			if (surf == null)
			{
				m_CurrentID = null;
			}
			else
			{
				m_CurrentID = surf.getId();
			}
			updateSelectState();
		}
		else if (id == 29)
		{
			// Id 29 rebuilds only when the event's module key equals this group's UI key.
			String uiKey = event.getModuleKey();
			if (uiKey.equals(m_UIKey))
			{
				ImplantPlanModel plan =  (ImplantPlanModel) event.getSource();
				m_SurfaceOverlays = plan.getSegmentedObjects();
				m_CurrentSurfaceOverlay = plan.getCurrentSurfaceOverlay();
				setSurfaceOverlays(m_SurfaceOverlays, m_CurrentSurfaceOverlay);
			}
		}
		else if (id == 53 || id == 54)
		{
			// The flag is raised only around this rebuild, so each model is marked locked by
			// updateSurfaceOverlays; later rebuilds then read each model's own locked state.
			m_SetObjectsLocked = true;
			ImplantPlanModel plan =  (ImplantPlanModel) event.getSource();
			m_SurfaceOverlays = plan.getSegmentedObjects();
			m_CurrentSurfaceOverlay = plan.getCurrentSurfaceOverlay();
			setSurfaceOverlays(m_SurfaceOverlays, m_CurrentSurfaceOverlay);
			m_SetObjectsLocked = false;
			// hide overlays whose attribute 42 holds the value 8 or 9
			for (Integer key : m_SurfaceOverlays.keySet())
			{
                SurfaceOverlayModel surfOverlay = m_SurfaceOverlays.get(key);
                // Overlays without attribute 42 are left as they are.
                SurfOverlayAttr attr = surfOverlay.getSurfaceOverlay().getSurfaceOverlayAttrib(42);
                if (attr != null)
                {
                    int attribValue = attr.getIntValue();
                    if (attribValue == 8 || attribValue == 9)
                    {
                        eyeSelected(surfOverlay.getId(), false);
                    }
                }
            }
		}
		else if (id == 56)
		{
			// Ids 56 and 55 switch all overlays on or off through the group eye path, with
			// useStateData set to true.
			eyeSelected(true, true);
		}
		else if (id == 55)
		{
			eyeSelected(false, true);
		}
	}
	
	/**
	 * The rebuild reads the fields, not the map argument; currentIOScan only sets m_CurrentID
	 * before the rows are toggled again.
	 */
	public void setSurfaceOverlays(HashMap<Integer, SurfaceOverlayModel> ioScans, CSurfaceOverlay currentIOScan)
	{
		updateSurfaceOverlays();
		if (currentIOScan == null)
		{
			m_CurrentID = null;
		}
		else
		{
			m_CurrentID = currentIOScan.getId();
		}
		updateSelectState();
	}
	
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		int id = event.getID();
		boolean on = event.on();
		// Mode id 31 sets whether model events are handled, and id 93 sets centric mode, as
		// setCentricMode also can; all other ids are ignored.
		if (id == 31)
		{
			m_GenerationState = on;
		}
		else if (id == 93)
		{
			m_CentricMode = on;
		}
	}
	
	@Override
	public void toolDoubleClicked()
	{
		super.toolDoubleClicked();	
	}	
}
